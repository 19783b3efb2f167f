/*
 * Tests PeerModelManagers, the static registry that keeps one manager per namespace. They cover
 * its use of the configured builder and synchronizer class, namespace checks, cleanup, and the
 * wiring done by PeerModelInitialize. A second LocalMessageService, connected to the shared one,
 * subscribes to peermodel channels and records each message that is published. The @After method
 * resets the static builder and synchronizer so they do not leak into later tests.
 */
package com.mathworks.peermodel;

import com.mathworks.messageservice.LocalMessageService;
import com.mathworks.messageservice.Message;
import com.mathworks.messageservice.MessageServiceFactory;
import com.mathworks.messageservice.Subscriber;
import com.mathworks.peermodel.synchronizer.CollabPeerSynchronizer;
import com.mathworks.peermodel.synchronizer.utils.PeerModelInitialize;

import org.apache.commons.lang.NotImplementedException;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PeerModelManagersTest {

    /**
     * Synchronized because the first test polls it in a loop while messages may be added from
     * another thread.
     */
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    private final LocalMessageService peer = new LocalMessageService();

    public PeerModelManagersTest() {
        // Connecting to the shared service lets this endpoint both see what the server managers
        // publish and carry the client synchronizer's traffic.
        peer.connect((LocalMessageService) MessageServiceFactory.getMessageService());
    }

    @After
    public void dropTheManagers() {
        PeerModelManagers.setPeerModelBuilder(null);
        PeerModelManagers.setSynchronizer(null);
    }

    /** Records the channels of the messages published on the namespace's channel of that type. */
    private void watch(String namespace, String type) {
        peer.subscribe("/peermodel" + namespace + "/" + type, new Subscriber() {
            @Override
            public void handle(Message message) {
                // Tags messages that carry a versionVector, so assertions can tell versioned
                // property changes apart.
                boolean versioned = ((Map) message.getData()).containsKey("versionVector");
                published.add(message.getChannel() + (versioned ? " with versions" : ""));
            }
        });
    }

    @Test
    public void initializeWiresTheBuilderTheCollabSynchronizerAndTheConverter() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the test can check that initialize prints nothing.
        System.setOut(new PrintStream(printed));
        try {
            PeerModelInitialize.initialize();
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());

        watch("/init", "propertiesSet");
        PeerModelManager server = PeerModelManagers.getServerInstance("/init");
        server.setRoot("root");
        server.setSyncEnabled(true);
        PeerModelManagerSyncable client = (PeerModelManagerSyncable) new PeerModelBuilderImpl()
                .newPeerModelManagerInstance();
        CollabPeerSynchronizer clientSync = new CollabPeerSynchronizer("/init", client, peer, true);
        try {
            client.setSyncEnabled(true);
            // By the time setSyncEnabled returns, the client already holds the server's root with
            // the same id.
            assertEquals(server.getRoot().getId(), client.getRoot().getId());
            server.getRoot().setProperty("k", 1);
            // Publication happens asynchronously, so the test polls for up to 3 s instead of
            // sleeping for a fixed time.
            long end = System.currentTimeMillis() + 3000;
            while (published.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // The single property change produces exactly one propertiesSet message, and it
            // carries a version vector.
            assertEquals(Collections.singletonList("/peermodel/init/propertiesSet with versions"), published);
            assertEquals(1, client.getRoot().getProperty("k"));
        } finally {
            clientSync.remove();
        }
    }

    @Test
    public void oneManagerPerNamespaceWithTheChosenSynchronizer() {
        PeerModelManagers.setPeerModelBuilder(new PeerModelBuilderImpl());
        PeerModelManager manager = PeerModelManagers.getInstance("/a/b");
        // All three getters return the same manager for a namespace, and another namespace gets
        // its own manager.
        assertSame(manager, PeerModelManagers.getServerInstance("/a/b"));
        assertSame(manager, PeerModelManagers.getClientInstance("/a/b"));
        assertNotSame(manager, PeerModelManagers.getClientInstance("/c"));

        watch("/a/b", "getStatus");
        // With no synchronizer class configured, enabling sync publishes nothing.
        manager.setSyncEnabled(true);
        assertEquals(Collections.emptyList(), published);

        // Managers created after this get a CollabPeerSynchronizer, and enabling their sync
        // publishes one getStatus message on the namespace.
        PeerModelManagers.setSynchronizer(CollabPeerSynchronizer.class);
        watch("/d", "getStatus");
        PeerModelManager synced = PeerModelManagers.getInstance("/d");
        synced.setSyncEnabled(true);
        assertEquals(Collections.singletonList("/peermodel/d/getStatus"), published);

        // cleanup can be called twice without error, and after it, toggling sync on the old
        // manager publishes nothing more; getInstance then builds a new manager.
        PeerModelManagers.cleanup("/d");
        PeerModelManagers.cleanup("/d");
        synced.setSyncEnabled(false);
        synced.setSyncEnabled(true);
        assertEquals(1, published.size());
        assertNotSame(synced, PeerModelManagers.getInstance("/d"));
    }

    @Test
    public void badNamespacesAndAMissingBuilderThrow() {
        PeerModelManagers.setPeerModelBuilder(new PeerModelBuilderImpl());
        // Each of these names is rejected with IllegalArgumentException: one without a leading
        // slash, one with a trailing slash, one with a space and one with an asterisk.
        for (String namespace : new String[] {"a", "/a/", "/a b", "/a*"}) {
            try {
                PeerModelManagers.getInstance(namespace);
                fail(namespace);
            } catch (IllegalArgumentException expected) {
            }
        }
        PeerModelManager kept = PeerModelManagers.getInstance("/kept");
        // Once the builder is unset, getInstance throws NotImplementedException even for a
        // namespace that already has a manager.
        PeerModelManagers.setPeerModelBuilder(null);
        try {
            PeerModelManagers.getInstance("/kept");
            fail();
        } catch (NotImplementedException expected) {
        }

        // A synchronizer class that the factory cannot create throws, and no manager is kept.
        PeerModelManagers.setPeerModelBuilder(new PeerModelBuilderImpl());
        PeerModelManagers.setSynchronizer(PeerSynchronizerFactory.PeerSynchronizerNoImpl.class);
        try {
            PeerModelManagers.getInstance("/kept");
            fail();
        } catch (IllegalStateException expected) {
            // The cause is the NoSuchMethodException from looking up PeerSynchronizerNoImpl's
            // constructor.
            assertTrue(expected.getCause() instanceof NoSuchMethodException);
        }
        PeerModelManagers.setSynchronizer(null);
        // /kept is no longer registered, so a new manager comes back; cleanup then leaves no /kept
        // entry for later tests.
        assertNotSame(kept, PeerModelManagers.getInstance("/kept"));
        PeerModelManagers.cleanup("/kept");
    }
}
