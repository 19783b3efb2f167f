package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * ImageDifferenceStrategy1c for 3-byte BGR and 4-byte ABGR format images
 */
public class ImageDifferenceStrategy1cByte implements ImageDifferenceStrategy {
	/**
	 * Filled by init and read by getDifferences. These are the images' backing arrays, not copies.
	 */
	private byte[] oldBytes;
	private byte[] newBytes;
	private int imageWidth;
	private int imageHeight;
	private int channels;
	/**
	 * Bytes per image row, e.g. 1000 pixels x 3 channels = 3000. Indexing assumes tightly packed
	 * rows starting at offset 0.
	 */
	private int singleRowSize;

	private static final int defaultTileSize = 100;
	private int tileSize = defaultTileSize;


	public ImageDifferenceStrategy1cByte() {
		this(defaultTileSize);
	}

	public ImageDifferenceStrategy1cByte(int tileSize) {
		this.tileSize = tileSize;
	}

	/**
	 * Uses the current tileSize, which setParameters may have changed. Its value is validated only
	 * here.
	 */
	public void init(BufferedImage oldImage, BufferedImage newImage) {
		init(oldImage, newImage, tileSize);
	}

	public void init(BufferedImage oldImage, BufferedImage newImage, int tileSize) {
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

		// set channels
		ColorModel imageModel = newImage.getColorModel();
		if (imageModel.getNumComponents() < 1) {
			throw new IllegalArgumentException("Cannot difference images with " + imageModel.getNumComponents() + " components, only positive");
		}

		// TYPE_3BYTE_BGR has 3 components and TYPE_4BYTE_ABGR has 4, one byte each.
		channels = imageModel.getNumComponents();
		singleRowSize = imageWidth * channels;

		// get image data
		int imageType = newImage.getType();
		switch(imageType) {
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				// Both types are backed by DataBufferByte, so these casts hold for them.
				oldBytes = ((DataBufferByte) oldImage.getRaster().getDataBuffer()).getData();
				newBytes = ((DataBufferByte) newImage.getRaster().getDataBuffer()).getData();
				break;
			default:
				throw new IllegalArgumentException("Unsupported image format type " + imageType);
		}

		if (oldBytes == null || newBytes == null || oldBytes.length != newBytes.length) {
			throw new IllegalArgumentException("Could not get image bytes for comparison");
		}
	}

    @Override
    public void setParameters(Map<String, Object> parameters) {
        if (parameters.containsKey("tileSize")) {
            // A non-Integer value throws ClassCastException and a null value throws
            // NullPointerException. Values below 1 are rejected only at the next init.
            this.tileSize = (Integer)parameters.get("tileSize");
        }
    }

    @Override
	public void diffImages(BufferedImage oldImage, BufferedImage newImage, Collection<Map<String, Object>> diffs) {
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

	/**
	 * Requires a prior init. Before that the dimensions are zero and the result is empty.
	 */
	public ArrayList<Rectangle> getDifferences() {
		ArrayList<Rectangle> regions = new ArrayList<>();

		// Edge tiles are clipped: width 650 with tile 300 gives columns 0, 300 and 600, of widths
		// 300, 300 and 50.
		for (int r = 0; r < imageHeight; r += tileSize) {
			final int rEnd = Math.min(r + tileSize, imageHeight);
			final int height = rEnd - r;

			for (int c = 0; c < imageWidth; c += tileSize) {
				final int cEnd = Math.min(c + tileSize, imageWidth);
				final int width = cEnd - c;

				// diffImages checks for differences from top left to bottom right, short-circuiting as soon as it finds one
				final Rectangle rect;
				// At most one rectangle is added per tile, and it never extends past that tile.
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
		final int rowEnd = w * channels; 
		// rowStart tracks image data for start of each row within the tile
		int r = y; 
		// Example: width 1000, 3 channels, tile at (300, 100) starts at index 100 x 3000 + 300 x 3
		// = 300900.
		int rowStart = y * singleRowSize + x * channels;

		while (r < endY) { // compare row to row for oldBytes to newBytes
			// use rowStart + rowEnd to implicitly scan the entire row within the tile
			int c = rowStart;
			// A change anywhere in a row returns the tile from that row down. In a tile spanning
			// rows 100 to 199, a first change at row 140 gives top 140 and height 60.
			final int endC = c + rowEnd;

			while (c < endC) {
				// check for a difference
				if (oldBytes[c] != newBytes[c]) {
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
