/*
 * Stand-in for the outside message service: an in-process endpoint. Two connected endpoints play
 * the two peers; what one publishes is delivered, on the publishing thread and as it is, to the
 * subscribers that the other has on that channel, never to its own.
 */
package com.mathworks.messageservice;

import com.mathworks.messageservice.json.JSONCustomConverters;
import com.mathworks.messageservice.json.converters.JSONTypeConverter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One peer's end of the link.
 */
public class LocalMessageService implements MessageService, JSONCustomConverters {

    private final Map<String, List<Subscriber>> subscribers = new ConcurrentHashMap<String, List<Subscriber>>();
    private final List<LocalMessageService> peers = new CopyOnWriteArrayList<LocalMessageService>();

    /**
     * Links this endpoint and the other both ways.
     */
    public void connect(LocalMessageService other) {
        peers.add(other);
        other.peers.add(this);
    }

    @Override
    public void publish(String channel, Object data) {
        Message message = new Message(channel, data);
        for (LocalMessageService peer : peers) {
            List<Subscriber> channelSubscribers = peer.subscribers.get(channel);
            if (channelSubscribers != null) {
                for (Subscriber subscriber : channelSubscribers) {
                    subscriber.handle(message);
                }
            }
        }
    }

    @Override
    public void subscribe(String channel, Subscriber subscriber) {
        List<Subscriber> channelSubscribers = subscribers.get(channel);
        if (channelSubscribers == null) {
            channelSubscribers = new CopyOnWriteArrayList<Subscriber>();
            subscribers.put(channel, channelSubscribers);
        }
        channelSubscribers.add(subscriber);
    }

    @Override
    public void unsubscribe(String channel, Subscriber subscriber) {
        List<Subscriber> channelSubscribers = subscribers.get(channel);
        if (channelSubscribers != null) {
            channelSubscribers.remove(subscriber);
        }
    }

    /**
     * Takes the converter and keeps none: this link hands objects on as they are, with no JSON
     * step for a converter to serve.
     */
    @Override
    public void registerConverter(Class theClass, String name, JSONTypeConverter converter) {
    }
}
