/*
 * Pairs AMQP basic properties with a body for publishing; the callers shown pass null properties
 * and a byte body.
 */
package com.talsavik.mqtt.pojo;

import com.rabbitmq.client.AMQP;

/**
 * 发布的消息
 */
public class MessageBO {

	private AMQP.BasicProperties props;
	private byte[] body;

	public MessageBO(AMQP.BasicProperties props, byte[] body) {
		this.props = props;
		this.body = body;
	}

	public AMQP.BasicProperties getProps() {
		return props;
	}

	public byte[] getBody() {
		return body;
	}
}
