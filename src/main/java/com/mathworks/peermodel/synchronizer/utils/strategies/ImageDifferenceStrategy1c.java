/*
 * Checks that both images have the same type, then hands the diff to an int-array or byte-array
 * strategy chosen by that type, each created with a tile size of 300. Any other type throws
 * IllegalArgumentException.
 */
package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Map;

/**
 * Tile-based bounding boxes approach, dispatching to a byte or int implementation by image type.
 */
public class ImageDifferenceStrategy1c implements ImageDifferenceStrategy {
    private final static int TILE_SIZE = 300;
	/**
	 * Static, so every instance of this class shares these two strategies and any state they keep.
	 */
	private static ImageDifferenceStrategy byteStrategy = new ImageDifferenceStrategy1cByte(TILE_SIZE);
    private static ImageDifferenceStrategy intStrategy = new ImageDifferenceStrategy1cInt(TILE_SIZE);

	@Override
	public void diffImages(BufferedImage oldImage, BufferedImage newImage, Collection<Map<String, Object>> diffs) {
		// check old and new image types are the same
		if (oldImage.getType() != newImage.getType()) {
			throw new IllegalArgumentException("old image type " + oldImage.getType() + " != " + newImage.getType());
		}

		switch (newImage.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
                intStrategy.diffImages(oldImage, newImage, diffs);
                break;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
                byteStrategy.diffImages(oldImage, newImage, diffs);
                break;
            default:
			throw new IllegalArgumentException("Unsupported image type " + oldImage.getType());
		}
	}

    @Override
    public void setParameters(Map<String, Object> parameters) {
        // Both receive the map, so a tileSize entry changes the tile size of both shared
        // strategies for all instances.
        byteStrategy.setParameters(parameters);
        intStrategy.setParameters(parameters);
    }
}
