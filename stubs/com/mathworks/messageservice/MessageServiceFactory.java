/*
 * Stand-in for the outside message service: hands out this process's endpoint.
 */
package com.mathworks.messageservice;

/**
 * Gives the endpoint that this process shares.
 */
public class MessageServiceFactory {

    private static final LocalMessageService messageService = new LocalMessageService();

    public static MessageService getMessageService() {
        return messageService;
    }

    private MessageServiceFactory() {}
}
