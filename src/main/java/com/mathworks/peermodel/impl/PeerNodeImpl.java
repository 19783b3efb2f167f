package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeSyncable;
import com.mathworks.peermodel.PeerNodeVisitor;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerNodeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An implementation of a PeerNode <p> A node of a tree-like model with a type, a set of key/value
 * properties, attached and detached children, and event dispatching for every change made to the
 * node or its children. Per-property version vectors are kept for syncing changes between peers.
 */
public class PeerNodeImpl implements PeerNodeSyncable {
    /**
     * Sentinel index meaning append at the end. Being negative, it never collides with a real
     * position.
     */
    private static final int NO_INDEX = -99;

    private String id;
    private String type;
    /**
     * Property access does not take the node lock. ConcurrentHashMap also rejects null keys and
     * null values.
     */
    private ConcurrentHashMap<String, Object> properties;

    private PeerNodeImpl parent;
    /**
     * A child is in children or in detached, never both, and in either case keeps this node as its
     * parent.
     */
    private final List<PeerNode> children;
    private final List<PeerNode> detached;

    private final ReentrantReadWriteLock readWriteLock;
    private final Lock readLock;
    private final Lock writeLock;

    private final ObservableImpl observable;

    //Used in CRDT strategy
    private Map<String, Map<String, Integer>> versionVectors = null;

    PeerNodeImpl(String type) {
        this(type, null);
    }

    PeerNodeImpl(String type, Map<String, Object> properties) {
        this(null, type, properties);
    }

    /**
     * PeerNodeImpl associates the type of object to be modified and the list of children (direct
     * descendants of the object).
     *
     * @param id         identifier for this node
     * @param type       the type of this object
     * @param properties key/value properties for this object
     */
    PeerNodeImpl(String id, String type, Map<String, Object> properties) {
        this.properties = new ConcurrentHashMap<>();
        this.parent = null;
        this.children = new ArrayList<>();
        this.detached = new ArrayList<>();

        this.readWriteLock = new ReentrantReadWriteLock();
        this.readLock = readWriteLock.readLock();
        this.writeLock = readWriteLock.writeLock();

        this.observable = new ObservableImpl();

        if (id == null) {
            // A generated id is a random UUID string.
            id = UUID.randomUUID().toString();
        }
        this.id = id;
        this.type = type;

        if (properties != null) {
            //No listeners are attached to a new node yet, so these events reach nobody.
            setProperties(properties);
        }
    }

    /**
     * returns the unique identifier for this node
     *
     * @return identifier for this node
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * gets the type of the object
     *
     * @return the type of the object
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * Maps a particular key with a particular value. Once put into the hashmap, a hash function is
     * used to allocate this key to a particular bucket.
     *
     * @param key   key being put into the hashmap
     * @param value value being put into the hashmap
     */
    @Override
    public void setProperty(String key, Object value) {
        setProperty(key, value, null);
    }

    /**
     * Put a key into the map, along with the originator, i.e., the object which changed key.
     *
     * @param key        the key to set
     * @param value      the value to set
     * @param originator the originator of the change
     */
    public void setProperty(String key, Object value, Object originator) {
        // ConcurrentHashMap cannot hold null, and NaN and infinities are rejected as well.
        // unsetProperty is the only way to remove a key.
        if (isInvalidValue(value)) {
            throw new IllegalArgumentException("Null, NaN, and Infinite property values are not " +
                                                       "allowed. Key = " + key + ", "+getType());
        }

        // propertySet comes first, then the single-key propertiesSet. Neither is sent when the
        // value is unchanged.
        Object oldValue = setPropertyAndDispatchPropertySetEvent(key, value, originator);

        //We support both singular "propertySet" events and more aggregating "propertiesSet" events
        dispatchSinglePropertiesSetEvent(key, oldValue, value, originator);
    }

    private Object setPropertyAndDispatchPropertySetEvent(String key, Object value,
                                                          Object originator) {
        Object oldValue;
        // ConcurrentHashMap rejects null values, so a null leaves the map untouched and only
        // reports the current value.
        if (value != null) {
            oldValue = properties.put(key, value);
            if (propertyChanged(oldValue, value)) {
                dispatchPropertySetEvent(this, originator, key, oldValue, value);
            }
        } else {
            oldValue = properties.get(key);
        }
        return oldValue;
    }

    private boolean propertyChanged(Object oldValue, Object value) {
        // A missing key, shown by a null old value, always counts as a change.
        if (oldValue == null) {
            return true;
        }
        // Wrapping each array in an Object[] lets deepEquals compare primitive and nested arrays
        // by content. So replacing new int[]{1, 2} with another new int[]{1, 2} fires no event. If
        // only one side is an array, equals decides, and for an array that means identity.
        if (oldValue.getClass().isArray() && value.getClass().isArray()) {
            return !Arrays.deepEquals(new Object[]{oldValue}, new Object[]{value});
        }
        if (!value.equals(oldValue)) {
            return true;
        }
        return false;
    }

    private void dispatchPropertySetEvent(PeerNode node, Object originator, String key,
                                          Object oldValue, Object newValue) {
        Map<String, Object> data = new HashMap<>();
        data.put("key", key);
        data.put("oldValue", oldValue);
        data.put("newValue", newValue);
        observable.dispatchEvent("propertySet", originator, node, data);
    }

    /**
     * Returns the value of a property
     *
     * @param key the key of the property
     * @return the value of the property
     */
    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Checks if the node has a property with a specific key
     *
     * @param key the key of the property
     * @return boolean indiciating if there is a property with that key
     */
    @Override
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    /**
     * Removes a property that was associated with key.
     *
     * @param key the key of the property to remove
     */
    public void unsetProperty(String key) {
        unsetProperty(key, null);
    }

    /**
     * Removes a property that was associated with key and associates an originator with the change
     *
     * @param key        the key of the property to remove
     * @param originator the originator of the change
     */
    public void unsetProperty(String key, Object originator) {
        // Events are sent whether or not the key existed. An absent key is reported with old value
        // null.
        Object oldValue = unsetPropertyAndDispatchPropertyUnsetEvent(key, originator);

        //We support both singular "propertyUnset" events and more aggregating "propertiesUnset"
        // events
        dispatchSinglePropertiesUnsetEvent(key, oldValue, originator);
    }

    /**
     * Unset the properties of a set of keys
     *
     * @param keys the keys to unset
     */
    public void unsetProperties(String[] keys) {
        unsetProperties(keys, null);
    }

    /**
     * Unset the properties of a set of keys associates an originator with those changes
     *
     * @param keys       the keys to unset
     * @param originator the originator of the change
     */
    public void unsetProperties(String[] keys, Object originator) {
        //Make a map of the values that we are going to remove in a unset so we can fire and event
        // at the end of the batch
        Map<String, Map<String, Object>> propertiesMap = new HashMap<>();
        propertiesMap.put("oldValues", new HashMap<>());

        // Every key fires propertyUnset, even when it is absent (old value null), and a single
        // propertiesUnset follows. An empty array still sends propertiesUnset, with empty
        // oldValues.
        for (String key : keys) {
            Object oldValue = unsetPropertyAndDispatchPropertyUnsetEvent(key, originator);
            propertiesMap.get("oldValues").put(key, oldValue);
        }

        dispatchPropertiesUnsetEvent(this, originator, propertiesMap);
    }

    private Object unsetPropertyAndDispatchPropertyUnsetEvent(String key, Object originator) {
        Object oldValue = properties.remove(key);
        dispatchPropertyUnsetEvent(this, originator, key, oldValue);
        return oldValue;
    }

    private void dispatchPropertyUnsetEvent(PeerNode node, Object originator, String key,
                                            Object oldValue) {
        Map<String, Object> data = new HashMap<>();
        data.put("key", key);
        data.put("oldValue", oldValue);
        observable.dispatchEvent("propertyUnset", originator, node, data);
    }

    /**
     * Sets a batch of properties for this node
     *
     * @param properties the properties map
     */
    public void setProperties(Map<String, Object> properties) {
        setProperties(properties, null);
    }

    /**
     * Sets a batch of properties for this node associates an originator with those changes
     *
     * @param properties the properties map
     * @param originator the originator of the change
     */
    public void setProperties(Map<String, Object> properties, Object originator) {
        // Every value is checked before any is stored, so one invalid value rejects the whole
        // batch and nothing changes.
        for (String key : properties.keySet()) {
            if (isInvalidValue(properties.get(key))) {
                throw new IllegalArgumentException("Null, NaN, and Infinite property values are not " +
                                                           "allowed. Key = " + key + ", "+getType());
            }
        }
        Map<String, Map<String, Object>> propertiesMap = new HashMap<>();
        propertiesMap.put("oldValues", new HashMap<>());
        propertiesMap.put("newValues", new HashMap<>());

        //Make a map of the values that we are going to add in a batch so we can fire and event at
        // the end of the batch
        boolean propertiesChanged = false;

        // One propertySet per changed key fires inside the loop, and one propertiesSet follows at
        // the end listing only the changed keys. Example: on {a=1}, setting {a=1, b=2} reports b
        // alone, with old value null and new value 2. If nothing changed, no propertiesSet is
        // sent.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object newValue = entry.getValue();
            Object oldValue = setPropertyAndDispatchPropertySetEvent(key, newValue, originator);

            if (propertyChanged(oldValue, newValue)) {
                propertiesChanged = true;
                propertiesMap.get("oldValues").put(key, oldValue);
                propertiesMap.get("newValues").put(key, newValue);
            }
        }

        if (propertiesChanged) {
            dispatchPropertiesSetEvent(this, originator, propertiesMap);
        }
    }

    private boolean isInvalidValue(Object value) {
        return value == null ||
                (value instanceof Double && Double.isNaN((Double) value)) ||
                (value instanceof Double && Double.isInfinite((Double) value)) ||
                (value instanceof Float && Float.isNaN((Float) value)) ||
                (value instanceof Float && Float.isInfinite((Float) value));
    }

    private void dispatchPropertiesSetEvent(PeerNode node, Object originator, Map properties) {
        observable.dispatchEvent("propertiesSet", originator, node, properties);
    }

    private void dispatchPropertiesUnsetEvent(PeerNode node, Object originator, Map properties) {
        observable.dispatchEvent("propertiesUnset", originator, node, properties);
    }

    private void dispatchSinglePropertiesSetEvent(String key, Object oldValue, Object newValue,
                                                  Object originator) {
        if (propertyChanged(oldValue, newValue)) {
            Map<String, Object> oldValuesMap = new HashMap<>();
            oldValuesMap.put(key, oldValue);
            Map<String, Object> newValuesMap = new HashMap<>();
            newValuesMap.put(key, newValue);

            Map<String, Object> data = new HashMap<>();
            data.put("oldValues", oldValuesMap);
            data.put("newValues", newValuesMap);
            observable.dispatchEvent("propertiesSet", originator, this, data);
        }
    }

    private void dispatchSinglePropertiesUnsetEvent(String key, Object oldValue, Object originator) {
        Map<String, Object> oldValuesMap = new HashMap<>();
        oldValuesMap.put(key, oldValue);
        Map<String, Object> data = new HashMap<>();
        data.put("oldValues", oldValuesMap);
        observable.dispatchEvent("propertiesUnset", originator, this, data);
    }

    /**
     * Removes old properties replaces them with the "new" properties
     *
     * @param properties the new properties
     */
    public void replaceProperties(Map<String, Object> properties) {
        replaceProperties(properties, null);
    }

    /**
     * Removes old properties and replaces them with the "new" properties. associates and originator
     * with those changes
     *
     * @param properties the new properties
     * @param originator the originator of the change
     */
    public void replaceProperties(Map<String, Object> properties, Object originator) {
        // Every value is checked before any change is made, as in setProperties.
        for (Object newValue : properties.values()) {
            if (isInvalidValue(newValue)) {
                throw new IllegalArgumentException("Null, NaN, and Infinite property values are not allowed.");
            }
        }
        // oldKeys is a live view of this node's map, so after the first loop every shared key is
        // present. The second loop therefore only adds keys that were missing. Each key gets its
        // own single-key events, and no batch event is sent. Example: old {a=1, b=2} and new {b=3,
        // c=4} unsets a, sets b to 3 and adds c.
        Set<String> oldKeys = this.properties.keySet();
        Set<String> newKeys = properties.keySet();

        //
        //update properties in common or unset properties only in old
        //
        for (String key : oldKeys) {
            if (newKeys.contains(key)) {
                setProperty(key, properties.get(key), originator);
            } else {
                unsetProperty(key, originator);
            }
        }

        //
        //add all new properties that are not in old
        //
        for (String key : newKeys) {
            if (!this.properties.containsKey(key)) {
                setProperty(key, properties.get(key), originator);
            }
        }
    }

    /**
     * a copy of the properties Map that cannot be modified
     *
     * @return a copy of the properties Map that cannot be modified
     */
    public Map<String, Object> getProperties() {
        // A snapshot; later changes to the node do not show in it.
        return Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /**
     * adds a child at the end of the list of children
     *
     * @param type the type of the child to add
     * @return the child added
     */
    public PeerNode addChild(String type) {
        return addChild(type, null, NO_INDEX, null);
    }

    /**
     * adds a child node to a set of nodes associated with the originator
     *
     * @param type       the type of the child to add
     * @param originator the originator of the change
     * @return the child added
     */
    public PeerNode addChild(String type, Object originator) {
        return addChild(type, null, NO_INDEX, originator);
    }

    /**
     * Adds a child at a specific index. Indices start at 0.
     *
     * @param type  the type of the child to add
     * @param index the index to insert the child
     * @return the child added
     */
    public PeerNode addChild(String type, int index) {
        return addChild(type, null, index, null);
    }

    /**
     * Adds a child and associates an originator with that change
     *
     * @param type       the type of the child to add
     * @param index      the index to insert the child
     * @param originator the originator of the change
     * @return the child added
     */
    public PeerNode addChild(String type, int index, Object originator) {
        return addChild(type, null, index, originator);
    }

    /**
     * adds a child at the end of the list of children with a set of properties
     *
     * @param type       the type of the child to add
     * @param properties the properties to add the the new child
     * @return the child added
     */
    public PeerNode addChild(String type, Map<String, Object> properties) {
        return addChild(type, properties, NO_INDEX, null);
    }

    /**
     * Splice in a child with a set of properties and associates an originator with those changes
     *
     * @param type       the type of the child to add
     * @param properties the properties to add the the new child
     * @param originator the originator of the change
     * @return the child added
     */
    public PeerNode addChild(String type, Map<String, Object> properties, Object originator) {
        return addChild(type, properties, NO_INDEX, originator);
    }

    /**
     * adds a child at the specidied index with a set of properties
     *
     * @param type       the type of the child to add
     * @param properties the properties to add the the new child
     * @param index      the index to add the child
     * @return the child added
     */
    public PeerNode addChild(String type, Map<String, Object> properties, int index) {
        return addChild(type, properties, index, null);
    }

    /**
     * Adds a child after specifying a set of properties, an index, and an originator
     *
     * @param type       the type of the child to add
     * @param properties the properties to add the the new child
     * @param index      the index to add the child
     * @param originator the originator of that change of addition
     * @return the child added
     */
    public PeerNode addChild(String type, Map<String, Object> properties, int index,
                             Object originator) {
        //The new child will be created with the null parent, and its parent will be set by
        // addChild()
        PeerNodeImpl child = new PeerNodeImpl(type, properties);
        addChild(child, index, originator);
        return child;
    }

    /**
     * Adds a child after specifying an id for eht child, a set of properties, an index, and an
     * originator
     *
     * @param id         the id of the child to add
     * @param type       the type of the child to add
     * @param properties the properties of the new child
     * @param index      the index to add the child
     * @param originator the originator of the change
     * @return the child added
     */
    public PeerNodeSyncable addChild(String id, String type, Map<String, Object> properties,
                                     int index, Object originator) {
        //The new child will be created with the null parent, and its parent will be set by
        // addChild()
        PeerNodeImpl child = new PeerNodeImpl(id, type, properties);
        addChild(child, index, originator);
        return child;
    }

    /**
     * Adds an existing child node at an index and associates an originator with that change
     *
     * @param child      the child to add
     * @param index      the index to add the child
     * @param originator the originator of the change
     */
    public void addChild(PeerNode child, int index, Object originator) {
        // If child is already a direct child, nothing is added or moved, and no childAdded is
        // dispatched.
        if (addChildNoEvent(child, index)) {
            dispatchChildAddedEvent(child, this, originator);
        }
    }

    /**
     * Adds without dispatching events. child must be a PeerNodeImpl. The parent's write lock is
     * held while the child's parent is set, which takes the child's write lock. Returns false,
     * adding nothing, when child is already a direct child.
     */
    boolean addChildNoEvent(PeerNode child, int index) {
        lockWrites();
        try {
            if (hasChild(child)) {
                return false;
            }

            // NO_INDEX, or any index at or past the end, appends. Any other negative index makes
            // ArrayList.add throw IndexOutOfBoundsException.
            if (index == NO_INDEX || index >= children.size()) {
                children.add(child);
            } else {
                children.add(index, child);
            }
            ((PeerNodeImpl) child).setParent(this);
            return true;
        } finally {
            unlockWrites();
        }
    }

    private void dispatchChildAddedEvent(PeerNode child, PeerNode parent, Object originator) {
        // The reported index is where the child ended up. With 3 children, addChild(x, 10, o)
        // appends at position 3 and reports 3.
        int childIndex = getChildIndex(child);

        Map<String, Object> data = new HashMap<>();
        data.put("child", child);
        data.put("index", childIndex);
        observable.dispatchEvent("childAdded", originator, parent, data);
    }

    /**
     * Returns whether childNode is a direct child of this node.
     *
     * @param childNode the child we're checking for
     * @return a boolean indicating that the node is a child of "this" node
     */
    public boolean hasChild(PeerNode childNode) {
        lockReads();
        try {
            return children.contains(childNode);
        } finally {
            unlockReads();
        }
    }

    /**
     * returns if the node has a child with the specified id
     *
     * @param childId the id of the child
     * @return a boolean indicating that the node is a child of "this" node
     */
    public boolean hasChild(String childId) {
        lockReads();
        try {
            for (PeerNode child : children) {
                if (child.getId().equals(childId)) {
                    return true;
                }
            }
        } finally {
            unlockReads();
        }
        return false;
    }

    /**
     * Returns the child at a syoecific index. Indices start at 0.
     *
     * @param index index of child
     * @return the child at the index index
     */
    public PeerNode getChild(int index) {
        lockReads();
        try {
            // An out-of-range index throws IndexOutOfBoundsException, whereas getChild(String)
            // returns null.
            return children.get(index);
        } finally {
            unlockReads();
        }
    }

    /**
     * Returns the child node with the specified id
     *
     * @param childId the id of the child
     * @return the child node with the specified id
     */
    public PeerNode getChild(String childId) {
        lockReads();
        try {
            for (PeerNode child : children) {
                if (child.getId().equals(childId)) {
                    return child;
                }
            }
        } finally {
            unlockReads();
        }

        //If we got to this point, no such child was found
        return null;
    }

    /**
     * Returns if there are any children
     *
     * @return returns a boolean indicating if there are any children to the particular node
     */
    public boolean hasChildren() {
        lockReads();
        try {
            return children.size() != 0;
        } finally {
            unlockReads();
        }
    }

    /**
     * Returns a list of the direct children of this node
     *
     * @return a list of the direct children of this node
     */
    public List<PeerNode> getChildren() {
        lockReads();
        try {
            // The copy is taken under the read lock, so callers can iterate it without holding the
            // lock.
            return Collections.unmodifiableList(new ArrayList<>(children));
        } finally {
            unlockReads();
        }
    }

    /**
     * Returns the number of children the node has
     *
     * @return the number of children the node has
     */
    @Override
    public int getNumberOfChildren() {
        lockReads();
        try {
            return children.size();
        } finally {
            unlockReads();
        }
    }

    /**
     * Checks if the node has childen that have been detached from its list of children
     *
     * @return a boolean indicating if the node has detached children
     */
    public boolean hasDetachedChildren() {
        lockReads();
        try {
            return !detached.isEmpty();
        } finally {
            unlockReads();
        }
    }

    /**
     * Returns a list of the children that have been detached from the node
     *
     * @return a list of the children that have been detached from the node
     */
    @Override
    public List<PeerNode> getDetachedChildren() {
        lockReads();
        try {
            return Collections.unmodifiableList(new ArrayList<>(detached));
        } finally {
            unlockReads();
        }
    }

    /**
     * Detaches this node from its parent
     */
    public void detach() {
        detach(null);
    }

    /**
     * Detaches this node from its parent. Associates an originator with that detachment
     *
     * @param originator the originator of the change
     */
    public void detach(Object originator) {
        Event removedEvent = null;
        Event detachedEvent = null;

        PeerNodeImpl lockedParent = lockParentAndWrites();
        try {
            // A node that is already detached stays as it is, and no events are sent.
            if (isDetached()) {
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("child", this);
            // The index is read before removal, so listeners get the position the child had. Both
            // events share this data map and target the parent. They are built under the lock and
            // dispatched after it is released, childRemoved before childDetached.
            data.put("index", getParent().getChildIndex(this));

            removedEvent = new EventImpl("childRemoved", originator, getParent(), data);
            detachedEvent = new EventImpl("childDetached", originator, getParent(), data);
            ((PeerNodeImpl) getParent()).detachChild(this);
        } finally {
            unlockParentAndWrites(lockedParent);
        }
        if (removedEvent != null) {
            removedEvent.getTarget().dispatchEvent(removedEvent);
            detachedEvent.getTarget().dispatchEvent(detachedEvent);
        }
    }

    private void detachChild(PeerNodeImpl peerNode) {
        removeChild(peerNode);
        // A detached child leaves the children list but keeps its parent reference. isDetached,
        // reattach and getRoot all depend on that.
        detached.add(peerNode);
    }

    /**
     * Re-add this node from a detached node back to the end of its parent's children
     */
    public void reattach() {
        reattach(null);
    }

    /**
     * Re-add this node from a detached node back to the end of its parent's children Also
     * associates an originator with that reattachment
     *
     * @param originator the originator of the change
     */
    public void reattach(Object originator) {
        PeerNodeImpl lockedParent = lockParentAndWrites();
        try {
            if (hasParent()) {
                // The child count is one past the last index, so the node is appended.
                reattach(getParent().getNumberOfChildren(), originator);
            }
        } finally {
            unlockParentAndWrites(lockedParent);
        }
    }

    /**
     * Re-add node from a detached node back into its parent's children at the given index,
     * effectively splicing it into place
     *
     * @param index the index that the node will be reattached at
     */
    public void reattach(int index) {
        reattach(index, null);
    }

    /**
     * Re-add this node from a detached node back into its parent's children at the given index and
     * associates an originator with that reattachment
     *
     * @param index      the index that the node will be reattached at
     * @param originator the originator of the change
     */
    public void reattach(int index, Object originator) {
        Event event = null;

        PeerNodeImpl lockedParent = lockParentAndWrites();
        try {
            // Does nothing unless the node is currently detached.
            if (isDetached()) {
                ((PeerNodeImpl) getParent()).reattachChild(this, index);
                Map<String, Object> data = new HashMap<>();
                data.put("child", this);
                // Read after the reattach, so this event carries the real position. For example,
                // it reports 2 when there are two siblings and a past-the-end index was given.
                data.put("index", getParent().getChildIndex(this));
                event = new EventImpl("childReattached", originator, getParent(), data);
            }
        } finally {
            unlockParentAndWrites(lockedParent);
        }
        if (event != null) {
            event.getTarget().dispatchEvent(event);
        }
    }

    private void reattachChild(PeerNodeImpl peerNode, int index) {
        // Removed from detached first, so the node is never in both lists. A past-the-end index
        // appends.
        detached.remove(peerNode);
        addChildNoEvent(peerNode, index);
    }

    /**
     * checks to see if a node has been detached
     *
     * @return a boolean representing whether a node has been detached
     */
    @Override
    public boolean isDetached() {
        lockReads();
        try {
            // True only while the parent lists this node among its detached children. A node with
            // no parent is never detached.
            return hasParent() && getParent().getDetachedChildren().contains(this);
        } finally {
            unlockReads();
        }
    }

    /**
     * checks to see if the ancestor of a node has been detached
     *
     * @return a boolean representing whether an ancestor of a node has been detached
     */
    @Override
    public boolean isAncestorDetached() {
        lockReads();
        try {
            // Walks up the whole parent chain, so the cost grows with depth.
            return hasParent() &&
                    (getParent().isDetached() || getParent().isAncestorDetached());
        } finally {
            unlockReads();
        }
    }

    /**
     * checks to see if a node is a descendent of another node
     *
     * @param id the id of the node to look for
     * @return boolean indicating whether a node is a descendent of another node
     */
    @Override
    public boolean hasDescendant(final String id) {
        return accept(new PeerNodeVisitor.Cancellable() {
            @Override
            public boolean visit(PeerNode node) {
                // A node is not its own descendant. Detached subtrees are searched too.
                return node.getId().equals(id) && node != PeerNodeImpl.this;
            }
        });
    }

    /**
     * gets a descendent that is associated with a particular id
     *
     * @param id the id of the descendent node
     * @return the node that is a descendent of this one
     */
    public PeerNode getDescendant(final String id) {
        // A one-element array lets the anonymous visitor hand back the match.
        final PeerNode[] descendant = new PeerNode[]{null};
        accept(new PeerNodeVisitor.Cancellable() {
            @Override
            public boolean visit(PeerNode node) {
                if (node.getId().equals(id) && node != PeerNodeImpl.this) {
                    descendant[0] = node;
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (descendant[0] != null) {
            return descendant[0];
        } else {
            // Unlike getChild(String), a missing id throws instead of returning null.
            throw new IllegalArgumentException("No descendant found with id: " + id);
        }
    }

    /**
     * destroys a particular node, by removing it from its parent, then recursively destroying its
     * children
     */
    public void destroy() {
        destroy(null);
    }

    /**
     * destroys a particular node and associates an originator with that destruction
     *
     * @param originator the originator of the change
     */
    public void destroy(Object originator) {

        // Event order for destroying A, a child of R, where A has one child B: subTreeDestroyed
        // goes to R first, while A is still linked and its index is valid. After all locks are
        // released come B childRemoved and childDestroyed on A, then B destroyed, then A
        // childRemoved and childDestroyed on R, then A destroyed. Children are always reported
        // before their parents.
        if (hasParent()) {
            //dispatchSubTreeDestroyedEvent only dispatches to parent tree node
            dispatchSubTreeDestroyedEvent(this, originator);
        }

        //This queue of events is used to enforce ordering of events.
        Queue<Event> events = new LinkedList<>();
        destroyNodesRecursive(events, originator);

        while (!events.isEmpty()) {
            Event event = events.poll();
            event.getTarget().dispatchEvent(event);
        }
    }

    /**
     * Alias for destroy
     */
    public void remove() {
        destroy();
    }

    private void destroyNodesRecursive(Queue<Event> events, Object originator) {

        // Write locks are taken top-down: the parent, then this node, then every attached and
        // detached descendant. All of them stay held until the whole subtree is unlinked.
        // addChildNoEvent also locks the parent before the child. Keeping this parent-to-child
        // order means two threads never wait on each other in a cycle within one tree.
        List<PeerNodeImpl> lockedNodes = lockTree();
        try {
            removeChildren(events, originator);
            if (hasParent()) {
                int index = parent.getChildIndex(this);

                Map<String, Object> data = new HashMap<>();
                data.put("child", this);
                data.put("index", index);
                events.add(new EventImpl("childRemoved", originator, parent, data));
                events.add(new EventImpl("childDestroyed", originator, parent, data));
                parent.removeChild(this);
                parent.detached.remove(this);
                // After this the node has no parent, so destroying it again dispatches only
                // another destroyed event.
                setParent(null);
            }
            //Notify this node's own listeners that it has been destroyed
            events.add(new EventImpl("destroyed", originator, this, new HashMap()));
        } finally {
            unlockTree(lockedNodes);
        }
    }

    private void removeChildren(Queue<Event> events, Object originator) {
        //Remove children; avoid concurrent modification exceptions by operating on
        // a copy of the children list.
        List<PeerNode> copy = new Vector<>(children);
        for (PeerNode child : copy) {
            ((PeerNodeImpl) child).destroyNodesRecursive(events, originator);
            // Usually finds nothing, because the recursive call has already taken the child off
            // this list through removeChild.
            children.remove(child);
        }
        //Remove detached children similarly
        copy = new Vector<>(detached);
        for (PeerNode child : copy) {
            ((PeerNodeImpl) child).destroyNodesRecursive(events, originator);
            // A detached child is not in children, so its childRemoved and childDestroyed events
            // carry index -1 from getChildIndex. The recursive call has already unlinked it.
            detached.remove(child);
        }
    }

    void removeChild(PeerNode child) {
        lockWrites();
        try {
            children.remove(child);
        } finally {
            unlockWrites();
        }
    }

    /**
     * The data is gathered under the read lock. The event is dispatched after the lock is
     * released, so listeners never run while it is held.
     */
    private void dispatchSubTreeDestroyedEvent(PeerNode node, Object originator) {
        lockReads();
        Map<String, Object> data = null;
        PeerNode eventParent = null;
        try {
            if (parent != null) {
                eventParent = parent;
                data = new HashMap<>();
                data.put("child", node);
                data.put("index", parent.getChildIndex(this));
            }
        } finally {
            unlockReads();
        }
        if (data != null) {
            eventParent.dispatchEvent("subTreeDestroyed", originator, eventParent, data);
        }
    }

    private void setParent(PeerNodeImpl parent) {
        lockWrites();
        try {
            this.parent = parent;
        } finally {
            unlockWrites();
        }
    }

    /**
     * returns whether the node has a parent
     *
     * @return boolean indicating whether the node has a parent
     */
    @Override
    public boolean hasParent() {
        lockReads();
        try {
            return parent != null;
        } finally {
            unlockReads();
        }
    }

    /**
     * retreives the parent Of this node
     *
     * @return the parent of this node
     */
    @Override
    public PeerNode getParent() {
        lockReads();
        try {
            return parent;
        } finally {
            unlockReads();
        }
    }

    /**
     * returns the Root node of the tree
     *
     * @return root node of the tree
     */
    public PeerNode getRoot() {
        // A detached node keeps its parent, so this reaches the root of the tree it was detached
        // from.
        PeerNode root = this;
        while (root.hasParent()) {
            root = root.getParent();
        }
        return root;
    }

    /**
     * Retrieves the index of the child that is passed in
     *
     * @param child the child whose index number we want
     * @return the index number of that child
     */
    @Override
    public int getChildIndex(PeerNode child) {
        lockReads();
        try {
            // indexOf uses equals, which for PeerNodeImpl compares whole subtrees. It returns -1
            // for a node that is not a direct child, including a detached one.
            return children.indexOf(child);
        } finally {
            unlockReads();
        }
    }

    /**
     * adds a listener to a tree.
     *
     * @param type     the type of the event being listened to
     * @param observer the observer to trigger.
     */
    public void addPeerEventListener(String type, Observer observer) {
        observable.addPeerEventListener(type, observer);
    }

    /**
     * removes a listener from a tree
     *
     * @param type     the type of the event being listened to
     * @param observer the observer to trigger.
     */
    public void removePeerEventListener(String type, Observer observer) {
        observable.removePeerEventListener(type, observer);
    }

    /**
     * checks whether a tree node has an assosciated event listener
     *
     * @param type     the type of event to check for
     * @param observer the observer to trigger.
     * @return a boolean representing whether this tree node has a corresponding observable for an
     * event of the type given.
     */
    public boolean hasPeerEventListener(String type, Observer observer) {
        return observable.hasPeerEventListener(type, observer);
    }

    /**
     * dispatches the event of the type that the listener is watching for
     *
     * @param type   the event of the type associated with the listener to fire.
     * @param target the target of the event to be dispatched to.
     * @param data   the data associated with that event.
     */
    public void dispatchPeerEvent(String type, PeerNode target, Map<String, Object> data) {
        observable.dispatchPeerEvent(type, target, data);
    }

    /**
     * dispatches an event to notify it of any observers of a particular type on a tree node
     *
     * @param type       the event of the type associated with the listener to fire.
     * @param originator the originator of the change
     * @param target     the target of the event to be dispatched to.
     * @param data       the data associated with that event.
     */
    public void dispatchPeerEvent(String type, Object originator, PeerNode target,
                                  Map<String, Object> data) {
        observable.dispatchPeerEvent(type, originator, target, data);
    }

    public void addPeerNodeListener(PeerNodeListener listener) {
        observable.addPeerNodeListener(listener);
    }

    public void removePeerNodeListener(PeerNodeListener listener) {
        observable.removePeerNodeListener(listener);
    }

    /**
     * Add a listener for an event with a given type
     *
     * @param type     the event to look for
     * @param observer the observer associated with this event
     */
    @Override
    public void addEventListener(String type, Observer observer) {
        observable.addEventListener(type, observer);
    }

    public void addSyncEventListener(String type, Observer observer) {
        observable.addSyncEventListener(type, observer);
    }

    /**
     * remove a listener for an event with a given type
     *
     * @param type     the event to look for
     * @param observer the observer associated with this event
     */
    @Override
    public void removeEventListener(String type, Observer observer) {
        observable.removeEventListener(type, observer);
    }

    public void removeSyncEventListener(String type, Observer observer) {
        observable.removeSyncEventListener(type, observer);
    }

    /**
     * checks if this object has a particular event listener
     *
     * @param type     the event to look for
     * @param observer the observer associated with this event
     * @return boolean indicating whether the node has an associated event listener
     */
    @Override
    public boolean hasEventListener(String type, Observer observer) {
        return observable.hasEventListener(type, observer);
    }

    /**
     * dispatches an event to be processed by an event listener
     *
     * @param type   the event to look for
     * @param target the target of the event being observered
     * @param data   the data associated with the event being observed
     */
    @Override
    public void dispatchEvent(String type, PeerNode target, Map<String, Object> data) {
        observable.dispatchEvent(type, target, data);
    }

    public void dispatchEvent(String type, Object originator, PeerNode target,
                              Map<String, Object> data) {
        observable.dispatchEvent(type, originator, target, data);
    }

    /**
     * Dispatches an event
     *
     * @param event the event to be dispatched
     */
    @Override
    public void dispatchEvent(Event event) {
        observable.dispatchEvent(event);
    }

    /**
     * Iterate over all nodes in a graph to apply visitor
     *
     * @param visitor the visitor that will be used
     */
    @Override
    public void accept(PeerNodeVisitor visitor) {
        // Visits in pre-order: this node, then children in order, then detached children. Each
        // node's read lock is held while its subtree is visited. A visit that detaches, reattaches
        // or destroys a visited node, or a child of one, therefore waits forever on the visited
        // node's write lock.
        lockReads();
        try {
            visitor.visit(this);
            for (PeerNode child : children) {
                child.accept(visitor);
            }

            for (PeerNode child : detached) {
                child.accept(visitor);
            }
        } finally {
            unlockReads();
        }
    }

    /**
     * Iterate over all nodes in a graph to apply a cancellable visitor
     *
     * @param visitor the visitor that will be used
     * @return boolean indicating whether or not the vistor was cancelled
     */
    @Override
    public boolean accept(PeerNodeVisitor.Cancellable visitor) {
        // Stops at the first node for which visit returns true, and returns true.
        lockReads();
        try {
            if (visitor.visit(this)) {
                return true;
            }
            for (PeerNode child : children) {
                if (child.accept(visitor)) {
                    return true;
                }
            }
            for (PeerNode child : detached) {
                if (child.accept(visitor)) {
                    return true;
                }
            }
            return false;
        } finally {
            unlockReads();
        }
    }

    /**
     * gets the version vector of a particular property of a tree node Should be used to get a
     * property that is used to sync data over multiple locations of a tree node
     *
     * @param property the property associated with the version vector that we want to find
     * @return the version vector associated with the peer node's property of the same name
     */
    public Map<String, Integer> getVersionVector(String property) {
        // Returns a copy, so callers cannot alter the stored counters. Returns null, not an empty
        // map, when the property has no vector.
        if (versionVectors != null && versionVectors.containsKey(property)) {
            return new HashMap<>(versionVectors.get(property));
        }
        return null;
    }

    /**
     * returns a maps between keys and version vectors for all properties
     *
     * @return a map between property keys and their version vectors
     */
    public Map<String, Map<String, Integer>> getVersionVectors() {
        if (versionVectors != null) {
            // Only the outer map is copied and made read-only. The per-property maps inside are
            // the same objects this node goes on updating.
            return Collections.unmodifiableMap(new HashMap<>(versionVectors));
        }
        return null;
    }

    /**
     * increments a version vector associated with a particular property when a change has been made
     * to the data by a particular client
     *
     * @param property the properties for which the version vector will be updated
     * @param clientId the id of the client that has made the change triggering an update in the
     *                 version vector
     * @param allPeers the peers that get an entry of 1 in the version vector if they have none yet
     */
    public void incrementVersionVector(String property, String clientId,
                                       Collection<String> allPeers) {
        Map<String, Integer> versionVector = getOrCreateVersionVector(property);
        Integer current = versionVector.get(clientId);
        // A client's first change counts as 1. With {A=2}, incrementing for A with peers [A, B]
        // gives {A=3, B=1}. Peers already present keep their counters.
        versionVector.put(clientId, (current == null ? 1 : current + 1));

        for (String peer : allPeers) {
            if (!versionVector.containsKey(peer)) {
                versionVector.put(peer, 1);
            }
        }
    }

    /**
     * merges a version vector when a change has been transmitted from a peer
     *
     * @param property           the properties associated with the version vector
     * @param otherVersionVector the version vector to merge
     */
    public void mergeVersionVectors(String property, Map<String, ?> otherVersionVector) {
        // A null vector is ignored and does not create an empty entry for the property.
        if (otherVersionVector != null) {
            Map<String, Integer> versionVector = getOrCreateVersionVector(property);
            for (Map.Entry<String, ?> entry : otherVersionVector.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // A Double counter is truncated, so 2.0 becomes 2. Any other type fails the
                // Integer cast with a ClassCastException.
                String clientId = entry.getKey();
                //The counter may be given as a Double or an Integer.
                int value = entry.getValue() instanceof Double ? ((Double) entry.getValue())
                        .intValue() :
                        (Integer) entry.getValue();

                // Each client keeps the larger counter. Local {A=3, B=1} merged with {A=2, B=4,
                // C=1} gives {A=3, B=4, C=1}.
                if (versionVector.containsKey(clientId)) {
                    versionVector.put(clientId, Math.max(value, versionVector.get(clientId)));
                } else {
                    versionVector.put(clientId, value);
                }
            }
        }
    }

    /**
     * versionVectors is created here on first use, so it stays null until the first increment or
     * merge. Until then the getters return null.
     */
    private Map<String, Integer> getOrCreateVersionVector(String property) {
        if (versionVectors == null) {
            versionVectors = new HashMap<>();
        }
        if (!versionVectors.containsKey(property)) {
            versionVectors.put(property, new HashMap<String, Integer>());
        }
        return versionVectors.get(property);
    }

    //Deep lock of tree synchronizes the changed nodes only.
    private List<PeerNodeImpl> lockTree() {
        // The capacity is only a starting size; the list grows with the subtree.
        List<PeerNodeImpl> lockedNodes = new ArrayList<>(10);
        if (hasParent()) {
            parent.lockWrites();
            lockedNodes.add(parent);
        }
        lockWrites();
        lockedNodes.add(this);
        //Lock all descendants
        lockChildren(lockedNodes);

        return lockedNodes;
    }

    /**
     * Takes the parent's write lock, when there is a parent, before this node's: the same
     * parent-to-child order as lockTree. Returns the parent so locked, or null.
     */
    private PeerNodeImpl lockParentAndWrites() {
        PeerNodeImpl lockedParent = (PeerNodeImpl) getParent();
        if (lockedParent != null) {
            lockedParent.lockWrites();
        }
        lockWrites();
        return lockedParent;
    }

    private void unlockParentAndWrites(PeerNodeImpl lockedParent) {
        unlockWrites();
        if (lockedParent != null) {
            lockedParent.unlockWrites();
        }
    }

    private void unlockTree(List<PeerNodeImpl> lockedNodes) {
        // Released in reverse order of locking, so the parent and this node are released last.
        for (int i = lockedNodes.size() - 1; i >= 0; i--) {
            lockedNodes.get(i).unlockWrites();
        }
    }

    /**
     * Descendants in both lists are locked depth-first. Each child is added to the list after its
     * own descendants.
     */
    private void lockChildren(List<PeerNodeImpl> lockedNodes) {
        for (PeerNode child : children) {
            ((PeerNodeImpl) child).lockWrites();
            ((PeerNodeImpl) child).lockChildren(lockedNodes);
            lockedNodes.add((PeerNodeImpl) child);
        }
        for (PeerNode child : detached) {
            ((PeerNodeImpl) child).lockWrites();
            ((PeerNodeImpl) child).lockChildren(lockedNodes);
            lockedNodes.add((PeerNodeImpl) child);
        }
    }

    /**
     * Waits in 20 ms tries until the write lock is held. An InterruptedException does not end the
     * wait; the loop tries again, and the thread's interrupt status is set again once the lock is
     * held. A thread that holds only this node's read lock can never get its write lock, because a
     * ReentrantReadWriteLock cannot upgrade a read lock to a write lock. Such a caller loops here
     * forever.
     */
    private void lockWrites() {
        boolean locked = false;
        boolean interrupted = false;
        while (!locked) {
            try {
                locked = writeLock.tryLock(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void unlockWrites() {
        writeLock.unlock();
    }

    /**
     * Same waiting rule as lockWrites, for the read lock.
     */
    private void lockReads() {
        boolean locked = false;
        boolean interrupted = false;
        while (!locked) {
            try {
                locked = readLock.tryLock(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void unlockReads() {
        readLock.unlock();
    }

    /**
     * Compares children, detached children, id, parent, properties and type. Children are compared
     * with their own equals, so this walks the whole subtree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PeerNodeImpl)) {
            return false;
        }

        PeerNodeImpl peerNode = (PeerNodeImpl) o;

        if (!children.equals(peerNode.children)) {
            return false;
        }
        if (!detached.equals(peerNode.detached)) {
            return false;
        }
        if (!id.equals(peerNode.id)) {
            return false;
        }
        // The parent is compared by id only. Calling equals on the parent would compare its
        // children, which include this node, and recurse back here.
        if (parent != null ? (peerNode.parent == null || !parent.getId().equals(peerNode.parent.getId())) :
                peerNode.parent != null) {
            return false;
        }
        if (!properties.equals(peerNode.properties)) {
            return false;
        }
        if (!type.equals(peerNode.type)) {
            return false;
        }

        return true;
    }

    /**
     * Uses only the id, which equal nodes always share, so the hash stays the same while
     * properties and children change.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Indents 4 spaces per level of depth. Detached children are not printed, and the parent is
     * shown by id so that printing cannot loop.
     */
    private String toString(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; ++i) {
            sb.append("    ");
        }
        sb.append("PeerNodeImpl");
        sb.append("{id='").append(id).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", properties=").append(properties);
        sb.append(", parent=").append(parent == null ? "null" : parent.getId());
        sb.append(", children=[");
        for (PeerNode child : children) {
            sb.append("\n");
            if (child instanceof PeerNodeImpl) {
                sb.append(((PeerNodeImpl) child).toString(depth + 1));
            } else {
                sb.append(child);
            }
        }
        sb.append("]}");
        return sb.toString();
    }
}
