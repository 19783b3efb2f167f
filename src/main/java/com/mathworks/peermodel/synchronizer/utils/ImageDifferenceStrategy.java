package com.mathworks.peermodel.synchronizer.utils;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Map;

/**
 * Interface for an algorithm that computes image differences.
 */
public interface ImageDifferenceStrategy {
    /**
     * Convenience method for changing strategy parameters.
     *
     * @param params
     *            all the parameters needed to do the strategy change. These
     *            should be read in and updated in the strategy.
     */
    void setParameters(Map<String, Object> params);

    /**
     * This method performs whatever algorithm is necessary to get the minimum
     * difference between the two images.
     *
     * @param oldImage
     *            the old image
     * @param newImage
     *            the new image
     * @param differences
     *            the collection to store differences inside of
     */
    void diffImages(BufferedImage oldImage, BufferedImage newImage,
                    Collection<Map<String, Object>> differences);
}
