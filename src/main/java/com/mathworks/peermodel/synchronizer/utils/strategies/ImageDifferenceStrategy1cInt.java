package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * ImageDifferenceStrategy1c for int RGB and ARGB format images
 */
public class ImageDifferenceStrategy1cInt implements ImageDifferenceStrategy {
	/**
	 * Each element holds one whole packed pixel. These are the images' backing
	 * arrays, not copies.
	 */
	private int[] oldPixels;
	private int[] newPixels;
	private int imageWidth;
	private int imageHeight;
	private int singleRowSize;

	private static final int defaultTileSize = 256;
	private int tileSize = defaultTileSize;


	public ImageDifferenceStrategy1cInt() {
		this(defaultTileSize);
	}

	public ImageDifferenceStrategy1cInt(int tileSize) {
		this.tileSize = tileSize;
	}

	/**
	 * Synchronized on the instance because init fills fields that getDifferences reads, and
	 * ImageDifferenceStrategy1c holds one shared static instance.
	 */
	public synchronized void init(BufferedImage oldImage, BufferedImage newImage) {
		init(oldImage, newImage, tileSize);
	}

	public synchronized void init(BufferedImage oldImage, BufferedImage newImage, int tileSize) {
		// check old and new image dimensions are valid and the same
		if (oldImage.getWidth() != newImage.getWidth()) {
			throw new IllegalArgumentException("old image width " + oldImage.getWidth() + " does not match new " + newImage.getWidth());
		}
		if (oldImage.getHeight() != newImage.getHeight()) {
			throw new IllegalArgumentException("old image height " + oldImage.getHeight() + " does not match new " + newImage.getHeight());
		}
		imageWidth = oldImage.getWidth();
		imageHeight = oldImage.getHeight();
		if (imageWidth <= 0) {
			throw new IllegalArgumentException("Invalid image width " + oldImage.getWidth());
		}
		if (imageHeight <= 0) {
			throw new IllegalArgumentException("Invalid image height " + oldImage.getHeight());
		}
		if (tileSize < 1) {
			throw new IllegalArgumentException("Invalid tile size " + tileSize);
		}
		this.tileSize = tileSize;

		// validate color model
		ColorModel imageModel = newImage.getColorModel();
		// The component count is only checked here. It does not affect indexing, since every pixel
		// is one int.
		if (imageModel.getNumComponents() < 1) {
			throw new IllegalArgumentException("Cannot difference images with " + imageModel.getNumComponents() + " components, only positive");
		}

		// One int per pixel, so the row stride equals the width, e.g. 1000 for a 1000-pixel-wide
		// image.
		singleRowSize = imageWidth;

		// get image data
		int imageType = newImage.getType();
		switch(imageType) {
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
				// INT_RGB and INT_ARGB are backed by DataBufferInt, so these casts hold for them.
				oldPixels = ((DataBufferInt) oldImage.getRaster().getDataBuffer()).getData();
				newPixels = ((DataBufferInt) newImage.getRaster().getDataBuffer()).getData();
				break;
			default:
				throw new IllegalArgumentException("Unsupported image format type " + imageType);
		}

		if (oldPixels == null || newPixels == null || oldPixels.length != newPixels.length) {
			throw new IllegalArgumentException("Could not get image bytes for comparison");
		}
	}

    @Override
    public synchronized void setParameters(Map<String, Object> parameters) {
        if (parameters.containsKey("tileSize")) {
            // A non-Integer value throws ClassCastException and a null value throws
            // NullPointerException. Values below 1 fail only at the next init.
            this.tileSize = (Integer)parameters.get("tileSize");
        }
    }

    @Override
	public synchronized void diffImages(BufferedImage oldImage, BufferedImage newImage, Collection<Map<String, Object>> diffs) {
		// init and gather image data
		init(oldImage, newImage);

		// do the diff
		ArrayList<Rectangle> regions = getDifferences();

		for (int k = 0; k < regions.size(); k++) {
			Rectangle rect = regions.get(k);
			Map<String, Object> diff = new HashMap<String, Object>();
			diff.put("x", rect.left);
			diff.put("y", rect.top);
			diff.put("image", newImage.getSubimage(rect.left, rect.top, rect.width, rect.height));
			diffs.add(diff);
		}
	}

	public synchronized ArrayList<Rectangle> getDifferences() {
		ArrayList<Rectangle> regions = new ArrayList<Rectangle>();

		// Edge tiles are clipped: with the default 256, height 600 gives rows 0, 256 and 512, of
		// heights 256, 256 and 88.
		for (int r = 0; r < imageHeight; r += tileSize) {
			final int rEnd = Math.min(r + tileSize, imageHeight);
			final int height = rEnd - r;

			for (int c = 0; c < imageWidth; c += tileSize) {
				final int cEnd = Math.min(c + tileSize, imageWidth);
				final int width = cEnd - c;

				// diffImages checks for differences from top left to bottom right, short-circuiting as soon as it finds one
				final Rectangle rect;
				if ((rect = diffImages(c, r, width, height)) != null) {
					regions.add(rect);
				}
			}
		}

		return regions;
	}

	private Rectangle diffImages(int x, int y, int w, int h) {
		// basic arg sanity check
		assert(x < imageWidth);
		assert(y < imageHeight);

		final int endY = y + h;
		final int endX = x + w;
		assert(endX <= imageWidth);
		assert(endY <= imageHeight);

		// begin diff
		// rowEnd limits how far past rowStart we might walk to compare row data
		final int rowEnd = w; 
		// rowStart tracks image data for start of each row within the tile
		int r = y; 
		// Example: width 1000, tile at (256, 512) starts at index 512 x 1000 + 256 = 512256.
		int rowStart = y * singleRowSize + x;

		while (r < endY) { // compare row to row for oldPixels to newPixels
			// use rowStart + rowEnd to implicitly scan the entire row within the tile
			int c = rowStart;
			// A change anywhere in a row returns the tile from that row to its bottom. In a tile
			// spanning rows 0 to 255, a first change at row 10 gives top 10 and height 246.
			final int endC = c + rowEnd;

			while (c < endC) {
				// check for a difference
				if (oldPixels[c] != newPixels[c]) {
					// return the difference region as a rectangle in image coordinates
					return new Rectangle(x, r, w, endY - r);					
				}

				c++;
			}
			
			// advance to the next row of the tile
			r++;
			// Moves one whole image row down, keeping the same tile column.
			rowStart += singleRowSize;
		}

		// image tile has no differences, return null
		return null;
	}
}
