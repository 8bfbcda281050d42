/*
 * Keeps AS2 transmission records in a non-persistent Mule object store, keyed by the bracket-free
 * AS2 Message-ID. create stores a new record and update retrieves the record with the same id,
 * then overwrites each field that is non-null in the request. Both get variants read a record back
 * by that id. The callback forms run synchronously and invoke the callback before they return, so
 * they follow the same order as the blocking forms.
 */
package com.melnelix.mule.modules.as2.messagetracker;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.store.ObjectAlreadyExistsException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

public class MemoryMessageTracker implements MessageTracker {
	
	private static final Logger logger = Logger.getLogger(MemoryMessageTracker.class);
	private ObjectStore<As2Transmission> objectStore;
	
	public MemoryMessageTracker(MuleContext muleContext) {
		// Arguments: non-persistent, an entry time-to-live of 600000 ms (10 minutes), and an
		// expiry check every 60000 ms (1 minute), so a record can vanish ten minutes after it was
		// stored.
		objectStore = muleContext.getObjectStoreManager().getObjectStore("messageTrackerMemoryObjectStore", false, 0, 10*60*1000, 1*60*1000);
	}
			
	@Override
	public void create(As2Transmission as2Transmission, Callback<As2Transmission> callback) throws Exception {
		if(as2Transmission.getAs2MessageId() != null) {
			try {
				objectStore.store(as2Transmission.getAs2MessageId(), as2Transmission);
			} catch(ObjectAlreadyExistsException e) {
				logger.warn("A record of the transmission already exists", e);
			}
		} else {
			logger.warn("Could not record message since AS2 Message-ID is null");
		}						
		callback.completed();
	}
	
	@Override
	public void create(As2Transmission as2Transmission) throws ObjectStoreException {
		if(as2Transmission.getAs2MessageId() != null) {
			try {
				objectStore.store(as2Transmission.getAs2MessageId(), as2Transmission);
			} catch(ObjectAlreadyExistsException e) {
				logger.warn("A record of the transmission already exists", e);
			}
		} else {
			logger.warn("Could not record message since AS2 Message-ID is null");
		}		
	}
		
	@Override
	public void update(As2Transmission as2Transmission, Callback<As2Transmission> callback) throws Exception {
		// The lookup uses the request's Message-ID, which setAs2MessageId has already stripped, so
		// "<x>" and "x" address the same record.
		As2Transmission recordAs2Transmission = objectStore.retrieve(as2Transmission.getAs2MessageId());
										
		// Each field is copied only when it is non-null, so a partial As2Transmission acts as a
		// patch. For example, a request that sets only the id and mdnStatus = 1 changes mdnStatus
		// and leaves every other field as stored.
		if(as2Transmission.getAs2From() != null) recordAs2Transmission.setAs2From(as2Transmission.getAs2From());
		// Rewriting the id with the lookup value leaves it unchanged.
		if(as2Transmission.getAs2MessageId() != null) recordAs2Transmission.setAs2MessageId(as2Transmission.getAs2MessageId());
		if(as2Transmission.getAs2To() != null) recordAs2Transmission.setAs2To(as2Transmission.getAs2To());
		if(as2Transmission.getContentType() != null) recordAs2Transmission.setContentType(as2Transmission.getContentType());
		if(as2Transmission.getFilename() != null) recordAs2Transmission.setFilename(as2Transmission.getFilename());
		if(as2Transmission.getHomePartyRole() != null) recordAs2Transmission.setHomePartyRole(as2Transmission.getHomePartyRole());
		if(as2Transmission.getId() != null) recordAs2Transmission.setId(as2Transmission.getId());
		if(as2Transmission.getIsMDNAsync() != null) recordAs2Transmission.setIsMDNAsync(as2Transmission.getIsMDNAsync());
		if(as2Transmission.getIsMDNExpected() != null) recordAs2Transmission.setIsMDNExpected(as2Transmission.getIsMDNExpected());
		if(as2Transmission.getIsMDNSigned() != null) recordAs2Transmission.setIsMDNSigned(as2Transmission.getIsMDNSigned());
		if(as2Transmission.getIsMessageEncrypted() != null) recordAs2Transmission.setIsMessageEncrypted(as2Transmission.getIsMessageEncrypted());
		if(as2Transmission.getMdnContent() != null) recordAs2Transmission.setMdnContent(as2Transmission.getMdnContent());			
		if(as2Transmission.getMdnStatus() != null) recordAs2Transmission.setMdnStatus(as2Transmission.getMdnStatus());				
		if(as2Transmission.getMessageDateTime() != null) recordAs2Transmission.setMessageDateTime(as2Transmission.getMessageDateTime());		
		if(as2Transmission.getMessageMicValue() != null) recordAs2Transmission.setMessageMicValue(as2Transmission.getMessageMicValue());
		if(as2Transmission.getReceivedDateTime() != null) recordAs2Transmission.setReceivedDateTime(as2Transmission.getReceivedDateTime());		
		if(as2Transmission.getTransmissionError() != null) recordAs2Transmission.setTransmissionError(as2Transmission.getTransmissionError());
		if(as2Transmission.getTransmissionStatus() != null) recordAs2Transmission.setTransmissionStatus(as2Transmission.getTransmissionStatus());
		if(as2Transmission.getAgreementId() != null) recordAs2Transmission.setAgreementId(as2Transmission.getAgreementId());
		callback.completed();
	}
    
    @Override
    public void get(As2Transmission as2Transmission, Callback<As2Transmission> callback)
            throws Exception {        
        // Only the argument's Message-ID is used; its other fields are ignored.
        callback.completed(objectStore.retrieve(as2Transmission.getAs2MessageId()));
    }
    
    @Override
    public As2Transmission get(As2Transmission as2Transmission)
            throws Exception {        
        return objectStore.retrieve(as2Transmission.getAs2MessageId());
    }
				
}
