package com.mathworks.peermodel;

import com.mathworks.peermodel.events.ObservableSyncable;

import java.util.Map;

/**
 * Synchronizer classes receive the manager as this type, so builder-made managers must implement
 * it to be synchronized.
 */
public interface PeerModelManagerSyncable extends PeerModelManager, ObservableSyncable {

    public static final String CHILD_MOVING = "childMoving";

    /**
     *
     * @param rootAlias The info rootAlias of the root
     * @param rootPath  The path of the node to set as the root
     * @param info      A map of properties to add to the root node info
     * @param data      The data value to set to the root node
     * @return          The root node
     */
    PeerNode setRoot(String rootAlias, String rootPath, Map<String, Object> info, Object data);

}
