package com.mathworks.peermodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

/**
 * Provides the means to manage peer models.<br><br>
 * Peer models are manipulated by sending events to peer nodes.<br><br>
 * The communication of events varies depending on the data servers being used and the methodology<br>
 * being used to communicate between the two applications.
 */
public class PeerModelManagers {

    // Static accessor of builder to generate the peer model instances
    private static volatile PeerModelBuilder builderImpl = null;

    // Map of namespaces to PeerModelManager
    private static final Map<String, ManagerInfo> peerModelManagers = new HashMap<String, ManagerInfo>();

    /**
     * Finds or creates an instance of a PeerModelManager for the given namespace
     * @param namespace The namespace to prefix all info rootAliases with
     * @return The PeerModelManager instance for this namespace
     */
    public static synchronized PeerModelManager getInstance(String namespace) {
        return getInstance(namespace, false);
    }

    /**
     * Only the first call for a namespace uses isClient; later calls return the cached manager
     * whatever flag they pass.
     */
    public static synchronized PeerModelManager getInstance(String namespace, boolean isClient) {
        if ( !isNamespaceValid(namespace) ) {
            throw new IllegalArgumentException("Namespaces must start with /, contain no spaces or *, and not end with /");
        }

        if ( !peerModelManagers.containsKey(namespace) ) {
            // This throws until a builder has been set, but namespaces already cached are still
            // returned without one.
            PeerModelManager peerModelManager = getPeerModelBuilder().newPeerModelManagerInstance();
            PeerSynchronizer peerSynchronizer = PeerSynchronizerFactory.getSynchronizer(namespace, peerModelManager, isClient);
            peerModelManagers.put(namespace, new ManagerInfo(peerModelManager, peerSynchronizer));
        }
        return peerModelManagers.get(namespace).getManager();
    }

    /**
     * Returns an object that provides access to all public <b>send</b> APIs of the PeerModelNode.
     * This is for use by PeerModel TREE nodes EXCLUSIVELY, and SHOULD NEVER BE VISIBLE TO THE PEER!
     * @param namespace The namespace to filter requests by
     * @return PeerModelManager
     */
    public static synchronized PeerModelManager getClientInstance(String namespace) {
        return getInstance(namespace, true);
    }

    /**
     * Returns an object that provides access to all public <b>on</b> APIs of the PeerModelNode.
     * This is for use by PeerModel TREE nodes EXCLUSIVELY, and SHOULD NEVER BE VISIBLE TO THE PEER!
     * @param namespace The namespace to filter requests by
     * @return PeerModelManager
     */
    public static synchronized PeerModelManager getServerInstance(String namespace) {
        return getInstance(namespace, false);
    }

    /**
     * Set the peer model builder implementation.<br><br>
     * This controls the creation of PeerModel instances in all APIs.<br><br>
     * If the supplied builder is 'null', the existing peer model instances will be removed and cleared.
     * @param builder The peer model builder or 'null' to clear the peer model instances
     */
    public static synchronized void setPeerModelBuilder(PeerModelBuilder builder) {
        PeerModelManagers.builderImpl = builder;
        if (builder == null) {
            // Iterates over a copy because cleanup removes entries from the map, which would
            // otherwise break the iteration.
            for (String namespace : new HashSet<String>(peerModelManagers.keySet())) {
                cleanup(namespace);
            }
            peerModelManagers.clear();
        }
    }

    /**
     * Accessor to retrieve peer model builder
     * @return PeerModelBuilder The peer model builder
     */
    private static synchronized PeerModelBuilder getPeerModelBuilder() {
        if ( builderImpl == null) {
            throw new NotImplementedException("Missing peer model builder, please set it first");
        }
        return builderImpl;
    }

    /**
     * Set for clients only. internal
     */
    public static synchronized void setSynchronizer(final Class<? extends PeerSynchronizer> theClass) {
        // Only namespaces created after this call get the new class; cached managers keep their
        // synchronizer.
        PeerSynchronizerFactory.setSynchronizer(theClass);
    }

    public static synchronized void cleanup(final String nameSpace) {
        // Unknown namespaces are ignored, so repeated cleanup of one namespace is harmless.
        if (peerModelManagers.containsKey(nameSpace)) {
            peerModelManagers.remove(nameSpace).destroy();
        }
    }

    private PeerModelManagers() {}

    private static boolean isNamespaceValid(String namespace) {
        // For example "/a/b" passes, while "a", "/a/", "/a b" and "/a*" are rejected.
        return namespace.charAt(0) == '/' && namespace.charAt(namespace.length()-1) != '/' && !namespace.contains(" ") && !namespace.contains("*");
    }
}
