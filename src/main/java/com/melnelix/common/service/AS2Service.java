package com.melnelix.common.service;

import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.common.message.Message;
import com.melnelix.common.message.MessageMDN;
import com.melnelix.common.service.agreement.Agreement;
import com.melnelix.common.service.agreement.SecurityInfo;
import com.melnelix.common.service.result.AS2Result;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

public interface AS2Service {
	
	/**
	 * Perform AS2 operation changing to a signed message if requested.
	 * 
	 * @param headers
	 *            headers of the message
	 * @param data
	 *            message data
	 * @param info
	 *            key store information
	 * @param agreement
	 *            agreement between sender and receiver
	 * @return AS2Result
	 * 
	 * @throws AS2ServiceException
	 */
	AS2Result process(Map<String, Serializable> headers, Object data,
			SecurityInfo info, Agreement agreement) throws AS2ServiceException;
    

	
	Message prepare(Agreement agreement, InputStream is,
			SecurityInfo info, boolean wasZipped, Boolean isEncrypted,
			Boolean isSigned) throws AS2ServiceException;
	
	
	
	/**
	 * Perform operations to verify that an HTTP request is a correctly
	 * formatted AS2 request.
	 * 
	 * @param aMessageid
	 *            id of the message
	 * @param aHeader
	 *            Header of an AS2 message in MIME format
	 * @param aMsgDataBytes
	 *            message data as array of bytes
	 * @param info
	 *            key store information
	 * 
	 * @throws AS2ServiceException
	 */
	void verify(String aMessageid, Map<String, Serializable> aHeader,
			byte[] aMsgDataBytes, SecurityInfo info) throws AS2ServiceException;
	
	MessageMDN createMDN(Map<String, Serializable> request, byte[] data) throws AS2ServiceException;
}
