/*
 * Tests ImageDifferencer and its strategies: one side diffs an old and a new image into a
 * collection of maps, and applyImageDifferences paints those maps onto the old image. Each check
 * compares the result with the new image pixel by pixel. The strategy and its parameters are
 * static settings of ImageDifferencer, so any test that changes them relies on the @After method
 * to restore "1c" with tile size 300 for the next one. Images are filled with one opaque color,
 * with a few pixels changed.
 */
package com.mathworks.peermodel.synchronizer.utils;

import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy0;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1a;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1b;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1c;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1cByte;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1cInt;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy2;

import org.junit.After;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ImageDifferencerTest {

    /**
     * Two int-packed and two byte-packed layouts, each with and without alpha.
     */
    private static final int[] TYPES = {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB,
            BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR};

    @After
    public void restoreTheDefaultStrategy() {
        ImageDifferencer.setStrategy("1c");
        ImageDifferencer.setParameters(Collections.<String, Object>singletonMap("tileSize", 300));
    }

    private static BufferedImage image(int type, int width, int height, int... xyArgb) {
        // Every pixel is first filled with opaque 0xff102030. Then each triple (x, y, argb)
        // overwrites one pixel, so image(type, 4, 4, 1, 2, c) differs from the plain fill only at
        // x 1, y 2.
        BufferedImage image = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0xff102030);
            }
        }
        for (int i = 0; i < xyArgb.length; i += 3) {
            image.setRGB(xyArgb[i], xyArgb[i + 1], xyArgb[i + 2]);
        }
        return image;
    }

    private static int[] pixels(BufferedImage image) {
        // getRGB returns one ARGB int per pixel, row by row with a scan width equal to the image
        // width. For layouts without alpha the alpha byte comes back as 0xff, so both sides of a
        // comparison lose the same alpha.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Diffs the pair with the strategy and applies the diffs to the old image. */
    private static void assertRoundTrip(String message, ImageDifferenceStrategy strategy, BufferedImage oldImage,
                                        BufferedImage newImage) {
        Collection<Map<String, Object>> diffs = new ArrayList<Map<String, Object>>();
        strategy.diffImages(oldImage, newImage, diffs);
        BufferedImage applied = ImageDifferencer.applyImageDifferences(oldImage, diffs);
        // The type is compared as well as the pixels, since applying the diffs must keep the old
        // image's layout.
        assertEquals(message, newImage.getType(), applied.getType());
        assertArrayEquals(message, pixels(newImage), pixels(applied));
    }

    @Test
    public void everyStrategyGivesBackTheNewImageForEveryTypeAndSize() {
        for (String name : new String[] {"0", "1", "2", "1c"}) {
            ImageDifferencer.setStrategy(name);
            // The odd size and the non-square size cover widths that may not split evenly and rows
            // that differ from columns.
            for (int[] size : new int[][] {{100, 100}, {101, 101}, {37, 20}}) {
                for (int type : TYPES) {
                    // Changes sit at the last column and row, at the top-right corner as fully
                    // transparent 0x00000000, and at one semi-transparent inner pixel, to reach
                    // every edge.
                    int right = size[0] - 1;
                    int bottom = size[1] - 1;
                    BufferedImage oldImage = image(type, size[0], size[1]);
                    BufferedImage newImage = image(type, size[0], size[1], 10, 10, 0x80ff00ff, right, bottom,
                            0xffff0000, right, 0, 0x00000000, 3, bottom, 0xff00ff00);
                    Collection<Map<String, Object>> diffs = ImageDifferencer.computeImageDifferences(oldImage,
                            newImage);
                    String message = name + " " + type + " " + size[0] + "x" + size[1];
                    assertArrayEquals(message, pixels(newImage),
                            pixels(ImageDifferencer.applyImageDifferences(oldImage, diffs)));
                }
            }
        }
    }

    @Test
    public void badNamesAndImagesOfDifferentTypesThrow() {
        try {
            // "3" is not one of the accepted names.
            ImageDifferencer.setStrategy("3");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Images of different types cannot be diffed.
            ImageDifferencer.computeImageDifferences(image(BufferedImage.TYPE_INT_RGB, 4, 4),
                    image(BufferedImage.TYPE_INT_ARGB, 4, 4));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theTileSizeSetsTheTilesOfStrategy1c() {
        for (int type : TYPES) {
            BufferedImage oldImage = image(type, 100, 100);
            BufferedImage newImage = image(type, 100, 100, 5, 5, 0xffff0000, 95, 95, 0xffff0000);
            // With the default tile size of 300, a 100×100 image is one tile, so changes at (5,5)
            // and (95,95) make one diff.
            assertEquals(1, ImageDifferencer.computeImageDifferences(oldImage, newImage).size());
            // With 10-pixel tiles, the two changes fall into tiles (0,0) and (9,9), giving two
            // diffs, each no wider than a tile.
            ImageDifferencer.setParameters(Collections.<String, Object>singletonMap("tileSize", 10));
            Collection<Map<String, Object>> diffs = ImageDifferencer.computeImageDifferences(oldImage, newImage);
            assertEquals(2, diffs.size());
            for (Map<String, Object> diff : diffs) {
                assertTrue(((BufferedImage) diff.get("image")).getWidth() <= 10);
            }
            // Reset inside the loop so that each type starts again from one tile.
            ImageDifferencer.setParameters(Collections.<String, Object>singletonMap("tileSize", 300));
        }
    }

    @Test
    public void theStrategyClassesWorkOnTheirOwn() {
        // These five strategies all get the same three changes at the two opposite corners and one
        // inner pixel.
        List<ImageDifferenceStrategy> any = new ArrayList<ImageDifferenceStrategy>();
        any.add(new ImageDifferenceStrategy0());
        any.add(new ImageDifferenceStrategy1());
        any.add(new ImageDifferenceStrategy1b());
        any.add(new ImageDifferenceStrategy1c());
        any.add(new ImageDifferenceStrategy2());
        for (ImageDifferenceStrategy strategy : any) {
            for (int type : TYPES) {
                assertRoundTrip(strategy.getClass().getSimpleName() + " " + type, strategy, image(type, 51, 33),
                        image(type, 51, 33, 0, 0, 0xff000000, 50, 32, 0xffffffff, 20, 5, 0xff00ff00));
            }
        }
        for (int type : TYPES) {
            // 1a gets its changes in the lower right of the image.
            assertRoundTrip("1a " + type, new ImageDifferenceStrategy1a(), image(type, 51, 33),
                    image(type, 51, 33, 40, 30, 0xffffffff, 45, 30, 0xff00ff00, 30, 31, 0xff0000ff));
        }
        // The Int and Byte variants are each given one layout that matches their name.
        assertRoundTrip("1cInt", new ImageDifferenceStrategy1cInt(), image(BufferedImage.TYPE_INT_ARGB, 300, 20),
                image(BufferedImage.TYPE_INT_ARGB, 300, 20, 299, 19, 0x12345678));
        assertRoundTrip("1cByte", new ImageDifferenceStrategy1cByte(),
                image(BufferedImage.TYPE_3BYTE_BGR, 300, 20),
                image(BufferedImage.TYPE_3BYTE_BGR, 300, 20, 299, 19, 0xff345678));
        try {
            // Images of different widths cannot be diffed by this strategy.
            new ImageDifferenceStrategy1cInt().diffImages(image(BufferedImage.TYPE_INT_RGB, 4, 4),
                    image(BufferedImage.TYPE_INT_RGB, 5, 4), new ArrayList<Map<String, Object>>());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
