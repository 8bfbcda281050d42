/*
 * Every instance and thread adds to one static queue, so a test can wait for what a receiving flow
 * got.
 */
package com.melnelix.mule.modules.as2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

/**
 * Test processor at the end of a receiving flow: keeps each message that the flow gets.
 */
public class ReceivedMessages implements MessageProcessor {

    private static final BlockingQueue<MuleMessage> RECEIVED = new LinkedBlockingQueue<MuleMessage>();

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException {
        RECEIVED.add(event.getMessage());
        return event;
    }

    public static MuleMessage next(long seconds) throws InterruptedException {
        // Waits up to the given seconds for the oldest kept message and gives null if none
        // arrives.
        return RECEIVED.poll(seconds, TimeUnit.SECONDS);
    }

    public static void clear() {
        // The queue outlives each test, so clearing it first keeps earlier messages out.
        RECEIVED.clear();
    }
}
