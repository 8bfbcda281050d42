package com.melnelix.mule.modules.as2.sources;

import com.melnelix.mule.modules.as2.AS2Connector;
import com.melnelix.mule.modules.as2.adapters.AS2ConnectorLicenseChecker;
import com.melnelix.mule.modules.as2.common.MicAlgorithmOptionEnum;

import java.util.List;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.callback.SourceCallback;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.MessageSource;
import org.mule.security.oauth.callback.ProcessCallback;
import org.mule.security.oauth.processor.AbstractListeningMessageProcessor;

/**
 * Message source that runs the AS2Connector receive call on its own thread. This object is also
 * the SourceCallback through which received messages enter the flow.
 */
public class ReceiveMessageSource extends AbstractListeningMessageProcessor implements Runnable, FlowConstructAware, MuleContextAware, Startable, Stoppable, MessageSource
{
    	/**
     		* Subject of the receipt
     		*/
    	protected Object receiptSubject;
    	/**
    	 * The underscore fields never hold values. run() reads their declared types by reflection
    	 * to tell transform() what each raw setting must become. Renaming or retyping one makes
    	 * the lookup fail, and run() then ends in the general exception handler.
    	 */
    	protected String _receiptSubjectType;
    	/**
     		* Controls if the sender is required to compress messages
     		*/
    	protected Object requireSenderCompress;
    	protected Boolean _requireSenderCompressType;
    	/**
     		* AS2-From header value
     		*/
    	protected Object requireSenderAs2From;
    	protected String _requireSenderAs2FromType;
    	/**
     		* AS2-To header value
     		*/
    	protected Object requireSenderAs2To;
    	protected String _requireSenderAs2ToType;
    	/**
     		* Resource path to a KeyStore
     		*/
    	protected Object keyStorePath;
    	protected String _keyStorePathType;
    	/**
     		* Password used to access the KeyStore
     		*/
    	protected Object keyStorePassword;
    	protected String _keyStorePasswordType;
    	/**
     		* Controls if the sender is required to sign messages
     		*/
    	protected Object requireSenderSigns;
    	protected Boolean _requireSenderSignsType;
    	/**
     		* Controls if the sender is required to encrypt messages
     		*/
    	protected Object requireSenderEncrypts;
    	protected Boolean _requireSenderEncryptsType;
    	/**
     		* Preferred MIC algorithm
     		*/
    	protected Object preferredMicAlgorithm;
    	protected MicAlgorithmOptionEnum _preferredMicAlgorithmType;
    	/**
    	 * The receiving thread, created on the first start() and again on a start() after it ended.
    	 */
    	private Thread thread;
	
    	public ReceiveMessageSource(String operationName) {
        		super(operationName);
    	}	
	
    	public void initialise() throws InitialisationException {
    	}
    	
    	/**
     		* Set Preferred MIC algorithm
     		* 
     		* @param value Preferred MIC algorithm
     		*/
    	public void setPreferredMicAlgorithm(Object value) {
        		this.preferredMicAlgorithm = value;
    	}
    	/**
     		* Set AS2-To header value
     		* 
     		* @param value AS2-To header value
     		*/
    	public void setRequireSenderAs2To(Object value) {
        		this.requireSenderAs2To = value;
    	}
    	/**
     		* Set AS2-From header value
     		* 
     		* @param value AS2-From header value
     		*/
    	public void setRequireSenderAs2From(Object value) {
        		this.requireSenderAs2From = value;
    	}
    	/**
     		* Set Resource path to a KeyStore
     		* 
     		* @param value Resource path to a KeyStore
     		*/
    	public void setKeyStorePath(Object value) {
        		this.keyStorePath = value;
    	}
    	/**
     		* Set Controls if the sender is required to sign messages
     		* 
     		* @param value Controls if the sender is required to sign messages
     		*/
    	public void setRequireSenderSigns(Object value) {
        		this.requireSenderSigns = value;
    	}
    	/**
     		* Set Controls if the sender is required to compress messages
     		* 
     		* @param value Controls if the sender is required to compress messages
     		*/
    	public void setRequireSenderCompress(Object value) {
        		this.requireSenderCompress = value;
    	}
    	/**
     		* Set Subject of the receipt
     		* 
     		* @param value Subject of the receipt
     		*/
    	public void setReceiptSubject(Object value) {
        		this.receiptSubject = value;
    	}
    	/**
     		* Set Controls if the sender is required to encrypt messages
     		* 
     		* @param value Controls if the sender is required to encrypt messages
     		*/
    	public void setRequireSenderEncrypts(Object value) {
        		this.requireSenderEncrypts = value;
    	}
    	/**
     		* Set Password used to access the KeyStore
     		* 
     		* @param value Password used to access the KeyStore
     		*/
    	public void setKeyStorePassword(Object value) {
        		this.keyStorePassword = value;
    	}
    	
    	/**
     		* Start the Receiving thread
     		*/
    	public void start() throws MuleException {
        		if (thread == null || !thread.isAlive()) {
            			thread = new Thread(this, "Receiving Thread");
        		}
        		thread.start();
    	}
    	/**
     		* Stop the Receiving thread
     		*/
    	public void stop() throws MuleException {
        		// Stopping only interrupts the thread. The thread ends when the receive call
        		// inside run() returns or throws.
        		thread.interrupt();
    	}
	
		@Override
    	public void run() {
	        Object moduleObject = null;
	        try {
	            // The connector is reached through AS2ConnectorLicenseChecker, which is cast to
	            // ProcessAdapter to obtain its process template.
	            moduleObject = findOrCreate(AS2ConnectorLicenseChecker.class, false, null);
	            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
	            // receive() gets this source as its callback, so received messages are delivered
	            // back through this message processor.
	            final SourceCallback sourceCallback = this;
	            			// All settings are converted once, with no MuleEvent, before receive()
	            			// starts. Setter calls made after the thread starts do not reach a
	            			// receive() already running.
	            			final String transformedReceiptSubject = (String) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_receiptSubjectType").getGenericType(), null, receiptSubject);
            			final Boolean transformedRequireSenderCompress = (Boolean) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_requireSenderCompressType").getGenericType(), null, requireSenderCompress);
            			final String transformedRequireSenderAs2From = (String) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_requireSenderAs2FromType").getGenericType(), null, requireSenderAs2From);
            			final String transformedRequireSenderAs2To = (String) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_requireSenderAs2ToType").getGenericType(), null, requireSenderAs2To);
            			final String transformedKeyStorePath = (String) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_keyStorePathType").getGenericType(), null, keyStorePath);
            			final String transformedKeyStorePassword = (String) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_keyStorePasswordType").getGenericType(), null, keyStorePassword);
            			final Boolean transformedRequireSenderSigns = (Boolean) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_requireSenderSignsType").getGenericType(), null, requireSenderSigns);
            			final Boolean transformedRequireSenderEncrypts = (Boolean) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_requireSenderEncryptsType").getGenericType(), null, requireSenderEncrypts);
            			final MicAlgorithmOptionEnum transformedPreferredMicAlgorithm = (MicAlgorithmOptionEnum) transform(getMuleContext(), (MuleEvent)null, this.getClass().getDeclaredField("_preferredMicAlgorithmType").getGenericType(), null, preferredMicAlgorithm);
            			
	            // The template hands the connector object to process(), which casts it to
	            // AS2Connector and passes the converted settings in declaration order.
	            processTemplate.execute(new ProcessCallback<Object, Object>() {
	                @Override
	                public List<Class<? extends Exception>> getManagedExceptions() { return null; }

	                @Override
	                public boolean isProtected() {
	                    return false;
	                }

	                @Override
	                public Object process(Object object) throws Exception {
	                		((AS2Connector)object).receive(sourceCallback
							, transformedReceiptSubject
									, transformedRequireSenderCompress
									, transformedRequireSenderAs2From
									, transformedRequireSenderAs2To
									, transformedKeyStorePath
									, transformedKeyStorePassword
									, transformedRequireSenderSigns
									, transformedRequireSenderEncrypts
									, transformedPreferredMicAlgorithm
							);
	                    			return null;
	                }
	            }, null, (MuleEvent)null);
	        } catch (MessagingException me) {
	            // A MessagingException goes to the flow's listener with its own event. In both
	            // branches the thread then ends and receiving stops.
	            this.getFlowConstruct().getExceptionListener().handleException(me, me.getEvent());
	        } catch (Exception e) {
	            // Everything else, including reflection or cast failures during setup, goes to the
	            // context-wide listener.
	            getMuleContext().getExceptionListener().handleException(e);
	        }    	}
	    
	}
