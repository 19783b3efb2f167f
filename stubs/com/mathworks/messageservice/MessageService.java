/*
 * Stand-in for the outside message service: the link between two peers.
 */
package com.mathworks.messageservice;

/**
 * Publishes to the other peer, and delivers what the other peer publishes to this side's
 * subscribers.
 */
public interface MessageService {

    void publish(String channel, Object data);

    void subscribe(String channel, Subscriber subscriber);

    void unsubscribe(String channel, Subscriber subscriber);
}
