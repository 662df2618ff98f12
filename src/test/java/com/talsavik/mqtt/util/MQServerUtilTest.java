/*
 * Tests MQServerUtil against a broker on virtual "/". The class connects once through
 * ConnMQServer; each test gets a fresh util and an empty delivery queue, and cleanup deletes the
 * mqtest.util queue and exchange through a separate util. The cases cover: one publish per routing
 * key with exchange declaration, subscribing with ack and nack, purging and deleting, confirm
 * listeners, the prefetch limit, and replacing and closing the channel. exists checks on a default
 * connection of its own, so a failed passive declare never closes a channel under test.
 */
package com.talsavik.mqtt.util;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.talsavik.mqtt.ConnMQServer;
import com.talsavik.mqtt.RecordingConsumer;
import com.talsavik.mqtt.pojo.EXchangeBO;
import com.talsavik.mqtt.pojo.MessageBO;
import com.talsavik.mqtt.pojo.QueueBO;
import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.talsavik.mqtt.RecordingConsumer.DELIVERIES;
import static org.junit.Assert.*;

public class MQServerUtilTest {
    private static final String NAME = "mqtest.util";
    /**
     * The exchange and the queue share the name mqtest.util, so cleanup removes both by that one
     * name.
     */
    private static final EXchangeBO EXCHANGE = new EXchangeBO(NAME, BuiltinExchangeType.TOPIC, false);
    private static final QueueBO QUEUE = new QueueBO(NAME, false);
    private static final MessageBO MSG = new MessageBO(null, "hello".getBytes());
    private MQServerUtil util;

    @BeforeClass
    public static void connect() {
        assertTrue(ConnMQServer.init());
    }

    @AfterClass
    public static void disconnect() {
        ConnMQServer.close();
    }

    @Before
    public void setUp() {
        DELIVERIES.clear();
        util = new MQServerUtil("/");
    }

    @After
    public void cleanUp() throws IOException {
        // A separate util, so cleanup still works when a test has closed the util's own channel.
        MQServerUtil admin = new MQServerUtil("/");
        admin.deleteQueue(NAME);
        admin.deleteEXchange(NAME);
        admin.closeChannel();
    }

    /** Whether the exchange, or the queue, exists; asked on a connection of its own. */
    public static boolean exists(String name, boolean queue) throws Exception {
        // Uses default ConnectionFactory settings; try-with-resources closes the connection, and
        // the channel with it.
        try (Connection conn = new ConnectionFactory().newConnection()) {
            Channel channel = conn.createChannel();
            try {
                if (queue) {
                    // A passive declare on a missing queue or exchange throws IOException, which
                    // becomes false; the broker then closes this channel, which is why it is not
                    // shared.
                    channel.queueDeclarePassive(name);
                } else {
                    channel.exchangeDeclarePassive(name);
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Test
    public void publishDeclaresExchangeAndSendsOncePerKey() throws Exception {
        util.confirmSelect(); // counted once the broker confirms
        util.publishMsg(EXCHANGE, MSG, "first"); // declares the exchange; nothing is bound yet
        assertTrue(exists(NAME, false));
        util.declareQueue(QUEUE);
        for (String key : new String[]{"a", "c", "d"}) {
            util.bindQueue(QUEUE, EXCHANGE, key);
        }
        // Three publishes, but key b has no binding, so only a and c reach the queue. With d below
        // the count is 3; the earlier "first" was dropped because no queue was bound yet.
        util.publishMsg(EXCHANGE, MSG, "a", "b", "c");
        util.publishMsg(NAME, MSG, "d");
        // Waits up to 5000 ms for every broker confirm, so messageCount sees all routed messages.
        util.getChannel().waitForConfirmsOrDie(5000);
        assertEquals(3, util.getChannel().messageCount(NAME));
    }

    @Test
    public void subscribeAckAndNack() throws Exception {
        util.subscribeMsg(EXCHANGE, QUEUE, new RecordingConsumer(util), "order.*");
        // Only order.new matches order.*, so user.new is not routed to the queue.
        util.publishMsg(NAME, MSG, "user.new", "order.new");
        Envelope first = RecordingConsumer.next();
        assertEquals("order.new", first.getRoutingKey());
        // requeue is true, so the message comes back with its redeliver flag set.
        util.nack(first.getDeliveryTag(), false, true);
        Envelope again = RecordingConsumer.next();
        assertTrue(again.isRedeliver());
        util.ack(again.getDeliveryTag(), false);
        util.publishMsg(NAME, MSG, "order.old");
        // requeue is false, so order.old is dropped and nothing arrives within 300 ms.
        util.nack(RecordingConsumer.next().getDeliveryTag(), false, false);
        assertNull(DELIVERIES.poll(300, TimeUnit.MILLISECONDS));
        util.closeChannel(); // would requeue what was neither acked nor dropped
        // Counts through a new util's channel; zero shows that nothing was left unacked to
        // requeue.
        assertEquals(0, new MQServerUtil("/").getChannel().messageCount(NAME));
    }

    @Test
    public void manageExchangeAndQueue() throws Exception {
        util.confirmSelect();
        util.declareEXchange(EXCHANGE);
        util.declareQueue(QUEUE);
        util.bindQueue(QUEUE, EXCHANGE, "k");
        util.publishMsg(NAME, MSG, "k");
        util.getChannel().waitForConfirmsOrDie(5000);
        assertEquals(1, util.getChannel().messageCount(NAME));
        // Purges the queue, so the count goes from 1 to 0.
        util.cleanQueue(NAME);
        assertEquals(0, util.getChannel().messageCount(NAME));
        util.deleteQueue(NAME);
        util.deleteEXchange(NAME);
        assertFalse(exists(NAME, true));
        assertFalse(exists(NAME, false));
    }

    @Test
    public void confirmListenerHearsBrokerAck() throws Exception {
        CountDownLatch acked = new CountDownLatch(1);
        // confirmSelect is not called first here, yet the test expects a broker ack within 5 s.
        util.addConfirmListener(new ConfirmListener() {
            @Override
            public void handleAck(long deliveryTag, boolean multiple) {
                acked.countDown();
            }

            @Override
            public void handleNack(long deliveryTag, boolean multiple) {
            }
        });
        util.publishMsg(EXCHANGE, MSG, "k");
        assertTrue(acked.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void basicQosLimitsUnackedDeliveries() throws Exception {
        // A prefetch of 1: after the first of three deliveries, the broker sends no more until
        // that one is acked.
        util.basicQos(1);
        util.subscribeMsg(EXCHANGE, QUEUE, new RecordingConsumer(util), "k");
        util.publishMsg(NAME, MSG, "k", "k", "k");
        Envelope first = RecordingConsumer.next();
        assertNull(DELIVERIES.poll(300, TimeUnit.MILLISECONDS));
        util.ack(first.getDeliveryTag(), false);
        // Once the first is acked, the second message is delivered.
        RecordingConsumer.next();
    }

    @Test
    public void channelHandling() {
        assertEquals("/", util.getVirtual());
        AutorecoveringChannel first = util.getChannel();
        // addConfirm replaces the channel, so getChannel returns a different, open instance.
        util.addConfirm();
        AutorecoveringChannel fresh = util.getChannel();
        assertNotSame(first, fresh);
        assertTrue(fresh.isOpen());
        util.closeChannel();
        assertFalse(fresh.isOpen());
        assertNull(util.getChannel());
    }
}
