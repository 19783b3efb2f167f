/*
 * Reports every frame as a single change: one entry at (0,0) holding the whole new image, added to
 * diffs without reading the old image.
 */
package com.mathworks.peermodel.synchronizer.utils.strategies;

import com.mathworks.peermodel.synchronizer.utils.ImageDifferenceStrategy;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Default image difference strategy—send the whole frame
 */
public class ImageDifferenceStrategy0 implements ImageDifferenceStrategy {
	@Override
	public void diffImages(BufferedImage oldImage, BufferedImage newImage, Collection<Map<String, Object>> diffs) {
		Map<String, Object> diff = new HashMap<String, Object>();
		// The (0,0) offset places the image at the frame's top-left corner.
		diff.put("x", 0);
		diff.put("y", 0);
		diff.put("image", newImage);
		diffs.add(diff);
	}

    @Override
    public void setParameters(Map<String, Object> parameters) {
        // no parameters for this strategy
    }
}
