package com.mathworks.peermodel;

/**
 * A namespace's manager and the synchronizer that keeps it in step.
 */
/* package */ class ManagerInfo {

    private final PeerModelManager manager;
    /**
     * Null when PeerSynchronizerFactory could not create one.
     */
    private final PeerSynchronizer synchronizer;

    ManagerInfo(PeerModelManager manager, PeerSynchronizer synchronizer) {
        this.manager = manager;
        this.synchronizer = synchronizer;
    }

    PeerModelManager getManager() {
        return manager;
    }

    /**
     * Removes the synchronizer, so that the manager is no longer synchronized.
     */
    void destroy() {
        if (synchronizer != null) {
            synchronizer.remove();
        }
    }
}
