package com.melnelix.openas2.params;

import static org.junit.Assert.assertEquals;

import com.melnelix.common.message.Message;

import org.junit.Before;
import org.junit.Test;

/**
 * The $...$ placeholders of MDN texts and subjects.
 */
public class MessageParametersTest {

	private final Message message = new Message();

	@Before
	public void addressMessage() {
		message.setHeader("AS2-From", "partnera");
		message.setHeader("AS2-To", "partnerb");
		message.setHeader("Subject", "Orders");
	}

	@Test
	public void placeholdersAreFilledFromTheMessage() throws Exception {
		assertEquals("partnera to partnerb: Orders costs $5",
				ParameterParser.parse("$sender.as2_id$ to $receiver.as2_id$: $headers.subject$ costs $$5", new MessageParameters(message)));
	}

	@Test(expected = InvalidParameterException.class)
	public void unknownKeyIsRefused() throws Exception {
		ParameterParser.parse("$sender.name$", new MessageParameters(message));
	}

	@Test(expected = InvalidParameterException.class)
	public void unclosedPlaceholderIsRefused() throws Exception {
		ParameterParser.parse("costs $5", new MessageParameters(message));
	}
}
