/*
 * Acts as a switchable gate in front of an ImageConsumer: a producer can keep calling it, and each
 * callback passes through unchanged while the target is set. The target is assigned only in the
 * constructor, so once stopProduction clears it the redirector stays silent for good.
 */
package com.quamefen.interparts.imageview;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

// This class redirects imageConsumer functions to the real Consumer
// until stopProduction() is called.

@SuppressWarnings(value = {"rawtypes"})
class ImageConsumerRedirector implements ImageConsumer {

    // Null means stopped; each callback checks it and drops the call.
    private ImageConsumer redirect = null;

    public ImageConsumerRedirector(ImageConsumer ic) {
        this.redirect = ic;
    }

    // After this, later callbacks, including imageComplete, never reach the wrapped consumer.
    public void stopProduction() {
        redirect = null;
    }

    @Override
    public void imageComplete(int status) {
        if (redirect != null) {
            redirect.imageComplete(status);
        }
    }

    @Override
    public void setColorModel(ColorModel colorModel) {
        if (redirect != null) {
            redirect.setColorModel(colorModel);
        }
    }

    @Override
    public void setDimensions(int width, int height) {
        if (redirect != null) {
            redirect.setDimensions(width, height);
        }
    }

    @Override
    public void setHints(int hintflags) {
        if (redirect != null) {
            redirect.setHints(hintflags);
        }
    }

    // Both setPixels overloads hand over the caller's array, offset and scansize as given.
    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel colorModel, byte[] bytes, int offset, int scansize) {
        if (redirect != null) {
            redirect.setPixels(x, y, w, h, colorModel, bytes, offset, scansize);
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel colorModel, int[] ints, int offset, int scansize) {
        if (redirect != null) {
            redirect.setPixels(x, y, w, h, colorModel, ints, offset, scansize);
        }
    }

    @Override
    public void setProperties(Hashtable hashtable) {
        if (redirect != null) {
            redirect.setProperties(hashtable);
        }
    }

}
