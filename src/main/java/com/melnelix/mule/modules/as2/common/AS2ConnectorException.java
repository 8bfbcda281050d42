/*
 * Checked Mule exception for connector failures, built either from a Mule i18n message or by
 * wrapping an underlying cause.
 */
package com.melnelix.mule.modules.as2.common;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class AS2ConnectorException extends MuleException {

    public AS2ConnectorException(Message message) {
        super(message);
    }

    public AS2ConnectorException(Throwable cause) {
        super(cause);
    }

}
