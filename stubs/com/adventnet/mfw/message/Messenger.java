// Stand-in for the framework messenger: in-process topics; a publish hands the message to each subscriber.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {

    private static Logger logger = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<MessageListener>> subscribers = new ConcurrentHashMap<>();

    /** Subscribes the listener to the topic; the flag and filter are not interpreted here. */
    public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter) {
        List<MessageListener> listeners = subscribers.computeIfAbsent(topic, name -> new CopyOnWriteArrayList<>());
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Publishes the properties, with TopicName set to the topic, to the topic's subscribers in turn. */
    public static void publish(String topic, Properties message) {
        message.setProperty("TopicName", topic);
        for (MessageListener listener : subscribers.getOrDefault(topic, List.of())) {
            try {
                listener.onMessage(message);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Listener of " + topic + " failed", e);
            }
        }
    }
}
