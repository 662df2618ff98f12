/*
 * Carries the arguments for declaring a queue. Only name and durability are set, by the
 * constructor, so exclusive and autoDelete stay false and arguments stays null.
 */
package com.talsavik.mqtt.pojo;

import java.util.Map;

/**
 * 队列声明参数
 */
public class QueueBO {

	private String queueName;
	private boolean durable;
	private boolean exclusive;
	private boolean autoDelete;
	private Map<String, Object> arguments;

	/**
	 * The tests pass false, giving a non-durable queue.
	 */
	public QueueBO(String queueName, boolean durable) {
		this.queueName = queueName;
		this.durable = durable;
	}

	public String getQueueName() {
		return queueName;
	}

	public boolean getDurable() {
		return durable;
	}

	public boolean getExclusive() {
		return exclusive;
	}

	public boolean getAutoDelete() {
		return autoDelete;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}
}
