package com.mathworks.peermodel.synchronizer.utils;

import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.Event;

import java.util.Map;

/**
 * Property event with immutable fields
 */
public class PropertyEventImpl implements Event {

    /**
     * The fields are final, but the data map is stored by reference. EventCoalescer relies on this
     * by editing the "newValues" and "oldValues" maps of a queued event in place.
     */
    private final String type;
    private final Object originator;
    private final PeerNode target;
    private final Map<String, Object> data;

    /**
     * Create a new event, with no originator
     * @param type the type of event to create
     * @param target the target of the event
     * @param data data to associate with the event
     */
    public PropertyEventImpl(String type, PeerNode target, Map<String, Object> data) {
        // The originator is null.
        this(type, null, target, data);
    }

    /**
     * Create a new event, with an originator.
     * @param type the type of event to create
     * @param originator the originator of the event
     * @param target the target of the event
     * @param data data to associate with the event
     */
    public PropertyEventImpl(String type, Object originator, PeerNode target, Map<String, Object> data) {
        this.type = type;
        this.originator = originator;
        this.target = target;
        this.data = data;
    }

    /**
     * Get the type of the event {@inheritDoc}
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * Get the data area of the event {@inheritDoc}
     */
    @Override
    public Map<String, Object>  getData() {
        // Returns the stored map itself, so any change made through it is seen by every holder of
        // this event.
        return data;
    }

    /**
     * Get target of the event {@inheritDoc}
     */
    @Override
    public PeerNode getTarget() {
        return target;
    }

    /**
     * Get the originator of the event {@inheritDoc}
     */
    @Override
    public Object getOriginator() {
        return originator;
    }
}
