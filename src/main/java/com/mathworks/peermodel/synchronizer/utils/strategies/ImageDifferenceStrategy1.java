package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits the frame into four quadrants and adds at most one bounding box of changed pixels per
 * quadrant. Quadrants with no change add nothing.
 */
public class ImageDifferenceStrategy1 implements ImageDifferenceStrategy {

	private WritableRaster oldRaster;
	private WritableRaster newRaster;
	/**
	 * These are reused as the output buffers of getDataElements, so pixel reads after the first do
	 * not allocate. Each diff starts them anew.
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
		
		// This check runs only when assertions are enabled.
		assert (oldImage.getColorModel().getNumComponents() == newImage.getColorModel().getNumComponents());
		
		// For a 640x480 frame the quadrants are 320x240 at (0,0), (320,0), (0,240) and (320,240).
		// With an odd size the right and bottom quadrants take the extra column or row.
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
		for (int j = y; j < height + y; j++) {
			for (int i = x; i < width + x; i++) {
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
			// include the box we found to be different
			int w = xEnd - xStart + 1;
			int h = yEnd - yStart + 1;
			Map<String, Object> diff = new HashMap<String, Object>();
			diff.put("x", xStart);
			diff.put("y", yStart);
			// getSubimage shares pixel data with newImage, so later writes to newImage show
			// through this diff.
			diff.put("image", newImage.getSubimage(xStart, yStart, w, h));

			diffs.add(diff);
		}
	}

	/**
	 * Compares the raw data elements of one pixel. Their array type follows the raster's transfer
	 * type.
	 */
	protected boolean isPixelChanged(int x, int y) {
		oldPixels = oldRaster.getDataElements(x, y, oldPixels);
		newPixels = newRaster.getDataElements(x, y, newPixels);

		if (oldPixels instanceof byte[]) {
			assert (((byte[]) oldPixels).length == ((byte[]) newPixels).length);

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
