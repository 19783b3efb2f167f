package com.mathworks.peermodel.events;

/**
 * Something that PeerNodeListeners can listen to.
 */
public interface PeerNodeListenable {

    void addPeerNodeListener(PeerNodeListener listener);

    void removePeerNodeListener(PeerNodeListener listener);
}
