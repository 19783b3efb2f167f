package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-call state in fields and reuses pixel buffers within a diff, so one instance must not
 * run two diffs at once.
 */
public class ImageDifferenceStrategy2 implements ImageDifferenceStrategy
{

	private static final double SHRINK_THRESHOLD = 0.25;
	/**
	 * With depth checked after shrinking, only depths 0 and 1 split, so one diff yields at most
	 * four regions.
	 */
	private static final int MAX_DEPTH = 1;

	private Collection<Map<String, Object>> diffs;
	private BufferedImage newImage;
	private Raster oldRaster;
	private Raster newRaster;

	private Object oldPixels = null;
	private Object newPixels = null;



	@Override
	public void diffImages(BufferedImage oldImage, BufferedImage newImage, Collection<Map<String, Object>> diffs)
	{
		this.diffs = diffs;

		oldRaster = oldImage.getRaster();

		this.newImage = newImage;
		newRaster = newImage.getRaster();
		// The pixel buffers of another image type would not fit this one's raster.
		oldPixels = null;
		newPixels = null;

		// Bounds come from the old image, so the new image must be at least as large or pixel
		// reads go out of range.
		divideAndShrink(new Tile(0, 0, oldImage.getWidth(), oldImage.getHeight()), 0, 0);
	}



	@Override
	public void setParameters(Map<String, Object> parameters)
	{ }



	/** Represent a rectangular region as 4 numbers, used internally during screen
	 * differencing.
	 */
	private static class Tile
	{
		public final int i, j, w, h;

		public Tile(int i, int j, int w, int h)
		{
			this.i = i;
			this.j = j;
			this.w = w;
			this.h = h;
		}

		@Override
		public String toString()
		{
			return "{i:" + i + ",j:" + j + ",w:" + w + ",h:" + h + "}";
		}
	}



	/** Recursively divide a region in two then shrink the two subdivided regions
	 * to minimum bounding box.
	 *
	 * @param tile region to consider
	 * @param lastShrinkage amount of shrinkage applied by the caller; must be
	 *                      provided to implement logic re when to terminate region
	 *                      dividing.
	 * @param depth current recursion depth
	 */
	protected void divideAndShrink(Tile tile, double lastShrinkage, int depth)
	{
		Tile newTile = shrinkTile(tile);

		if (newTile == null)
		{
			return;
		}

		// Fraction of the tile still holding changes: a 100x100 tile shrunk to 40x30 gives 0.12.
		double shrinkage = (double) (newTile.w * newTile.h) / (tile.w * tile.h);

		// The top call passes 0, so the first level always splits unless shrinking removed little
		// twice in a row.
		if ((shrinkage > SHRINK_THRESHOLD && lastShrinkage > SHRINK_THRESHOLD) || depth > MAX_DEPTH)
		{
			addTileImage(tile);
			return;
		}

		// Shrinkage is good, so bisect the newTile
		int w1 = newTile.w / 2;
		int h1 = newTile.h / 2;
		// Odd sizes give the extra pixel to the second half: 7 splits into 3 and 4.
		int w2 = newTile.w - newTile.w / 2;
		int h2 = newTile.h - newTile.h / 2;


		if (depth % 2 == 0)
		{
			// Even depth splits into top/bottom halves
			divideAndShrink(new Tile(newTile.i, newTile.j,	newTile.w, h1), shrinkage, depth + 1);
			divideAndShrink(new Tile(newTile.i, newTile.j + h1, newTile.w, h2), shrinkage, depth + 1);
		}
		else
		{
			// Odd depth splits into side-by-side halves
			divideAndShrink(new Tile(newTile.i, newTile.j,	w1, newTile.h), shrinkage, depth + 1);
			divideAndShrink(new Tile(newTile.i + w1, newTile.j, w2, newTile.h), shrinkage, depth + 1);
		}
	}


	
	protected boolean isPixelChanged(int x, int y)
	{
		// Passing the previous array back lets the raster refill it instead of allocating per
		// pixel.
		oldPixels = oldRaster.getDataElements(x, y, oldPixels);
		newPixels = newRaster.getDataElements(x, y, newPixels);

		if (oldPixels instanceof byte[])
		{
			for (int i = 0; i < ((byte[])oldPixels).length; ++i)
			{
				if (((byte[])oldPixels)[i] != ((byte[])newPixels)[i])
				{
					return true;
				}
			}
		}
		else if (oldPixels instanceof int[])
		{
			for (int i = 0; i < ((int[])oldPixels).length; ++i)
			{
				if (((int[])oldPixels)[i] != ((int[])newPixels)[i])
				{
					return true;
				}
			}
		}
		else
		{
			// Rasters with other transfer types, such as short[], are not supported.
			throw new IllegalStateException("pixel data format something other than int[] or byte[]");
		}

		return false;
	}



	/** If the top and/or bottom and/or left and/or right edges of a region contain
	 * no changes, shrink the region by slicing off the unchanged border.
	 *
	 * @param tile region to shrink
	 * @return shrunk region, or null if no changes detected within input region
	 */
	protected Tile shrinkTile(Tile tile)
	{
		// -1 marks an edge not yet found and also stops each outer scan.
		int newI = -1;
		int newJ = -1;
		int newW = -1;
		int newH = -1;


		// Shrink top edge
		for (int j = tile.j; j < tile.j + tile.h && newJ < 0; ++j)
		{
			for (int i = tile.i; i < tile.i + tile.w; ++i)
			{
				if (isPixelChanged(i, j))
				{
					newJ = j;
					break;
				}
			}
		}

		if (newJ < 0)
		{
			return null;
		}


		// Shrink bottom edge
		for (int j = tile.j + tile.h - 1; j >= newJ && newH < 0; --j)
		{
			for (int i = tile.i; i < tile.i + tile.w; ++i)
			{
				if (isPixelChanged(i, j))
				{
					newH = j - newJ + 1;
					break;
				}
			}
		}

		if (newH < 0)
		{
			return null;
		}


		// Shrink left edge
		for (int i = tile.i; i < tile.i + tile.w && newI < 0; ++i)
		{
			// Left and right scans cover only the rows kept by the vertical shrink.
			for (int j = newJ; j < newJ + newH; ++j)
			{
				if (isPixelChanged(i, j))
				{
					newI = i;
					break;
				}
			}
		}

		if (newI < 0)
		{
			return null;
		}

		// Shrink right edge
		for (int i = tile.i + tile.w - 1; i >= newI && newW < 0; --i)
		{
			for (int j = newJ; j < newJ + newH; ++j)
			{
				if (isPixelChanged(i, j))
				{
					newW = i - newI + 1;
					break;
				}
			}
		}

		if (newW < 0)
		{
			return null;
		}

		return new Tile(newI, newJ, newW, newH);
	}



	/** Adds an image diff to the stored list of changes.
	 *
	 * @param tile - region to include in change
	 */
	protected void addTileImage(Tile tile)
	{
		if (tile.w > 0 && tile.h > 0)
		{
			Map <String,Object> diff = new HashMap<>();

			diff.put("x", tile.i);
			diff.put("y", tile.j);
			// The subimage shares pixel data with the new image.
			diff.put("image", newImage.getSubimage(tile.i, tile.j, tile.w, tile.h));
			diffs.add(diff);
		}
	}

}
