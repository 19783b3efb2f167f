package com.mathworks.peermodel.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The root node that a PeerModelManagerImpl holds. Destroying it also clears the manager's root.
 */
public class RootPeerNodeImpl extends PeerNodeImpl {

    private PeerModelManagerImpl manager;

    RootPeerNodeImpl(String id, String type, Map<String, Object> properties) {
        super(id, type, properties);
    }

    void setManager(PeerModelManagerImpl manager) {
        this.manager = manager;
    }

    /**
     * Destroys the tree, then clears the manager's root and tells the manager's listeners with
     * "rootUnset" and "rootDestroyed", both with this root as target.
     */
    @Override
    public void destroy(Object originator) {
        super.destroy(originator);
        manager.unsetRoot();
        manager.dispatchEvent("rootUnset", originator, this, new HashMap<String, Object>());
        manager.dispatchEvent("rootDestroyed", originator, this, new HashMap<String, Object>());
    }
}
