package com.mathworks.peermodel.synchronizer.utils;

import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerSynchronizer;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.impl.EventImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Handles wrapping "publish" style methods with automated coalescing
 * operations, like updating a series of property set operations into one event.
 */
public class EventCoalescer {

    /**
     * Which events publish immediately, bypassing the wait operations.
     */
    private static final List<String> IMMEDIATE_EVENTS = new ArrayList<String>();
    static {
        // Any of these types flushes the whole queue at once, so everything batched before it is
        // published first and in order.
        IMMEDIATE_EVENTS.add("rootSet");
        IMMEDIATE_EVENTS.add("rootDestroyed");
        IMMEDIATE_EVENTS.add("childMoved");
        IMMEDIATE_EVENTS.add("childDetached");
        IMMEDIATE_EVENTS.add("childReattached");
        IMMEDIATE_EVENTS.add("peerEvent");
    }

    /**
     * The aggregator which will receive the final events
     */
    private final PeerSynchronizer peerSynchronizer;

    /**
     * A single-thread executor service, shut down on clean up
     */
    private final ExecutorService es = Executors.newSingleThreadExecutor(new ThreadFactory() {
        /**
         * {@inheritDoc}
         */
        @Override
        public Thread newThread(Runnable r) {
            // Daemon thread, so an idle coalescer never keeps the JVM from exiting.
            final Thread result = new Thread(r);
            result.setName("event coalescer");
            result.setDaemon(true);
            return result;
        }
    });

    /**
     * The minimum time to batch events
     */
    private static final int MIN_DELAY = 50; // allow batching for 50ms to
    // coalesce, unless
    // something interrupts

    /**
     * The maximum time in which to batch events
     */
    private static final int MAX_DELAY = 1000;

    /**
     * The most amount of items which can be contained in a single queue.
     */
    private static final int MAX_QUEUE_SIZE = 1000;

    /**
     * A future which represents timer which collects events. When this fires,
     * it will allow events to commit to the aggregator.
     */
    private ScheduledFuture<?> futureFlush;

    /**
     * A scheduler to delay commands until later
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(
            1, new ThreadFactory() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public Thread newThread(Runnable r) {
                    // This thread only posts flushNow to the EDT. It never publishes events
                    // itself.
                    final Thread result = new Thread(r);
                    result.setName("event coalescer");
                    result.setDaemon(true);
                    return result;
                }
            });

    /**
     * Publish methods of the synchronizer, looked up by reflection and cached
     * by name
     */
    private final Map<String, Method> publishMethods = new HashMap<String, Method>();

    /**
     * The list of queued up operations
     */
    private List<Event> queuedOperation;

    /**
     * A listener so something else can listen for publishes events.
     */
    private CoalescerListener listener = null;

    /**
     * Keep track of last time an event is enqueued, so we don't get starved
     * out.
     */
    private long lastUpdated = -1;

    /**
     * Create a new event coalescer
     * 
     * @param peerSynchronizer
     *            the synchronizer to coalesce.
     */
    public EventCoalescer(PeerSynchronizer peerSynchronizer) {
        // Starts empty. The coalesce methods may replace this list with a new one, so a reference
        // to it is only current inside the synchronized methods.
        queuedOperation = new ArrayList<Event>();
        this.peerSynchronizer = peerSynchronizer;
    }

    /**
     * Flushes the events synchronously, which will publish the events to the
     * aggregator and clear the list of unpublished events.
     * <p>
     * This happens automatically at some amount of time or when you add a
     * uncoalescable event to the queue (like "rootSet").
     * 
     * @return the list of events that were just published.
     */
    public synchronized List<Event> flushNow() {

        // reset the time guard for starvation.
        lastUpdated = System.currentTimeMillis();
        // An empty queue publishes nothing and skips the listener, but the starvation clock above
        // is still reset.
        if (queuedOperation.size() == 0) {
            return new ArrayList<Event>(0);
        }
        // copy the operation to keep immutability
        final List<Event> copy = new ArrayList<Event>(queuedOperation);
        // Cleared before publishing. An add() that re-enters from a publish method on this thread
        // (the lock is reentrant) starts a new batch and does not touch copy.
        queuedOperation.clear();
        publishOperations(copy);
        // The listener runs under this object's lock on the flushing thread. That is the EDT for
        // timed flushes and the caller's thread for immediate or overflow flushes.
        if (listener != null) {
            listener.eventsPublished(copy);
        }
        return copy;
    }

    /**
     * This will add an event to the queue, coalescing when possible, flushing
     * if the queue is full.
     * 
     * @param event
     *            the event to add to the queue, either in coalesced form (if
     *            possible or in uncoalesced form (could lead to flushing).
     */
    public synchronized void add(Event event) {
        // if we have an existing flush queued up, cancel it now
        // since the coalesce guard has been re-breached.
        if (futureFlush != null) {
            // cancel(false) cannot recall a flush already posted to the EDT. That flush publishes
            // whatever is queued by then, and an empty queue is a no-op.
            futureFlush.cancel(false);
        }

        // track the first time an event was enqueued.
        if (queuedOperation.isEmpty()) {
            // Marks the start of the batch. Flushing also resets it, so MAX_DELAY is measured from
            // the first event after the last flush.
            lastUpdated = System.currentTimeMillis();
        }

        // coalesce with other events
        coalesceEvent(event);

        // check to see if we want to flush now, or we want to queue a flush in
        // the future
        if (queuedOperation.size() > MAX_QUEUE_SIZE
                || IMMEDIATE_EVENTS.contains(event.getType())) {
            // too many queued events or an event that must go out immediately
            flushNow();
        } else {
            // Debounce: each add pushes the flush MIN_DELAY out, until MAX_DELAY has passed since
            // the batch began. For example, adds every 30ms from t=0 keep rescheduling, and the
            // first add at t>=1000ms flushes directly.
            if (lastUpdated < 0 || // queue was previously empty
                    System.currentTimeMillis() - lastUpdated < MAX_DELAY) {
                // queue futures...
                futureFlush = scheduler.schedule(new Runnable() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        // the flush itself runs on the EDT
                        SwingUtilities.invokeLater(new Runnable() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void run() {
                                // Timed batches are published on the Swing EDT. Publish methods
                                // must therefore tolerate being called on either the EDT or the
                                // adding thread.
                                flushNow();
                            }
                        });
                    }
                }, MIN_DELAY, TimeUnit.MILLISECONDS);
            } else { // batched for too long, publish now
                flushNow();
            }
        }
    }

    /**
     * Attempts to coalesce an event with the current list of events. This could
     * involve adding onto existing events or not adding anything at all. It, of
     * course, could also be a non-coalesceable event.
     * 
     * @param event
     *            the event to add
     */
    private void coalesceEvent(Event event) {
        final String eventType = event.getType();
        // Only these four types are merged. Every other type is appended unchanged, in arrival
        // order.
        if (eventType.equals("childAdded")) {
            queuedOperation = coalesceChildAdded(queuedOperation, event);
        } else if (eventType.equals("subTreeDestroyed")) {
            queuedOperation = coalesceSubTreeDestroyed(queuedOperation, event);
        } else if (eventType.equals("propertySet")) {
            queuedOperation = coalescePropertySet(queuedOperation, event);
        } else if (eventType.equals("propertyUnset")) {
            queuedOperation = coalescePropertyUnset(queuedOperation, event);
        } else {
            queuedOperation.add(event);
        }
    }

    // === Coalesce methods ===

    /**
     * Coalesce a childAdded event
     * 
     * @param queuedOperation
     *            the list of operations to compare
     * @param event
     *            a childAdded event which needs coalescing
     * @return the new list of operations to keep maintaining.
     */
    List<Event> coalesceChildAdded(List<Event> queuedOperation, Event event) {
        // If a queued subTreeAdded already has this child as a descendant, nothing is queued,
        // because that add already covers it. Otherwise the event is re-queued as subTreeAdded
        // with the same target and data.
        final PeerNode child = (PeerNode) event.getData().get("child");
        final List<Event> subTreeAdded = getQueuedOfTypeAndDescendant(queuedOperation,
                "subTreeAdded", child);
        if (subTreeAdded.size() == 0) { // add it
            queuedOperation.add(new EventImpl("subTreeAdded", event
                    .getTarget(), event.getData()));
        }
        return queuedOperation;
    }

    /**
     * Coalesce the subTreeDestroyed events
     * 
     * @param queuedOperation
     * @param event
     * @return
     */
    List<Event> coalesceSubTreeDestroyed(List<Event> queuedOperation,
                                         Event event) {
        // If the target lies inside a subtree already queued for adding, the destroy is dropped
        // and nothing is queued for it.
        final PeerNode target = event.getTarget();
        List<Event> subTreeAdded = getQueuedOfTypeAndDescendantOrChild(queuedOperation,
                "subTreeAdded", target);
        if (subTreeAdded.size() == 0) {
            final PeerNode child = (PeerNode) event.getData().get(
                    "child");
            // search for this thing being added.
            boolean isSameNode = false;
            final List<Event> list = new ArrayList<Event>();
            // Rebuilds the queue without events about the destroyed child. These are its own
            // subTreeAdded, adds of its descendants, earlier destroys targeting it, and property
            // events targeting it.
            for (Event e : queuedOperation) {
                final PeerNode c = (PeerNode) e.getData().get("child");
                final String type = e.getType();
                // isSameNode becomes true when the child itself was added in this batch. Add and
                // destroy then cancel out, and no destroy is queued.
                isSameNode = isSameNode
                        || (e.getType().equals("subTreeAdded") && c == child);
                // && binds tighter than ||, so the child == target test applies to both property
                // types. The index update below uses list.set on queuedOperation, which does not
                // change the list's size, so the for-each is not broken.
                if ((type.equals("subTreeAdded") && (child == c || child
                        .hasDescendant(c.getId())))
                        || (type.equals("subTreeDestroyed") && child == e
                                .getTarget())
                        || (type.equals("propertiesSet") || type
                                .equals("propertiesUnset"))
                        && child == e.getTarget()) {
                    // swallow this event and wash it away.
                    if (type.equals("subTreeAdded") && child == c) {

                        // the added subtree is gone again, so shift the
                        // indexes of the later child operations on its parent.
                        updateChildOperationIndices(queuedOperation, e
                                .getTarget(), (Integer) event.getData()
                                .get("index"));

                    }
                } else {
                    list.add(e);
                }
            }
            // From here on the filtered copy is the queue.
            queuedOperation = list;
            if (!isSameNode) {
                // The destroy goes to the end, after all surviving events.
                queuedOperation.add(new EventImpl("subTreeDestroyed", target,
                        event.getData()));
            }
        }
        return queuedOperation;
    }

    /**
     * Coalesce a property set event.
     * 
     * @param queuedOperation
     * @param event
     * @return
     */
    @SuppressWarnings("unchecked")
    List<Event> coalescePropertySet(List<Event> queuedOperation, Event event) {
        // Within a subtree already queued for adding, the set is absorbed. Otherwise all sets on
        // one target merge into a single propertiesSet: the last value per key wins, and version
        // vectors merge by putAll, where later entries overwrite earlier ones.
        final PeerNode target = event.getTarget();
        final List<Event> subTreeAdded = getQueuedOfTypeAndDescendantOrChild(
                queuedOperation, "subTreeAdded", target);
        if (subTreeAdded.size() == 0) {
            final List<Event> propertiesSet = getSubListWithEventTypeAndTarget(
                    queuedOperation, "propertiesSet", target);
            Map<String, Object> props;
            if (propertiesSet.size() == 0) {
                props = new HashMap<String, Object>();
                props.put("newValues", new HashMap<String, Object>());
                if (event.getData().containsKey("versionVector")) {
                    props.put("versionVector", event.getData().get(
                            "versionVector"));
                }
                final PropertyEventImpl propertiesSetEvent = new PropertyEventImpl(
                        "propertiesSet", target, props);
                queuedOperation.add(propertiesSetEvent);
            } else {
                final PropertyEventImpl propertiesSetEvent = (PropertyEventImpl) propertiesSet
                        .get(0);
                // The queued event's data map is edited in place. This relies on PropertyEventImpl
                // keeping the map it was given, and on every queued propertiesSet being a
                // PropertyEventImpl.
                props = (Map<String, Object>) propertiesSetEvent.getData();
            }
            final Map<String, Object> properties = (Map<String, Object>) props
                    .get("newValues");
            properties.put((String) event.getData().get("key"), event
                    .getData().get("newValue"));

            // Merge the version vector into the coalesced event
            if (event.getData().containsKey("versionVector")) {
                if (!props.containsKey("versionVector")) {
                    props.put("versionVector", new HashMap<String, Integer>());
                }
                ((Map<String, Integer>) props.get("versionVector"))
                        .putAll((Map<String, Integer>) event.getData()
                                .get("versionVector"));
            }
        }

        // Runs even when the set was absorbed. A set cancels the same key in a queued unset on the
        // same target, and the unset is dropped once it holds no keys. For example, unset {a, b}
        // followed by set a leaves unset {b}.
        final List<Event> list = new ArrayList<Event>();
        for (Event e : queuedOperation) {
            if (e.getType().equals("propertiesUnset")
                    && e.getTarget() == event.getTarget()) {
                final Map<String, Object> oldValues = (Map<String, Object>) e
                        .getData().get("oldValues");
                oldValues.remove(event.getData().get("key"));
                if (oldValues.size() > 0) { // keep this in the queue
                    list.add(e);
                }
            } else {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Coalesce a property unset event
     * 
     * @param queuedOperation
     * @param event
     * @return
     */
    @SuppressWarnings("unchecked")
    List<Event> coalescePropertyUnset(List<Event> queuedOperation, Event event) {
        // Mirror of coalescePropertySet. The last oldValue per key is kept in one propertiesUnset
        // per target, and nothing is queued inside a pending added subtree.
        final PeerNode target = event.getTarget();
        final List<Event> subTreeAdded = getQueuedOfTypeAndDescendantOrChild(
                queuedOperation, "subTreeAdded", target);
        if (subTreeAdded.size() == 0) {
            final List<Event> propertiesUnset = getSubListWithEventTypeAndTarget(
                    queuedOperation, "propertiesUnset", target);
            Map<String, Object> props;
            if (propertiesUnset.size() == 0) {
                props = new HashMap<String, Object>();
                props.put("oldValues", new HashMap<String, Object>());
                final PropertyEventImpl propertiesUnsetEvent = new PropertyEventImpl(
                        "propertiesUnset", target, props);
                queuedOperation.add(propertiesUnsetEvent);
            } else {
                final PropertyEventImpl propertiesUnsetEvent = (PropertyEventImpl) propertiesUnset
                        .get(0);
                props = (Map<String, Object>) propertiesUnsetEvent
                        .getData();
            }
            final Map<String, Object> oldValues = (Map<String, Object>) props
                    .get("oldValues");
            oldValues.put((String) event.getData().get("key"), event
                    .getData().get("oldValue"));
        }
        // An unset cancels the same key in a queued set on the same target, and the set is dropped
        // once it has no new values left.
        final List<Event> list = new ArrayList<Event>();
        for (Event e : queuedOperation) {
            if (e.getType().equals("propertiesSet")
                    && e.getTarget() == event.getTarget()) {
                final Map values = (Map) e.getData().get("newValues");
                values.remove(event.getData().get("key"));
                if (values.size() > 0) { // keep it
                    list.add(e);
                }
            } else {
                list.add(e);
            }
        }
        return list;
    }

    // update the old child index
    private List<Event> updateChildOperationIndices(List<Event> list,
                                                    PeerNode parent,
                                                    int index) {
        // After an added child is removed, queued child events on the same parent whose child sits
        // at or after the removed position move down by one. For example, a removed index of 3
        // turns a stored index of 5 into 4.
        for (int i = 0; i < list.size(); i++) {
            final Event event = list.get(i);
            if (event.getData().containsKey("index")) {
                final int eventIndex = (Integer) event.getData().get("index");
                final int childIndex = event.getTarget().getChildIndex(
                        (PeerNode) event.getData().get("child"));
                if (event.getTarget() == parent && childIndex >= index) {
                    list.set(i, changeEventData(event, "index", eventIndex - 1));
                }
            }
        }
        return list;
    }

    // helper method to copy over a immutable event and set some data.
    private Event changeEventData(Event oldEvent, String key, Object newValue) {
        // Queued events are not edited here. A modified copy replaces the original in the list.
        final Map<String, Object> data = new HashMap<String, Object>(oldEvent
                .getData()); // copy keys
        data.put(key, newValue);
        return new EventImpl(oldEvent.getType(), oldEvent.getTarget(), data);
    }

    // === Publishing methods ===

    /**
     * Publish a group of operations to the synchronizer.
     * 
     * @param operations
     *            the operations to publish. Those that could not be published
     *            are removed from it.
     */
    public void publishOperations(List<Event> operations) {
        // Published in queue order, one reflective call per event.
        for (Iterator<Event> events = operations.iterator(); events.hasNext();) {
            final Event event = events.next();
            final Method publishMethod = getMethod(event);
            try {
                // A type with no publish method yields null, and invoke then throws. That
                // exception, like any thrown by a publish method, is caught below.
                publishMethod.invoke(peerSynchronizer, event);
            } catch (Exception e) {
                // The event was not published: it is reported and left out of the operations.
                events.remove();
                e.printStackTrace();
                System.err.println("Event that could not be published: " + event);
            }
        }
    }

    /**
     * Returns the method which handles collecting the data for this object.
     * 
     * @param event
     *            the event which needs publishing
     * @return
     */
    private Method getMethod(Event event) {
        final String type = event.getType();
        // For example, "propertiesSet" becomes "publishPropertiesSetMessage". An empty type makes
        // substring throw.
        final String methodName = "publish"
                + type.substring(0, 1).toUpperCase() + type.substring(1)
                + "Message";
        if (!publishMethods.containsKey(methodName)) {
            try {
                // Only public methods whose single parameter is declared as exactly Event are
                // found. Misses are not cached, so a missing type is looked up again on every
                // publish.
                final Method m = this.peerSynchronizer.getClass().getMethod(
                        methodName, Event.class);
                publishMethods.put(methodName, m);
            } catch (NoSuchMethodException e) {
                // no publish method for this event type
            }
        }
        return publishMethods.get(methodName);
    }

    // === Queue helper methods ===

    /**
     * Returns a sublist of events that have the same type and target
     * 
     * @param queuedOperation
     *            the list of operations
     * @param eventType
     *            the type of the event
     * @param target
     *            the target object
     * @return
     */
    private List<Event> getSubListWithEventTypeAndTarget(List<Event> queuedOperation,
                                                         String eventType,
                                                         PeerNode target) {
        List<Event> list = new ArrayList<Event>();
        for (Event event : queuedOperation) {
            // Targets are compared by identity, not equals().
            if (event.getType().equals(eventType) && event.getTarget() == target) {
                list.add(event);
            }
        }
        return list;
    }

    /**
     * Returns a list of events with the same type as it's children
     * 
     * @param queuedOperation
     *            the operations to compare
     * @param eventType
     *            the main event type
     * @param target
     *            the descendent of the child
     * @return
     */
    private List<Event> getQueuedOfTypeAndDescendant(List<Event> queuedOperation,
                                                     String eventType,
                                                     PeerNode target) {
        List<Event> list = new ArrayList<Event>();
        for (Event event : queuedOperation) {
            // "child" is dereferenced only for events of eventType, because && short-circuits.
            // Those events must carry a non-null child.
            final PeerNode child = (PeerNode) event.getData().get("child");
            if (event.getType().equals(eventType)
                    && child.hasDescendant(target.getId())) {
                list.add(event);
            }
        }
        return list;
    }

    /**
     * Returns a list of events of a certain event type whose child is the
     * target or has it as a descendant
     * 
     * @param queuedOperation
     *            the operations to compare
     * @param eventType
     *            the main event type
     * @param target
     *            the target object
     * @return
     */
    private List<Event> getQueuedOfTypeAndDescendantOrChild(List<Event> queuedOperation,
                                                            String eventType,
                                                            PeerNode target) {
        List<Event> list = new ArrayList<Event>();
        for (Event event : queuedOperation) {
            // Events without a "child" entry are skipped, so queued property events are never cast
            // or dereferenced here.
            if (event.getData().containsKey("child")) {
                final PeerNode child = (PeerNode) event.getData().get("child");
                if (event.getType().equals(eventType)
                        && (child.hasDescendant(target.getId()) || child == target)) {
                    list.add(event);
                }
            }
        }
        return list;
    }

    // === Lifecycle ===

    /**
     * Shuts down the threads involved.
     */
    public void cleanUp() {
        // Pending timed flushes are cancelled. Events still queued are not published unless
        // flushNow() is called first.
        es.shutdownNow();
        scheduler.shutdownNow();
    }

    /**
     * Listener for the operations published by the event coalescer.
     */
    interface CoalescerListener {
        /**
         * Listen for list of published operations in the event coalescer
         * 
         * @param publishedEvents
         *            list of published events
         */
        void eventsPublished(List<Event> publishedEvents);
    }

    /**
     * Add a listener. It is called in the same thread as publishing occurs.
     * 
     * @param listener
     *            the listener to listen
     */
    public void listenForPublish(CoalescerListener listener) {
        // Only one listener is held. A later call replaces it, and null disables it.
        this.listener = listener;
    }
}
