/*
 * Contract for the synchronizer paired with each namespace's peer model manager.
 */
package com.mathworks.peermodel;

public interface PeerSynchronizer {

    public void remove();
}
