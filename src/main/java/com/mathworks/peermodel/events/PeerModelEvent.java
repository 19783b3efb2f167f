package com.mathworks.peermodel.events;

/**
 * An event about a peer model, as PeerModelListener receives it.
 */
public interface PeerModelEvent extends Event {
}
