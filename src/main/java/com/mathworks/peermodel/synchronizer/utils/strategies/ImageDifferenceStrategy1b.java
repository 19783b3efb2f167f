/*
 * Compares old and new frames pixel by pixel in four quarters and adds to diffs one entry per
 * quarter that changed, so each call adds zero to four entries. The public diffImages stores both
 * rasters and clears the pixel buffers. The private diffImages then calls isPixelChanged for every
 * pixel of a quarter. isPixelChanged reads those fields, so it works only after the public method
 * has set them.
 */
package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ImageDifferenceStrategy1b implements ImageDifferenceStrategy {

	private WritableRaster oldRaster;
	private WritableRaster newRaster;
	/**
	 * Reused across calls to getDataElements, so each read fills the same array.
	 */
	private Object oldPixels;
	private Object newPixels;

	@Override
	public void diffImages(BufferedImage oldImage, BufferedImage newImage, Collection<Map<String, Object>> diffs) {
		this.oldRaster = oldImage.getRaster();
		this.newRaster = newImage.getRaster();
		// The pixel buffers of another image type would not fit this one's raster.
		this.oldPixels = null;
		this.newPixels = null;
		
		diffImages(newImage, 0, 0, newImage.getWidth() / 2, newImage.getHeight() / 2, diffs);
		diffImages(newImage, newImage.getWidth() / 2, 0, newImage.getWidth() - newImage.getWidth() / 2, newImage.getHeight() / 2, diffs);
		diffImages(newImage, 0, newImage.getHeight() / 2, newImage.getWidth() / 2, newImage.getHeight() - newImage.getHeight() / 2, diffs);
		diffImages(newImage, newImage.getWidth() / 2, newImage.getHeight() / 2, newImage.getWidth() - newImage.getWidth() / 2, newImage.getHeight() - newImage.getHeight() / 2, diffs);
	}

    @Override
    public void setParameters(Map<String, Object> parameters) {
        // no parameters for this strategy
    }

    private void diffImages(BufferedImage newImage, int x, int y, int width, int height, Collection<Map<String, Object>> diffs) {
		int xStart = width;
		int yStart = height;
		int xEnd = x;
		int yEnd = y;

		boolean different = false;
		int endY = height + y;
		int endX = width + x;

		for (int j = y; j < endY; j++) {
			for (int i = x; i < endX; i++) {
				if (isPixelChanged(i, j)) {
					different = true;
					xStart = Math.min(xStart, i);
					xEnd = Math.max(xEnd, i);
					yStart = Math.min(yStart, j);
					yEnd = Math.max(yEnd, j);
				}
			}
		}

		if (different) {
			Map<String, Object> diff = new HashMap<String, Object>();
			diff.put("x", xStart);
			diff.put("y", yStart);
			// Changes at (10,5) and (40,20) in the top-left quarter give a 31x16 subimage with its
			// corner at (10,5). The end coordinates are inclusive, hence the +1.
			diff.put("image", newImage.getSubimage(xStart, yStart, xEnd - xStart + 1, yEnd - yStart + 1));
			diffs.add(diff);
		}
	}

	/**
	 * Returns true at the first element that differs. getDataElements gives one pixel as an array
	 * of the raster's transfer type; byte[] and int[] are handled, and any other type throws.
	 */
	protected boolean isPixelChanged(int x, int y) {
		oldPixels = oldRaster.getDataElements(x, y, oldPixels);
		newPixels = newRaster.getDataElements(x, y, newPixels);

		if (oldPixels instanceof byte[]) {
			for (int i = 0; i < ((byte[]) oldPixels).length; i++) {
				if (((byte[]) oldPixels)[i] != ((byte[]) newPixels)[i]) {
					return true;
				}
			}
		} else if (oldPixels instanceof int[]) {
			for (int i = 0; i < ((int[]) oldPixels).length; i++) {
				if (((int[]) oldPixels)[i] != ((int[]) newPixels)[i]) {
					return true;
				}
			}
		} else {
			throw new IllegalStateException("pixel data format something other than int[] or byte[]");
		}

		return false;
	}
}
