package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerModelManager;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.PeerModelEvent;
import com.mathworks.peermodel.events.PeerNodeEvent;

import java.util.Map;

/**
 * The event that managers and nodes dispatch. It serves both PeerNodeListener and
 * PeerModelListener.
 */
public class EventImpl implements PeerNodeEvent, PeerModelEvent {

    private final String type;
    private final Object originator;
    private final PeerNode target;
    private final Map<String, Object> data;

    /**
     * Create a new event, with no originator
     */
    public EventImpl(String type, PeerNode target, Map<String, Object> data) {
        this(type, null, target, data);
    }

    public EventImpl(String type, Object originator, PeerNode target, Map<String, Object> data) {
        this.type = type;
        this.originator = originator;
        this.target = target;
        this.data = data;
    }

    /**
     * An event about the manager itself, such as "syncChanged". It has no target node.
     */
    public EventImpl(String type, Object originator, PeerModelManager manager, Map<String, Object> data) {
        this(type, originator, (PeerNode) null, data);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public PeerNode getTarget() {
        return target;
    }

    @Override
    public Object getOriginator() {
        return originator;
    }
}
