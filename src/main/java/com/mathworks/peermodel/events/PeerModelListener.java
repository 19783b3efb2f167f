package com.mathworks.peermodel.events;

import java.util.EventListener;

/**
 * Listens to the changes of a peer model manager.
 */
public interface PeerModelListener extends EventListener {

    void rootSet(PeerModelEvent event);

    void rootUnset(PeerModelEvent event);

    void childMoved(PeerModelEvent event);

    void syncChanged(PeerModelEvent event);
}
