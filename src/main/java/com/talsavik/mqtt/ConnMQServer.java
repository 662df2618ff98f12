/*
 * Reads an XML list of RabbitMQ servers, opens one auto-recovering connection per server and
 * caches it in a static map keyed by virtual host. getChannel opens a new channel on a cached
 * connection, and close closes every cached connection. init must have run before getChannel,
 * because the map is only filled there; all three methods share the same static map.
 */
package com.talsavik.mqtt;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接访问MQ服务器
 */
public class ConnMQServer {
    private static final Logger LOG = LoggerFactory.getLogger(ConnMQServer.class);
    /**
     * Connections keyed by virtual host. Two servers with the same virtual host share a key, so
     * the later one replaces the earlier entry, and the earlier connection is closed.
     */
    private static Map<String, AutorecoveringConnection> connectionMap = new HashMap<>();
    /**
     * Read once when the class loads; if the system property is absent the value is null and the
     * path built below starts with the text "null".
     */
    private static String configDir = System.getProperty("configDir");

    /**
     * MQ服务器连接初始化
     */
    public static boolean init() {
        // For example, with configDir "/etc/app" on a Unix system this gives
        // "/etc/app/mq.conn/connection.xml".
        String configPath = configDir + File.separator + "mq.conn" + File.separator + "connection.xml";
        return init(configPath);
    }

    /**
     * MQ服务器连接初始化
     */
    public static boolean init(String connConfig) {
        // Failures while connecting to one server are caught inside the loop, so the remaining
        // servers are still tried; the method returns true once the file parses, even if every
        // connection failed, and false only when the document cannot be read.
        try {
            SAXReader reader = new SAXReader();
            Document document = reader.read(new File(connConfig));
            Element root = document.getRootElement();
            // Each child of the root is one server, and that server's children are its settings;
            // element names not listed in the switch are ignored.
            List<Element> servers = root.elements();
            // 多个MQ服务器连接创建
            for (Element server : servers) {
                List<Element> serverProps = server.elements();
                ConnectionFactory factory = new ConnectionFactory();
                // Collects a summary of the settings only for the error logs below; the password
                // is masked there.
                String info = "";
                try {
                    // Only feeds the log summary; the map key is taken from the factory, which
                    // keeps its library default "/" when no virtual element is given.
                    String virtual = "/";
                    for (Element prop : serverProps) {  // 每个MQ服务器下各个配置属性赋值
                        String eleName = prop.getName();
                        switch (eleName) {
                            case "virtual":
                                virtual = prop.getTextTrim();
                                factory.setVirtualHost(virtual);
                                info += "virtual:" + virtual;
                                break;
                            case "host":
                                factory.setHost(prop.getTextTrim());
                                info += "\thost:" + prop.getTextTrim();
                                break;
                            case "port":
                                // A non-numeric value makes parseInt throw NumberFormatException,
                                // which the generic catch below logs, skipping this server.
                                factory.setPort(Integer.parseInt(prop.getTextTrim()));
                                info += "\tport:" + prop.getTextTrim();
                                break;
                            case "connectionTimeout":
                                factory.setConnectionTimeout(Integer.parseInt(prop.getTextTrim()));
                                break;
                            case "user":
                                factory.setUsername(prop.getTextTrim());
                                info += "\tuser:" + prop.getTextTrim();
                                break;
                            case "pwd":
                                factory.setPassword(prop.getTextTrim());
                                info += "\tpwd:******";
                                break;
                            case "networkRecoveryInterval":
                                factory.setNetworkRecoveryInterval(Integer.parseInt(prop.getTextTrim()));
                                break;
                        }
                    }
                    // The cast on the next line depends on this, since the client returns an
                    // AutorecoveringConnection only when automatic recovery is on.
                    factory.setAutomaticRecoveryEnabled(true);
                    AutorecoveringConnection connection = (AutorecoveringConnection) factory.newConnection(); // 创建MQ服务器封装连接对象
                    AutorecoveringConnection replaced = connectionMap.put(factory.getVirtualHost(), connection); // 缓存封装的连接对象
                    if (replaced != null) {
                        replaced.abort(); // close() could no longer reach it
                    }
                } catch (TimeoutException e) {
                    LOG.error("初始化连接MQ服务器出错>>>>连接超时\n" + info, e);
                } catch (IOException e) {
                    LOG.error("初始化连接MQ服务器出错>>>>连接异常\n" + info, e);
                } catch (Exception e) {
                    LOG.error("初始化连接MQ服务器出错>>>>其他异常\n" + info, e);
                }
            }
            return true;
        } catch (DocumentException e) {
            LOG.error("读取connection.xml文件错误", e);
        }
        return false;
    }

    /**
     * 通过虚拟机获取MQ服务器连接，并生成通道
     */
    public static AutorecoveringChannel getChannel(String virtual) {
        try {
            // Each call creates a new channel, which the caller then owns; on IOException the
            // error is logged and null is returned.
            AutorecoveringConnection connection = connectionMap.get(virtual);
            return (AutorecoveringChannel) connection.createChannel();
        } catch (IOException e) {
            LOG.error("获取虚拟机" + virtual + "MQ通道异常", e);
        }
        return null;
    }

    /**
     * 关闭MQ服务器连接
     */
    public static void close() {
        Collection<AutorecoveringConnection> conns = connectionMap.values();
        for (Connection conn : conns) {
            try {
                // An IOException from one connection is logged and the loop goes on to close the
                // rest.
                conn.close();
            } catch (IOException e) {
                LOG.error("关闭MQ服务器连接>>>>连接异常", e);
            }
        }
    }
}
