/*
 * Typed alternative to string-keyed observers: each method receives the event whose type matches
 * its name.
 */
package com.mathworks.peermodel.events;

import java.util.EventListener;

/**
 * Listens to the changes of one peer node.
 */
public interface PeerNodeListener extends EventListener {

    void propertySet(PeerNodeEvent event);

    void propertiesSet(PeerNodeEvent event);

    void propertyUnset(PeerNodeEvent event);

    void childAdded(PeerNodeEvent event);

    /**
     * Called when a child is detached and also when a child is destroyed.
     */
    void childRemoved(PeerNodeEvent event);

    void childReattached(PeerNodeEvent event);

    void destroyed(PeerNodeEvent event);

    void peerEvent(PeerNodeEvent event);
}
