/*
 * Keeps sets of Observer callbacks for each event type and delivers events to them, for use by
 * PeerModel managers and nodes. Observers live in two maps, synchronous and ordinary, and
 * dispatching an event runs the synchronous observers for its type before the ordinary ones. One
 * read-write lock guards both maps and both adapter tables. Typed PeerNodeListener and
 * PeerModelListener objects are wrapped in an adapter that is registered under each event name it
 * handles. Named peer events all travel under the single type "peerEvent", and a filtering wrapper
 * picks out the inner type from the event data.
 */
package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.ObservableSyncable;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerModelEvent;
import com.mathworks.peermodel.events.PeerModelListenable;
import com.mathworks.peermodel.events.PeerModelListener;
import com.mathworks.peermodel.events.PeerNodeEvent;
import com.mathworks.peermodel.events.PeerNodeListenable;
import com.mathworks.peermodel.events.PeerNodeListener;

import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements the interfaces for event listening and handling for any 
 * PeerModel manager or node implementation.
 */
public class ObservableImpl implements PeerNodeListenable, PeerModelListenable, ObservableSyncable
{
    // listeners registered for events
    private final Map<String, Set<Observer>> syncListeners = new HashMap<String, Set<Observer>>();
    /**
     * Both maps go from event type to the observers for it. A type stays a key only while its set
     * is non-empty, because removal drops emptied sets.
     */
    private final Map<String, Set<Observer>> listeners     = new HashMap<String, Set<Observer>>();

    /**
     * One lock covers both listener maps and both adapter tables. The write lock is reentrant, so
     * methods that already hold it can call the public add and remove methods, which take it
     * again.
     */
    private final ReadWriteLock locks = new ReentrantReadWriteLock(); // locking for synchronization
    
    /**
     * Maps each PeerNodeListener to the one adapter registered for it. Lookup uses the listener's
     * equals and hashCode, and the key is held weakly.
     */
    private Map<EventListener, PeerNodeListenerAdapter> adapters = new WeakHashMap<EventListener, PeerNodeListenerAdapter>();
    /**
     * The same for model listeners, kept apart so that one object can be a node listener and a
     * model listener at once.
     */
    private Map<EventListener, PeerNodeListenerAdapter> modelAdapters = new WeakHashMap<EventListener, PeerNodeListenerAdapter>();
    
    @Override
    public void addEventListener(String type, Observer observer)
    {
        addEventListenerHelper(listeners, type, observer);
    }
    
    @Override
    public void addSyncEventListener(String type, Observer observer) {
        addEventListenerHelper(syncListeners, type, observer);
    }
    
    private void addEventListenerHelper(Map<String, Set<Observer>> listeners, String type, Observer observer)
    {
        // Creating the set on first use and adding to it happen under one write-lock hold.
        // Otherwise two threads could each put a fresh set for the same type, and one registration
        // would be lost.
        locks.writeLock().lock();
        try{
            if (!listeners.containsKey(type))
                listeners.put(type, new HashSet<Observer>());
            // Adding an observer that is already in the set changes nothing, so it still receives
            // each event once.
            listeners.get(type).add(observer);
        } finally{
            locks.writeLock().unlock();
        }
    }

    @Override
    public void removeEventListener(String type, Observer observer)
    {
        removeEventListenerHelper(listeners, type, observer);
    }
    
    @Override
    public void removeSyncEventListener(String type, Observer observer)
    {
        removeEventListenerHelper(syncListeners, type, observer);
    }
    
    public void removeEventListenerHelper(Map<String, Set<Observer>> listeners, String type, Observer observer)
    {
        locks.writeLock().lock();
        try{
            // Removing an observer that is not registered for the type is an error here.
            // removePeerNodeListener, by contrast, ignores an unknown listener.
            if (!hasEventListenerHelper(listeners, type, observer))
                throw new IllegalArgumentException("Observer does not exist for the specified event type.");
            Set<Observer> observers = listeners.get(type);
            observers.remove(observer);
            // Dropping the empty set keeps containsKey meaning that at least one observer exists
            // for the type.
            if (observers.isEmpty())
                listeners.remove(type);
        } finally{
            locks.writeLock().unlock();
        }
    }
    
    @Override
    public boolean hasEventListener(String type, Observer observer)
    {
        locks.readLock().lock();
        try{
            return hasEventListenerHelper(listeners, type, observer);
        }finally{
            locks.readLock().unlock();
        }
    }
    
    private boolean hasEventListenerHelper(Map<String, Set<Observer>> listeners, String type, Observer observer)
    {
        // Takes no lock itself, so callers must already hold one.
        return listeners.containsKey(type) && listeners.get(type).contains(observer);
    }

    @Override
    public void dispatchEvent(String type, PeerNode target, Map<String, Object> data)
    {
        dispatchEvent(type, null, target, data);
    }
    
    @Override
    public void dispatchEvent(String type, Object originator, PeerNode target, Map<String, Object> data)
    {
        // The event is wrapped in a new EventImpl and then takes the same path as an event built
        // by the caller.
        dispatchEvent(new EventImpl(type, originator, target, data));
    }

    @Override
    public void dispatchEvent(Event event)
    {
        // Synchronous observers all run before ordinary ones. An exception thrown by any observer
        // stops delivery to the rest, including the whole ordinary set.
        dispatchEventToListener(syncListeners, event);
        dispatchEventToListener(listeners, event);
    }
    
    private void dispatchEventToListener(Map<String, Set<Observer>> listeners, Event event) {
        Set<Observer> observersCopy;
        
        locks.readLock().lock();
        try{                
            // An event whose type has no observers returns before anything is copied.
            if (!listeners.containsKey(event.getType()))
                return;
            // copy because one of the listeners may remove another listener
            observersCopy = new HashSet<Observer>(listeners.get(event.getType()));
        } finally{
            locks.readLock().unlock();
        }
            
        // Handlers run after the read lock is released. A read lock cannot be upgraded, so a
        // handler that adds or removes a listener would block forever on the write lock if it ran
        // inside. Because of the snapshot, an observer removed by an earlier handler still gets
        // this event, and one added now does not.
        for (Observer observer : observersCopy)
            observer.handle(event);
    }
    
    @Override
    public void addPeerNodeListener(PeerNodeListener listener) 
    {
        locks.writeLock().lock();
        try{
            // One adapter instance is registered under all eight node event types. Removal needs
            // exactly this instance, which is kept in adapters. A listener added again keeps it.
            PeerNodeListenerAdapter adapter = adapters.containsKey(listener) ? adapters.get(listener) : new PeerNodeListenerAdapter(listener);
            adapters.put(listener, adapter);
            
            // The write lock is already held, so each addEventListener call re-enters it, and
            // other threads see all eight registrations as one step.
            addEventListener("propertySet", adapter); 
            addEventListener("propertiesSet", adapter);
            addEventListener("propertyUnset", adapter);
            
            addEventListener("childAdded", adapter);
            addEventListener("childRemoved", adapter);
            addEventListener("childReattached", adapter);
            
            addEventListener("destroyed", adapter);
            addEventListener("peerEvent", adapter);
        } finally{
            locks.writeLock().unlock();
        }
    }

    @Override
    public void removePeerNodeListener(PeerNodeListener listener) 
    {
        locks.writeLock().lock();
        try{
            // A listener that was never added, or was already removed, is silently ignored.
            if (adapters.containsKey(listener)) {
                PeerNodeListenerAdapter adapter = adapters.get(listener);
                adapters.remove(listener);
                
                removeEventListener("propertySet", adapter); 
                removeEventListener("propertiesSet", adapter);
                removeEventListener("propertyUnset", adapter);
                
                removeEventListener("childAdded", adapter);
                removeEventListener("childRemoved", adapter);
                removeEventListener("childReattached", adapter);
                
                removeEventListener("destroyed", adapter);
                removeEventListener("peerEvent", adapter);
            }
        } finally{
            locks.writeLock().unlock();
        }
    }

    @Override
    public void addPeerModelListener(PeerModelListener listener) {
        locks.writeLock().lock();
        try{
            // Uses the same scheme as addPeerNodeListener, but registers only the four model event
            // types.
            PeerNodeListenerAdapter adapter = modelAdapters.containsKey(listener) ? modelAdapters.get(listener) : new PeerNodeListenerAdapter(listener);
            modelAdapters.put(listener, adapter);
            
            addEventListener("rootSet", adapter);
            addEventListener("rootUnset", adapter);
            addEventListener("childMoved", adapter);
            addEventListener("syncChanged", adapter);
        } finally{
            locks.writeLock().unlock();
        }
    }

    @Override
    public void removePeerModelListener(PeerModelListener listener) {
        locks.writeLock().lock();
        try{
            if (modelAdapters.containsKey(listener)) {
                PeerNodeListenerAdapter adapter = modelAdapters.get(listener);
                modelAdapters.remove(listener);
                
                removeEventListener("rootSet", adapter);
                removeEventListener("rootUnset", adapter);
                removeEventListener("childMoved", adapter);
                removeEventListener("syncChanged", adapter);
            }
        } finally{
            locks.writeLock().unlock();
        }
    }
    
    @Override
    public void addPeerEventListener(String type, Observer observer)
    {
        // The wrapper, not the observer itself, goes under "peerEvent". Each call makes a new
        // wrapper, and removal later finds it by type and by observer identity.
        addEventListener("peerEvent", new PeerEventObserver(type, observer));
    }

    @Override
    public void removePeerEventListener(String type, Observer observer)
    {
        locks.writeLock().lock();
        try{
            // The lookup and the removal run under one write-lock hold, so another thread cannot
            // remove the found wrapper in between.
            PeerEventObserver peerEventObserver = getPeerEventObserver(type, observer);
            if (peerEventObserver == null)
                throw new IllegalArgumentException("Observer does not exist for the specified event type.");
            removeEventListener("peerEvent", peerEventObserver);
        } finally{
            locks.writeLock().unlock();
        }
    }

    @Override
    public boolean hasPeerEventListener(String type, Observer observer)
    {
        locks.readLock().lock();
        try{
            return getPeerEventObserver(type, observer) != null;
        } finally{
            locks.readLock().unlock();
        }
    }
    
    private PeerEventObserver getPeerEventObserver(String type, Observer observer)
    {
        // Only the ordinary map is searched, since addPeerEventListener registers wrappers there.
        // The type is compared with equals, but the observer is matched by reference.
        if (listeners.containsKey("peerEvent"))
        {
            for (Observer listener : listeners.get("peerEvent"))
                if (listener instanceof PeerEventObserver)
                    if (((PeerEventObserver)listener).type.equals(type)
                        && ((PeerEventObserver)listener).observer == observer)
                        return (PeerEventObserver) listener;
        }
        return null;
    }

    @Override
    public void dispatchPeerEvent(String type, PeerNode target, Map<String, Object> data)
    {
        dispatchPeerEvent(type, null, target, data);
    }
    
    @Override
    public void dispatchPeerEvent(String type, Object originator, PeerNode target, Map<String, Object> data)
    {
        // A null map is replaced with a new one. A supplied map is changed in place, gaining or
        // overwriting its "type" entry.
        if (data == null)
            data = new HashMap<String, Object>();
        data.put("type", type);
        // Example: after addPeerEventListener("save", o), dispatchPeerEvent("save", node, null)
        // sends a "peerEvent" event whose data holds type "save", and o's wrapper forwards it to
        // o. The same call with "load" reaches the wrapper but not o.
        dispatchEvent("peerEvent", originator, target, data);
    }
    
    /**
     * Observer that will dispatch an event only if its type matches the
     * observer's supported type. Supports listeners on PeerEvent's in which
     * a listener only wants to listen to specific event types.
     */
    private class PeerEventObserver implements Observer {

        /**
         * The inner event type this wrapper passes on, compared with the "type" entry of the event
         * data.
         */
        public final String type;
        public final Observer observer;
        public PeerEventObserver(String type, Observer observer)
        {
            this.type = type;
            this.observer = observer;
        }
        
        @Override
        public void handle(Event event)
        {
            // Events with no "type" entry are dropped. Otherwise the entry's value must equal this
            // wrapper's type.
            if (event.getData().containsKey("type")
                && event.getData().get("type").equals(this.type))
                this.observer.handle(event);
        }
    }
    
    private class PeerNodeListenerAdapter implements Observer
    {
        /**
         * Holds either a PeerNodeListener or a PeerModelListener as an EventListener, so one
         * adapter class serves both kinds.
         */
        private final EventListener listener;
        public PeerNodeListenerAdapter(EventListener listener)
        {
            this.listener = listener;
        }
        
        @Override
        public void handle(Event event)
        {
            // An event that does not implement PeerNodeEvent is dropped before any type check,
            // whether it carries a node type or a model type.
            if (!(event instanceof PeerNodeEvent))
                return; // must be a PeerNodeEvent to support PeerNodeListener

            // The event type string picks the callback, and any type not listed here is ignored.
            // The first eight branches cast the listener to PeerNodeListener and the last four to
            // PeerModelListener, which matches the types each add method registers.
            if (event.getType().equals("propertySet"))
                ((PeerNodeListener)listener).propertySet((PeerNodeEvent)event);
            
            else if (event.getType().equals("propertiesSet"))
                ((PeerNodeListener)listener).propertiesSet((PeerNodeEvent)event);
            
            else if (event.getType().equals("propertyUnset"))
                ((PeerNodeListener)listener).propertyUnset((PeerNodeEvent)event);
            
            else if (event.getType().equals("childAdded"))
                ((PeerNodeListener)listener).childAdded((PeerNodeEvent)event);
            
            else if (event.getType().equals("childRemoved"))
                ((PeerNodeListener)listener).childRemoved((PeerNodeEvent)event);
            
            else if (event.getType().equals("childReattached"))
                ((PeerNodeListener)listener).childReattached((PeerNodeEvent)event);
            
            else if (event.getType().equals("destroyed"))
                ((PeerNodeListener)listener).destroyed((PeerNodeEvent)event);
            
            else if (event.getType().equals("peerEvent"))
                ((PeerNodeListener)listener).peerEvent((PeerNodeEvent)event);
            
            else if (event.getType().equals("rootSet"))
                ((PeerModelListener)listener).rootSet((PeerModelEvent)event);
            
            else if (event.getType().equals("rootUnset"))
                ((PeerModelListener)listener).rootUnset((PeerModelEvent)event);
            
            else if (event.getType().equals("childMoved"))
                ((PeerModelListener)listener).childMoved((PeerModelEvent)event);
            
            else if (event.getType().equals("syncChanged"))
                ((PeerModelListener)listener).syncChanged((PeerModelEvent)event);
        }
    }
}
