/*
 * Stand-in for the outside message service: a message as a subscriber receives it.
 */
package com.mathworks.messageservice;

/**
 * A message published on a channel.
 */
public class Message {

    private final String channel;
    private final Object data;

    public Message(String channel, Object data) {
        this.channel = channel;
        this.data = data;
    }

    public String getChannel() {
        return channel;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return channel + ": " + data;
    }
}
