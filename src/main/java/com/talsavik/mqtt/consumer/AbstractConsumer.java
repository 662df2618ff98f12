/*
 * Subclasses implement only handleDelivery; the constructor reads the util's channel once, so each
 * consumer stays on the channel that util held when it was built.
 */
package com.talsavik.mqtt.consumer;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.talsavik.mqtt.util.MQServerUtil;

import java.io.IOException;

/**
 * 订阅消息消费者，消费在MQServerUtil的通道上，子类通过mqServerUtil确认消息
 */
public abstract class AbstractConsumer extends DefaultConsumer {

	protected MQServerUtil mqServerUtil;

	public AbstractConsumer(MQServerUtil mqServerUtil) {
		// The channel is read before the field is set, so a null util fails here with a
		// NullPointerException.
		super(mqServerUtil.getChannel());
		this.mqServerUtil = mqServerUtil;
	}

	@Override
	public abstract void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException;
}
