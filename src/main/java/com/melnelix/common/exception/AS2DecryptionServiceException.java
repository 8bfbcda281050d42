/*
 * AS2ServiceException subtype whose only constructor takes a DispositionException, so the cause is
 * that type or null.
 */
package com.melnelix.common.exception;

import com.melnelix.openas2.DispositionException;

public class AS2DecryptionServiceException extends AS2ServiceException {

	public AS2DecryptionServiceException(final DispositionException de) {
		super(de);
	}
}
