/*
 * Contract for connections handled by ConnectionManager; each only has to report an identifier
 * string.
 */
package com.melnelix.mule.modules.as2.connection;

public interface Connection {
	String getConnectionIdentifier();
}
