/*
 * Exposes AS2 receive and send operations to Mule and wires up the services they share.
 * onPostConstruct fills a single ConnectorContext with the AS2 service, a file store, a message
 * tracker and an optional TPM service, reading the storage type and addresses set beforehand.
 * receive turns its arguments into a ServerConfig and starts a new ServerFacade. send turns its
 * arguments into a ClientConfig, builds the client factory on first use and sends the event
 * through a fresh client. Both paths hand the same ConnectorContext and HTTP endpoint reference to
 * the facades they create.
 */
package com.melnelix.mule.modules.as2;

import com.melnelix.mule.modules.as2.client.ClientConfig;
import com.melnelix.mule.modules.as2.client.ClientFacadeFactory;
import com.melnelix.mule.modules.as2.common.AS2ConnectorException;
import com.melnelix.mule.modules.as2.common.ContentTransferEncodingEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmEnum;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;
import com.melnelix.mule.modules.as2.common.RequestReceipt;
import com.melnelix.mule.modules.as2.filestorage.NullFileStorageService;
import com.melnelix.mule.modules.as2.filestorage.s3.S3FileStorageService;
import com.melnelix.mule.modules.as2.messagetracker.MemoryMessageTracker;
import com.melnelix.mule.modules.as2.messagetracker.RemoteMessageTracker;
import com.melnelix.mule.modules.as2.server.ServerConfig;
import com.melnelix.mule.modules.as2.server.ServerFacade;
import com.melnelix.mule.modules.as2.tpm.TpmService;
import com.melnelix.service.AS2ServiceImpl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.callback.SourceCallback;
import org.mule.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AS2Connector
{

  private static final Logger logger = Logger.getLogger(AS2Connector.class);

  /**
   * Injected by the container, or set directly through setMuleContext. It must be present before
   * onPostConstruct, which may pass it to the in-memory tracker.
   */
  @Inject
  private MuleContext muleContext;

  /**
   * Given to every ServerConfig and to the client factory, so it must be set before the first
   * receive or send.
   */
  private String httpEndpointRef;
  private String messageTrackerAddress;
  private FileStorageEnum fileStorageType;
  private String tpmServiceAddress;
  /**
   * Replaced on each receive call; only the most recent facade is referenced.
   */
  private ServerFacade as2Server;
  /**
   * Volatile so the double-checked creation in send publishes a fully built factory to other
   * threads.
   */
  private volatile ClientFacadeFactory as2ClientFactory;
  /**
   * One instance for the connector's lifetime, shared by reference with every server and client
   * facade.
   */
  private final ConnectorContext connectorContext = new ConnectorContext();
  /**
   * Fetching it forces the process-wide HTTP clients and JSON mapper to be built during startup.
   */
  private GlobalContext globalContext;

  private final static String KEY_STORE_PATH_FRIENDLY_NAME = "Key Store Path";
  private final static String KEY_STORE_PASSWORD_FRIENDLY_NAME = "Key Store Password";

  private final static String KEY_STORE_PASSWORD_SUMMARY = "Password protecting the key store.";

  public void setMuleContext(final MuleContext muleContext)
  {
    this.muleContext = muleContext;
  }

  /**
   * Synchronized so concurrent calls build and start facades one at a time. Each call starts a new
   * server facade and overwrites the previous reference.
   */
  public synchronized void receive(final SourceCallback callback, final String receiptSubject,
      final Boolean requireSenderCompress,
      final String requireSenderAs2From,
      final String requireSenderAs2To,
      final String keyStorePath,
      final String keyStorePassword,
      final Boolean requireSenderSigns,
      final Boolean requireSenderEncrypts,
      final MicAlgorithmOptionEnum preferredMicAlgorithm)
      throws AS2ConnectorException
  {
    final ServerConfig serverConfig = new ServerConfig();
    serverConfig.setAs2From(requireSenderAs2From);
    serverConfig.setAs2To(requireSenderAs2To);
    serverConfig.setReceiptSubject(receiptSubject);
    serverConfig.setRequireSenderSigns(requireSenderSigns);
    serverConfig.setRequireSenderEncrypts(requireSenderEncrypts);
    serverConfig.setRequireSenderCompress(requireSenderCompress);
    serverConfig.setKeyStorePath(keyStorePath);
    serverConfig.setKeyStorePassword(keyStorePassword);
    serverConfig.setPreferredMicAlgorithm(preferredMicAlgorithm);
    serverConfig.setHttpEndpointRef(httpEndpointRef);
    as2Server = new ServerFacade(callback, muleContext, serverConfig, connectorContext);
    as2Server.start();
  }

  @Inject
  @Autowired(required = false)
  public MuleEvent send(final String subject,
      final String contentType,
      final ContentTransferEncodingEnum contentTransferEncoding,
      final String filename,
      final Integer receiptTimeout,
      final Boolean compress, final String as2From, final String as2To,
      final String keyStorePath,
      final String keyStorePassword,
      final String receiptVerificationCertificateKeyStoreEntryAlias,
      final String asyncReceiptTlsCertificateKeyStoreEntryAlias,
      final RequestReceipt requestReceipt,
      final Boolean sign,
      final Boolean encrypt,
      final Boolean requireSignedReceipt,
      final Boolean requireMicAlgorithm,
      final MicAlgorithmEnum micAlgorithm,
      final MicAlgorithmOptionEnum fallbackMicAlgorithm,
      final String receiptDeliveryOption, final MuleEvent muleEvent)
      throws AS2ConnectorException
  {
    final ClientConfig clientConfig = new ClientConfig();
    clientConfig.setAs2From(as2From);
    clientConfig.setAs2To(as2To);
    clientConfig.setSubject(subject);
    clientConfig.setContentType(contentType);
    clientConfig.setSign(sign);
    clientConfig.setEncrypt(encrypt);
    clientConfig.setRequireSignedReceipt(requireSignedReceipt);
    clientConfig.setRequireSignedReceiptMicAlg(requireMicAlgorithm);
    clientConfig.setMicAlgorithm(micAlgorithm);
    clientConfig.setFallbackMicAlgorithm(fallbackMicAlgorithm);
    clientConfig.setKeyStorePath(keyStorePath);
    clientConfig.setKeyStorePassword(keyStorePassword);
    clientConfig.setRequestReceipt(requestReceipt);
    clientConfig.setFilename(filename);
    clientConfig.setReceiptDeliveryOption(receiptDeliveryOption);
    clientConfig.setReceiptTimeout(receiptTimeout);
    clientConfig.setContentTransferEncoding(contentTransferEncoding);
    clientConfig.setAsyncReceiptTlsCertificateKeyStoreEntryAlias(asyncReceiptTlsCertificateKeyStoreEntryAlias);
    clientConfig.setReceiptVerificationCertificateKeyStoreEntryAlias(receiptVerificationCertificateKeyStoreEntryAlias);
    clientConfig.setCompress(compress);
    // Double-checked locking creates the factory only once. It is built from the config of
    // whichever send runs first, and the configs of later calls reach only createClient.
    if (as2ClientFactory == null)
    {
      synchronized (this)
      {
        if (as2ClientFactory == null)
        {
          as2ClientFactory = new ClientFacadeFactory(clientConfig, httpEndpointRef, muleContext, connectorContext);
        }
      }
    }
    // A new client is created for every message, from this call's config and the shared context.
    return as2ClientFactory.createClient(clientConfig, connectorContext).send(muleEvent);
  }

  /**
   * Runs once after injection and reads fileStorageType, messageTrackerAddress and
   * tpmServiceAddress, so their setters must run first. Later changes to those fields do not
   * rebuild the services.
   */
  @PostConstruct
  public void onPostConstruct() throws AS2ConnectorException
  {
    globalContext = GlobalContext.getInstance();
    connectorContext.setAs2Service(new AS2ServiceImpl());
    setFileStorageImpl();
    setMessageTrackerImpl();
    createTpmService(connectorContext, tpmServiceAddress);
  }

  public String getHttpEndpointRef()
  {
    return httpEndpointRef;
  }

  public void setHttpEndpointRef(final String httpEndpointRef)
  {
    this.httpEndpointRef = httpEndpointRef;
  }

  public MuleContext getMuleContext()
  {
    return muleContext;
  }

  public String getMessageTrackerAddress()
  {
    return messageTrackerAddress;
  }

  public void setMessageTrackerAddress(final String messageTrackerAddress)
  {
    // Strips only one trailing slash: a/b/ becomes a/b and a/b// becomes a/b/. Null and empty
    // values are stored as given.
    if (StringUtils.isNotEmpty(messageTrackerAddress) && messageTrackerAddress.endsWith("/"))
    {
      this.messageTrackerAddress = messageTrackerAddress.substring(0, messageTrackerAddress.length() - 1);
    }
    else
    {
      this.messageTrackerAddress = messageTrackerAddress;
    }
  }

  private void setMessageTrackerImpl()
  {
    // A null or empty address selects the in-memory tracker; any other value is used as the remote
    // tracker's address.
    if (StringUtils.isEmpty(messageTrackerAddress))
    {
      connectorContext.setMessageTracker(new MemoryMessageTracker(muleContext));
    }
    else
    {
      connectorContext.setMessageTracker(new RemoteMessageTracker(messageTrackerAddress));
    }
  }

  private void createTpmService(final ConnectorContext connectorContext, final String tpmServiceAddress)
  {
    // Without an address no TPM service is set, so the context's getTpmService returns null.
    if (StringUtils.isNotEmpty(tpmServiceAddress))
    {
      connectorContext.setTpmService(new TpmService(tpmServiceAddress));
    }
  }

  public ConnectorContext getConnectorContext()
  {
    return connectorContext;
  }

  public FileStorageEnum getFileStorageType()
  {
    return fileStorageType;
  }

  public void setFileStorageType(final FileStorageEnum fileStorageType)
  {
    this.fileStorageType = fileStorageType;
  }

  private void setFileStorageImpl()
  {
    // Null is treated like none, so leaving the type unset gives a no-op store.
    if ((fileStorageType == null) || fileStorageType.equals(FileStorageEnum.none))
    {
      connectorContext.setFileStorageService(new NullFileStorageService());
    }
    else if (fileStorageType.equals(FileStorageEnum.s3))
    {
      // The credentials and bucket come from JVM system properties read at startup; an unset
      // property is passed as null.
      connectorContext.setFileStorageService(new S3FileStorageService(System.getProperty("aws.accessKeyId"), System.getProperty("aws.secretKey"),
          System.getProperty("aws.s3.bucketName")));
    }
  }

  public String getTpmServiceAddress()
  {
    return tpmServiceAddress;
  }

  public void setTpmServiceAddress(final String tpmServiceAddress)
  {
    this.tpmServiceAddress = tpmServiceAddress;
  }

}
