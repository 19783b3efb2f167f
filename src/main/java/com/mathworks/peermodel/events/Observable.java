package com.mathworks.peermodel.events;

import com.mathworks.peermodel.PeerNode;

import java.util.Map;

/**
 * Something that observers can listen to, by event type.
 */
public interface Observable {

    void addEventListener(String type, Observer observer);

    void removeEventListener(String type, Observer observer);

    boolean hasEventListener(String type, Observer observer);

    void dispatchEvent(String type, PeerNode target, Map<String, Object> data);

    void dispatchEvent(String type, Object originator, PeerNode target, Map<String, Object> data);

    void dispatchEvent(Event event);

    /**
     * Listens to the "peerEvent" events whose data holds the given type.
     */
    void addPeerEventListener(String type, Observer observer);

    void removePeerEventListener(String type, Observer observer);

    boolean hasPeerEventListener(String type, Observer observer);

    void dispatchPeerEvent(String type, PeerNode target, Map<String, Object> data);

    void dispatchPeerEvent(String type, Object originator, PeerNode target, Map<String, Object> data);
}
