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
     * @param id         The id of the root
     * @param type       The type of the root
     * @param properties A map of properties to add to the root node
     * @param originator The originator of the change
     * @return           The root node
     */
    PeerNode setRoot(String id, String type, Map<String, Object> properties, Object originator);

}
