/*
 * Contract of one peer model: a single root, moves of nodes within that tree, lookups by id, type
 * or property, and a sync flag. Mutators come with and without an originator, and the short forms
 * pass none. In PeerModelManagerImpl, as the tests assert, a failed move leaves the tree as it
 * was.
 */
package com.mathworks.peermodel;

import com.mathworks.peermodel.events.Observable;
import com.mathworks.peermodel.events.PeerModelListenable;

import java.util.Collection;
import java.util.Map;

/**
 * Holds one peer model: its root, moves between its nodes, lookups and the sync flag.
 */
public interface PeerModelManager extends Observable, PeerModelListenable {

    /**
     * While a root is set, another setRoot throws UnsupportedOperationException; destroying or
     * removing the root frees the slot.
     */
    PeerNode setRoot(String type);

    PeerNode setRoot(String type, Object originator);

    PeerNode setRoot(String type, Map<String, Object> properties);

    PeerNode setRoot(String type, Map<String, Object> properties, Object originator);

    boolean hasRoot();

    PeerNode getRoot();

    /**
     * A parent from another manager's tree throws UnsupportedOperationException, and a parent that
     * is the node or its descendant throws IllegalArgumentException. An index out of range is
     * clamped, so 10 means last and -3 means first.
     */
    void move(PeerNode nodeToMove, PeerNode newParent);

    void move(PeerNode nodeToMove, PeerNode newParent, Object originator);

    void move(PeerNode nodeToMove, PeerNode newParent, int index);

    void move(PeerNode nodeToMove, PeerNode newParent, int index, Object originator);

    /**
     * syncChanged is dispatched only when the value really changes; setting the current value does
     * nothing.
     */
    void setSyncEnabled(boolean enabled);

    void setSyncEnabled(boolean enabled, Object originator);

    boolean isSyncEnabled();

    boolean hasById(String id);

    /**
     * Throws IllegalArgumentException for an unknown id, so call hasById first; detached nodes are
     * still found.
     */
    PeerNode getById(String id);

    Collection<PeerNode> getByType(String type);

    Collection<PeerNode> getByType(PeerNode node, String type);

    Collection<PeerNode> getByProperty(String key, Object value);

    Collection<PeerNode> getByProperty(PeerNode node, String key, Object value);
}
