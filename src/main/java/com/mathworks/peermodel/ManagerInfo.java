package com.mathworks.peermodel;

/**
 * A namespace's manager and the synchronizer that keeps it in step.
 */
/* package */ class ManagerInfo {

    private final PeerModelManager manager;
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
        synchronizer.remove();
    }
}
