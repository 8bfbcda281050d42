/*
 * Abstracts where AS2 transmission records are kept. Create, update and get each take an
 * As2Transmission whose Message-ID identifies the record, in callback and blocking variants.
 */
package com.melnelix.mule.modules.as2.messagetracker;

public interface MessageTracker {

	public void create(As2Transmission message, Callback<As2Transmission> callback) throws Exception;
	public void create(As2Transmission message) throws Exception;
	public void update(As2Transmission message, Callback<As2Transmission> callback) throws Exception;
    public void get(As2Transmission as2Transmission, Callback<As2Transmission> callback) throws Exception;
    public As2Transmission get(As2Transmission as2Transmission) throws Exception;				
}
