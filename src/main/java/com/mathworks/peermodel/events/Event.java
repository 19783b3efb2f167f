package com.mathworks.peermodel.events;

import com.mathworks.peermodel.PeerNode;

import java.util.Map;

/**
 * An event dispatched by a peer model manager or node.
 */
public interface Event {

    /**
     * @return the type of the event, such as "propertySet"
     */
    String getType();

    /**
     * @return the data of the event
     */
    Map<String, Object> getData();

    /**
     * @return the node the event is about
     */
    PeerNode getTarget();

    /**
     * @return the object that made the change, or null
     */
    Object getOriginator();
}
