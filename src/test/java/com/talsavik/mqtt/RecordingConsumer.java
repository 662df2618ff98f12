/*
 * Test consumer that puts each delivered envelope into one shared static queue and never acks it.
 * Tests take envelopes with next() and then ack or nack them through the util.
 */
package com.talsavik.mqtt;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.talsavik.mqtt.consumer.AbstractConsumer;
import com.talsavik.mqtt.util.MQServerUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * A caller's own consumer: keeps each delivery for the test, which acks or nacks it.
 */
public class RecordingConsumer extends AbstractConsumer {
    /**
     * Static and shared by every instance, so tests clear it before each case to drop envelopes
     * left over from earlier ones.
     */
    public static final BlockingQueue<Envelope> DELIVERIES = new LinkedBlockingQueue<>();

    public RecordingConsumer(MQServerUtil mqServerUtil) {
        super(mqServerUtil);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        DELIVERIES.add(envelope);
    }

    public static Envelope next() throws InterruptedException {
        // Waits up to five seconds; a null result means nothing arrived, and the test fails with
        // "no delivery".
        Envelope envelope = DELIVERIES.poll(5, TimeUnit.SECONDS);
        assertNotNull("no delivery", envelope);
        return envelope;
    }
}
