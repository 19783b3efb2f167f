package com.mathworks.peermodel.events;

/**
 * An event about a peer node, as PeerNodeListener receives it.
 */
public interface PeerNodeEvent extends Event {
}
