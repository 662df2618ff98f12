package com.talsavik.mqtt;

import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnMQServerTest {

    @Test
    public void initConnectsReachableServersAndCloseClosesThem() {
        assertFalse(ConnMQServer.init("no/such/connection.xml"));
        // the first server in src/test/config is unreachable: it is logged and "/" still connects
        assertTrue(ConnMQServer.init());
        AutorecoveringChannel channel = ConnMQServer.getChannel("/");
        assertTrue(channel.isOpen());
        ConnMQServer.close();
        assertFalse(channel.isOpen());
    }
}
