package com.mathworks.peermodel.events;

/**
 * Receives the events it was registered for.
 */
public interface Observer {

    /**
     * @param event the dispatched event
     */
    void handle(Event event);
}
