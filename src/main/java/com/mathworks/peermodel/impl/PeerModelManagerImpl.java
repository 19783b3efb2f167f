package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeVisitor;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerModelListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages a PeerModel: its root node, lookups over the nodes and event listeners.
 */
public class PeerModelManagerImpl implements PeerModelManagerSyncable
{
    /**
     * Clamped against the new parent's child count, so this index means "append at the end". For
     * example, with 3 children under another parent it becomes 3.
     */
    private static final int NO_INDEX = Integer.MAX_VALUE;

    private RootPeerNodeImpl root = null; // this serves as the root node
        
    /**
     * Volatile so that isSyncEnabled can read the flag without taking the monitor. Writes still go
     * through the synchronized setSyncEnabled.
     */
    volatile boolean syncEnabled = false;
    
    /**
     * All listener state lives here, guarded by its own read/write lock rather than by this
     * object's monitor.
     */
    private final ObservableImpl observable = new ObservableImpl();
    
    /**
     * Sets the root of the PeerModel. This method is restricted to synchronous access.
     * 
     * @param type the type of the root
     * 
     * @return the newly created root
     */
    @Override
    public synchronized PeerNode setRoot(String type)
    {
        // The cast selects the (String, Object originator) overload. A bare null would resolve to
        // the more specific Map overload.
        return setRoot(type, (Object)null);
    }
    
    /**
     * Sets the root of the PeerModel. This method is restricted to synchronous access.
     * 
     * @param type the type of the root
     * 
     * @return the newly create root
     */
    @Override
    public synchronized PeerNode setRoot(String type, Object originator) {

        return setRoot(type, null, originator);
    }
    
    /**
     * Sets the root of the PeerModel. This method is restricted to synchronous access.
     * 
     * @param type the type of the root
     * 
     * @param properties the properties for the root
     * 
     * @return the newly create root
     */
    @Override
    public synchronized PeerNode setRoot(String type, Map<String, Object> properties)
    {
        return setRoot(null, type, properties, null);
    }
        
    /**
     * Sets the root of the PeerModel. This method is restricted to synchronous access.
     * 
     * @param type the type of the root
     * 
     * @param properties the properties for the root
     * 
     * @return the newly create root
     */
    @Override
    public synchronized PeerNode setRoot(String type, Map<String, Object> properties, Object originator)
    {
        return setRoot(null, type, properties, originator);
    }   
        
    /**
     * A manager holds at most one root. A second call throws until unsetRoot clears the field.
     * Only the synchronized overloads hold the monitor around this check.
     */
    public PeerNode setRoot(String id, String type, Map<String, Object> properties, Object originator) {
        if (root == null) {
            root = new RootPeerNodeImpl(id, type, properties);
            // The manager is attached before rootSet fires, so listeners receive a root that is
            // already wired to this manager.
            root.setManager(this);
            dispatchRootSetEvent(root, originator);
            return root;
        } else {
            throw new UnsupportedOperationException("Root property has already been set." +
                                "Please use destroy() to destroy the node.");
        }
    }
    
    /**
     * The data map is always non-null and empty. It is never null.
     */
    private void dispatchRootSetEvent(PeerNode root, Object originator) {
        dispatchEvent("rootSet", originator, root, new HashMap<String, Object>());
    }
      
    /**
     * Returns whether this PeerModel has a root
     * 
     * @return whether this PeerModel has a root
     */
    @Override
    public synchronized boolean hasRoot()
    {
        return root != null;
    }
    
    /**
     * Returns the root of this PeerModel.
     * 
     * @return the root of this PeerModel
     */
    @Override
    public PeerNode getRoot()
    {
        return root;
    }
    
    /**
     * Move is an extremely complex beast. 
     * 
     * There are basic behaviours applied for both ordered and non-ordered children. Essentially, when 
     * children need to be forced into the valid range, we apply a clamp to keep the index between 0 and 
     * the number of children of the new parent. This clamped index is then used to fire the move events
     * so listeners observe the calculated index. 
     * 
     * Lastly, if the node is being moved to the same parent then the max range needs to be reduced, since
     * the child will be removed before moving.
     */
    @Override
    public synchronized void move(PeerNode nodeToMove, PeerNode newParent) {
        // NO_INDEX is clamped to the last valid position, so this overload appends.
        move(nodeToMove, newParent, NO_INDEX, null);
    }
    
    @Override
    public synchronized void move(PeerNode nodeToMove, PeerNode newParent, Object originator) {
        move(nodeToMove, newParent, NO_INDEX, originator);
    }     
    
    @Override
    public synchronized void move(PeerNode nodeToMove, PeerNode newParent, int index) {
        move(nodeToMove, newParent, index, null);
    }   
    
    @Override
    public synchronized void move(PeerNode nodeToMove, PeerNode newParent, int index, Object originator) {
        // Both nodes must be PeerNodeImpl, or the casts in checkSameNamespace throw
        // ClassCastException.
        if (!checkSameNamespace(nodeToMove, newParent)) {
            throw new UnsupportedOperationException("Cannot move between namespaces");
        }
        // no circular dependencies on move
        if (newParent == nodeToMove || nodeToMove.hasDescendant(newParent.getId())) {
            throw new IllegalArgumentException("Cannot move a node to be a child or descendant of itself");
        }
    
        PeerNode oldParent = nodeToMove.getParent();
        // Read before removal, so it is the position the node held before the move.
        int oldIndex = oldParent.getChildIndex(nodeToMove);
        
        int newIndex;
        // Within the same parent the node is removed before it is re-added, so the last valid slot
        // is count - 1. With 4 children, NO_INDEX gives 3 here and 4 for another parent. Math.max
        // keeps negative indices at 0.
        if (nodeToMove.getParent() == newParent) {
            // if we are moving the node within the same parent, reduce the max range of it's children
            newIndex = Math.max(0, Math.min(index, newParent.getNumberOfChildren() - 1));
        }
        else {
            newIndex = Math.max(0, Math.min(index, newParent.getNumberOfChildren()));
        }

        // childMoving fires while the tree is unchanged, and childMoved fires after the re-insert.
        // Both carry the same clamped newIndex, which addChildNoEvent below receives too.
        dispatchChildMovingEvent(nodeToMove, oldParent, newParent, oldIndex, newIndex, originator);
        // remove this node from its parent
        ((PeerNodeImpl) oldParent).removeChild(nodeToMove);
        
        // add this node to the new parent
        ((PeerNodeImpl) newParent).addChildNoEvent(nodeToMove, newIndex);
         
        dispatchChildMovedEvent(nodeToMove, oldParent, newParent, oldIndex, newIndex, originator);
    }
    
    private void dispatchChildMovingEvent(PeerNode node, 
            PeerNode oldParent, 
            PeerNode newParent, 
            int oldIndex,
            int newIndex,
            Object originator)
    {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("oldParent", oldParent);
        data.put("newParent", newParent);
        data.put("oldIndex", oldIndex);
        data.put("newIndex", newIndex);
        
        dispatchEvent("childMoving", originator, node, data);
    }
    
    private void dispatchChildMovedEvent(PeerNode node, 
                        PeerNode oldParent, 
                        PeerNode newParent, 
                        int oldIndex,
                        int newIndex,
                        Object originator)
    {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("oldParent", oldParent);
        data.put("newParent", newParent);
        data.put("oldIndex", oldIndex);
        data.put("newIndex", newIndex);
        
        dispatchEvent("childMoved", originator, node, data);
    }
    
    /**
     * Two nodes share a namespace only when they resolve to the identical root instance.
     */
    private boolean checkSameNamespace(PeerNode node1, PeerNode node2) {
        PeerNode root1 = ((PeerNodeImpl) node1).getRoot();
        PeerNode root2 = ((PeerNodeImpl) node2).getRoot();
        return root1 == root2;
    }

    @Override
    public synchronized void setSyncEnabled(boolean enabled) {
        setSyncEnabled(enabled, null);
    }
    
    @Override
    public synchronized void setSyncEnabled(boolean enabled, Object originator)
    {
        // Setting the current value is a no-op and fires no syncChanged event.
        if (syncEnabled != enabled)
        {
            syncEnabled = enabled;
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("syncEnabled", syncEnabled);
            dispatchEvent(new EventImpl("syncChanged", originator, this, data));
        }
    }
    
    @Override
    public boolean isSyncEnabled()
    {
        return syncEnabled;
    }
    
    @Override
    public boolean hasById(String id)
    {
        // Returns false when there is no root, whereas getById throws in that case.
        return hasRoot() && 
               (root.getId().equals(id) 
               || root.hasDescendant(id));
    }

    @Override
    public PeerNode getById(String id)
    {
        if (hasRoot())
        {
            if (root.getId().equals(id))
                return root;
            // Lookups of the root id short-circuit here. All other ids are searched below the
            // root.
            return root.getDescendant(id);
        }
        else
            throw new IllegalArgumentException("No root node exists");
    }
    
    /**
     * Returns an empty collection when there is no root. The result is a fresh list that the
     * caller may modify.
     */
    @Override
    public synchronized Collection<PeerNode> getByType(final String type)
    {
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        if (hasRoot())
        {
            getRoot().accept(new PeerNodeVisitor() 
            { 
                @Override
                public void visit(PeerNode node)
                {
                    if (node.getType().equals(type))
                        nodes.add(node);
                }
            });
        }
        return nodes;
    }
    
    /**
     * Searches the subtree reachable from the given node's accept. It does not check that the node
     * belongs to this manager.
     */
    @Override
    public Collection<PeerNode> getByType(PeerNode node, final String type)
    {
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        node.accept(new PeerNodeVisitor() 
        { 

            @Override
            public void visit(PeerNode node)
            {
                if (node.getType().equals(type))
                    nodes.add(node);
            }
        });
        return nodes;
    }

    @Override
    public Collection<PeerNode> getByProperty(final String key, final Object value)
    {
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        if (hasRoot())
        {
            getRoot().accept(new PeerNodeVisitor() 
            { 
                @Override
                public void visit(PeerNode node)
                {
                    // Matching uses equals on the stored property value.
                    if (node.hasProperty(key) && node.getProperty(key).equals(value))
                        nodes.add(node);
                }
            });
        }
        return nodes;
    }
    
    @Override
    public Collection<PeerNode> getByProperty(PeerNode node, final String key, final Object value)
    {
        final Collection<PeerNode> nodes = new ArrayList<PeerNode>();
        node.accept(new PeerNodeVisitor() 
        { 
            @Override
            public void visit(PeerNode node)
            {
                if (node.hasProperty(key) && node.getProperty(key).equals(value))
                    nodes.add(node);
            }
        });
        return nodes;
    }
    
    @Override
    public void addPeerModelListener(PeerModelListener listener)
    {
        observable.addPeerModelListener(listener);
    }
    
    @Override
    public void removePeerModelListener(PeerModelListener listener)
    {
        observable.removePeerModelListener(listener);
    }
    
    @Override
    public void addEventListener(String type, Observer observer) 
    {
        observable.addEventListener(type, observer);
    }
    
    @Override
    public void addSyncEventListener(String type, Observer observer) {
        observable.addSyncEventListener(type, observer);
    }
    
    @Override
    public void removeEventListener(String type, Observer observer) 
    {
        observable.removeEventListener(type, observer);
    }
    
    @Override
    public void removeSyncEventListener(String type, Observer observer) {
        observable.removeSyncEventListener(type, observer);
    }
    
    @Override
    public boolean hasEventListener(String type, Observer observer)
    {
        return observable.hasEventListener(type, observer);
    }
    
    @Override
    public void dispatchEvent(String type, PeerNode target, Map<String, Object> data)
    {
        observable.dispatchEvent(type, target, data);
    }
    
    @Override
    public void dispatchEvent(String type, Object originator, PeerNode target, Map<String, Object> data)
    {
        observable.dispatchEvent(type, originator, target, data);
    }
    
    @Override
    public void dispatchEvent(Event event) 
    {
        observable.dispatchEvent(event);
    }
    
    @Override
    public void addPeerEventListener(String type, Observer observer)
    {
        observable.addPeerEventListener(type, observer);
    }

    @Override
    public void removePeerEventListener(String type, Observer observer)
    {
        observable.removePeerEventListener(type, observer);
    }

    @Override
    public boolean hasPeerEventListener(String type, Observer observer)
    {
        return observable.hasPeerEventListener(type, observer);
    }

    @Override
    public void dispatchPeerEvent(String type, PeerNode target, Map<String, Object> data)
    {
        observable.dispatchPeerEvent(type, target, data);
    }
    
    @Override
    public void dispatchPeerEvent(String type, Object originator, PeerNode target, Map<String, Object> data)
    {
        observable.dispatchPeerEvent(type, originator, target, data);
    }
    
    /**
     * Clears the root without dispatching any event.
     */
    synchronized void unsetRoot() {
        // Fires no rootUnset event. The caller is responsible for any notification.
        root = null;
    }
}
