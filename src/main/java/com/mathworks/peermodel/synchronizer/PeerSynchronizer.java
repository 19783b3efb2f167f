/*
 * Keeps a peer-model tree identical across peers that share a message service, one channel per
 * change type under "/peermodel" plus the namespace. Local changes arrive as events through
 * handle(Event), which finds the matching "<type>Observer" method by reflection and publishes a
 * message. Remote messages arrive through handle(Message), which finds the matching
 * "<type>Subscriber" method and applies the change to the manager. Every applied change carries
 * the shared originator token, so the events it raises are recognised and not published again.
 * Publishing waits on a handshake: getStatus, then status, then getFullUpdate from a client, then
 * fullUpdate from a non-client, while peer events are queued until the handshake completes.
 */
package com.mathworks.peermodel.synchronizer;

import com.mathworks.messageservice.Message;
import com.mathworks.messageservice.MessageService;
import com.mathworks.messageservice.Subscriber;
import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeSyncable;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observable;
import com.mathworks.peermodel.events.ObservableSyncable;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.impl.EventImpl;
import com.mathworks.peermodel.synchronizer.utils.ImageDifferencer;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * Serves as the manager's event observer and as the message service's subscriber; the same
 * instance is registered for every event name and channel.
 */
public class PeerSynchronizer implements com.mathworks.peermodel.PeerSynchronizer, Observer, Subscriber {

    private static final Logger logger = Logger.getLogger(PeerSynchronizer.class.getName());

    /**
     * Static, so it is shared by every instance; log only prints for the instance whose namespace
     * equals it exactly.
     */
    public static String debugNamespace = "/change/me/to/debug";

    public static void setDebugNamespace(String namespace) {
        PeerSynchronizer.debugNamespace = namespace;
    }

    /**
     * Inserted straight after "/peermodel" in every channel name, so peers only hear each other
     * when their namespaces are equal.
     */
    private String namespace;

	protected PeerModelManagerSyncable manager;

	protected MessageService messageService;

    /**
     * Source of the "message" sequence number that createNewMessage stamps on outgoing maps,
     * starting at 0 and counting up per instance.
     */
    private final AtomicInteger messageCount = new AtomicInteger(0);
    /**
     * Set only by handshakeComplete and cleared when sync is switched off; while false, observers
     * drop tree changes and peerEventObserver queues instead of publishing.
     */
    private final AtomicBoolean handshook = new AtomicBoolean(false);
    /**
     * Decides the handshake role: a client asks for and applies a full update, a non-client
     * answers with one.
     */
    private boolean client = false;
    /**
     * Identifies this peer in getStatus and status messages and is its own key in syncEnabled.
     */
    private String clientId = UUID.randomUUID().toString();
    /**
     * Sync flag last reported by each peer, keyed by clientId, including this one; getAllPeers
     * exposes its keys.
     */
    private Map<String, Boolean> syncEnabled = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Caches reflected Observer methods keyed by event type, so each type is looked up once.
	 */
	private ConcurrentMap<String, Method> observerMethodMap = new ConcurrentHashMap<String, Method>();
	/**
	 * Caches reflected Subscriber methods keyed by the full channel name, not just the last
	 * segment.
	 */
	private ConcurrentMap<String, Method> subscriberMethodMap = new ConcurrentHashMap<String, Method>();
	/**
	 * Identity token passed with every change applied from a message; shouldSync(event) compares
	 * against it by reference to stop echoes.
	 */
	protected final Object originator = new Object();
    /**
     * Holds peer events raised before the handshake; it is read and replaced only while eventLock
     * is held.
     */
    protected List<Event> peerEventQueue = new ArrayList<Event>();
    /**
     * Fair lock that serialises all observer dispatch and the handshake's queue flush, so a peer
     * event cannot be queued after the flush has run.
     */
    private Lock eventLock = new ReentrantLock(true);
    /**
     * Fair lock that serialises subscriber dispatch; it is separate from eventLock, so an event
     * and a message can be handled at the same time.
     */
    private Lock messageLock = new ReentrantLock(true);

	/**
	 * Builds a non-client synchronizer.
	 */
	public PeerSynchronizer(String namespace, PeerModelManagerSyncable manager, MessageService messageService) {
        this(namespace, manager, messageService, false);
    }

    public PeerSynchronizer(String namespace, PeerModelManagerSyncable manager, MessageService messageService, boolean isClient) {

        this.namespace = namespace;
		this.manager = manager;
		this.messageService = messageService;
        this.client = isClient;

		// Listeners and subscriptions are registered at construction; the sync-only ones are added
		// only if the manager already has sync enabled, and syncChangedObserver adds them later
		// otherwise.
		addManagerListeners();
        addMessageSubscriptions();
	}

	/**
	 * Undoes the constructor's registrations; the sync-only ones are removed only if the manager
	 * still reports sync enabled, which matches what syncChangedObserver left registered.
	 */
	public void remove() {

		removeMessageSubscriptions();
		removeManagerListeners();
	}

    /**
     * Opens the handshake by announcing this peer's id and sync flag on getStatus; the replies
     * drive the rest of the exchange through the subscribers below.
     */
    private void startHandshake() {
        log("Starting handshake");
        Map<String, Object> data = createNewMessage();
        data.put("clientId", clientId);
        data.put("syncEnabled", manager.isSyncEnabled());
        publish(getChannel("getStatus"), data);
    }

    /**
     * Runs under eventLock, as peerEventObserver does, so that no peer event is queued between the
     * flag and the queue swap.
     */
    private void handshakeComplete() {
        eventLock.lock();
        try {
            log("Handshake complete");
            handshook.set(true);
            processQueue();
        } finally {
            eventLock.unlock();
        }
    }

    /**
     * Swaps in a fresh list before publishing, so the old list is not added to while it is
     * iterated; events go out in the order they were queued.
     */
    private void processQueue() {
        List<Event> oldQueue = peerEventQueue;
        peerEventQueue = new ArrayList<Event>();
        log("Processing queue", oldQueue.toString());
        for (Event event : oldQueue) {
            publishPeerEventMessage(event);
        }
    }

    /**
     * Readiness means only that the handshake has completed, not that sync is on; callers pair it
     * with shouldSync.
     */
    protected boolean isReady() {
        return handshook.get();
    }

	/**
	 * Listen on 'syncChanged' event on the manager and react
	 */
	public void syncChangedObserver(Event event) {

        // Records this peer's own flag under its clientId before the listeners change.
        syncEnabled.put(clientId, manager.isSyncEnabled());

		if (manager.isSyncEnabled()) {
			addSyncMessageSubscriptions();
			addSyncManagerListeners();
            // Each time sync is switched on, a new handshake runs, and publishing stays off until
            // it completes.
            startHandshake();
        } else {
			removeSyncManagerListeners();
			removeSyncMessageSubscriptions();
            // Clearing the flag makes peer events queue again and drops other changes until the
            // next handshake.
            handshook.set(false);
        }
	}

    /**
     * Answers a peer's getStatus with this peer's own flags on the status channel.
     */
    public void getStatusSubscriber(Message message) {
        Map<String, Object> status = createNewMessage();
        status.put("syncEnabled", manager.isSyncEnabled());
        status.put("isClient", isClient());
        status.put("clientId", clientId);
        // The getStatus message carries the requester's clientId and syncEnabled, so passing it to
        // statusSubscriber also records the requester in syncEnabled.
        publish(getChannel("status"), status);

        // Check our own status
        statusSubscriber(message);
    }

    /**
     * Handles both status replies and getStatus requests, since both carry clientId and
     * syncEnabled.
     */
    public void statusSubscriber(Message message) {
        log("Status received", message.toString());
        Map data = (Map) message.getData();
        String clientId = (String) data.get("clientId");
        Boolean newSyncEnabled = (Boolean) data.get("syncEnabled");
        syncEnabled.put(clientId, newSyncEnabled);

        // Every status or getStatus message that a syncing client handles sends a new
        // getFullUpdate; two replies give two requests.
        if (manager.isSyncEnabled() && isClient()) {
            publish(getChannel("getFullUpdate"), createNewMessage());
        }
    }

    /**
     * Only a non-client with sync on answers; a client ignores the request.
     */
    public void getFullUpdateSubscriber(Message message) {

        log("getFullUpdate requested");
        if (manager.isSyncEnabled() && !isClient()) {
            Map data = new HashMap();
            // With no root the reply carries an empty map, which tells clients to drop their root.
            if (manager.hasRoot()) {
                data.put("root", convertNodesRecursive(manager.getRoot(), 0));
            }
            publish(getChannel("fullUpdate"), data);

            // The full update is published before the handshake completes, so queued peer events
            // reach peers after the tree they refer to.
            handshakeComplete();
        }
    }

    public void fullUpdateSubscriber(Message message) {

        log("fullUpdate received", message.toString());

        // shouldSync() here only checks the manager's sync flag, since the message has no
        // originator.
        if (shouldSync() && isClient()) {
            Map data = (Map) message.getData();
            Map root = (Map) data.get("root");

            // The local root is kept only when the incoming root has the same id and type; for
            // example, local id "a" and incoming id "b" destroy the local root, and a new one is
            // set below.
            if (manager.hasRoot() && (root == null || !root.get("id").equals(manager.getRoot().getId()) || !root.get("type").equals(manager.getRoot().getType()))) {
                manager.getRoot().destroy(originator);
            }

            // Completing the handshake here flushes queued peer events before the tree is rebuilt;
            // the rebuild itself carries the originator, so it is not published.
            handshakeComplete();

            if (root != null) {
                boolean updateProps = true;
                // A root created here already holds the incoming properties, so updateProps is
                // false and only the children are reconciled; a kept root has its properties
                // replaced.
                if (!manager.hasRoot() && root.get("properties") instanceof Map) {
                    updateProps = false;
                    manager.setRoot((String) root.get("id"), (String) root.get("type"), (Map) root.get("properties"), originator);
                } else if (!manager.hasRoot()) {
                    updateProps = false;
                    manager.setRoot((String) root.get("id"), (String) root.get("type"), new HashMap(), originator);
                }
                updateNodeRecursive((PeerNodeSyncable) manager.getRoot(), root, updateProps);
            }
        }
    }

	/**
	 * The new root gets its node listeners even when sync is off or the handshake is pending, so
	 * its later changes are still observed.
	 */
	public void rootSetObserver(Event event) {
		addNodeListeners(event.getTarget());
		if (shouldSync(event) && isReady()) {
            publishRootSetMessage(event);
        }
	}

    /**
     * Sends only the root node without children, because rootSet creates a bare root on the
     * receiving side.
     */
    public void publishRootSetMessage(Event event) {
        Map<String, Object> message = createNewMessage();
        message.put("target", convertNode(event.getTarget()));
        publish(getChannel(event.getType()), message);
    }

	/**
	 * Replaces any existing root without comparing ids, and gives the new root an empty property
	 * map if none was sent.
	 */
	public void rootSetSubscriber(Message message) {
        if (shouldSync()) {
            Map root = (Map) ((Map) message.getData()).get("target");
            if (manager.hasRoot()) {
                manager.getRoot().destroy(originator);
            }

            if (root.get("properties") instanceof Map) {
                manager.setRoot((String) root.get("id"), (String) root.get("type"), (Map)root.get("properties"), originator);
            } else {
                manager.setRoot((String) root.get("id"), (String) root.get("type"), new HashMap(), originator);                
            }
        }
	}

	/**
	 * Published only for locally made changes once the handshake is done.
	 */
	public void rootDestroyedObserver(Event event) {

		if (shouldSync(event) && isReady()) {
		    publishRootDestroyedMessage(event);
		}
	}

    public void publishRootDestroyedMessage(Event event) {
        Map<String, Object> message = createNewMessage();
        message.put("targetId", event.getTarget().getId());
        publish(getChannel(event.getType()), message);
    }

	/**
	 * Destroys the root only if its id matches targetId; a mismatch, or no root at all, is logged
	 * as severe and ignored.
	 */
	public void rootDestroyedSubscriber(Message message) {
        if (shouldSync()) {
            if (manager.hasRoot() && manager.getRoot().getId().equals(((Map) message.getData()).get("targetId"))) {
                manager.getRoot().destroy(originator);
            } else {
                logger.severe("Tried to unset the wrong root. " + namespace);
            }
        }
	}

	/**
	 * childMoved is a manager-level event, registered in addSyncManagerListeners rather than per
	 * node.
	 */
	public void childMovedObserver(Event event) {
		if (shouldSync(event) && isReady()) {
		    publishChildMovedMessage(event);
		}
	}

    /**
     * The event data must hold PeerNode values under oldParent and newParent; they are sent as ids
     * alongside both indices.
     */
    public void publishChildMovedMessage(Event event) {
        Map<String, Object> message = createNewMessage();
        message.put("targetId", event.getTarget().getId());
        message.put("oldParentId", ((PeerNode) event.getData().get("oldParent")).getId());
        message.put("oldIndex", event.getData().get("oldIndex"));
        message.put("newParentId", ((PeerNode) event.getData().get("newParent")).getId());
        message.put("newIndex", event.getData().get("newIndex"));
        publish(getChannel(event.getType()), message);
    }

	/**
	 * Looks up the child and new parent by id and moves them with the originator so the move is
	 * not echoed.
	 */
	public void childMovedSubscriber(Message message) {
        if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
            PeerNode child = manager.getById((String) data.get("targetId"));
            PeerNode newParent = manager.getById((String) data.get("newParentId"));
            int newIndex;
            // The index may arrive as an Integer or a Double, e.g. 2.0 becomes 2; any other type
            // fails the cast.
            if (data.get("newIndex") instanceof Integer) {
                newIndex = (Integer) data.get("newIndex");
            } else {
                newIndex = ((Double) data.get("newIndex")).intValue();
            }
            manager.move(child, newParent, newIndex, originator);
        }

	}

	/**
	 * Listeners are attached before the sync check, so added nodes are watched even when this
	 * addition is not published.
	 */
	public void childAddedObserver(Event event) {

		PeerNode child = (PeerNode) event.getData().get("child");
		// The child may come with children of its own, and they are watched too.
		addNodeListenersRecursive(child);
		if (shouldSync(event) && isReady()) {
		    publishSubTreeAddedMessage(event);
		}
	}

	/**
	 * Creates the child at the sent index with its own properties, then reconciles its descendants
	 * with replaceProps false because those properties were just applied.
	 */
	public void subTreeAddedSubscriber(Message message) {
        if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
            String parentId = (String) data.get("parentId");
            Map<String, Object> childData = (Map) data.get("child");
            // Parent node must exist
            PeerNodeSyncable node = (PeerNodeSyncable) manager.getById(parentId);
            int index;
            // Accepts the index as a Double or an Integer.
            if (data.get("index") instanceof Double) {
                index = ((Double)data.get("index")).intValue();
            } else {
                index = ((Integer) data.get("index")).intValue();
            }
            PeerNodeSyncable child = node.addChild((String) childData.get("id"), (String) childData.get("type"), getDataProperties(childData), index, originator);
            updateNodeRecursive(child, childData, false);
        }
	}

    /**
     * Uses the subTreeAdded channel rather than the event's own type, and calls the message
     * service directly, so this publish is not debug-logged.
     */
    public void publishSubTreeAddedMessage(Event event) {
        Map message = createNewMessage();
        PeerNode child = (PeerNode) event.getData().get("child");
        message.put("parentId", event.getTarget().getId());
        // Convert the children and grandchildren of the child
        message.put("child", convertNodesRecursive(child, (Integer)event.getData().get("index")));
        message.put("index", event.getData().get("index"));
        messageService.publish(getChannel("subTreeAdded"), message);
    }

	/**
	 * Detach sends only the parent and child ids; the receiver finds the child by id alone.
	 */
	public void childDetachedObserver(Event event) {

		if (shouldSync(event) && isReady()) {
		    publishChildDetachedMessage(event);
		}
	}

    public void publishChildDetachedMessage(Event event) {
        PeerNode child = (PeerNode) event.getData().get("child");
        Map<String, Object> message = createNewMessage();
        message.put("parentId", event.getTarget().getId());
        message.put("childId", child.getId());
        publish(getChannel(event.getType()), message);
    }

    public void childDetachedSubscriber(Message message) {
		if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
            // Throws if no node with childId exists locally, since getById's result is used
            // directly.
            manager.getById((String) data.get("childId")).detach(originator);
        }
	}

	public void childReattachedObserver(Event event) {
		if (shouldSync(event) && isReady()) {
		    publishChildReattachedMessage(event);
		}
	}

    public void publishChildReattachedMessage(Event event) {

        PeerNode child = (PeerNode) event.getData().get("child");
        Map<String, Object> message = createNewMessage();
        message.put("parentId", event.getTarget().getId());
        message.put("childId", child.getId());
        message.put("index", event.getData().get("index"));
        publish(getChannel(event.getType()), message);
    }

	/**
	 * Reading the index through Number accepts both Integer and Double values.
	 */
	public void childReattachedSubscriber(Message message) {
		if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
			String childId = (String) data.get("childId");
			manager.getById(childId).reattach(((Number) data.get("index")).intValue(), originator);
		}
	}

	/**
	 * Listeners are removed from the whole destroyed subtree first, whether or not the change is
	 * published.
	 */
	public void subTreeDestroyedObserver(Event event) {
		PeerNode child = (PeerNode) event.getData().get("child");
		removeNodeListenersRecursive(child);

		if (shouldSync(event) && isReady()) {
		    publishSubTreeDestroyedMessage(event);
		}
	}

    public void publishSubTreeDestroyedMessage(Event event) {
        PeerNode child = (PeerNode) event.getData().get("child");
        Map<String, Object> message = createNewMessage();
        message.put("childId", child.getId());
        publish(getChannel(event.getType()), message);
    }

	public void subTreeDestroyedSubscriber(Message message) {
		if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
            String targetId = (String) data.get("childId");
            PeerNode target = manager.getById(targetId);
            target.destroy(originator);
        }
	}

	/**
	 * Changes on a node that is neither the root nor attached to a parent are not sent.
	 */
	public void propertiesSetObserver(Event event) {
        // Only send property changes if attached to the tree or the root
        if (shouldSync(event) && isReady() && (event.getTarget().hasParent() || event.getTarget().equals(manager.getRoot()))) {
            Map<String, Object> oldValues = (Map<String, Object>) event.getData().get("oldValues");
            Map<String, Object> newValues = (Map<String, Object>) event.getData().get("newValues");
            for (Map.Entry<String, Object> entry : newValues.entrySet()) {
                Object newValue = entry.getValue();
                Object oldValue = oldValues.get(entry.getKey());
                // If we have an image with the same type and dimensions, then send differences
                if (entry.getValue() instanceof BufferedImage &&
                        oldValue != null &&
                        oldValue instanceof BufferedImage &&
                        ((BufferedImage)newValue).getType() == ((BufferedImage)oldValue).getType() &&
                        ((BufferedImage)newValue).getWidth() == ((BufferedImage)oldValue).getWidth() &&
                        ((BufferedImage)newValue).getHeight() == ((BufferedImage)oldValue).getHeight()) {
                    Collection<Map<String, Object>> diffImages = ImageDifferencer.computeImageDifferences((BufferedImage)oldValue, (BufferedImage)newValue);
                    // Identical images give no differences, so nothing is sent for that key.
                    if (!diffImages.isEmpty()) {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("key", entry.getKey());
                        data.put("newValue", diffImages);
                        Event imageUpdateEvent = new EventImpl("imageUpdate", originator, event.getTarget(), data);
                        publishImageUpdateMessage(imageUpdateEvent);
                    }
                } else {
                    // Publishes the whole newValues map, images included, once for every key that
                    // is not sent as a diff; two such keys give two identical propertiesSet
                    // messages.
                    publishPropertiesSetMessage(event);
                }
            }
		}
	}


    /**
     * Flattens the event data into the message, so the receiver finds key and newValue beside
     * targetId.
     */
    public void publishImageUpdateMessage(Event event) {
        Map<String, Object> imageUpdateMessage = createNewMessage();
        imageUpdateMessage.put("targetId", event.getTarget().getId());
        imageUpdateMessage.putAll(event.getData());
        publish(getChannel("imageUpdate"), imageUpdateMessage);
    }

    /**
     * Skips nodes the manager cannot find by id.
     */
    public void publishPropertiesSetMessage(Event event) {
        // We should only send this if the node exists
        if (manager.hasById(event.getTarget().getId())) {
            Map<String, Object> message = createNewMessage();
            message.put("targetId", event.getTarget().getId());
            message.put("properties", event.getData().get("newValues"));
            publish(getChannel(event.getType()), message);
        }

    }

	/**
	 * Applies the sent map as a property set with the originator, so the receiver does not publish
	 * it back.
	 */
	public void propertiesSetSubscriber(Message message) {
        if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
            String targetId = (String) data.get("targetId");
            PeerNode node = manager.getById(targetId);

            Map properties = (Map) data.get("properties");

            node.setProperties(properties, originator);
        }
	}

    /**
     * Rebuilds the image by applying the received differences to the node's current value for that
     * key.
     */
    public void imageUpdateSubscriber(Message message) {
        if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
            String targetId = (String) data.get("targetId");
            PeerNode node = manager.getById(targetId);

            Collection<Map<String, Object>> diffImages = (Collection<Map<String, Object>>) data.get("newValue");
            String key = (String)data.get("key");
            // Skipped when the key is missing or the node lacks that property, since there is then
            // no base image for the differences.
            if (key != null  && node.hasProperty(key)) {
                BufferedImage newImage = ImageDifferencer.applyImageDifferences((BufferedImage) node.getProperty(key), diffImages);
                node.setProperty(key, newImage, originator);
            }
        }
    }

    public void propertiesUnsetObserver(Event event) {

		if (shouldSync(event) && isReady()) {
		    publishPropertiesUnsetMessage(event);
		}
	}

    /**
     * Sends only the names of the removed properties, taken from the keys of oldValues.
     */
    public void publishPropertiesUnsetMessage(Event event) {
        // We should only send this if the node still exists
        if (manager.hasById(event.getTarget().getId())) {
            Map<String, Object> message = createNewMessage();
            message.put("targetId", event.getTarget().getId());
            Map<String, Object> oldValues = (Map<String, Object>) event.getData().get("oldValues");
            message.put("keys", oldValues.keySet().toArray());
            publish(getChannel(event.getType()), message);
        }
    }

	public void propertiesUnsetSubscriber(Message message) {
        if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();
            String targetId = (String) data.get("targetId");
            PeerNode node = manager.getById(targetId);

            // The keys may arrive as a List, as decoded from the wire, or as an Object[].
            Object keysData = data.get("keys");
            Object[] keysAsObjectArray = keysData instanceof List ? ((List) keysData).toArray() : (Object[]) keysData;
            // Copies into a String array; a key that is not a String makes Arrays.copyOf throw
            // ArrayStoreException.
            String[] keys = Arrays.copyOf(keysAsObjectArray, keysAsObjectArray.length, String[].class);

            node.unsetProperties(keys, originator);
        }
	}

    /**
     * Peer events are the only kind queued before the handshake; the other observers rely on the
     * full update to carry the tree state.
     */
    public void peerEventObserver(Event event) {

        if (shouldSync(event)) {
            if (isReady()) {
                publishPeerEventMessage(event);
            } else {
                peerEventQueue.add(event);
            }
        }
    }

    /**
     * Sends the event data as it is, under "data", with the target's id.
     */
    public void publishPeerEventMessage(Event event) {
        Map<String, Object> message = createNewMessage();
        message.put("targetId", event.getTarget().getId());
        message.put("data", event.getData());
       publish(getChannel(event.getType()), message);

    }

    /**
     * Peer events for unknown nodes are logged and dropped rather than failing.
     */
    public void peerEventSubscriber(Message message) {
        if (shouldSync()) {
            Map<String, Object> data = (Map) message.getData();

            String targetId = (String) data.get("targetId");
            if (manager.hasById(targetId)) {
                PeerNode node = manager.getById(targetId);
                // The event is raised with the originator, so peerEventObserver does not publish
                // it again.
                node.dispatchEvent("peerEvent", originator, node, (Map) data.get("data"));
            } else {
                logger.info("Peer event ignored because node does not exist: " + targetId + ": " + data.get("data"));
            }
        }
    }

	/**
	 * status and getStatus stay subscribed even with sync off, so peers' flags are still tracked.
	 */
	protected void addMessageSubscriptions() {

		subscribe("status");
        subscribe("getStatus");

		if(manager.isSyncEnabled()) {
			addSyncMessageSubscriptions();
        }
	}

	protected void removeMessageSubscriptions() {

		unsubscribe("status");
        unsubscribe("getStatus");

		if(manager.isSyncEnabled()) {
			removeSyncMessageSubscriptions();
        }
	}

	/**
	 * Each name must have a public "<name>Subscriber" method, because handle(Message) derives the
	 * method from the channel's last segment.
	 */
	protected void addSyncMessageSubscriptions() {

        subscribe("rootSet");
        subscribe("rootDestroyed");
        subscribe("getFullUpdate");
        subscribe("fullUpdate");
        subscribe("childMoved");
        subscribe("subTreeAdded");
        subscribe("childDetached");
        subscribe("childReattached");
        subscribe("subTreeDestroyed");
        subscribe("propertiesSet");
        subscribe("imageUpdate");
        subscribe("propertiesUnset");
        subscribe("peerEvent");
	}

	protected void removeSyncMessageSubscriptions() {

        unsubscribe("rootSet");
        unsubscribe("rootDestroyed");
        unsubscribe("getFullUpdate");
        unsubscribe("fullUpdate");
        unsubscribe("childMoved");
        unsubscribe("subTreeAdded");
        unsubscribe("childDetached");
        unsubscribe("childReattached");
        unsubscribe("subTreeDestroyed");
        unsubscribe("propertiesSet");
        unsubscribe("imageUpdate");
        unsubscribe("propertiesUnset");
        unsubscribe("peerEvent");
	}

	/**
	 * syncChanged is always observed; it is what adds and removes the other listeners as sync
	 * toggles.
	 */
	private void addManagerListeners() {

		addListener(manager, "syncChanged");
		if(manager.isSyncEnabled()) {
			addSyncManagerListeners();
        }
	}

	private void removeManagerListeners() {

		removeListener(manager, "syncChanged");
		if(manager.isSyncEnabled()) {
			removeSyncManagerListeners();
        }
	}

	/**
	 * Watches the manager-level events and every node already in the tree.
	 */
	protected void addSyncManagerListeners() {

		addListener(manager, "rootSet");
		addListener(manager, "rootDestroyed");
		addListener(manager, "childMoved");

		if (manager.hasRoot()) {
			addNodeListenersRecursive(manager.getRoot());
        }
	}

	protected void removeSyncManagerListeners() {

		removeListener(manager, "rootSet");
		removeListener(manager, "rootDestroyed");
		removeListener(manager, "childMoved");

		if (manager.hasRoot()) {
			removeNodeListenersRecursive(manager.getRoot());
        }
	}

	/**
	 * Each event name needs a public "<name>Observer" method, or handle(Event) throws.
	 */
	protected void addNodeListeners(PeerNode target) {
		addListener(target, "childAdded");
		addListener(target, "childDetached");
		addListener(target, "childReattached");
		addListener(target, "subTreeDestroyed");
		addListener(target, "propertiesSet");
		addListener(target, "propertiesUnset");
        addListener(target, "peerEvent");
	}

	protected void removeNodeListeners(PeerNode target) {
		removeListener(target, "childAdded");
		removeListener(target, "childDetached");
		removeListener(target, "childReattached");
		removeListener(target, "subTreeDestroyed");
		removeListener(target, "propertiesSet");
		removeListener(target, "propertiesUnset");
        removeListener(target, "peerEvent");
	}

	/**
	 * Walks the subtree depth first, registering on every node.
	 */
	protected void addNodeListenersRecursive(PeerNode node) {
		addNodeListeners(node);
		for (PeerNode child : node.getChildren()) {
			addNodeListenersRecursive(child);
        }
	}

	protected void removeNodeListenersRecursive(PeerNode node) {

		removeNodeListeners(node);
		for (PeerNode child : node.getChildren()) {
			removeNodeListenersRecursive(child);
        }
	}

	/**
	 * Subscribes this instance to the namespaced channel for the message name.
	 */
	protected void subscribe(String messageName) {

		messageService.subscribe(getChannel(messageName), this);
	}

	protected void unsubscribe(String messageName) {

		messageService.unsubscribe(getChannel(messageName), this);
	}

	/**
	 * The cast requires every observed object to implement ObservableSyncable, or a
	 * ClassCastException is thrown.
	 */
	protected void addListener(Observable observable, String eventName) {

		((ObservableSyncable) observable).addSyncEventListener(eventName, this);
	}

	protected void removeListener(Observable observable, String eventName) {

		((ObservableSyncable) observable).removeSyncEventListener(eventName, this);
	}

	/**
	 * Maps an event type to a method by name, e.g. "childAdded" to childAddedObserver(Event); only
	 * public methods are found.
	 */
	public void handle(Event event) {
        eventLock.lock();
        try {
            // Cache the Observer method if we don't already have one.
            if (!observerMethodMap.containsKey(event.getType())) {
                try {
                    final Method method = this.getClass().getMethod(event.getType() + "Observer", Event.class);
                    observerMethodMap.putIfAbsent(event.getType(), method);
                } catch (NoSuchMethodException e) {
                    // A missing observer is thrown rather than logged, and the event is not
                    // handled.
                    throw new IllegalStateException("Did not find an observer method for the specified method");
                }
            }

            // Dispatch to the appropriate Observer method.
            Method method = observerMethodMap.get(event.getType());
            try {
                // Exceptions from the observer are printed and swallowed, so a failing change does
                // not reach the event source.
                method.invoke(this, event);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Event that caused error: " + event);
            }
        } finally {
            eventLock.unlock();
        }
	}

    /**
     * Dispatches on the channel's last segment, e.g. "/peermodel/app/childMoved" calls
     * childMovedSubscriber(Message).
     */
    public void handle(Message message) {
        messageLock.lock();
        try {
            // Cache the Subscriber method if we don't already have one.
            if (!subscriberMethodMap.containsKey(message.getChannel())) {
                try {
                    String type = message.getChannel().substring(message.getChannel().lastIndexOf("/")+1);
                    final Method method = this.getClass().getMethod(type + "Subscriber", Message.class);
                    subscriberMethodMap.putIfAbsent(message.getChannel(), method);
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException("Did not find a subscriber method for the specified method");
                }
            }

            // Dispatch to the appropriate Subscriber method.
            Method method = subscriberMethodMap.get(message.getChannel());
            try {
                method.invoke(this, message);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Message that caused error: " + message);
            }
        } finally {
            messageLock.unlock();
        }
    }

	/**
	 * Used for incoming messages, where there is no originator and only the manager's sync flag
	 * counts.
	 */
	protected boolean shouldSync() {
		return shouldSync(null);
	}

	/**
	 * Returns true only with sync on and an event that was not raised by one of this
	 * synchronizer's own applied changes.
	 */
	protected boolean shouldSync(Event event) {
		return manager.isSyncEnabled() && (event == null || event.getOriginator() != originator);
	}

	protected void publish(String channel, Object message) {
        log("Publishing message", channel, message.toString());
		messageService.publish(channel, message);
	}

    /**
     * The namespace is appended without a separator, e.g. "/app" with "rootSet" gives
     * "/peermodel/app/rootSet".
     */
    protected String getChannel(String eventType) {
        return "/peermodel" + namespace + "/" +  eventType;
    }

    /**
     * Each new message takes the next counter value, so the first map built by this instance has
     * "message" 0.
     */
    protected Map<String, Object> createNewMessage() {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("message", messageCount.getAndIncrement());
        return message;
    }

    /**
     * Each child's index is its position among its siblings, e.g. a node with two children
     * produces children entries with index 0.0 and 1.0; a childless node gets an empty array.
     */
    protected Map<String, Object> convertNodesRecursive(PeerNode node, int index) {
        Map<String, Object> data = convertNode(node, index);
        Object[] children = new Object[node.getNumberOfChildren()];
        int childIndex = 0;
        for (PeerNode child : node.getChildren()) {
            children[childIndex] = convertNodesRecursive(child, childIndex);
            childIndex++;
        }
        data.put("children", children);
        return data;
    }

    protected Map<String, Object> convertNode(PeerNode node) {
        return convertNode(node, 0);
    }

    protected Map<String, Object> convertNode(PeerNode node, int index) {

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", node.getId());
        data.put("type", node.getType());
        data.put("properties", node.getProperties());
        // The index is sent as a double
        data.put("index", (double)index);
        return data;
    }

    /**
     * The order matters: extra children are removed, missing ones added, then all reordered, so
     * that afterwards the node's children match the data's array one to one for the recursive
     * pass.
     */
    protected void updateNodeRecursive(PeerNodeSyncable node, Map<String, Object> data, boolean replaceProps) {

        // We treat this as the absolute truth regarding properties
        if (replaceProps) {
            Map properties = getDataProperties(data);
            node.replaceProperties(properties, originator);
        }
        destroyOldChildren(node, data);
        List<PeerNode> newChildren = addNewChildren(node, data);
        updateChildIndices(node, data);
        updateChildren(node, data, newChildren);
    }

    /**
     * A child whose id or type no longer matches any entry in the data is destroyed; with no
     * children in the data, all of them are destroyed.
     */
    private void destroyOldChildren(PeerNode node, Map<String, Object> data) {
        List<PeerNode> children = node.getChildren();
        for (PeerNode child : children) {
            if (!dataHasChild(data, child)) {
                child.destroy(originator);
            }
        }
    }

    /**
     * Missing children are inserted at their index in the data and returned, so the recursive pass
     * does not replace properties they were just created with.
     */
    private List<PeerNode> addNewChildren(PeerNodeSyncable node, Map<String, Object> data) {
        Object[] childrenData = getChildrenData(data);
        List<PeerNode> newChildren = new ArrayList<PeerNode>();
        if (childrenData != null) {
            for (int i = 0; i < childrenData.length; i++) {
                Map<String, Object> child = (Map<String, Object>) childrenData[i];
                if (!node.hasChild((String) child.get("id"))) {
                    newChildren.add(node.addChild((String) child.get("id"), (String) child.get("type"), getDataProperties(child), i, originator));
                }
            }
        }
        return newChildren;
    }

    private void updateChildIndices(PeerNode node, Map<String, Object> data) {
        Object[] childrenData = getChildrenData(data);
        if (childrenData != null) {
            for (int i = 0; i < childrenData.length; i++) {
                Map<String, Object> child = (Map<String, Object>) childrenData[i];
                PeerNode childNode = node.getChild((String) child.get("id"));
                // Only children out of position are moved, through the manager with the originator
                // so the moves are not published.
                if (childNode != null && (node.getChildIndex(childNode) != i)) {
                    manager.move(childNode, node, i, originator);
                }
            }
        }
    }

    private void updateChildren(PeerNode node, Map<String, Object> data, List<PeerNode> newChildren) {

        List<PeerNode> children = node.getChildren();
        for (int i = 0 ; i < children.size() ; i++) {
            // Relies on the earlier steps leaving the child list in the same order and count as
            // the data array.
            Map<String, Object> childData = (Map<String, Object>) getChildrenData(data)[i];
            PeerNodeSyncable childNode = (PeerNodeSyncable) children.get(i);
            // Existing children have their properties replaced from the data; newly added ones
            // keep those set at creation.
            updateNodeRecursive(childNode, childData, !newChildren.contains(childNode));
        }
    }

    protected boolean dataHasChild(Map<String, Object> data, PeerNode childNode) {
        Object[] childrenData = getChildrenData(data);
        if (childrenData != null) {
            for (Object childData : childrenData) {
                Map<String, Object> child = (Map<String, Object>) childData;
                // A child matches only when both id and type are equal.
                if (child.get("id").equals(childNode.getId()) && child.get("type").equals(childNode.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Map getDataProperties(Map<String, Object> data) {
        Map properties;
        // A missing or non-map "properties" value yields a new empty map.
        if (data.get("properties") instanceof Map) {
            properties = (Map) data.get("properties");
        } else {
            properties = new HashMap();
        }
        return properties;
    }

    protected Object[] getChildrenData(Map<String, Object> data) {
        Object[] childrenData = null;
        if (data.get("children") != null) {
            // Children may arrive as a List or an Object[]; null is returned when the key is
            // absent.
            if (data.get("children") instanceof List) {
                childrenData = ((List)data.get("children")).toArray();
            } else {
                childrenData = (Object[]) data.get("children");
            }
        }
        return childrenData;
    }

    /**
     * Arguments are joined with ", " after a namespace prefix.
     */
    protected void log(String... args) {
        if (namespace.equals(debugNamespace)) {
            logger.info("PeerSynchronizer(" + namespace + "): " + StringUtils.join(args, ", "));
        }
    }

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    /**
     * Later status messages use the new id; the entry already stored in syncEnabled under the old
     * id stays.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the map's live key view, so peers recorded later appear in it.
     */
    public Collection<String> getAllPeers() {
        return syncEnabled.keySet();
    }
}
