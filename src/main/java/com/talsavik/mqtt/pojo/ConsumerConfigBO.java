/*
 * Holds one consumer entry read from mq.config: the virtual value, the consumer class name, the
 * queue name, and the exchange bindings with their routing key groups. Each nested Bind pairs one
 * exchange name with one RoutingKey group, and a RoutingKey is only a list of key strings. Groups
 * can also be kept by id in the outer map.
 */
package com.talsavik.mqtt.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mq.config中一个消费者配置项
 */
public class ConsumerConfigBO {

    private String virtual;
    private String consumerClazz;
    private String queueName;
    /**
     * Starts empty rather than null and has no setter, so bindings are added through the list that
     * getBind returns.
     */
    private List<Bind> bind = new ArrayList<>();
    /**
     * routingKeys groups keyed by their id
     */
    private Map<String, RoutingKey> routingKey = new HashMap<>();

    public String getVirtual() {
        return virtual;
    }

    public void setVirtual(String virtual) {
        this.virtual = virtual;
    }

    public String getConsumerClazz() {
        return consumerClazz;
    }

    public void setConsumerClazz(String consumerClazz) {
        this.consumerClazz = consumerClazz;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public List<Bind> getBind() {
        return bind;
    }

    public Map<String, RoutingKey> getRoutingKey() {
        return routingKey;
    }

    /**
     * 队列绑定的路由及其路由键
     */
    public static class Bind {
        private String exchange;
        private RoutingKey routingKey;

        public String getExchange() {
            return exchange;
        }

        public void setExchange(String exchange) {
            this.exchange = exchange;
        }

        public RoutingKey getRoutingKey() {
            return routingKey;
        }

        public void setRoutingKey(RoutingKey routingKey) {
            this.routingKey = routingKey;
        }
    }

    /**
     * 一组路由键
     */
    public static class RoutingKey {
        /**
         * Starts empty and has no setter; keys are added to the list that getRoutingKey returns.
         */
        private List<String> routingKey = new ArrayList<>();

        public List<String> getRoutingKey() {
            return routingKey;
        }
    }
}
