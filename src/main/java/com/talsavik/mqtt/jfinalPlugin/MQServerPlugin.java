/*
 * Plugs RabbitMQ subscriptions into the JFinal plugin lifecycle. start opens the server
 * connections, then reads every consumer XML file under configDir/mq.config into ConsumerConfigBO
 * entries, instantiates each entry's consumer class by reflection and subscribes it to a queue
 * once per bind. stop uses the same configs list to delete the exchanges and queues it registered,
 * when isDelQueue_exchange is set, and then closes all connections. Because stop relies on
 * configs, it only deletes what start loaded in this same instance.
 */
package com.talsavik.mqtt.jfinalPlugin;

import com.jfinal.plugin.IPlugin;
import com.rabbitmq.client.BuiltinExchangeType;
import com.talsavik.mqtt.ConnMQServer;
import com.talsavik.mqtt.consumer.AbstractConsumer;
import com.talsavik.mqtt.pojo.ConsumerConfigBO;
import com.talsavik.mqtt.pojo.EXchangeBO;
import com.talsavik.mqtt.pojo.QueueBO;
import com.talsavik.mqtt.util.MQServerUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ连接jfinal插件实现
 */
public class MQServerPlugin implements IPlugin {
    private static final Logger LOG = LoggerFactory.getLogger(MQServerPlugin.class);
    /**
     * Checked only by stop; while true, every exchange and queue named in the loaded configs is
     * deleted at shutdown.
     */
    public static boolean isDelQueue_exchange = true;
    private static String configDir = System.getProperty("configDir");
    /**
     * Filled during start with every parsed entry, including entries whose registration later
     * failed, so stop also tries to delete those.
     */
    private List<ConsumerConfigBO> configs = new ArrayList<>(1);

    /**
     * 初始化与MQ服务器之间连接，并注册所有转发订阅消息配置项
     */
    @Override
    public boolean start() {
        LOG.warn("建立与MQ服务器连接...");
        // Subscriptions are registered only when connection.xml parsed; individual server
        // connections may still have failed.
        if (ConnMQServer.init()) {
            __registerSubscribeConfig();
        }
        // Reports success whatever happened during connection or registration.
        return true;
    }

    /**
     * 删除此次注册的所有交换机、队列并断开与MQ服务器之间连接
     */
    @Override
    public boolean stop() {
        LOG.warn("断开与MQ服务器连接...");
        if (isDelQueue_exchange) {
            LOG.warn("开始删除所有虚拟机中队列，路由...");
            // Each exchange deletion has its own try, so one failure does not skip the rest; the
            // queue is deleted after all of its entry's exchanges.
            for (ConsumerConfigBO ccb : configs) {
                String virtual = ccb.getVirtual();
                MQServerUtil mqServerUtil = new MQServerUtil(virtual);
                String queueName = ccb.getQueueName();
                List<ConsumerConfigBO.Bind> bindList = ccb.getBind();
                for (ConsumerConfigBO.Bind bind : bindList) {
                    String exChange = bind.getExchange();
                    try {
                        mqServerUtil.deleteEXchange(exChange); // 路由删除
                        LOG.warn("删除[" + virtual + "]虚拟机中路由[" + exChange + "]");
                    } catch (IOException e) {
                        LOG.error("删除[" + virtual + "]虚拟机中路由[" + exChange + "]错误", e);
                    }
                }
                try {
                    mqServerUtil.deleteQueue(queueName); // 队列删除
                    LOG.warn("删除[" + virtual + "]虚拟机中队列[" + queueName + "]");
                } catch (IOException e) {
                    LOG.error("删除[" + virtual + "]虚拟机中队列[" + queueName + "]错误", e);
                }
            }
            LOG.warn("成功删除所有虚拟机中队列，路由...");
        }
        // Runs last because the deletions above need the connections still open.
        ConnMQServer.close();
        return true;
    }

    /**
     * 注册MQ订阅配置项
     */
    private void __registerSubscribeConfig() {
        String dirPath = configDir + File.separator + "mq.config" + File.separator;
        File dir = new File(dirPath);
        // If the directory is missing, only an error is logged and no subscription is registered.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // 获取目录下所有配置后缀名.xml配置项
            LOG.warn("开始注册订阅消息配置...");
            for (File file : files) {
                String fileName = file.getName();
                // indexOf > 0 accepts ".xml" anywhere after the first character: "orders.xml" and
                // "orders.xml.bak" both pass, while a file named just ".xml" (index 0) does not.
                if (fileName.indexOf(".xml") > 0) {
                    try {
                        SAXReader reader = new SAXReader();
                        LOG.warn("加载" + fileName + "配置文件...");
                        Document document = reader.read(file);
                        Element root = document.getRootElement();
                        // Each child of the root is one consumer entry, added to configs in
                        // document order.
                        List<Element> list = root.elements();
                        // 遍历所有节点下所有配置信息
                        for (Element ele : list) {
                            ConsumerConfigBO ccb = new ConsumerConfigBO();
                            __loadConfig(ele, ccb);
                            configs.add(ccb);
                        }
                    } catch (DocumentException e) {
                        LOG.error("加载" + fileName + "配置文件错误", e);
                    }
                }
            }
            // Registration starts only after all files are parsed, so configs already holds every
            // entry.
            for (ConsumerConfigBO ccb : configs) {
                // 向每台虚拟机注册订阅消息配置
                String virtual = ccb.getVirtual();
                LOG.warn("注册配置文件到" + virtual + "虚拟机...");
                try {
                    // 获取连接MQ服务器封装类
                    MQServerUtil mqServerUtil = new MQServerUtil(virtual);
                    if (mqServerUtil != null) {
                        String className = ccb.getConsumerClazz();
                        LOG.warn("》》》》实例化类" + className);
                        // The named class must extend AbstractConsumer and have a public
                        // constructor taking MQServerUtil; any reflection failure is caught below
                        // and skips only this entry.
                        Class clazz = Class.forName(className);
                        Constructor c = clazz.getConstructor(MQServerUtil.class);
                        // One consumer instance is shared by all binds of this entry.
                        AbstractConsumer consumer = (AbstractConsumer) c.newInstance(mqServerUtil); // 拿到需要监听
                        // 声明转发路由
                        List<ConsumerConfigBO.Bind> bindList = ccb.getBind();
                        // 声明接收的队列
                        String queueName = ccb.getQueueName();
                        QueueBO queueBO = new QueueBO(queueName, true);
                        for (ConsumerConfigBO.Bind bind : bindList) {
                            String exChange = bind.getExchange();  // 绑定路由名称
                            // If the bind had no resolvable ref-routingKeys, this is null and the
                            // next line throws, which the catch below logs, skipping the entry's
                            // remaining binds.
                            ConsumerConfigBO.RoutingKey routingKeys = bind.getRoutingKey(); // 获取路由规则键值
                            List<String> routings = routingKeys.getRoutingKey();
                            // The array is sized to the list, so toArray fills it in place.
                            String[] routingKeysArray = new String[routings.size()];
                            routingKeysArray = routings.toArray(routingKeysArray);
                            // 路由转发
                            EXchangeBO exchangeBO = new EXchangeBO(exChange, BuiltinExchangeType.TOPIC, true);
                            // Subscribes the same queue and consumer once per bind, each time with
                            // that bind's exchange and keys.
                            mqServerUtil.subscribeMsg(exchangeBO, queueBO, consumer, routingKeysArray);
                        }
                    } else {
                        LOG.error("未找到名为" + virtual + "虚拟机，请检查相关配置文件中virtual节点参数...");
                        return;
                    }
                } catch (Exception e) {
                    LOG.error("初始化虚拟机" + virtual + "配置文件错误", e);
                }
            }
            LOG.warn("结束初始化订阅消息配置...");
        } else {
            LOG.error("配置文件目录错误" + dirPath);
        }
    }

    /**
     * 加载所有MQ消息订阅配置
     */
    private void __loadConfig(Element e, ConsumerConfigBO ccb) {
        // Values come from getText without trimming, so whitespace around a value in the XML is
        // kept.
        List<Element> elements = e.elements();
        for (Element ele : elements) {
            String nodeName = ele.getName();
            String val = ele.getText();
            switch (nodeName) {
                case "virtual":
                    ccb.setVirtual(val);
                    break;
                case "class":
                    ccb.setConsumerClazz(val);
                    break;
                case "queue":
                    ccb.setQueueName(val);
                    break;
                // A routingKeys element with an id defines a named key set; binds look it up by
                // that id while parsing, so the definition must come before any bind that refers
                // to it, e.g. <routingKeys id="r1"><routingKey>a.#</routingKey></routingKeys>
                // followed by <routingKeys ref-routingKeys="r1"/> inside a bind.
                case "routingKeys":
                    List<Attribute> attrs = ele.attributes();
                    for (Attribute attr : attrs) {
                        String attrName = attr.getName();
                        String attrVal = attr.getValue();
                        if ("id".equals(attrName)) {
                            ConsumerConfigBO.RoutingKey routingKey = new ConsumerConfigBO.RoutingKey();
                            List<Element> children = ele.elements();
                            for (Element child : children) {
                                String childName = child.getName();
                                String childVal = child.getText();
                                if ("routingKey".equals(childName)) {
                                    routingKey.getRoutingKey().add(childVal);
                                }
                            }
                            // Stored under the id value so later binds of the same entry can
                            // resolve it through ref-routingKeys.
                            ccb.getRoutingKey().put(attrVal, routingKey); // 缓存转发规则路由键值集合
                        }
                    }
                    break;
                case "bind":
                    ConsumerConfigBO.Bind bind = new ConsumerConfigBO.Bind();
                    List<Element> children = ele.elements();
                    for (Element child : children) {
                        String childName = child.getName();
                        String childVal = child.getText();
                        if ("exchange".equals(childName)) {
                            bind.setExchange(childVal);
                        } else if ("routingKeys".equals(childName)) {
                            List<Attribute> routingKeysAttrs = child.attributes();
                            for (Attribute attribute : routingKeysAttrs) {
                                String attrName = attribute.getName();
                                String attrVal = attribute.getValue();
                                if ("ref-routingKeys".equals(attrName)) {
                                    // An id that was not defined earlier leaves the bind's routing
                                    // key unset.
                                    ConsumerConfigBO.RoutingKey routingKey = ccb.getRoutingKey().get(attrVal);
                                    if (routingKey != null) {
                                        bind.setRoutingKey(routingKey);
                                    }
                                }
                            }
                        } else {
                            // Other children act as wrappers, as at the entry's level: their own
                            // children are read as settings of this consumer.
                            __loadConfig(child, ccb);
                        }
                    }
                    // The bind is added even when it has no exchange child.
                    ccb.getBind().add(bind);
                    break;
                default:
                    // Any other element is treated as a wrapper: its children are read as settings
                    // of the same entry, and a leaf element adds nothing.
                    __loadConfig(ele, ccb);
            }
        }
    }
}
