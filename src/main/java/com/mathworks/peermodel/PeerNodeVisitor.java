package com.mathworks.peermodel;

/**
 * Visits each node of a subtree, see PeerNode.accept.
 */
public interface PeerNodeVisitor {

    void visit(PeerNode node);

    /**
     * A visitor that stops the walk by returning true.
     */
    interface Cancellable {

        boolean visit(PeerNode node);
    }
}
