package com.mathworks.peermodel;

/**
 * Creates the managers that PeerModelManagers hands out.
 */
public interface PeerModelBuilder {

    PeerModelManager newPeerModelManagerInstance();
}
