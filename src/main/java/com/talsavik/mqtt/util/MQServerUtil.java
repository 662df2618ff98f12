/*
 * Wraps one auto-recovering RabbitMQ channel for a virtual host, fetched from ConnMQServer when
 * the object is built, and offers declare, bind, publish, subscribe, ack/nack, QoS and
 * publisher-confirm operations on it. Purge and delete throw IOException, while the other channel
 * calls catch it and only log, so callers get no failure signal from them. Publishing and
 * subscribing declare the exchange first, and subscribing then declares the queue, binds it and
 * starts consuming. Every method shares the channel field, which closeChannel sets to null and
 * addConfirm replaces.
 */
package com.talsavik.mqtt.util;

import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.talsavik.mqtt.ConnMQServer;
import com.talsavik.mqtt.consumer.AbstractConsumer;
import com.talsavik.mqtt.pojo.EXchangeBO;
import com.talsavik.mqtt.pojo.MessageBO;
import com.talsavik.mqtt.pojo.QueueBO;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQServerUtil {
	
	private static final Logger LOG = LoggerFactory.getLogger(MQServerUtil.class);
	
	private AutorecoveringChannel channel;
	private String virtual;
	
	public MQServerUtil(String virtual) {
		this.virtual = virtual;
		this.channel = ConnMQServer.getChannel(virtual);
		// Only logs at warn level when automatic recovery starts and finishes; the recovery itself
		// is done by the client library.
		channel.addRecoveryListener(new RecoveryListener() {
			
			@Override
			public void handleRecovery(Recoverable recoverable) {
				LOG.warn("恢复配置成功！");
			}
			
			@Override
			public void handleRecoveryStarted(Recoverable recoverable) {
				LOG.warn("恢复与MQ服务器连接完成！");
			}
		});
	}
	
	public String getVirtual() {
		return this.virtual;
	}
	
	/**
	 * 清空队列
	 * @throws IOException
	 */
	public void cleanQueue(String queueName) throws IOException {
		channel.queuePurge(queueName);
	}
	
	/**
	 * 删除虚拟主机上的指定交换器
	 * @param exchangeName
	 * @throws IOException
	 */
	public void deleteEXchange(String exchangeName) throws IOException {
		channel.exchangeDelete(exchangeName);
	}
	
	
	/**
	 * 删除虚拟主机上的指定队列
	 * @param queueName
	 * @throws IOException
	 */
	public void deleteQueue(String queueName) throws IOException {
		channel.queueDelete(queueName);
	}
	
	/**
	 * 确认消息
	 * @param deliveryTag
	 * @param multiple
	 */
	public void ack(long deliveryTag,boolean multiple) {
		try {
			// With multiple true, every delivery up to and including deliveryTag on this channel
			// is acknowledged, not just this one.
			channel.basicAck(deliveryTag, multiple);
		} catch (IOException e) {
			LOG.error("确认消息>>>>连接异常",e);
		}
	}
	

	/**
	 * nack消息
	 * @param deliveryTag
	 * @param multiple
	 */
	public void nack(long deliveryTag,boolean multiple,boolean requeue) {
		try {
			// With requeue false the broker does not redeliver the message; it is dropped or
			// dead-lettered, depending on the queue's settings.
			channel.basicNack(deliveryTag, multiple,requeue);
		} catch (IOException e) {
			LOG.error("确认消息>>>>连接异常",e);
		}
	}
	
	/**
	 * 声明路由
	 * @param exchange
	 */
	public void declareEXchange(EXchangeBO exchange) {
		try {
			// The exchange type enum supplies the type string the client expects, and the flags
			// are passed in the client's declare order.
			channel.exchangeDeclare(exchange.getExchangeName(), exchange.getExchangeType().getType(), exchange.getDurable(), exchange.getAutoDelete(), exchange.getInternal(), exchange.getArguments());
		} catch (IOException e) {
			LOG.error("声明路由>>>>连接异常",e);
		}
	}
	
	/**
	 * 声明队列
	 * @param queue
	 */
	public void declareQueue(QueueBO queue) {
		try {
			channel.queueDeclare(queue.getQueueName(),queue.getDurable(),queue.getExclusive(),queue.getAutoDelete(),queue.getArguments());
		} catch (IOException e) {
			LOG.error("声明队列>>>>连接异常",e);
		}
	}
	
	/**
	 * 绑定队列到路由
	 * @param queue
	 * @param exchange
	 * @param routingKey
	 */
	public void bindQueue(QueueBO queue,EXchangeBO exchange,String routingKey) {
		try {
			channel.queueBind(queue.getQueueName(), exchange.getExchangeName(), routingKey);
		} catch (IOException e) {
			LOG.error("绑定队列到路由>>>>连接异常",e);
		}
	}
	
	/**
	 * 发布消息
	 * @param exchange
	 * @param routingKey
	 * @param msg
	 */
	public void publishMsg(EXchangeBO exchange,MessageBO msg,String routingKey,String... routingKeys) {
		// A failed declare is only logged, so the publish below still runs.
		declareEXchange(exchange);
		publishMsg(exchange.getExchangeName(), msg, routingKey, routingKeys);
	}	
	
	/**
	 * 发布消息 
	 * @param exchange
	 * @param msg
	 * @param routingKey
	 * @param routingKeys
	 */
	public void publishMsg(String exchange,MessageBO msg,String routingKey,String... routingKeys) {
		try {
			// The same properties and body go out once per key, so routingKey "a" with routingKeys
			// {"b","c"} makes three publishes; an exception skips the keys after it.
			channel.basicPublish(exchange,routingKey,msg.getProps(),msg.getBody());
			for(String key : routingKeys) {
				channel.basicPublish(exchange,key,msg.getProps(),msg.getBody());
			}
		} catch (IOException e) {
			LOG.error("发布消息出错>>>>连接异常",e);
		}
	}
 	
	/**
	 * 订阅消息
	 * @param exchange
	 * @param queue
	 * @param routingKey
	 */
	public void subscribeMsg(EXchangeBO exchange,QueueBO queue,AbstractConsumer consumer,String... routingKey) {
		try {
			declareEXchange(exchange);
			declareQueue(queue);
			// An empty routingKey array binds nothing, yet consuming still starts.
			for(String s : routingKey) {
				bindQueue(queue, exchange, s);
			}
			// This overload consumes with autoAck false, so each delivery stays unacknowledged
			// until ack or nack is called.
			channel.basicConsume(queue.getQueueName(), consumer);
		} catch (IOException e) {
			LOG.error("订阅消息出错>>>>连接异常",e);
		}
	}
	
	/**
	 * 通道待确认消息数量设置
	 * @param prefetchCount
	 */
	public void basicQos(int prefetchCount) {
		try {
			// Caps unacknowledged deliveries per consumer on this channel; 0 means no limit.
			channel.basicQos(prefetchCount);
		} catch (IOException e) {
			LOG.error("通道待确认消息数量设置>>>>连接异常",e);
		}
	}
	/**
	 * 通道确认模式
	 */
	public void confirmSelect() {
		try {
			channel.confirmSelect();
		} catch (IOException e) {
			LOG.error("开启发送方消息确认模式>>>>连接异常",e);
		}
	}
	
    /**
     * 添加确认监听器
     * @param confirmListener 监听器
     */
    public void addConfirmListener(ConfirmListener confirmListener) {
    	// Confirm mode must be on, or the broker sends no acks to the listener.
    	confirmSelect();
        channel.addConfirmListener(confirmListener);
    }
	
	public void addConfirm() {
		// The previous channel is not closed here before the field is replaced.
		this.channel = ConnMQServer.getChannel(virtual);
	}
	
	/**
	 * 获取Channel
	 */
	public AutorecoveringChannel getChannel() {
		return this.channel;
	}
	
	/**
	 * 关闭Channel
	 */
	public void closeChannel() {
		// The field is nulled only after a successful close; if close throws, it keeps the old
		// channel.
		if(channel != null && channel.isOpen()) {
			try {
				channel.close();
				channel = null;
			} catch (Exception e) {
				LOG.error("关闭通道>>>>连接异常",e);
			}
		}
	}

}
