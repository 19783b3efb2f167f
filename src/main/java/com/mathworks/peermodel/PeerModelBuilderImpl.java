/*
 * Default PeerModelBuilder: every call to newPeerModelManagerInstance builds a new
 * PeerModelManagerImpl.
 */
package com.mathworks.peermodel;

import com.mathworks.peermodel.impl.PeerModelManagerImpl;

/**
 * Builds PeerModelManagerImpl managers.
 */
public class PeerModelBuilderImpl implements PeerModelBuilder {

    @Override
    public PeerModelManager newPeerModelManagerInstance() {
        return new PeerModelManagerImpl();
    }
}
