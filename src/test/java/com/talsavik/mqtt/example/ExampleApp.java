/*
 * Starts a JFinal application on Undertow at port 8080. configPlugin registers MQServerPlugin, and
 * onStart, which JFinal calls once startup is done, publishes one UTF-8 text message to the
 * "example" exchange under the routing key greeting.hello. The other configuration hooks are left
 * empty.
 */
package com.talsavik.mqtt.example;

import com.jfinal.config.Constants;
import com.jfinal.config.Handlers;
import com.jfinal.config.Interceptors;
import com.jfinal.config.JFinalConfig;
import com.jfinal.config.Plugins;
import com.jfinal.config.Routes;
import com.jfinal.server.undertow.UndertowServer;
import com.jfinal.template.Engine;
import com.talsavik.mqtt.jfinalPlugin.MQServerPlugin;
import com.talsavik.mqtt.pojo.MessageBO;
import com.talsavik.mqtt.util.MQServerUtil;

import java.nio.charset.StandardCharsets;

/**
 * Example JFinal application: the plugin registers ExampleConsumer from example/config, and one
 * message is published once the application has started.
 */
public class ExampleApp extends JFinalConfig {

    public static void main(String[] args) {
        UndertowServer.start(ExampleApp.class, 8080, false);
    }

    @Override
    public void configPlugin(Plugins me) {
        me.add(new MQServerPlugin());
    }

    @Override
    public void onStart() {
        // The body is encoded as UTF-8, which is how ExampleConsumer decodes it.
        MessageBO msg = new MessageBO(null, "hello from the example".getBytes(StandardCharsets.UTF_8));
        // A fresh util on virtual "/"; with one routing key, exactly one message is sent.
        new MQServerUtil("/").publishMsg("example", msg, "greeting.hello");
    }

    @Override
    public void configConstant(Constants me) {
    }

    @Override
    public void configRoute(Routes me) {
    }

    @Override
    public void configEngine(Engine me) {
    }

    @Override
    public void configInterceptor(Interceptors me) {
    }

    @Override
    public void configHandler(Handlers me) {
    }
}
