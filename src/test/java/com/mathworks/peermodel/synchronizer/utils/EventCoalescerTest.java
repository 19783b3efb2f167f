/*
 * Tests EventCoalescer, which queues peer-model events, merges or drops them, and hands what is
 * left to a publishing synchronizer. Published events go to a listener that records each one as a
 * short text, so a test can compare the whole output as one list. Tests build events by hand with
 * EventImpl on a real node tree and use flushNow to publish at once. One test instead waits for
 * the coalescer's own timed flush. cleanUp runs after each test so that no flush is left pending.
 */
package com.mathworks.peermodel.synchronizer.utils;

import com.mathworks.peermodel.PeerModelBuilderImpl;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerSynchronizer;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.impl.EventImpl;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventCoalescerTest {

    /**
     * Synchronized because a timed flush can add to this list on another thread while the test
     * thread polls it.
     */
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Publisher only gives each published type a method to call; the test checks the listener's
     * output, not these calls.
     */
    private final EventCoalescer coalescer = new EventCoalescer(new Publisher());
    private final PeerNode root = new PeerModelBuilderImpl().newPeerModelManagerInstance().setRoot("root");

    public EventCoalescerTest() {
        // The listener gets each published batch in order, and each event in it is stored as its
        // describe text.
        coalescer.listenForPublish(new EventCoalescer.CoalescerListener() {
            @Override
            public void eventsPublished(List<Event> publishedEvents) {
                for (Event event : publishedEvents) {
                    published.add(describe(event));
                }
            }
        });
    }

    @After
    public void cleanUp() {
        coalescer.cleanUp();
    }

    /** "type target" followed by the event's child, index and property keys and values. */
    private static String describe(Event event) {
        // Merged property events carry their keys in "newValues" or "oldValues" maps, and only
        // those key sets are printed, e.g. "propertiesSet a [j, k]".
        StringBuilder text = new StringBuilder(event.getType() + " " + event.getTarget().getType());
        Map<String, Object> data = event.getData();
        if (data.get("child") != null) {
            text.append(" ").append(((PeerNode) data.get("child")).getType()).append("@").append(data.get("index"));
        }
        for (String values : new String[] {"newValues", "oldValues"}) {
            if (data.containsKey(values)) {
                text.append(" ").append(((Map) data.get(values)).keySet());
            }
        }
        return text.toString();
    }

    private static Event event(String type, PeerNode target, Object... keysAndValues) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Arguments pair up as key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new EventImpl(type, target, data);
    }

    private static Event added(PeerNode parent, PeerNode child) {
        // The index is read from the tree when the event is built, so the child must already be
        // attached to the parent.
        return event("childAdded", parent, "child", child, "index", parent.getChildIndex(child));
    }

    private static Event destroyed(PeerNode parent, PeerNode child) {
        return event("subTreeDestroyed", parent, "child", child, "index", parent.getChildIndex(child));
    }

    private static Event set(PeerNode target, String key) {
        return event("propertySet", target, "key", key, "newValue", 1);
    }

    private static Event unset(PeerNode target, String key) {
        return event("propertyUnset", target, "key", key, "oldValue", 1);
    }

    @Test
    public void batchesAreFlushedAfterTheDelayOrAtOnceForImmediateTypes() throws Exception {
        PeerNode a = root.addChild("a");
        coalescer.add(set(a, "k"));
        coalescer.add(set(a, "j"));
        assertTrue(published.isEmpty());
        // Polls for up to three seconds and stops at the first publish, so a slow timer fails the
        // test rather than hanging it.
        long end = System.currentTimeMillis() + 3000;
        while (published.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The two single-key sets on a were merged into one propertiesSet carrying both keys.
        assertEquals(Collections.singletonList("propertiesSet a [j, k]"), published);

        published.clear();
        // Each of these types is published without waiting for the timer: the set queued just
        // before it is flushed first, so each pass adds two entries, 6 × 2 = 12.
        for (String type : new String[] {"rootSet", "rootDestroyed", "childMoved", "childDetached",
                "childReattached", "peerEvent"}) {
            coalescer.add(set(a, "k"));
            coalescer.add(event(type, a));
        }
        assertEquals(12, published.size());
        assertEquals(Arrays.asList("propertiesSet a [k]", "peerEvent a"), published.subList(10, 12));
        // Nothing is left queued after the immediate events.
        assertTrue(coalescer.flushNow().isEmpty());
    }

    @Test
    public void addsAreQueuedAsSubtreesThatAbsorbTheirDescendantsEvents() {
        // A queued add absorbs later events inside its subtree: b's add, b's set and a's unset all
        // disappear into the single subTreeAdded for a.
        PeerNode a = root.addChild("a");
        PeerNode b = a.addChild("b");
        coalescer.add(added(root, a));
        coalescer.add(added(a, b));
        coalescer.add(set(b, "k"));
        coalescer.add(unset(a, "j"));
        coalescer.flushNow();
        assertEquals(Collections.singletonList("subTreeAdded root a@0"), published);
    }

    @Test
    public void aDestroyCancelsAQueuedAddAndDropsTheNodesEvents() {
        // a, b and c sit at indexes 0, 1 and 2 when their events are built.
        PeerNode a = root.addChild("a");
        PeerNode b = root.addChild("b");
        PeerNode c = root.addChild("c");
        coalescer.add(added(root, a));
        coalescer.add(added(root, b));
        coalescer.add(set(c, "k"));
        coalescer.add(destroyed(root, a));
        coalescer.add(destroyed(root, c));
        coalescer.flushNow();
        // a's destroy cancels its queued add and neither is published. b was added at index 1 but
        // appears at 0, one lower with a gone. c's queued set is dropped and only its destroy,
        // still at index 2, remains.
        assertEquals(Arrays.asList("subTreeAdded root b@0", "subTreeDestroyed root c@2"), published);
    }

    @Test
    public void setAndUnsetOfOneKeyCancelEachOther() {
        // For each key on a, the later of set and unset is what is left: k and j end unset and i
        // ends set. root's k is kept separately because it is on another node.
        PeerNode a = root.addChild("a");
        coalescer.add(set(a, "k"));
        coalescer.add(set(a, "j"));
        coalescer.add(set(root, "k"));
        coalescer.add(unset(a, "k"));
        coalescer.add(unset(a, "i"));
        coalescer.add(set(a, "i"));
        coalescer.add(unset(a, "j"));
        coalescer.flushNow();
        assertEquals(Arrays.asList("propertiesSet a [i]", "propertiesSet root [k]", "propertiesUnset a [j, k]"),
                published);
    }

    @Test
    public void cleanUpCancelsTheTimedFlush() throws Exception {
        coalescer.add(set(root, "k"));
        // cleanUp cancels the timer but keeps the queue, so nothing is published while waiting,
        // and flushNow then returns the one queued event.
        coalescer.cleanUp();
        Thread.sleep(200);
        assertTrue(published.isEmpty());
        assertEquals(1, coalescer.flushNow().size());
    }

    /** A synchronizer whose publish methods, one for each type these tests queue, succeed. */
    public static class Publisher implements PeerSynchronizer {
        @Override
        public void remove() {
        }

        public void publishRootSetMessage(Event event) {
        }

        public void publishRootDestroyedMessage(Event event) {
        }

        public void publishChildMovedMessage(Event event) {
        }

        public void publishChildDetachedMessage(Event event) {
        }

        public void publishChildReattachedMessage(Event event) {
        }

        public void publishPeerEventMessage(Event event) {
        }

        public void publishSubTreeAddedMessage(Event event) {
        }

        public void publishSubTreeDestroyedMessage(Event event) {
        }

        public void publishPropertiesSetMessage(Event event) {
        }

        public void publishPropertiesUnsetMessage(Event event) {
        }
    }
}
