import com.mathworks.messageservice.LocalMessageService;
import com.mathworks.messageservice.MessageServiceFactory;
import com.mathworks.peermodel.PeerModelBuilderImpl;
import com.mathworks.peermodel.PeerModelManager;
import com.mathworks.peermodel.PeerModelManagerSyncable;
import com.mathworks.peermodel.PeerModelManagers;
import com.mathworks.peermodel.PeerNode;
import com.mathworks.peermodel.synchronizer.CollabPeerSynchronizer;
import com.mathworks.peermodel.synchronizer.utils.PeerModelInitialize;

import java.util.Collections;

/**
 * A host's part in its shortest form: a server peer and a client peer kept in step.
 */
public class PeerModelExample {

    /** Longer than the 50 ms for which the synchronizers batch changes. */
    private static final int BATCH_WAIT = 200;

    public static void main(String[] args) throws InterruptedException {
        PeerModelInitialize.initialize();
        PeerModelManager server = PeerModelManagers.getServerInstance("/example");

        // The client peer: a second endpoint connected to the shared one, with its own manager.
        LocalMessageService clientService = new LocalMessageService();
        clientService.connect((LocalMessageService) MessageServiceFactory.getMessageService());
        PeerModelManagerSyncable client = (PeerModelManagerSyncable) new PeerModelBuilderImpl()
                .newPeerModelManagerInstance();
        CollabPeerSynchronizer clientSynchronizer = new CollabPeerSynchronizer("/example", client, clientService, true);

        server.setSyncEnabled(true);
        client.setSyncEnabled(true);

        PeerNode root = server.setRoot("document", Collections.<String, Object>singletonMap("title", "Notes"));
        root.addChild("page", Collections.<String, Object>singletonMap("number", 1));
        root.addChild("page", Collections.<String, Object>singletonMap("number", 2));
        Thread.sleep(BATCH_WAIT);
        System.out.println("The client's tree:\n" + client.getRoot());

        client.getRoot().setProperty("title", "Notes, edited on the client");
        Thread.sleep(BATCH_WAIT);
        System.out.println("The server's title: " + server.getRoot().getProperty("title"));

        clientSynchronizer.remove();
        PeerModelManagers.setPeerModelBuilder(null);
    }
}
