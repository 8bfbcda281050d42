/*
 * Failure variant of AS2Result: it reports isError true and isSuccess false, and getError returns
 * the exception given to the constructor by way of a private getter.
 */
package com.melnelix.common.service.result;

import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.common.message.MessageMDN;

class AS2ResultError extends AS2Result
{

  private final AS2ServiceException exception;

  protected AS2ResultError(final MessageMDN mdn, final AS2ServiceException e)
  {
    super(mdn);
    this.exception = e;
  }

  @Override
  public boolean isError()
  {
    return true;
  }

  @Override
  public boolean isSuccess()
  {
    return false;
  }

  private AS2ServiceException getException()
  {
    return exception;
  }

  @Override
  public AS2ServiceException getError()
  {
    return getException();
  }

}
