package com.selnolia.jspresourcer;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Reads an image's pixel size through AWT. The constructor waits until the toolkit reports it,
 * and throws IllegalArgumentException for an image that can't be read.
 */
public class ImageReference implements ImageObserver {
    private int    m_width      = -1;
    private int    m_height     = -1;
    private String m_imageName  = null;
    private Image  image        = null;

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    public String getName() {
        return m_imageName;
    }

    /**
     * Always returns false, so the toolkit sends no further updates for this image.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
	    boolean widthAvailable = ((infoflags & ImageObserver.WIDTH) != 0);
	    boolean heightAvailable = ((infoflags & ImageObserver.HEIGHT) != 0);

	    if (widthAvailable) {
            m_width = width;
	    }

	    if (heightAvailable) {
            m_height = height;
	    }

	    if (widthAvailable && heightAvailable) {
		    return false;
	    }

	    return false;
    }

    public ImageReference(String imagePath) {
        Frame frame = new Frame();
        int width = -1;
        int height = -1;

        // The stored name keeps its leading "/", so a SRC only matches when it contains "/name".
        // A plain file name, or a path with '\' separators, gets the "/" too.
        String path = imagePath.replace('\\', '/');
        m_imageName = "/" + path.substring(path.lastIndexOf("/") + 1);
        frame.addNotify();
        new MediaTracker(frame);

        image = Toolkit.getDefaultToolkit().getImage(imagePath);

        /* wait until the size is known, or the toolkit has failed to read the image */
        do {
            width = image.getWidth(this);
            height = image.getHeight(this);
        } while (((width == -1) || (height == -1)) &&
                 ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) & (ImageObserver.ERROR | ImageObserver.ABORT)) == 0));
        frame.dispose();
        if ((width == -1) || (height == -1))
            throw new IllegalArgumentException("Cannot read image '" + imagePath + "'");
        m_width = width;
        m_height = height;
    }
}
