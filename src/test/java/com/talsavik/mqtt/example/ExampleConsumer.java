/*
 * Consumer named in the example configuration. It logs the routing key and the body decoded as
 * UTF-8, then acks the delivery through the util's channel, so no example message is left
 * unacknowledged.
 */
package com.talsavik.mqtt.example;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.talsavik.mqtt.consumer.AbstractConsumer;
import com.talsavik.mqtt.util.MQServerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;

/**
 * Logs each delivery and acks it.
 */
public class ExampleConsumer extends AbstractConsumer {
    private static final Logger LOG = LoggerFactory.getLogger(ExampleConsumer.class);

    public ExampleConsumer(MQServerUtil mqServerUtil) {
        super(mqServerUtil);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        LOG.info("received [" + envelope.getRoutingKey() + "] " + new String(body, StandardCharsets.UTF_8));
        // multiple is false, so only this delivery tag is acknowledged, not earlier unacked ones.
        mqServerUtil.ack(envelope.getDeliveryTag(), false);
    }
}
