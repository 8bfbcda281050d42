/*
 * Models the outcome of AS2 processing: each result holds the MDN to return, and the static
 * factories pick the subtype, with error() logging that MDN before wrapping it together with the
 * exception.
 */
package com.melnelix.common.service.result;

import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.common.message.MessageMDN;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AS2Result
{

  private static final Log logger = LogFactory.getLog(AS2Result.class);
  private MessageMDN mdn;

  protected AS2Result(final MessageMDN mdn)
  {
    this.mdn = mdn;
  }

  public abstract boolean isSuccess();

  public abstract boolean isError();

  public abstract AS2ServiceException getError();

  public MessageMDN getMDN()
  {
    return mdn;
  }

  public static AS2Result error(final MessageMDN mdn, final AS2ServiceException e)
  {
    // String concatenation prints a null MDN as "null" rather than throwing.
    logger.error("AS2 processing error occurred. MDN being returned: " + mdn);
    return new AS2ResultError(mdn, e);
  }

  public static AS2Result success(final MessageMDN mdn)
  {
    return new AS2ResultSuccess(mdn);
  }

}
