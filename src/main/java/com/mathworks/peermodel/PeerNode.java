/*
 * Contract of a node in a peer model tree. A node holds typed properties, ordered attached
 * children and a separate list of detached children, and it offers lookups through its subtree,
 * destruction and visitor walks. A detached child leaves getChildren but stays with its parent in
 * getDetachedChildren until reattach puts it back; until then its descendants report
 * isAncestorDetached. Each mutator has a form without an originator.
 */
package com.mathworks.peermodel;

import com.mathworks.peermodel.events.Observable;
import com.mathworks.peermodel.events.PeerNodeListenable;

import java.util.List;
import java.util.Map;

/**
 * A node of a peer model: a type, key/value properties, attached and detached children, and events
 * for every change. The originator passed to a change is handed on in its events.
 */
public interface PeerNode extends Observable, PeerNodeListenable {

    String getId();

    String getType();

    /**
     * PeerNodeImpl rejects null, NaN and infinite values with IllegalArgumentException, and
     * setting an equal value fires no event; arrays are compared by content.
     */
    void setProperty(String key, Object value);

    void setProperty(String key, Object value, Object originator);

    /**
     * If any value in the batch is invalid, the call throws before any key changes, and no event
     * is fired.
     */
    void setProperties(Map<String, Object> properties);

    void setProperties(Map<String, Object> properties, Object originator);

    void unsetProperty(String key);

    void unsetProperty(String key, Object originator);

    void unsetProperties(String[] keys);

    void unsetProperties(String[] keys, Object originator);

    /**
     * Unlike setProperties, this removes keys that are missing from the map: replacing {a:1, b:2}
     * with {b:3, c:4} leaves {b:3, c:4}.
     */
    void replaceProperties(Map<String, Object> properties);

    void replaceProperties(Map<String, Object> properties, Object originator);

    Object getProperty(String key);

    boolean hasProperty(String key);

    Map<String, Object> getProperties();

    PeerNode addChild(String type);

    PeerNode addChild(String type, Object originator);

    /**
     * The child is inserted before the child now at that index; the forms without an index append.
     */
    PeerNode addChild(String type, int index);

    PeerNode addChild(String type, int index, Object originator);

    PeerNode addChild(String type, Map<String, Object> properties);

    PeerNode addChild(String type, Map<String, Object> properties, Object originator);

    PeerNode addChild(String type, Map<String, Object> properties, int index);

    PeerNode addChild(String type, Map<String, Object> properties, int index, Object originator);

    void addChild(PeerNode child, int index, Object originator);

    boolean hasChild(PeerNode child);

    boolean hasChild(String childId);

    PeerNode getChild(int index);

    PeerNode getChild(String childId);

    boolean hasChildren();

    List<PeerNode> getChildren();

    int getNumberOfChildren();

    int getChildIndex(PeerNode child);

    void detach();

    void detach(Object originator);

    void reattach();

    void reattach(Object originator);

    /**
     * An index past the end appends: reattach(5) with one attached sibling puts the node last, at
     * 1.
     */
    void reattach(int index);

    void reattach(int index, Object originator);

    boolean isDetached();

    boolean isAncestorDetached();

    boolean hasDetachedChildren();

    List<PeerNode> getDetachedChildren();

    /**
     * Children are destroyed before their parent, and the whole subtree leaves the manager's id
     * lookup.
     */
    void destroy();

    void destroy(Object originator);

    /**
     * Same as destroy().
     */
    void remove();

    /**
     * Only descendants are searched, so the node's own id gives false.
     */
    boolean hasDescendant(String id);

    PeerNode getDescendant(String id);

    boolean hasParent();

    PeerNode getParent();

    PeerNode getRoot();

    void accept(PeerNodeVisitor visitor);

    /**
     * @return true when the visitor stopped the walk
     */
    boolean accept(PeerNodeVisitor.Cancellable visitor);
}
