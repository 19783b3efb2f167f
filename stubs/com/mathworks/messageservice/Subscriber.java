/*
 * Stand-in for the outside message service: what receives the messages of a channel.
 */
package com.mathworks.messageservice;

/**
 * Receives the messages of the channels it subscribed to.
 */
public interface Subscriber {

    void handle(Message message);
}
