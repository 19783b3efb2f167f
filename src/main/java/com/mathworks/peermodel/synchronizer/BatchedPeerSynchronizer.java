package com.mathworks.peermodel.synchronizer;

import com.mathworks.messageservice.MessageService;
import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.impl.EventImpl;
import com.mathworks.peermodel.synchronizer.utils.EventCoalescer;
import com.mathworks.peermodel.synchronizer.utils.ImageDifferencer;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * PeerModel synchronization strategy that queues outgoing updates in an EventCoalescer so they can be batched
 * together.
 */
public class BatchedPeerSynchronizer extends PeerSynchronizer {
    /** Coalescer only used by batch synchronizers to queue up updates to property sets */
    protected EventCoalescer eventCoalescer;

    public BatchedPeerSynchronizer(String name, PeerModelManagerSyncable manager, MessageService msgSvc) {
        super(name, manager, msgSvc);
        eventCoalescer = new EventCoalescer(this);
    }

    public BatchedPeerSynchronizer(String name, PeerModelManagerSyncable manager, MessageService msgSvc, boolean isClient) {
        super(name, manager, msgSvc, isClient);
        eventCoalescer = new EventCoalescer(this);
    }

    /**
     * Remove method also cleans up any coalescing tasks
     */
    @Override
    public void remove() {
        // The superclass is removed first, then any pending coalescing tasks are cleaned up.
        super.remove();
        eventCoalescer.cleanUp();
    }

    /**
     * The coalescer is exposed so callers can add or flush queued events directly.
     */
    public EventCoalescer getEventCoalescer() {
        return eventCoalescer;
    }

    @Override
    public void rootSetObserver(Event evt) {
        // Listeners are attached to the new root even when the event itself is not synced, so
        // later changes under it are still observed.
        addNodeListeners(evt.getTarget());
        if (shouldSync(evt)) {
            eventCoalescer.add(evt);
        }
    }

    @Override
    public void rootDestroyedObserver(Event evt) {
        if (shouldSync(evt)) {
            eventCoalescer.add(evt);
        }
    }

    @Override
    public void childMovedObserver(Event evt) {
        if (shouldSync(evt)) {
            eventCoalescer.add(evt);
        }
    }

    /**
     * Flush out any pending queued events since something is about to move.
     *
     * @param evt
     */
    public void childMovingObserver(Event evt) {
        if (shouldSync(evt)) {
            // Pending events are flushed rather than this event queued, so updates made before the
            // move are published ahead of it.
            eventCoalescer.flushNow();
        }
    }

    @Override
    public void childAddedObserver(Event evt) {
        // The added node is read from the "child" entry. Its listeners, and those of any children
        // it comes with, are attached before the sync and ready checks, so later changes on it are
        // observed either way.
        PeerNode node = (PeerNode) evt.getData().get("child");
        addNodeListenersRecursive(node);
        if (shouldSync(evt) && isReady()) {
            eventCoalescer.add(evt);
        }
    }

    /**
     * Queued rather than published at once, so that a queued add of the child goes out before it.
     */
    @Override
    public void childDetachedObserver(Event evt) {
        if (shouldSync(evt) && isReady()) {
            eventCoalescer.add(evt);
        }
    }

    @Override
    public void childReattachedObserver(Event evt) {
        if (shouldSync(evt) && isReady()) {
            eventCoalescer.add(evt);
        }
    }

    @Override
    public void subTreeDestroyedObserver(Event evt) {
        // Listeners are removed from the whole destroyed subtree regardless of whether the event
        // is synced.
        removeNodeListenersRecursive((PeerNode) evt.getData().get("child"));
        if (shouldSync(evt) && isReady()) {
            eventCoalescer.add(evt);
        }
    }

    /**
     * PropertyUpdate events are handled here and treated specially to get batched and coalesced when possible.
     *
     * @param evt
     */
    public void propertySetObserver(Event evt) {
        // Only nodes attached to the tree (with a parent) or the root itself are synced. Property
        // changes on detached nodes are not queued.
        if (shouldSync(evt) && isReady() && (evt.getTarget().hasParent() || evt.getTarget().equals(manager.getRoot()))) {
            Object newValue = evt.getData().get("newValue");
            Object oldValue = evt.getData().get("oldValue");

            // If we have an image, compute a difference image so we can reduce the amount of data being sent.
            if (newValue instanceof BufferedImage) {
                // The full image is sent when there is no comparable previous image: old value
                // null or not an image, or a different type, width or height. A diff is computed
                // only for equal shapes, e.g. 640x480 to 640x480 of the same type.
                if ((oldValue == null) || !(oldValue instanceof BufferedImage)
                        || (((BufferedImage) newValue).getType() != ((BufferedImage) oldValue).getType())
                        || (((BufferedImage) newValue).getWidth() != ((BufferedImage) oldValue).getWidth())
                        || (((BufferedImage) newValue).getHeight() != ((BufferedImage) oldValue).getHeight())) {
                    eventCoalescer.add(evt);

                } else {
                    Collection<Map<String, Object>> diffImages = ImageDifferencer
                            .computeImageDifferences((BufferedImage) oldValue, (BufferedImage) newValue);
                    // An empty diff collection means no event is queued at all.
                    if (!diffImages.isEmpty()) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("key", evt.getData().get("key"));
                        data.put("newValue", diffImages);
                        // The imageUpdate event carries only the key and the diff collection, not
                        // oldValue.
                        Event imageEvt = new EventImpl("imageUpdate", originator, evt.getTarget(), data);

                        eventCoalescer.add(imageEvt);
                    }
                }
            } else {
                eventCoalescer.add(evt);
            }
        }
    }

    /**
     * Handle special case where we may remove multiple properties from a single node.
     *
     * @param evt
     */
    public void propertyUnsetObserver(Event evt) {
        if (shouldSync(evt) && isReady() && (evt.getTarget().hasParent() || evt.getTarget().equals(manager.getRoot()))) {
            eventCoalescer.add(evt);
        }
    }

    @Override
    public void peerEventObserver(Event evt) {
        if (shouldSync(evt)) {
            if (isReady()) {
                // Events that arrive before the synchronizer is ready go to peerEventQueue instead
                // of the coalescer.
                eventCoalescer.add(evt);
            } else {
                peerEventQueue.add(evt);
            }
        }
    }

    /**
     * Add the manager listeners, including the one for moving children
     */
    @Override
    protected void addSyncManagerListeners() {
        super.addSyncManagerListeners();
        // childMoving is a manager-level listener and is removed again in
        // removeSyncManagerListeners.
        addListener(manager, "childMoving");
    }

    /**
     * Remove any listeners to make sure we get cleaned up nicely
     */
    @Override
    protected void removeSyncManagerListeners() {
        super.removeSyncManagerListeners();
        removeListener(manager, "childMoving");
    }

    @Override
    protected void addNodeListeners(PeerNode node) {
        // This list must match removeNodeListeners.
        addListener(node, "childAdded");
        addListener(node, "childDetached");
        addListener(node, "childReattached");
        addListener(node, "subTreeDestroyed");
        addListener(node, "propertySet");
        addListener(node, "propertyUnset");
        addListener(node, "peerEvent");
    }

    @Override
    protected void removeNodeListeners(PeerNode node) {
        removeListener(node, "childAdded");
        removeListener(node, "childDetached");
        removeListener(node, "childReattached");
        removeListener(node, "subTreeDestroyed");
        removeListener(node, "propertySet");
        removeListener(node, "propertyUnset");
        removeListener(node, "peerEvent");
    }

    @Override
    protected void addSyncMessageSubscriptions() {
        // This list must match removeSyncMessageSubscriptions.
        subscribe("rootSet");
        subscribe("rootDestroyed");
        subscribe("getFullUpdate");
        subscribe("fullUpdate");
        subscribe("childMoved");
        subscribe("childDetached");
        subscribe("childReattached");
        subscribe("subTreeAdded");
        subscribe("subTreeDestroyed");
        subscribe("propertiesSet");
        subscribe("imageUpdate");
        subscribe("propertiesUnset");
        subscribe("peerEvent");
    }

    @Override
    protected void removeSyncMessageSubscriptions() {
        unsubscribe("rootSet");
        unsubscribe("rootDestroyed");
        unsubscribe("getFullUpdate");
        unsubscribe("fullUpdate");
        unsubscribe("childMoved");
        unsubscribe("childDetached");
        unsubscribe("childReattached");
        unsubscribe("subTreeAdded");
        unsubscribe("subTreeDestroyed");
        unsubscribe("propertiesSet");
        unsubscribe("imageUpdate");
        unsubscribe("propertiesUnset");
        unsubscribe("peerEvent");
    }
}
