/*
 * Runs one suite of synchronization tests against each of three synchronizer classes, with a
 * server-side and a client-side peer model manager joined through two connected in-process message
 * services. Each test builds or changes trees, switches sync on or off, and then polls until both
 * trees print the same description. Subscribers on both endpoints record channel traffic so that
 * tests can also check what crossed the wire and what did not. Setup connects the services and
 * creates both synchronizers before each test, and teardown removes them afterwards. The
 * version-vector tests are skipped unless the collaboration synchronizer is the parameter.
 */
package com.mathworks.peermodel.synchronizer;

import com.mathworks.messageservice.LocalMessageService;
import com.mathworks.messageservice.Message;
import com.mathworks.messageservice.MessageService;
import com.mathworks.messageservice.MessageServiceFactory;
import com.mathworks.messageservice.Subscriber;
import com.mathworks.peermodel.PeerModelBuilderImpl;
import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.PeerNodeSyncable;
import com.mathworks.peermodel.events.Event;
import com.mathworks.peermodel.events.Observer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A server peer on the shared endpoint and a client peer on a second endpoint connected to it, for
 * each of the three synchronizers.
 */
@RunWith(Parameterized.class)
public class PeerSynchronizerTest {

    /**
     * Each row holds the single constructor argument, and the "{0}" name labels every run with
     * that synchronizer class.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> synchronizers() {
        return Arrays.asList(new Object[][] {{PeerSynchronizer.class}, {BatchedPeerSynchronizer.class},
                {CollabPeerSynchronizer.class}});
    }

    /**
     * JUnit builds a fresh instance for each test method and each instance increments this counter
     * once. Each test therefore gets its own namespace, such as /sync/test0 and then /sync/test1,
     * so channels left by earlier synchronizers do not mix with the current ones.
     */
    private static int namespaces = 0;

    private final Class<? extends PeerSynchronizer> synchronizerClass;
    private final String namespace = "/sync/test" + (namespaces++);
    private final PeerModelManagerSyncable server = newManager();
    private final PeerModelManagerSyncable client = newManager();
    /**
     * The server side uses the factory's shared service and the client side gets a service of its
     * own. The cast throws ClassCastException if the factory hands back any other kind of service.
     */
    private final LocalMessageService serverService = (LocalMessageService) MessageServiceFactory.getMessageService();
    private final LocalMessageService clientService = new LocalMessageService();
    /**
     * These lists are synchronized because subscribers append to them while the test thread reads
     * them. The server-side list keeps only type names, while the client-side list keeps whole
     * messages so that their channels can be checked later.
     */
    private final List<String> fromClient = Collections.synchronizedList(new ArrayList<String>());
    private final List<Message> fromServer = Collections.synchronizedList(new ArrayList<Message>());
    private PeerSynchronizer serverSync;
    private PeerSynchronizer clientSync;

    public PeerSynchronizerTest(Class<? extends PeerSynchronizer> synchronizerClass) {
        this.synchronizerClass = synchronizerClass;
    }

    private static PeerModelManagerSyncable newManager() {
        return (PeerModelManagerSyncable) new PeerModelBuilderImpl().newPeerModelManagerInstance();
    }

    /**
     * Reflection requires every synchronizer class to declare a public (String,
     * PeerModelManagerSyncable, MessageService, boolean) constructor. Without one, getConstructor
     * throws and the setup fails for that parameter.
     */
    private PeerSynchronizer newSynchronizer(PeerModelManagerSyncable manager, MessageService service,
                                             boolean isClient) throws Exception {
        return synchronizerClass.getConstructor(String.class, PeerModelManagerSyncable.class, MessageService.class,
                boolean.class).newInstance(namespace, manager, service, isClient);
    }

    @Before
    public void connectThePeers() throws Exception {
        // The services are linked before either synchronizer exists, so each synchronizer is
        // created on an already connected endpoint.
        clientService.connect(serverService);
        serverSync = newSynchronizer(server, serverService, false);
        clientSync = newSynchronizer(client, clientService, true);
        // Only these four message types are recorded, so traffic on other channels, such as
        // childReattached, never shows up in either list.
        for (final String type : new String[] {"subTreeAdded", "propertiesSet", "propertiesUnset", "imageUpdate"}) {
            // What the client publishes reaches the server endpoint's subscribers, and the other way round.
            serverService.subscribe(channel(type), new Subscriber() {
                @Override
                public void handle(Message message) {
                    fromClient.add(type);
                }
            });
            clientService.subscribe(channel(type), new Subscriber() {
                @Override
                public void handle(Message message) {
                    fromServer.add(message);
                }
            });
        }
    }

    @After
    public void removeTheSynchronizers() {
        // @After runs even when a test fails, so both synchronizers are removed before the next
        // test creates new ones.
        serverSync.remove();
        clientSync.remove();
    }

    /**
     * For example, namespace /sync/test3 and type propertiesSet give
     * /peermodel/sync/test3/propertiesSet.
     */
    private String channel(String type) {
        return "/peermodel" + namespace + "/" + type;
    }

    /**
     * Takes alternating keys and values, so props("k", 1, "j", 2) gives {k=1, j=2}. An odd count
     * throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
     * repeated key keeps the later value.
     */
    private static Map<String, Object> props(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The id, type, properties and children of a subtree, with detached children marked. */
    private static String describe(PeerNode node) {
        // The properties are copied into a TreeMap so that they print sorted by key, which lets
        // equal maps compare equal whatever order the source map uses. Attached children follow in
        // order, then detached ones, each described recursively.
        StringBuilder text = new StringBuilder(node.getId() + ":" + node.getType() + new TreeMap<String, Object>(
                node.getProperties()) + "[");
        for (PeerNode child : node.getChildren()) {
            text.append(describe(child)).append(' ');
        }
        for (PeerNode child : node.getDetachedChildren()) {
            text.append("detached ").append(describe(child)).append(' ');
        }
        return text.append(']').toString();
    }

    private static String describe(PeerModelManagerSyncable manager) {
        // Two managers with no root both print "no root", so they count as in step.
        return manager.hasRoot() ? describe(manager.getRoot()) : "no root";
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails once more than 3000 ms have passed. An exception thrown by
        // the condition propagates straight out.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(10);
        }
    }

    private void awaitInStep() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Comparing whole descriptions covers ids, types, properties, child order and
                // detached children all at once.
                return describe(server).equals(describe(client));
            }
        });
    }

    /** Waits past the 50 ms batching delay, so that anything still to come has come. */
    private static void settle() throws InterruptedException {
        Thread.sleep(250);
    }

    private void handshake() throws Exception {
        // The server is enabled before the client, and the wait lasts until the client's tree
        // matches the server's.
        server.setSyncEnabled(true);
        client.setSyncEnabled(true);
        awaitInStep();
    }

    @Test
    public void handshakeGivesTheClientTheServersTree() throws Exception {
        final List<String> logged = new ArrayList<String>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(PeerSynchronizer.class.getName());
        logger.addHandler(handler);
        // Pointing the debug namespace at this test lets its handshake log line be captured. The
        // finally block resets the namespace and removes the handler so that later tests are
        // unaffected.
        PeerSynchronizer.setDebugNamespace(namespace);
        try {
            // The client starts with a stale tree of its own, which the handshake has to replace.
            // The root id check confirms that the node itself came across and not only a
            // look-alike.
            PeerNode root = server.setRoot("root", props("title", "t", "n", 1));
            PeerNode a = root.addChild("a", props("k", "v"));
            a.addChild("a1");
            root.addChild("b");
            root.addChild("c", 0);
            client.setRoot("stale").addChild("old");

            handshake();
            assertEquals(root.getId(), client.getRoot().getId());
        } finally {
            PeerSynchronizer.setDebugNamespace("/none");
            logger.removeHandler(handler);
        }
        // This check sits outside the try block and prints every captured message if the expected
        // line is missing.
        assertTrue(logged.toString(), logged.contains("PeerSynchronizer(" + namespace + "): Handshake complete"));
    }

    @Test
    public void everyServerChangeReachesTheClient() throws Exception {
        PeerNode root = server.setRoot("root");
        handshake();

        // Every kind of change is awaited on its own, so a failure points to the step that fell
        // out of step.
        PeerNode a = root.addChild("a", props("k", "v"));
        a.addChild("a1", props("x", 1));
        PeerNode b = root.addChild("b");
        awaitInStep();
        a.setProperties(props("k", "w", "j", 2.5));
        a.unsetProperty("k");
        awaitInStep();
        server.move(b, root, 0);
        awaitInStep();
        server.move(b, a);
        awaitInStep();
        a.detach();
        awaitInStep();
        a.reattach(0);
        awaitInStep();
        b.destroy();
        awaitInStep();

        final List<Object> clicks = new ArrayList<Object>();
        client.getRoot().addPeerEventListener("click", new Observer() {
            @Override
            public void handle(Event event) {
                clicks.add(event.getData().get("x"));
            }
        });
        // The event is dispatched on the server root and observed on the client root, and it must
        // arrive exactly once with x equal to 7.
        root.dispatchPeerEvent("click", root, props("x", 7));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clicks.equals(Collections.singletonList(7));
            }
        });

        // After the root is destroyed the client must also lose its root, and then a new root must
        // come across.
        root.destroy();
        awaitInStep();
        server.setRoot("again", props("n", 1));
        awaitInStep();
    }

    @Test
    public void addedThenDetachedArrivesDetached() throws Exception {
        PeerNode root = server.setRoot("root");
        handshake();
        // The add and the detach happen back to back, so the client has to end up with a detached
        // child.
        root.addChild("a").detach();
        awaitInStep();
    }

    @Test
    public void aNodeAddedWithChildrenOfItsOwnHasThemWatched() throws Exception {
        PeerNode root = server.setRoot("root");
        handshake();
        // The subtree is built in a separate manager and added with a child already in place. The
        // later property change on that child checks that it is observed on the server too.
        PeerNode subtree = newManager().setRoot("x");
        PeerNode child = subtree.addChild("y");
        root.addChild(subtree, 0, null);
        awaitInStep();
        child.setProperty("k", 1);
        awaitInStep();
    }

    @Test
    public void messagesDecodedFromTheWireApply() throws Exception {
        PeerNode root = server.setRoot("root");
        PeerNode a = root.addChild("a");
        PeerNode b = root.addChild("b", props("k", 1, "j", 2));
        handshake();
        b.detach();
        awaitInStep();
        // Decoded from the wire, an index is a Double and an array a List.
        clientService.publish(channel("childReattached"), props("parentId", root.getId(), "childId", b.getId(),
                "index", 0.0));
        clientService.publish(channel("propertiesUnset"), props("targetId", b.getId(), "keys", Arrays.asList("k")));
        // Reattaching at index 0 puts b ahead of a.
        assertEquals(Arrays.asList(b, a), root.getChildren());
        assertEquals(props("j", 2), b.getProperties());
    }

    @Test
    public void clientChangesReachTheServerAndNothingEchoes() throws Exception {
        // The first round checks the client-to-server path. The settle and clears then drop the
        // handshake and warm-up traffic so that only the later messages are counted.
        server.setRoot("root");
        handshake();
        PeerNode clientRoot = client.getRoot();
        clientRoot.setProperty("k", "v");
        awaitInStep();
        clientRoot.unsetProperty("k");
        awaitInStep();
        settle();
        fromServer.clear();
        fromClient.clear();

        server.getRoot().addChild("a", props("k", "v")).setProperty("j", 1);
        server.getRoot().setProperty("k", "v");
        server.getRoot().unsetProperty("k");
        awaitInStep();
        settle();
        // Changes that started on the server must cause no client publishes, meaning the client
        // sends nothing back.
        assertEquals(Collections.emptyList(), fromClient);
        // The server's own publishes from the round above are dropped so that only replies to the
        // client's changes remain.
        fromServer.clear();
        clientRoot.setProperty("k", 2);
        clientRoot.unsetProperty("k");
        awaitInStep();
        settle();
        assertEquals(Collections.emptyList(), describeTypes(fromServer, "propertiesSet", "propertiesUnset"));
    }

    private static List<String> describeTypes(List<Message> messages, String... types) {
        List<String> found = new ArrayList<String>();
        // Iterating a synchronized list needs its lock held by hand. A message is counted once for
        // each requested type its channel ends with.
        synchronized (messages) {
            for (Message message : messages) {
                for (String type : types) {
                    if (message.getChannel().endsWith("/" + type)) {
                        found.add(type);
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void nothingIsExchangedWithSyncOffAtOneSide() throws Exception {
        server.setRoot("root");
        handshake();
        String before = describe(client);
        client.setSyncEnabled(false);
        server.getRoot().setProperty("k", "v");
        server.getRoot().addChild("a");
        settle();
        assertEquals(before, describe(client));

        client.setSyncEnabled(true);
        awaitInStep();
        server.setSyncEnabled(false);
        fromClient.clear();
        client.getRoot().setProperty("j", 1);
        settle();
        assertFalse(server.getRoot().hasProperty("j"));
    }

    @Test
    public void peerEventsSentBeforeTheHandshakeArriveAfterIt() throws Exception {
        // Both sides get a root built from the same arguments, so the client's listener is already
        // attached before any handshake takes place.
        PeerNode root = server.setRoot("r", "root", null, null);
        client.setRoot("r", "root", null, null);
        final List<Object> clicks = new ArrayList<Object>();
        client.getRoot().addPeerEventListener("click", new Observer() {
            @Override
            public void handle(Event event) {
                clicks.add(event.getData().get("x"));
            }
        });
        server.setSyncEnabled(true);
        root.dispatchPeerEvent("click", root, props("x", 1));
        settle();
        // With only the server enabled, the event must be held back and not delivered.
        assertTrue(clicks.isEmpty());

        client.setSyncEnabled(true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clicks.equals(Collections.singletonList(1));
            }
        });
    }

    @Test
    public void aChangedImageOfTheSameShapeTravelsAsDifferences() throws Exception {
        // Both images are 30 by 20 and differ in a single pixel at (25, 15).
        BufferedImage first = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        BufferedImage second = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        second.setRGB(25, 15, 0xff0000);
        server.setRoot("root", props("image", first));
        handshake();
        fromServer.clear();
        server.getRoot().setProperty("image", second);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.getRoot().getProperty("image") != first;
            }
        });
        // Only an imageUpdate may be sent for the change, with no full propertiesSet.
        assertEquals(Collections.singletonList("imageUpdate"),
                describeTypes(fromServer, "imageUpdate", "propertiesSet"));
        BufferedImage received = (BufferedImage) client.getRoot().getProperty("image");
        // The pixel arrays are read with scansize 30, which is one full row per scan line.
        assertArrayEquals(second.getRGB(0, 0, 30, 20, null, 0, 30), received.getRGB(0, 0, 30, 20, null, 0, 30));
    }

    @Test
    public void versionVectorsTravelWithPropertiesAndFullUpdates() throws Exception {
        // This test runs only for CollabPeerSynchronizer.
        Assume.assumeTrue(synchronizerClass == CollabPeerSynchronizer.class);
        PeerNodeSyncable root = (PeerNodeSyncable) server.setRoot("root", props("k", 0));
        // The vector set before the handshake must reach the client as {earlier=1}.
        root.incrementVersionVector("k", "earlier", Collections.singleton("earlier"));
        handshake();
        final PeerNodeSyncable clientRoot = (PeerNodeSyncable) client.getRoot();
        assertEquals(props("earlier", 1), clientRoot.getVersionVector("k"));

        clientRoot.setProperty("j", 1);
        awaitInStep();
        // After a client-side set, both sides hold a count of 1 for the client's id and 1 for the
        // server's id.
        Map<String, Object> expected = props(clientSync.getClientId(), 1, serverSync.getClientId(), 1);
        assertEquals(expected, clientRoot.getVersionVector("j"));
        assertEquals(expected, root.getVersionVector("j"));
    }

    @Test
    public void aConcurrentServerValueWithoutAVectorIsDroppedByTheClient() throws Exception {
        // Only the collaboration synchronizer resolves concurrent writes this way, and here the
        // client keeps its own value.
        Assume.assumeTrue(synchronizerClass == CollabPeerSynchronizer.class);
        server.setRoot("root");
        handshake();
        setKAtBothSidesAtOnce();
        assertEquals("client", client.getRoot().getProperty("k"));
    }

    /**
     * Sets k at both sides before either batch is flushed, since the flushes run on this same
     * thread, and waits until the two agree, versions too.
     */
    private void setKAtBothSidesAtOnce() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                client.getRoot().setProperty("k", "client");
                server.getRoot().setProperty("k", "server");
            }
        });
        awaitInStep();
        // The version vectors must match as well as the values.
        assertEquals(((PeerNodeSyncable) client.getRoot()).getVersionVector("k"),
                ((PeerNodeSyncable) server.getRoot()).getVersionVector("k"));
    }

    @Test
    public void aStaleClientValueIsDroppedByTheServer() throws Exception {
        // The client first sets k on its own, and the concurrent round that follows then leaves
        // the server's value in place on the server.
        Assume.assumeTrue(synchronizerClass == CollabPeerSynchronizer.class);
        server.setRoot("root");
        handshake();
        client.getRoot().setProperty("k", "first");
        awaitInStep();
        // The client's value has not seen the server's, so the server keeps its own.
        setKAtBothSidesAtOnce();
        assertEquals("server", server.getRoot().getProperty("k"));
    }
}
