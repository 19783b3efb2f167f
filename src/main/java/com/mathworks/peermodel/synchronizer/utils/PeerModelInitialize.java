package com.mathworks.peermodel.synchronizer.utils;

import com.mathworks.messageservice.MessageService;
import com.mathworks.messageservice.MessageServiceFactory;
import com.mathworks.messageservice.json.JSONCustomConverters;
import com.mathworks.peermodel.PeerModelBuilderImpl;
import com.mathworks.peermodel.PeerModelManagers;
import com.mathworks.peermodel.pageddata.PagedDataFactory;
import com.mathworks.peermodel.pageddata.impl.PagedDataImpl;
import com.mathworks.peermodel.synchronizer.CollabPeerSynchronizer;

/**
 * Initialize the PeerModel and MessageService frameworks.
 */
public class PeerModelInitialize {
    /**
     * Initialize the PeerModel, MessageService, and PagedDataFactory for the
     * PeerModel Impl and the PagedDataImpl respectively, and register the
     * ClientPagedDataJSONConverter if the messageService is of the correct type
     */

    public static void initialize() {

        // The paged-data class is set to PagedDataImpl, the same class the converter below is
        // registered for and deserializes into.
        PeerModelManagers.setPeerModelBuilder(new PeerModelBuilderImpl());
        PeerModelManagers.setSynchronizer(CollabPeerSynchronizer.class);
        PagedDataFactory.setPagedDataClass(PagedDataImpl.class);
        MessageService messageService = MessageServiceFactory
                .getMessageService();

        // The converter is registered only if the service supports custom converters. Otherwise
        // setup still completes, and the failure is reported only on standard output.
        if (messageService instanceof JSONCustomConverters) {
            ((JSONCustomConverters) messageService).registerConverter(
                    PagedDataImpl.class, "pagedData",
                    new ClientPagedDataJSONConverter());
        } else {
            System.out
                    .println("Error registering the PagedDataImpl converter, some functionality lost.");

        }

    }
}
