package com.mathworks.peermodel.synchronizer;

import com.mathworks.messageservice.Message;
import com.mathworks.messageservice.MessageService;
import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeSyncable;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.impl.EventImpl;
import com.mathworks.peermodel.synchronizer.utils.ImageDifferencer;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Collaboration friendly version of Synchronizer/BatchedSynchronizer.
 *
 * Adds Version Vectors to allow for collaborative editing of the model across
 * multiple peers. The version vectors are attached to property set messages
 * and merged on receipt, so stale remote values can be dropped.
 */
public class CollabPeerSynchronizer extends BatchedPeerSynchronizer {
    public CollabPeerSynchronizer(String namespace, PeerModelManagerSyncable peerModel, MessageService messageService) {
        super(namespace, peerModel, messageService);
    }
    
    public CollabPeerSynchronizer(String namespace, PeerModelManagerSyncable peerModel, MessageService messageService, boolean isClient) {
        super(namespace, peerModel, messageService, isClient);
    }
    
    ///// Increment the version vector for associated properties
    
    /**
     * PropertyUpdate events are treated specially in this synchronizer in order to keep the version vector
     * updated. This is the core of the collaborative editing difference from regular synchronizers.
     *
     * @param evt
     */
    @Override
    public void propertySetObserver(Event evt) {
        if (shouldSync(evt) && isReady() && (evt.getTarget().hasParent() || evt.getTarget().equals(manager.getRoot()))) {
            String key = (String) evt.getData().get("key");
            Object newValue = evt.getData().get("newValue");
            Object oldValue = evt.getData().get("oldValue");
            // The vector is incremented before the event data is copied, so the attached vector
            // includes this local change.
            incrementVersionVector(evt.getTarget(), key);
            Map versionVectors = new HashMap();
            // Only the vector of the changed key is attached, keyed by that property name.
            versionVectors.put(key, ((PeerNodeSyncable) evt.getTarget()).getVersionVector(key));
            Map<String, Object> newData = new HashMap<String, Object>();
            newData.putAll(evt.getData());
            newData.put("versionVector", versionVectors);
            // A new event with copied data is built, so the original event's data map is left
            // unchanged.
            evt = new EventImpl(evt.getType(), evt.getTarget(), newData);
            
            // If we have an image, compute a difference image so we can reduce the amount of data being sent.
            if (newValue instanceof BufferedImage) {
                if ((oldValue == null) || !(oldValue instanceof BufferedImage)
                        || (((BufferedImage) newValue).getType() != ((BufferedImage) oldValue).getType())
                        || (((BufferedImage) newValue).getWidth() != ((BufferedImage) oldValue).getWidth())
                        || (((BufferedImage) newValue).getHeight() != ((BufferedImage) oldValue).getHeight())) {
                    eventCoalescer.add(evt);
                } else {
                    Collection<Map<String, Object>> diffImages = ImageDifferencer
                            .computeImageDifferences((BufferedImage) oldValue, (BufferedImage) newValue);
                    if (!diffImages.isEmpty()) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("key", key);
                        data.put("newValue", diffImages);
                        final Event imageEvt = new EventImpl("imageUpdate", originator, evt.getTarget(), data);
                        
                        eventCoalescer.add(imageEvt);
                    }
                }
            } else {
                eventCoalescer.add(evt);
            }
        }
    }
    
    ///// Override to publish an additional VersionVector provided in Event after updating it.
    
    @Override
    public void publishPropertiesSetMessage(Event evt) {
        // Nothing is published for nodes no longer held by the manager, e.g. nodes removed while
        // the event was queued.
        if (manager.hasById(evt.getTarget().getId())) {
            Map<String, Object> msg = createNewMessage();
            msg.put("targetId", evt.getTarget().getId());
            // The coalesced event holds its values under "newValues" and its vectors under
            // "versionVector".
            msg.put("properties", evt.getData().get("newValues"));
            msg.put("versionVector", evt.getData().get("versionVector"));
            messageService.publish(getChannel(evt.getType()), msg);
        }
    }
    
    ///// Update the version vector for associated properties
    
    @Override
    public void propertiesSetSubscriber(Message msg) {
        if (shouldSync()) {
            final Map<String, Object> data = (Map<String, Object>) msg.getData();
            final String targetId = (String) data.get("targetId");
            if (manager.hasById(targetId)) {
                final PeerNode node = manager.getById(targetId);
                if (data.get("properties") instanceof Map) {
                    Map<String, Object> props = (Map<String, Object>) data.get("properties");
                    // The keys are copied so that props.remove inside the loop does not modify the
                    // set being iterated.
                    Set<String> keys = new HashSet<String>(props.keySet());
                    for (String key : keys) {
                        // When the message has no versionVector map, every key gets a null remote
                        // vector.
                        final Map<String, Map<String, Double>> versionVectors = (Map<String, Map<String, Double>>) data
                                .get("versionVector");
                        Map<String, Double> remoteVersionVector = null;
                        if (versionVectors != null) {
                            remoteVersionVector = versionVectors.get(key);
                        }
                        // Drop properties that should not be updated or that have no value.
                        if (!shouldUpdateProperty(node, key, remoteVersionVector) || (props.get(key) == null)) {
                            props.remove(key);
                        }
                        // The remote vector is merged even when the property value itself is
                        // dropped.
                        updateVersionVector(node, key, remoteVersionVector);
                    }
                    
                    // The message's own properties map, minus the dropped keys, is applied.
                    node.setProperties(props, originator);
                }
            }
        }
    }
    
    private void incrementVersionVector(PeerNode node, String key) {
        final PeerNodeSyncable syncNode = (PeerNodeSyncable) node;
        // Clients always increment. The server increments only keys that already have a vector.
        if (isClient() || (syncNode.getVersionVector(key) != null)) {
            syncNode.incrementVersionVector(key, getClientId(), getAllPeers());
        }
    }
    
    private void updateVersionVector(PeerNode node, String key, Map<String, Double> remoteVersionVector) {
        final PeerNodeSyncable syncNode = (PeerNodeSyncable) node;
        syncNode.mergeVersionVectors(key, remoteVersionVector);
    }
    
    /**
     * Client: accept when there is no local vector or a remote vector is present, otherwise keep
     * the local value. Server: accept when either vector is missing or either lacks this client's
     * id; otherwise accept only when the remote vector has seen this client's latest change.
     */
    private boolean shouldUpdateProperty(PeerNode node, String key, Map<String, Double> remoteVersionVector) {
        final PeerNodeSyncable syncNode = (PeerNodeSyncable) node;
        Map<String, Integer> localVersionVector = syncNode.getVersionVector(key);
        
        if (isClient()) {
            if ((localVersionVector == null) || (remoteVersionVector != null)) {
                return true;
            }
            
        } else if ((localVersionVector == null) || (remoteVersionVector == null)) {
            return true;
        } else if (!localVersionVector.containsKey(getClientId())
                || !remoteVersionVector.containsKey(getClientId())) {
            return true;
        } else {
            // Compare matching clients
            boolean isNewer = true;
            Integer local = localVersionVector.get(getClientId());
            // The remote counter may be an Integer or a Double, as in mergeVersionVectors.
            Number remote = (Number) ((Map) remoteVersionVector).get(getClientId());
            if ((local != null) && (remote != null)) {
                // Accepted when the local counter is at most the remote one, e.g. local 3 and
                // remote 3.0 accepts, local 4 and remote 3.0 rejects.
                isNewer = local.intValue() <= remote.doubleValue();
            }
            return isNewer;
        }
        
        // Reached only on a client that has a local vector and received none, so the local value
        // is kept.
        return false;
    }
    
    @Override
    protected Map<String, Object> convertNode(PeerNode node, int index) {
        Map<String, Object> data = super.convertNode(node, index);
        // Full updates carry all of a node's vectors under "versionVectors", unlike the per-key
        // "versionVector" in property messages.
        Object versionVectors = ((PeerNodeSyncable) node).getVersionVectors();
        if (versionVectors != null) {
            data.put("versionVectors", versionVectors);
        }
        return data;
    }
    
    @Override
    protected void updateNodeRecursive(PeerNodeSyncable node, Map<String, Object> data, boolean replaceProps) {
        // Incoming vectors are merged before the superclass applies the rest of the node data.
        if (data.containsKey("versionVectors")) {
            Map<String, Object> versionVectors = (Map<String, Object>) data.get("versionVectors");
            for (Map.Entry<String, Object> entry : versionVectors.entrySet()) {
                node.mergeVersionVectors(entry.getKey(), (Map) entry.getValue());
            }
        }
        super.updateNodeRecursive(node, data, replaceProps);
    }
}
