/*
 * Tests MQServerPlugin against a running broker. Before each case the plugin starts, and
 * deliveries on the mqtest.plugin queue reach RecordingConsumer; after each case the plugin stops
 * with deletion turned on. The cases check that only order.* messages arrive, that the static
 * isDelQueue_exchange flag decides whether stop removes the exchange and the queue, and that
 * consuming resumes after the broker closes every connection.
 */
package com.talsavik.mqtt.jfinalPlugin;

import com.rabbitmq.client.AlreadyClosedException;
import com.talsavik.mqtt.RecordingConsumer;
import com.talsavik.mqtt.pojo.MessageBO;
import com.talsavik.mqtt.util.MQServerUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.talsavik.mqtt.util.MQServerUtilTest.exists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the plugin as JFinal does, on src/test/config/mq.config/test.xml: its first two entries are
 * bad, the third is wrapped in a settings element and binds order.* to mqtest.plugin.
 */
public class MQServerPluginTest {
    private static final String NAME = "mqtest.plugin";
    private static final MessageBO MSG = new MessageBO(null, "hello".getBytes());
    private final MQServerPlugin plugin = new MQServerPlugin();

    @Before
    public void start() {
        RecordingConsumer.DELIVERIES.clear();
        assertTrue(plugin.start());
    }

    @After
    public void stop() {
        // The flag is static, so it is set again before every stop to keep one test's false value
        // from carrying into the next test.
        MQServerPlugin.isDelQueue_exchange = true;
        plugin.stop();
    }

    @Test
    public void startRegistersTheGoodEntryPastTheBadOnes() throws Exception {
        // Two keys publish two messages, but only order.new matches the order.* binding, so it is
        // the one delivery expected.
        new MQServerUtil("/").publishMsg(NAME, MSG, "user.new", "order.new");
        assertEquals("order.new", RecordingConsumer.next().getRoutingKey());
    }

    @Test
    public void stopDeletesExchangeAndQueueOnlyWhileTheFlagIsSet() throws Exception {
        // With the flag false, stop leaves both the exchange and the queue in place. A second
        // plugin then starts on them, and with the flag true its stop deletes both.
        MQServerPlugin.isDelQueue_exchange = false;
        plugin.stop();
        assertTrue(exists(NAME, false));
        assertTrue(exists(NAME, true));
        MQServerPlugin again = new MQServerPlugin();
        again.start();
        MQServerPlugin.isDelQueue_exchange = true;
        again.stop();
        assertFalse(exists(NAME, false));
        assertFalse(exists(NAME, true));
        plugin.start(); // for stop() after the test
    }

    @Test
    public void consumerReceivesAgainAfterBrokerDropsConnections() throws Exception {
        MQServerUtil util = new MQServerUtil("/");
        // rabbitmqctl must be on the path; "test" is the explanation sent to the closed clients,
        // and an exit code of 0 means the command succeeded.
        assertEquals(0, new ProcessBuilder("rabbitmqctl", "close_all_connections", "test").inheritIO().start().waitFor());
        // Tries up to 30 times, 500 ms apart (about 15 s), and keeps publishing until automatic
        // recovery restores the channel and the consumer receives a message.
        for (int i = 0; i < 30 && RecordingConsumer.DELIVERIES.isEmpty(); i++) {
            try {
                util.publishMsg(NAME, MSG, "order.again");
            } catch (AlreadyClosedException e) {
                // not recovered yet
            }
            Thread.sleep(500);
        }
        assertEquals("order.again", RecordingConsumer.next().getRoutingKey());
    }
}
