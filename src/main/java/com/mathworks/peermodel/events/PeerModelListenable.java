package com.mathworks.peermodel.events;

/**
 * Something that PeerModelListeners can listen to.
 */
public interface PeerModelListenable {

    void addPeerModelListener(PeerModelListener listener);

    void removePeerModelListener(PeerModelListener listener);
}
