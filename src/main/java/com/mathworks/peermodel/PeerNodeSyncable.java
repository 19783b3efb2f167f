package com.mathworks.peermodel;

import com.mathworks.peermodel.events.ObservableSyncable;

import java.util.Collection;
import java.util.Map;

/**
 * The node as synchronizers use it: children added with a given id, and a version vector per
 * property.
 */
public interface PeerNodeSyncable extends PeerNode, ObservableSyncable {

    PeerNodeSyncable addChild(String id, String type, Map<String, Object> properties, int index, Object originator);

    Map<String, Integer> getVersionVector(String property);

    Map<String, Map<String, Integer>> getVersionVectors();

    void incrementVersionVector(String property, String clientId, Collection<String> allPeers);

    void mergeVersionVectors(String property, Map<String, ?> otherVersionVector);
}
