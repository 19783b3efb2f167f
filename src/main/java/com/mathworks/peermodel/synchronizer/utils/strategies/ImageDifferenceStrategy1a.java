package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Same quadrant split as ImageDifferenceStrategy1, but each row is scanned from the left only up
 * to its first changed pixel, then from the right only down to its last one.
 */
public class ImageDifferenceStrategy1a implements ImageDifferenceStrategy {

	private WritableRaster oldRaster;
	private WritableRaster newRaster;
	private Object oldPixels;
	private Object newPixels;

	@Override
	public void diffImages(BufferedImage oldImage, BufferedImage newImage, Collection<Map<String, Object>> diffs) {
		this.oldRaster = oldImage.getRaster();
		this.newRaster = newImage.getRaster();
		// The pixel buffers of another image type would not fit this one's raster.
		this.oldPixels = null;
		this.newPixels = null;
		
		// Each quadrant is half the width and half the height, e.g. 320x240 for a 640x480 frame. With
		// an odd size the right and bottom quadrants take the extra column or row.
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
		// The loop bounds are computed once instead of at every loop test.
		int endY = height + y;
		int endX = width + x;

		for (int j = y; j < endY; j++) {
			int i = x;

			while (i < endX) {

				if (isPixelChanged(i, j)) {
					different = true;
					xStart = Math.min(xStart, i);
					// The row's last change, found from its right end, moves xEnd.
					int last = endX - 1;
					while (last > i && !isPixelChanged(last, j)) {
						last--;
					}
					xEnd = Math.max(xEnd, last);
					yStart = Math.min(yStart, j);
					yEnd = Math.max(yEnd, j);

					// Leaves the row at its first change; the pixels between the two are not compared.
					break;
				}
				i++;
			}
		}

		if (different) {
			Map<String, Object> diff = new HashMap<String, Object>();
			diff.put("x", xStart);
			diff.put("y", yStart);
			// Width and height count both edge pixels: columns 10 to 12 give width 3.
			diff.put("image", newImage.getSubimage(xStart, yStart, xEnd - xStart + 1, yEnd - yStart + 1));

			diffs.add(diff);
		}
	}

	protected boolean isPixelChanged(int x, int y) {
		// Passing the previous array back lets the raster fill it instead of allocating a new one
		// for each pixel.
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
