package com.mathworks.peermodel.synchronizer.utils.strategies;

/**
 * A changed region of an image, in image coordinates.
 */
public class Rectangle {

    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public Rectangle(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
