/*
 * Mutable holder for the services one connector shares with the facades it creates: message
 * tracker, AS2 service, file storage and TPM service. Every field starts null. AS2Connector fills
 * them during post-construction, and the TPM service stays null when no TPM address was
 * configured.
 */
package com.melnelix.mule.modules.as2;

import com.melnelix.common.service.AS2Service;
import com.melnelix.mule.modules.as2.filestorage.FileStorageService;
import com.melnelix.mule.modules.as2.messagetracker.MessageTracker;
import com.melnelix.mule.modules.as2.tpm.TpmService;

public class ConnectorContext
{

  /**
   * Always set during AS2Connector startup, either to the in-memory or to the remote tracker.
   */
  private MessageTracker messageTracker;
  private AS2Service as2Service;
  private FileStorageService fileStorageService;
  private TpmService tpmService;

  public MessageTracker getMessageTracker()
  {
    return messageTracker;
  }

  public void setMessageTracker(final MessageTracker messageTracker)
  {
    this.messageTracker = messageTracker;
  }

  public AS2Service getAs2Service()
  {
    return as2Service;
  }

  public void setAs2Service(final AS2Service as2Service)
  {
    this.as2Service = as2Service;
  }

  public FileStorageService getFileStorageService()
  {
    return fileStorageService;
  }

  public void setFileStorageService(final FileStorageService fileStorageService)
  {
    this.fileStorageService = fileStorageService;
  }

  public TpmService getTpmService()
  {
    return tpmService;
  }

  public void setTpmService(final TpmService tpmService)
  {
    this.tpmService = tpmService;
  }

}
