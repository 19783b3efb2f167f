package com.mathworks.peermodel.synchronizer.utils;

import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy0;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy1c;
import com.mathworks.peermodel.synchronizer.utils.strategies.ImageDifferenceStrategy2;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Calculates image differences to transmit to the client. The strategy behind
 * differencing the images is encapsulated, so different algorithms can be
 * swapped in.
 */
public class ImageDifferencer {

    /**
     * The current strategy, ImageDifferenceStrategy1c by default.
     */
    private static ImageDifferenceStrategy strategy = new ImageDifferenceStrategy1c();

    /**
     * Tell the image transporter to use a different algorithm
     *
     * @param strategy
     *            choose a different algorithm to use. Currently:
     *            <ul>
     *            <li><code>"0"</code> use {@link ImageDifferenceStrategy0}
     *            <li><code>"1"</code> use {@link ImageDifferenceStrategy1}
     *            <li><code>"2"</code> use {@link ImageDifferenceStrategy2}
     *            <li><code>"1c"</code> use {@link ImageDifferenceStrategy1c}
     *            </ul>
     */
    public static void setStrategy(String strategy) {
        // Names are case-sensitive, and a null name throws NullPointerException.
        if (strategy.equals("0")) {
            setStrategyClass(ImageDifferenceStrategy0.class);
        } else if (strategy.equals("1")) {
            setStrategyClass(ImageDifferenceStrategy1.class);
        } else if (strategy.equals("2")) {
            setStrategyClass(ImageDifferenceStrategy2.class);
        } else if (strategy.equals("1c")) {
            setStrategyClass(ImageDifferenceStrategy1c.class);
        } else {
            throw new IllegalArgumentException("Invalid strategy name "
                    + strategy);
        }
    }

    /**
     * Use this method to set a strategies parameters.
     *
     * @param parameters
     *            the parameters for strategies
     */
    public static void setParameters(Map<String, Object> parameters) {
        // The strategy is static and shared by every caller. Parameters go only to the current
        // instance, so switching to a different strategy discards them.
        strategy.setParameters(parameters);
    }

    /**
     * Tell the image publisher to use a new set of strategies
     *
     * @param strategyClass
     *            the new class
     * @throws IllegalStateException
     *             if the strategy class cannot be instantiated or accessed
     */
    private static void setStrategyClass(@SuppressWarnings("rawtypes") Class strategyClass) {
        // if the new class to set is the same as the old, don't be redundant
        if (strategy != null && strategy.getClass().equals(strategyClass)) {
            // Reselecting the current class keeps the existing instance and its parameters.
            return;
        }
        try {
            // Needs an accessible no-argument constructor. Exceptions thrown by that constructor
            // propagate as they are, not as IllegalStateException.
            strategy = (ImageDifferenceStrategy) strategyClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(
                    "Unable to instantiate strategy class");
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access strategy class");
        }
    }

    /**
     * Difference two images with the current strategy
     *
     * @param oldImage
     *            the old image
     * @param newImage
     *            the new image
     * @return a collection of tiles that have changed
     */
    public static Collection<Map<String, Object>> computeImageDifferences(BufferedImage oldImage,
                                                                          BufferedImage newImage) {
        // Types must match because applyImageDifferences builds its result with the old image's
        // type. Sizes are not checked here.
        if (oldImage.getType() != newImage.getType()) {
            throw new IllegalArgumentException("old image type "
                    + oldImage.getType() + " != " + "new image type "
                    + newImage.getType());
        }
        final Collection<Map<String, Object>> diffs = new ArrayList<Map<String, Object>>();

        // The strategy adds its differences to diffs, which always starts empty.
        strategy.diffImages(oldImage, newImage, diffs);

        return diffs;
    }

    /**
     * Apply the differences to the image
     *
     * @param oldImage
     *            The old image
     * @param differences
     *            a list of maps that represent the differences in the image
     * @see computeImageDifferences
     * @return an updated image with the differences added
     */
    public static BufferedImage applyImageDifferences(BufferedImage oldImage,
                                                      Collection<Map<String, Object>> differences) {

        // Create a BufferedImage with known type
        final BufferedImage newImage = new BufferedImage(oldImage.getWidth(),
                oldImage.getHeight(), oldImage.getType());

        // Copy the oldImage into the new one
        final Graphics2D g = newImage.createGraphics();
        // Pixels are replaced, alpha included, rather than blended with what lies under them.
        g.setComposite(AlphaComposite.Src);
        // The old image is copied first and left unmodified. Each diff needs "image" plus Integer
        // "x" and "y", and later tiles overwrite earlier ones where they overlap.
        g.drawImage(oldImage, 0, 0, null);

        // Draw each changed tile at its position
        for (Map<String, Object> diff : differences) {
            g.drawImage((BufferedImage) diff.get("image"),
                    ((Integer) diff.get("x")).intValue(),
                    ((Integer) diff.get("y")).intValue(), null);
        }
        return newImage;
    }

}
