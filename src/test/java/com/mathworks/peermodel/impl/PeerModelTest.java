package com.mathworks.peermodel.impl;

import com.mathworks.peermodel.PeerModelBuilderImpl;
import com.mathworks.peermodel.PeerModelManager;
import com.mathworks.peermodel.PeerNode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PeerModelTest {

    private final PeerModelManager manager = new PeerModelBuilderImpl().newPeerModelManagerInstance();

    @Test
    public void buildsATreeAndReadsItBack() {
        PeerNode root = manager.setRoot("root");
        PeerNode child = root.addChild("child");
        child.setProperty("name", "a");

        assertSame(child, manager.getById(child.getId()));
        assertSame(root, child.getParent());
        assertEquals("a", manager.getRoot().getChild(0).getProperty("name"));
    }
}
