/*
 * Builds the synchronizer for a namespace from a class registered through setSynchronizer. With no
 * class registered, getSynchronizer returns a no-op synchronizer; otherwise it invokes that
 * class's constructor reflectively with the namespace, manager, message service and client flag.
 * Both methods share the static class field and lock on this class, so a registration takes effect
 * for the next getSynchronizer call.
 */
package com.mathworks.peermodel;

import com.mathworks.messageservice.MessageService;
import com.mathworks.messageservice.MessageServiceFactory;

import java.lang.reflect.Constructor;
import java.util.logging.Logger;

/* package */ class PeerSynchronizerFactory {

    static Logger logger = Logger.getLogger(PeerSynchronizerFactory.class.getSimpleName());

    private static volatile Class<? extends PeerSynchronizer> theClass = null;

    /* package */ static synchronized void setSynchronizer(final Class<? extends PeerSynchronizer> c) {
        theClass = c;
    }

    /* package */ static synchronized PeerSynchronizer getSynchronizer(final String namespace, final PeerModelManager peerModelManager, final boolean isClient) {
        // The message service is fetched before the null check, so it is obtained even when the
        // no-op synchronizer is returned.
        final MessageService messageService = MessageServiceFactory.getMessageService();
        try {
            if ( theClass == null ) {
                return new PeerSynchronizerNoImpl();
            }
            // getConstructor finds only a public constructor with exactly these four parameter
            // types; without one, NoSuchMethodException reaches the catch.
            final Constructor constructor = theClass.getConstructor(String.class, PeerModelManagerSyncable.class, MessageService.class, boolean.class);
            return (PeerSynchronizer)constructor.newInstance(namespace, peerModelManager, messageService, isClient);
        } catch (Exception e) {
            // Any failure, including a manager that is not PeerModelManagerSyncable, is logged and
            // thrown on with its cause, so that no manager is kept without its synchronizer.
            logger.warning("Could not create PeerSynchronizer");
            throw new IllegalStateException("Could not create PeerSynchronizer", e);
        }
    }

    static class PeerSynchronizerNoImpl implements PeerSynchronizer {
        public PeerSynchronizerNoImpl() {
        }
        @Override
        public void remove() {}
    }
}
