package com.melnelix.common.service.result;

import com.melnelix.common.exception.AS2ServiceException;
import com.melnelix.common.message.MessageMDN;

/**
 * Result for successful processing. isSuccess() is always true, isError() always false, and there
 * is no error.
 */
class AS2ResultSuccess extends AS2Result
{

  protected AS2ResultSuccess(final MessageMDN mdn)
  {
    super(mdn);
  }

  @Override
  public boolean isError()
  {
    return false;
  }

  @Override
  public boolean isSuccess()
  {
    return true;
  }

  @Override
  public AS2ServiceException getError()
  {
    return null;
  }

}
