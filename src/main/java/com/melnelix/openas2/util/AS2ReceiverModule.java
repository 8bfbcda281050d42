/*
 * Constants for receipt texts. Each disposition string is composed from shared prefixes and embeds
 * placeholders in the $group.key$ form that ParameterParser.parse expands, such as $sender.as2_id$
 * and $headers.date$.
 */
package com.melnelix.openas2.util;

public interface AS2ReceiverModule {

	/**
	 * This key is also spliced into MSG_SOURCE_ADDRESS, so that placeholder becomes
	 * $headers.source_ip$, and renaming the key changes both.
	 */
	public static final String MA_SOURCE_IP = "source_ip";

	public static final String MSG_SENDER = "$sender.as2_id$";
	public static final String MSG_RECEIVER = "$receiver.as2_id$";
	public static final String MSG_DATE = "$headers.date$";
	public static final String MSG_SUBJECT = "$headers.subject$";	// Echo back the received Subject header
	public static final String MSG_SOURCE_ADDRESS = "$headers." + MA_SOURCE_IP + "$";		// Use the message IP address

	/**
	 * Every DISP_ text below begins with this sentence, directly or through DP_DECRYPTED or
	 * DP_VERIFIED. It ends in a comma and space so that the failure texts can append their "but
	 * ..." clause.
	 */
	public static final String DP_HEADER = "The message sent to Recipient " + MSG_RECEIVER + " on " + MSG_DATE + " with Subject " + MSG_SUBJECT + " has been received, ";

	public static final String DP_DECRYPTED = DP_HEADER + "the EDI Interchange was successfully decrypted and it's "
												+ "integrity was verified. ";

	/**
	 * Chains onto DP_DECRYPTED, so DISP_SUCCESS reads the received, decrypted and authenticated
	 * sentences in that order before its disclaimer.
	 */
	public static final String DP_VERIFIED = DP_DECRYPTED + "In addition, the sender of the message, Sender " + MSG_SENDER + " at Location " + MSG_SOURCE_ADDRESS + " was authenticated as the originator of the message. ";

	public static final String DISP_PARSING_MIME_FAILED = DP_HEADER 
																	+ "but an error occured while parsing the MIME content.";

	public static final String DISP_DECRYPTION_ERROR = DP_HEADER + "but an error occured decrypting the content.";
			
	/**
	 * Builds on DP_DECRYPTED rather than DP_VERIFIED, so the text reports decryption and integrity
	 * as passed and then states that authentication failed.
	 */
	public static final String DISP_VERIFY_SIGNATURE_FAILED = DP_DECRYPTED
																						+ "Authentication of the "
																						+ "originator of the message failed.";

	public static final String DISP_SUCCESS = DP_VERIFIED +  "There is no guarantee however that the EDI Interchange was "
																		+ "syntactically correct, or was received by "
																		+ "the EDI application/translator.";

	public static final String DISP_DECOMPRESSION_ERROR = DP_HEADER + "but an error occured decompressing the content.";
	
	public static final String DISP_AGREEMENT_ENCRYPTION_INCOMPATIBILITY = DP_HEADER 
	+ "but encryption of message is not set as stated by the Agreement.";
	
	public static final String DISP_AGREEMENT_SIGNATURE_INCOMPATIBILITY = DP_HEADER 
	+ "but signature of message is not set as stated by the Agreement.";
	
	public static final String DISP_AGREEMENT_COMPRESSION_INCOMPATIBILITY = DP_HEADER 
	+ "but compression of message is not set as stated by the Agreement.";
	
	public static final String DISP_AGREEMENT_FROM_INCOMPATIBILITY = DP_HEADER 
	+ "but sender of message is not set as stated by the Agreement.";
	
	public static final String DISP_AGREEMENT_TO_INCOMPATIBILITY = DP_HEADER 
	+ "but receiver of message is not set as stated by the Agreement.";
	
	public static final String DISP_AGREEMENT_ASYNC_MDN_URL_INCOMPATIBILITY = DP_HEADER 
	+ "but MDN asynchronous URL of message is not set as stated by the Agreement.";
	
	public static final String DISP_AGREEMENT_MIC_ALGORITHM_INCOMPATIBILITY = DP_HEADER 
	+ "but MIC algorithm of message is not set as stated by the Agreement.";
	
}
