/*
 * Carries the arguments for declaring an exchange. Name, builtin type and durability come from the
 * constructor; autoDelete and internal stay false and arguments stays null, because nothing sets
 * them.
 */
package com.talsavik.mqtt.pojo;

import com.rabbitmq.client.BuiltinExchangeType;

import java.util.Map;

/**
 * 交换器声明参数
 */
public class EXchangeBO {

	private String exchangeName;
	private BuiltinExchangeType exchangeType;
	private boolean durable;
	private boolean autoDelete;
	private boolean internal;
	private Map<String, Object> arguments;

	/**
	 * The tests use this constructor to build a non-durable TOPIC exchange.
	 */
	public EXchangeBO(String exchangeName, BuiltinExchangeType exchangeType, boolean durable) {
		this.exchangeName = exchangeName;
		this.exchangeType = exchangeType;
		this.durable = durable;
	}

	public String getExchangeName() {
		return exchangeName;
	}

	public BuiltinExchangeType getExchangeType() {
		return exchangeType;
	}

	public boolean getDurable() {
		return durable;
	}

	public boolean getAutoDelete() {
		return autoDelete;
	}

	public boolean getInternal() {
		return internal;
	}

	public Map<String, Object> getArguments() {
		return arguments;
	}
}
