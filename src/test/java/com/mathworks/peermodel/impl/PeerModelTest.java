/*
 * Tests PeerModelManagerImpl and PeerNodeImpl through their interfaces. They cover the root
 * lifecycle, child placement, property rules and events, detach and reattach, destroy order,
 * moves, lookups, listener kinds, the sync flag and version vectors. Three thread tests pause a
 * visitor walk and check that detach, reattach, destroy and getParent wait on it without
 * deadlocking. recorder writes string-typed events into log, and NodeRecorder and ModelRecorder
 * write listener callbacks into local lists, so each test can compare one ordered list.
 */
package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerModelBuilderImpl;
import com.mathworks.peermodel.PeerModelManager;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeSyncable;
import com.mathworks.peermodel.PeerNodeVisitor;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;
import com.mathworks.peermodel.events.PeerModelEvent;
import com.mathworks.peermodel.events.PeerModelListener;
import com.mathworks.peermodel.events.PeerNodeEvent;
import com.mathworks.peermodel.events.PeerNodeListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PeerModelTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with a manager that has no
     * root and with an empty log.
     */
    private final PeerModelManager manager = new PeerModelBuilderImpl().newPeerModelManagerInstance();
    private final List<String> log = new ArrayList<String>();

    /** Records each event as "type target-type [data value]". */
    private Observer recorder(final String dataKey) {
        return new Observer() {
            @Override
            public void handle(Event event) {
                // Manager-level events such as syncChanged have no target, and they are shown as a
                // dash.
                String target = event.getTarget() == null ? "-" : event.getTarget().getType();
                Object value = dataKey == null ? null : event.getData().get(dataKey);
                // A node found in the data, such as the child of childDestroyed, is logged by its
                // type; a key that is absent logs null, as in "destroyed a null".
                Object shown = value instanceof PeerNode ? ((PeerNode) value).getType() : value;
                log.add(event.getType() + " " + target + (dataKey == null ? "" : " " + shown));
            }
        };
    }

    /**
     * Adds a separate recorder for each type, and all of them share the same data key.
     */
    private void listen(PeerNode node, String dataKey, String... types) {
        for (String type : types) {
            node.addEventListener(type, recorder(dataKey));
        }
    }

    /**
     * Builds a map from alternating keys and values; props() gives an empty map, and an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> props(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * fail throws an AssertionError, which is an Error and not an Exception, so it escapes the
     * catch and the test fails when nothing is thrown.
     */
    private static void assertThrows(Class<? extends Exception> expected, Runnable action) {
        try {
            action.run();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertTrue(e.toString(), expected.isInstance(e));
        }
    }

    @Test
    public void rootIsSetOnceUntilDestroyedAndDestroyTellsTheManagersListeners() {
        final List<String> model = new ArrayList<String>();
        manager.addPeerModelListener(new ModelRecorder(model));
        manager.addEventListener("rootDestroyed", recorder(null));
        final PeerNode root = manager.setRoot("root", props("a", 1));
        assertTrue(manager.hasRoot());
        assertSame(root, manager.getRoot());
        assertEquals(1, root.getProperty("a"));
        // A second setRoot is refused while the first root is set.
        assertThrows(UnsupportedOperationException.class, new Runnable() {
            public void run() {
                manager.setRoot("other");
            }
        });

        Object originator = new Object();
        // Destroying the root clears it from the manager, and the ModelRecorder sees rootSet then
        // rootUnset. The separate observer gets rootDestroyed with the root as its target.
        root.destroy(originator);
        assertFalse(manager.hasRoot());
        assertNull(manager.getRoot());
        assertEquals(Arrays.asList("rootSet root", "rootUnset root"), model);
        assertEquals(Arrays.asList("rootDestroyed root"), log);

        // This impl-only overload takes the root's id first, and the returned root keeps id1.
        PeerNode second = ((PeerModelManagerImpl) manager).setRoot("id1", "second", null, null);
        assertEquals("id1", second.getId());
        // remove acts like destroy and frees the root slot again, so the third setRoot succeeds.
        second.remove();
        assertFalse(manager.hasRoot());
        assertEquals("third", manager.setRoot("third", new Object()).getType());
    }

    @Test
    public void addChildOverloadsPlaceChildrenAndReportTheirIndex() {
        PeerNode root = manager.setRoot("root");
        listen(root, "index", "childAdded");
        PeerNode b = root.addChild("b");
        PeerNode a = root.addChild("a", 0);
        PeerNode d = root.addChild("d", props("k", "v"));
        PeerNode c = root.addChild("c", props("k", "w"), 2, new Object());
        // This impl overload sets the id x explicitly and accepts null properties and a null
        // originator.
        PeerNode existing = ((PeerNodeImpl) root).addChild("x", "e", null, 4, null);
        root.addChild("f", new Object());

        assertEquals(Arrays.asList(a, b, c, d, existing, root.getChild(5)), root.getChildren());
        // Indexes traced: b is appended at 0; a is inserted at 0, before b; d is appended at 2; c
        // is inserted at 2, before d; the node with id x goes at 4; f is appended at 5.
        assertEquals(Arrays.asList("childAdded root 0", "childAdded root 0", "childAdded root 2",
                "childAdded root 2", "childAdded root 4", "childAdded root 5"), log);
        assertEquals(6, root.getNumberOfChildren());
        assertTrue(root.hasChildren());
        assertTrue(root.hasChild("x"));
        assertTrue(root.hasChild(c));
        assertSame(existing, root.getChild("x"));
        // getChild with an unknown id returns null, whereas the manager's getById throws.
        assertNull(root.getChild("nope"));
        assertEquals(2, root.getChildIndex(c));
        assertEquals("w", c.getProperty("k"));
        assertFalse(a.hasChildren());
    }

    @Test
    public void propertiesAreSetUnsetAndReplacedWithTheirEvents() {
        PeerNode root = manager.setRoot("root");
        listen(root, "key", "propertySet", "propertyUnset");
        listen(root, null, "propertiesSet", "propertiesUnset");

        root.setProperty("a", 1);
        root.setProperty("a", 1);
        root.setProperties(props("a", 1, "b", 2));
        root.unsetProperty("b");
        root.unsetProperties(new String[] {"a", "absent"});
        // Traced: the second set of a to 1 is no change and fires nothing. The batch reports only
        // b, which changed. Each change ends with a summary propertiesSet or propertiesUnset, and
        // unsetting the absent key still fires propertyUnset.
        assertEquals(Arrays.asList("propertySet root a", "propertiesSet root", "propertySet root b",
                "propertiesSet root", "propertyUnset root b", "propertiesUnset root",
                "propertyUnset root a", "propertyUnset root absent", "propertiesUnset root"), log);
        assertTrue(root.getProperties().isEmpty());

        root.setProperties(props("a", 1, "b", 2));
        // The replace drops a, overwrites b and adds c.
        root.replaceProperties(props("b", 3, "c", 4));
        assertEquals(props("b", 3, "c", 4), root.getProperties());
        assertTrue(root.hasProperty("c"));
        assertFalse(root.hasProperty("a"));
    }

    @Test
    public void invalidValuesAreRejectedAndABatchWithOneChangesNothing() {
        final PeerNode root = manager.setRoot("root", props("a", 1));
        // Float NaN is rejected along with the Double cases; negative infinity is tested in the
        // batch below.
        for (final Object bad : new Object[] {null, Double.NaN, Double.POSITIVE_INFINITY, Float.NaN}) {
            assertThrows(IllegalArgumentException.class, new Runnable() {
                public void run() {
                    root.setProperty("a", bad);
                }
            });
        }
        // Listening starts after the rejected single sets, so the empty log checks only the batch.
        listen(root, null, "propertySet", "propertiesSet");
        // a alone would be a valid change, but b makes the whole batch fail, so a stays 1.
        final Map<String, Object> batch = props("a", 2, "b", Double.NEGATIVE_INFINITY);
        assertThrows(IllegalArgumentException.class, new Runnable() {
            public void run() {
                root.setProperties(batch);
            }
        });
        assertEquals(props("a", 1), root.getProperties());
        assertTrue(log.isEmpty());
    }

    @Test
    public void arraysWithTheSameContentAreNoChange() {
        PeerNode root = manager.setRoot("root", props("a", new int[] {1, 2}));
        listen(root, null, "propertySet", "propertiesSet");
        // A new array with equal elements counts as the same value; a differing element fires both
        // events.
        root.setProperty("a", new int[] {1, 2});
        assertTrue(log.isEmpty());
        root.setProperty("a", new int[] {1, 3});
        assertEquals(Arrays.asList("propertySet root", "propertiesSet root"), log);
    }

    @Test
    public void detachAndReattachKeepTheChildWithItsParent() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode b = root.addChild("b");
        PeerNode grandchild = b.addChild("g");
        listen(root, "index", "childRemoved", "childDetached", "childReattached");

        // Detach fires childRemoved, then childDetached, on the parent with the child's former
        // index, which is 1 here.
        b.detach();
        // A second detach of a detached node is ignored, so only one pair of events is logged.
        b.detach();
        assertTrue(b.isDetached());
        assertTrue(grandchild.isAncestorDetached());
        assertFalse(grandchild.isDetached());
        assertTrue(root.hasDetachedChildren());
        assertEquals(Collections.singletonList(b), root.getDetachedChildren());
        assertEquals(Collections.singletonList(a), root.getChildren());

        b.reattach(0);
        assertEquals(Arrays.asList(b, a), root.getChildren());
        a.detach(new Object());
        // reattach without an index appends, so a returns to the end, reported at 1.
        a.reattach();
        assertEquals(Arrays.asList(b, a), root.getChildren());
        b.detach();
        // Index 5 is past the single attached sibling, so b is placed last and childReattached
        // reports 1.
        b.reattach(5);
        assertFalse(root.hasDetachedChildren());
        // Reattaching clears the ancestor flag of b's descendants.
        assertFalse(grandchild.isAncestorDetached());
        assertEquals(Arrays.asList("childRemoved root 1", "childDetached root 1", "childReattached root 0",
                "childRemoved root 1", "childDetached root 1", "childReattached root 1",
                "childRemoved root 0", "childDetached root 0", "childReattached root 1"), log);
    }

    /** A visit of from's subtree on its own thread, that stops on reaching at until released. */
    private static class PausedVisit extends Thread {
        /**
         * paused tells the test thread that the walk is inside the visit of at; release lets the
         * walk go on.
         */
        private final CountDownLatch paused = new CountDownLatch(1);
        private final CountDownLatch release = new CountDownLatch(1);
        private final List<String> visited = new ArrayList<String>();
        private final PeerNode from;
        private final PeerNode at;
        /**
         * Holds anything the walk threw, for the test to check after joining.
         */
        private volatile Throwable failure;

        PausedVisit(PeerNode from, PeerNode at) throws InterruptedException {
            this.from = from;
            this.at = at;
            setDaemon(true);
            start();
            // The constructor returns only when the walk is held at at, so whatever the walk holds
            // during a visit is held when the competing thread starts.
            paused.await();
        }

        @Override
        public void run() {
            try {
                from.accept(new PeerNodeVisitor() {
                    @Override
                    public void visit(PeerNode node) {
                        visited.add(node.getType());
                        if (node == at) {
                            paused.countDown();
                            try {
                                release.await();
                            } catch (InterruptedException e) {
                                // visit cannot throw a checked exception, so the interrupt is
                                // wrapped; it ends up in failure.
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                });
            } catch (Throwable t) {
                failure = t;
            }
        }
    }

    /** Runs the action on a daemon thread and returns once that thread waits or has ended. */
    private static Thread waitingThread(Runnable action) throws InterruptedException {
        Thread thread = new Thread(action);
        thread.setDaemon(true);
        thread.start();
        // Any other state, whether RUNNABLE, BLOCKED or an untimed WAITING, keeps the loop polling
        // every 5 ms.
        while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        return thread;
    }

    private static void assertEnds(Thread... threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Each thread gets up to 5 s to end, and one still alive fails the test as deadlocked.
            thread.join(5000);
            assertFalse("deadlocked", thread.isAlive());
        }
    }

    @Test
    public void detachWaitsForAVisitOfItsParent() throws Exception {
        PeerNode root = manager.setRoot("root");
        PeerNode first = root.addChild("a");
        final PeerNode second = root.addChild("b");
        root.addChild("c");
        // The walk pauses inside the visit of a, the first child of root, which is the parent of
        // second.
        PausedVisit visit = new PausedVisit(root, first);
        Thread detach = waitingThread(new Runnable() {
            public void run() {
                second.detach();
            }
        });
        // The detach thread has been started and is waiting on the walk over its parent; releasing
        // the walk lets both threads finish.
        visit.release.countDown();
        assertEnds(visit, detach);
        assertNull(visit.failure);
        // The walk still visited b, so the detach did not change root's children while the walk
        // was in progress.
        assertEquals(Arrays.asList("root", "a", "b", "c"), visit.visited);
        assertTrue(second.isDetached());
    }

    @Test
    public void reattachAndDestroyOfItsParentDoNotDeadlock() throws Exception {
        PeerNode root = manager.setRoot("root");
        final PeerNode parent = root.addChild("p");
        final PeerNode child = parent.addChild("c");
        // child is detached first, so the walk below starts from a detached node.
        child.detach();
        PausedVisit visit = new PausedVisit(child, child);
        // reattach of child and destroy of its parent both start while the walk is held at child,
        // and neither may deadlock with the other or with the walk.
        Thread reattach = waitingThread(new Runnable() {
            public void run() {
                child.reattach();
            }
        });
        Thread destroy = waitingThread(new Runnable() {
            public void run() {
                parent.destroy();
            }
        });
        visit.release.countDown();
        assertEnds(visit, reattach, destroy);
        // Whatever order the two threads ran in, p is gone from root and child has no parent.
        assertFalse(root.hasChildren());
        assertFalse(child.hasParent());
    }

    @Test
    public void getParentDuringADestroyDoesNotDeadlock() throws Exception {
        PeerNode root = manager.setRoot("root");
        final PeerNode parent = root.addChild("p");
        PeerNode child = parent.addChild("c");
        PausedVisit visit = new PausedVisit(child, child);
        Thread destroy = waitingThread(new Runnable() {
            public void run() {
                parent.destroy();
            }
        });
        // getParent of p is called while p's destroy waits on the walk over its child, and this
        // call must still return.
        Thread getParent = waitingThread(new Runnable() {
            public void run() {
                parent.getParent();
            }
        });
        visit.release.countDown();
        assertEnds(visit, destroy, getParent);
        assertFalse(parent.hasParent());
    }

    @Test
    public void destroyReportsTheSubtreeFirstThenChildrenBeforeParents() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode b = a.addChild("b");
        listen(root, "child", "subTreeDestroyed", "childRemoved", "childDestroyed");
        listen(a, "child", "childRemoved", "childDestroyed", "destroyed");
        listen(b, null, "destroyed");

        // Traced: root first gets subTreeDestroyed for a. Then b goes, with childRemoved and
        // childDestroyed on a and then destroyed on b. Then a goes, with childRemoved and
        // childDestroyed on root and destroyed on a, which has no child key and logs null.
        a.destroy();
        assertEquals(Arrays.asList("subTreeDestroyed root a", "childRemoved a b", "childDestroyed a b",
                "destroyed b", "childRemoved root a", "childDestroyed root a", "destroyed a null"), log);
        assertFalse(root.hasChildren());
        assertFalse(a.hasParent());
        // Destroy also removes descendants from the manager's id lookup.
        assertFalse(manager.hasById(b.getId()));
    }

    @Test
    public void destroyingADetachedChildUnlinksIt() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        a.detach();
        // Destroying a detached node takes it off its parent's detached list and out of the id
        // lookup.
        a.destroy(new Object());
        assertFalse(root.hasDetachedChildren());
        assertFalse(manager.hasById(a.getId()));
    }

    @Test
    public void moveClampsTheIndexAndReportsItBeforeAndAfter() {
        PeerNode root = manager.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode b = root.addChild("b");
        PeerNode c = root.addChild("c");
        PeerNode other = a.addChild("other");
        // These are manager-level listeners. The logged target is the moved node, and the value is
        // its final index, which is reported by both the before event and the after event.
        manager.addEventListener("childMoving", recorder("newIndex"));
        manager.addEventListener("childMoved", recorder("newIndex"));

        // Index 10 is clamped: a goes last among root's three children and is reported as 2.
        manager.move(a, root, 10);
        assertEquals(Arrays.asList(b, c, a), root.getChildren());
        // -3 is clamped to 0, giving c, b, a.
        manager.move(c, root, -3, new Object());
        assertEquals(Arrays.asList(c, b, a), root.getChildren());
        // Without an index the node is appended; other is empty, so b gets 0.
        manager.move(b, other);
        assertEquals(Collections.singletonList(b), other.getChildren());
        manager.move(c, other, 0);
        assertEquals(Arrays.asList(c, b), other.getChildren());
        // By now root holds only a, so b is appended at 1.
        manager.move(b, root, new Object());
        assertEquals(Arrays.asList(a, b), root.getChildren());
        assertEquals(Arrays.asList("childMoving a 2", "childMoved a 2", "childMoving c 0", "childMoved c 0",
                "childMoving b 0", "childMoved b 0", "childMoving c 0", "childMoved c 0",
                "childMoving b 1", "childMoved b 1"), log);
    }

    @Test
    public void moveBetweenModelsOrUnderItselfThrows() {
        final PeerNode root = manager.setRoot("root");
        final PeerNode a = root.addChild("a");
        final PeerNode grandchild = a.addChild("g");
        PeerModelManager otherManager = new PeerModelBuilderImpl().newPeerModelManagerInstance();
        final PeerNode foreign = otherManager.setRoot("foreign");
        assertThrows(UnsupportedOperationException.class, new Runnable() {
            public void run() {
                // A node from another manager's tree is not accepted as the new parent.
                manager.move(a, foreign);
            }
        });
        assertThrows(IllegalArgumentException.class, new Runnable() {
            public void run() {
                manager.move(a, grandchild);
            }
        });
        assertThrows(IllegalArgumentException.class, new Runnable() {
            public void run() {
                manager.move(a, a);
            }
        });
        // The three failed moves leave a under root.
        assertSame(root, a.getParent());
    }

    @Test
    public void lookupsFindNodesByIdTypeAndProperty() {
        // Before any root is set, hasById is false, getById throws and getByType is empty.
        assertFalse(manager.hasById("x"));
        assertThrows(IllegalArgumentException.class, new Runnable() {
            public void run() {
                manager.getById("x");
            }
        });
        assertTrue(manager.getByType("t").isEmpty());
        final PeerNode root = manager.setRoot("t");
        PeerNode a = root.addChild("t", props("k", 1));
        PeerNode b = a.addChild("u", props("k", 1));
        PeerNode c = root.addChild("t", props("k", 2));
        // c is detached, yet the id and type lookups below still find it.
        c.detach();

        assertSame(root, manager.getById(root.getId()));
        assertSame(b, manager.getById(b.getId()));
        assertTrue(manager.hasById(c.getId()));
        assertThrows(IllegalArgumentException.class, new Runnable() {
            public void run() {
                manager.getById("unknown");
            }
        });
        // The expected lists fix the order of the results, with parents before their children, and
        // detached c is included.
        assertEquals(Arrays.asList(root, a, c), new ArrayList<PeerNode>(manager.getByType("t")));
        // The scoped forms search from the given node and include it: from a only b has type u,
        // and from b the node itself matches k=1, whereas hasDescendant excludes the node's own
        // id.
        assertEquals(Collections.singletonList(b), new ArrayList<PeerNode>(manager.getByType(a, "u")));
        assertEquals(Arrays.asList(a, b), new ArrayList<PeerNode>(manager.getByProperty("k", 1)));
        assertEquals(Collections.singletonList(b), new ArrayList<PeerNode>(manager.getByProperty(b, "k", 1)));
        assertTrue(root.hasDescendant(b.getId()));
        assertFalse(root.hasDescendant(root.getId()));
        assertSame(b, root.getDescendant(b.getId()));
        assertSame(root, b.getRoot());
        assertTrue(b.hasParent());
        assertSame(a, b.getParent());

        final List<String> visited = new ArrayList<String>();
        // The walk visits root, a and then b, where visit returns true and stops it, so accept
        // returns true.
        assertTrue(root.accept(new PeerNodeVisitor.Cancellable() {
            @Override
            public boolean visit(PeerNode node) {
                visited.add(node.getType());
                return node.getType().equals("u");
            }
        }));
        assertEquals(Arrays.asList("t", "t", "u"), visited);
    }

    @Test
    public void syncObserversRunFirstAndPeerEventsReachOnlyTheirType() {
        final PeerNode root = manager.setRoot("root");
        Observer plain = new Observer() {
            @Override
            public void handle(Event event) {
                log.add("plain");
            }
        };
        // root gets three observers: a plain one for every peerEvent, a sync one, and a recorder
        // for click peer events only.
        root.addEventListener("peerEvent", plain);
        ((PeerNodeSyncable) root).addSyncEventListener("peerEvent", new Observer() {
            @Override
            public void handle(Event event) {
                log.add("sync");
            }
        });
        Observer clicks = recorder("type");
        root.addPeerEventListener("click", clicks);
        assertTrue(root.hasEventListener("peerEvent", plain));
        assertTrue(root.hasPeerEventListener("click", clicks));

        // dispatchPeerEvent sends a peerEvent whose data carries the given type under the key
        // type, as the recorder's click entry shows.
        root.dispatchPeerEvent("click", root, props("x", 1));
        assertEquals("sync", log.get(0));
        // The sync observer came first, and the other two are compared as a set because this test
        // does not fix their order.
        assertEquals(new HashSet<String>(Arrays.asList("plain", "peerEvent root click")),
                new HashSet<String>(log.subList(1, 3)));
        log.clear();
        // A peer event of another type reaches the sync and plain observers but not the click
        // recorder, and null data is accepted.
        root.dispatchPeerEvent("key", new Object(), root, null);
        assertEquals(Arrays.asList("sync", "plain"), log);

        root.removePeerEventListener("click", clicks);
        root.removeEventListener("peerEvent", plain);
        assertFalse(root.hasPeerEventListener("click", clicks));
        assertFalse(root.hasEventListener("peerEvent", plain));
        final Observer never = recorder(null);
        // Removing an observer that was never added throws IllegalArgumentException, for both
        // plain and peer-event registration.
        assertThrows(IllegalArgumentException.class, new Runnable() {
            public void run() {
                root.removeEventListener("peerEvent", never);
            }
        });
        assertThrows(IllegalArgumentException.class, new Runnable() {
            public void run() {
                root.removePeerEventListener("click", never);
            }
        });
    }

    @Test
    public void nodeAndModelListenersGetTheirEvents() {
        final List<String> events = new ArrayList<String>();
        PeerNodeListener nodeListener = new NodeRecorder(events);
        ModelRecorder modelListener = new ModelRecorder(events);
        manager.addPeerModelListener(modelListener);
        PeerNode root = manager.setRoot("root");
        root.addPeerNodeListener(nodeListener);
        PeerNode a = root.addChild("a");
        root.setProperty("k", 1);
        root.unsetProperty("k");
        a.detach();
        a.reattach();
        root.dispatchPeerEvent("click", root, null);
        manager.move(a, root, 0);
        manager.setSyncEnabled(true);
        root.destroy();
        // Traced: rootSet, then childAdded for a. Setting k gives propertySet and propertiesSet,
        // and unsetting it gives propertyUnset. Detaching and reattaching a give childRemoved and
        // childReattached. Then come peerEvent, the manager's childMoved and syncChanged, and
        // finally destroy's childRemoved for a, destroyed and rootUnset. propertiesUnset and
        // childDetached have no listener method.
        assertEquals(Arrays.asList("rootSet root", "childAdded", "propertySet", "propertiesSet", "propertyUnset",
                "childRemoved", "childReattached", "peerEvent", "childMoved", "syncChanged",
                "childRemoved", "destroyed", "rootUnset root"), events);

        events.clear();
        root.removePeerNodeListener(nodeListener);
        // Removing a PeerNodeListener twice does not throw, unlike removeEventListener with an
        // unknown observer.
        root.removePeerNodeListener(nodeListener);
        manager.removePeerModelListener(modelListener);
        // With both listeners removed, a new root and its property change reach neither of them.
        manager.setRoot("again").setProperty("k", 1);
        assertTrue(events.isEmpty());
    }

    @Test
    public void oneObjectCanListenToNodeAndModelEventsAndLeaveEither() {
        final List<String> events = new ArrayList<String>();
        ModelRecorder listener = new ModelRecorder(events);
        ObservableImpl observable = new ObservableImpl();
        observable.addPeerNodeListener(listener);
        observable.addPeerModelListener(listener);
        // ModelRecorder implements both listener interfaces; removing it as a node listener must
        // keep its model registration.
        observable.removePeerNodeListener(listener);
        observable.dispatchEvent("propertySet", null, props());
        observable.dispatchEvent("syncChanged", null, props());
        // propertySet is no longer delivered, while syncChanged still is.
        assertEquals(Collections.singletonList("syncChanged"), events);
        observable.removePeerModelListener(listener);
        observable.dispatchEvent("syncChanged", null, props());
        assertEquals(1, events.size());
    }

    @Test
    public void syncChangedOnlyWhenTheFlagChanges() {
        manager.addEventListener("syncChanged", recorder("syncEnabled"));
        assertFalse(manager.isSyncEnabled());
        // Setting false over false is no change, and the second true is none either, so only the
        // first true and the final false fire.
        manager.setSyncEnabled(false);
        manager.setSyncEnabled(true);
        manager.setSyncEnabled(true, new Object());
        assertTrue(manager.isSyncEnabled());
        manager.setSyncEnabled(false, new Object());
        // The data key syncEnabled holds the new value; there is no target, so it is shown as -.
        assertEquals(Arrays.asList("syncChanged - true", "syncChanged - false"), log);
    }

    @Test
    public void versionVectorsIncrementAndMergeKeepingTheLargerCounter() {
        PeerNodeSyncable root = (PeerNodeSyncable) manager.setRoot("root");
        assertNull(root.getVersionVectors());
        root.incrementVersionVector("k", "A", Arrays.asList("A", "B"));
        // The first increment for k gives every listed peer an entry: with peers A and B the
        // result is {A:1, B:1}.
        assertEquals(props("A", 1, "B", 1), root.getVersionVector("k"));
        root.incrementVersionVector("k", "A", Arrays.asList("A", "B"));
        // The merge keeps the larger counter for each peer and adds new peers: A keeps 2 over 1.0,
        // B takes 4 from 4.0 and C is added as 1. The Double counters come back as Integer.
        root.mergeVersionVectors("k", props("A", 1.0, "B", 4.0, "C", 1));
        root.mergeVersionVectors("k", null);
        // A null vector changes nothing and does not create an entry for j.
        root.mergeVersionVectors("j", null);
        assertEquals(props("A", 2, "B", 4, "C", 1), root.getVersionVector("k"));
        assertNull(root.getVersionVector("j"));
        assertEquals(Collections.singleton("k"), root.getVersionVectors().keySet());
    }

    /**
     * Logs only the name of each callback, so node events and model events can share one ordered
     * list.
     */
    private static class NodeRecorder implements PeerNodeListener {
        final List<String> events;

        NodeRecorder(List<String> events) {
            this.events = events;
        }

        public void propertySet(PeerNodeEvent event) {
            events.add("propertySet");
        }

        public void propertiesSet(PeerNodeEvent event) {
            events.add("propertiesSet");
        }

        public void propertyUnset(PeerNodeEvent event) {
            events.add("propertyUnset");
        }

        public void childAdded(PeerNodeEvent event) {
            events.add("childAdded");
        }

        public void childRemoved(PeerNodeEvent event) {
            events.add("childRemoved");
        }

        public void childReattached(PeerNodeEvent event) {
            events.add("childReattached");
        }

        public void destroyed(PeerNodeEvent event) {
            events.add("destroyed");
        }

        public void peerEvent(PeerNodeEvent event) {
            events.add("peerEvent");
        }
    }

    /** Records model events; it is a node listener too, as one object may be both. */
    private static class ModelRecorder extends NodeRecorder implements PeerModelListener {
        ModelRecorder(List<String> events) {
            super(events);
        }

        /**
         * Appends the target's type when there is one, so rootSet and rootUnset, which carry the
         * root, log as "rootSet root".
         */
        private void add(PeerModelEvent event) {
            events.add(event.getType() + (event.getTarget() == null ? "" : " " + event.getTarget().getType()));
        }

        public void rootSet(PeerModelEvent event) {
            add(event);
        }

        public void rootUnset(PeerModelEvent event) {
            add(event);
        }

        public void childMoved(PeerModelEvent event) {
            events.add("childMoved");
        }

        public void syncChanged(PeerModelEvent event) {
            events.add("syncChanged");
        }
    }
}
