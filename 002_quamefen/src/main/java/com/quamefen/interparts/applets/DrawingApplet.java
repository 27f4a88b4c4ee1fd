/*
 * Loads an image file from a URL given as an applet parameter, passes its bytes through HSfinder,
 * and has Toolbox produce the decoded pixels into this applet, which acts as its own ImageConsumer
 * through a small inner forwarding class. init reads the parameters, start downloads the file and
 * starts production, the setDimensions and setPixels callbacks fill origPixels, and imageComplete
 * may shrink, contrast and smooth those pixels before setting loadingFinished. paint then scales
 * origPixels into a MemoryImageSource-backed viewport the size of the applet and pads it with
 * white. The error and loadingFinished flags are written by the consumer callbacks and read by
 * paint to choose what to show.
 */
package com.quamefen.interparts.applets;

import com.quamefen.interparts.imageview.HSfinder;
import com.quamefen.interparts.imageview.PixelTools;
import com.quamefen.util.Toolbox;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * <p>
 * This component draws an Image read with HSFinder. Accepts image URL from parameter "url".
* </p* <p>Example follows:
 * 
 * <blockquote>
 * <pre>
 * &lt;applet code=com.quamefen.interparts.applets.DrawingApplet.class codebase=.&gt;
 * &lt;param name=url value=/hobby/map/inverness.hs&gt;
 * &lt;param name=x value=0&gt;
 * &lt;param name=y value=0&gt;
 * &lt;param name=contrast value=0&gt;
 * &lt;param name=cThreshold value=250&gt;
 * &lt;param name=smooth value=false&gt;
* &lt;param name=factor value=0&gt;
 * &lt;/applet&gt;
 * </pre>
 * </blockquote>
 * </p>
*/
public class DrawingApplet extends Applet implements ImageConsumer {

	private static final long serialVersionUID = -8976750194062097709L;
        /**
         * Treats each int as 0xRRGGBB; with no alpha mask every pixel is drawn opaque, so the
         * viewport array can hold plain RGB values.
         */
        private DirectColorModel colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);
// width of displayed img
        private int origImgW, scaledImgW;
// height of displayed img
        private int origImgH, scaledImgH;
// size of displayed image
        private int origImgWH;
// scaling factor for displayed image
        private float factor;
// scaling factor as read in init
        private float initialFactor;
// initial scrolling position
        private int x = 0;
        /**
         * x and y are the top-left corner, in scaled-image pixels, of the window shown when the
         * scaled image is larger than the applet; setDimensions resets both to 0 when factor is 0.
         */
        private int y = 0;
// image
        private URL imgURL;
        /**
         * Created once in paint from mis, so after mis.newPixels() it shows whatever
         * viewportPixels currently holds.
         */
        private Image viewportImg;
        private MemoryImageSource mis = null;
// error status
        private boolean error = false;
// loading status
        private boolean loadingFinished = false;
// pixel array of transformed image data
        private int viewportPixels[] = null;
        /**
         * Decoded image in row-major order, origImgW ints per row; allocated in setDimensions,
         * filled by setPixels and possibly replaced by a reduced copy in imageComplete.
         */
        private int origPixels[] = null;
// values for contrast modification
        private int contrast = 0;
        private int cThreshold = 250;
// smooth image
        private boolean smooth = false;
// Image data as byte[]
        private byte imageData[];
// HSFinder to read th data
        private HSfinder hsfinder;
// to draw only after completely loaded
        private ImageConsumerRedirector imgConsRedir;
/**
 * Initialize the applet
 * @see Applet#start()
* @see Applet#stop()
* @see Applet#init()
*/
        public DrawingApplet() {
// to draw only after completely loaded
                imgConsRedir = null;
        }

        /**
         * Resets the image state and reads the parameters; each parse has its own try, so a
         * missing or non-numeric parameter only leaves that one field at its default and the rest
         * are still read.
         */
        public void init() {
                System.out.println("DrawingApplet initializing..");
                origImgW = -1;
                origImgH = -1;
                imgURL = null;
                mis = null;
                viewportPixels = null;
                viewportImg = null;
                //defaults
                try {
                        x = Integer.parseInt(getParameter("x"));
                } catch (Exception e) {
                }
                try {
                        y = Integer.parseInt(getParameter("y"));
                } catch (Exception e) {
                }
                try {
                        contrast = Integer.parseInt(getParameter("contrast"));
                } catch (Exception e) {
                }
                try {
                        cThreshold = Integer.parseInt(getParameter("cThreshold"));
                } catch (Exception e) {
                }
                try {
                        // Only the exact string true enables smoothing; anything else, including a
                        // missing parameter, gives false.
                        smooth = ("true".equals(getParameter("smooth")));
                } catch (Exception e) {
                }
                try {
                        // A missing or unparsable factor falls back to 1, the original size; an
                        // explicit 0 is kept and makes setDimensions fit the image to the applet.
                        factor = (new Float(getParameter("factor"))).floatValue();
                } catch (Exception e) {
                        factor = 1;
                }
                initialFactor = factor;
                try {
                        // The value is tried as an absolute URL first; if that fails it is
                        // resolved against the page's document base, so relative paths work. If
                        // both attempts fail, imgURL stays null.
                        imgURL = new URL(getParameter("url"));
                } catch (MalformedURLException mue) {
                        try {
                                imgURL = new URL(getDocumentBase(), getParameter("url"));
                        } catch (MalformedURLException mue2) {
                                System.err.println("cannot load image: malformed url");
                        }
                } catch (NullPointerException npe) {
                        System.err.println("cannot load image: no url specified");
                }

        }
/**
 * Start the applet
 * @see Applet#stop()
* @see Applet#destroy()
* @see Applet#init()
*/
        public void start() {
                // Runs the whole download on the calling thread: the file is read into memory,
                // HSfinder.readFile turns it into imageData, and only then is image production
                // started with the redirector as consumer.
                URL u = imgURL;
                factor = initialFactor;
                if (u == null) {
                        error = true;
                        repaint();
                        return;
                }
                // A fresh redirector for each start; any callbacks it receives are forwarded to
                // this applet while its target is set.
                imgConsRedir = new ImageConsumerRedirector(this);
                InputStream imageStream = null;
                int position = 0;
                boolean eof = false;
                int value = 0;
                // The time measured covers both the download and the HSfinder step, and it is
                // printed even when reading failed.
                long timestart = System.currentTimeMillis();
                long timeend;
                byte fileData[] = new byte[1];
// read the file from net
                try {
                        imageStream = u.openStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Reads one byte at a time until read() returns -1, collecting everything
                        // in the ByteArrayOutputStream.
                        while (!eof) {
                                value = imageStream.read();
                                if (value == -1) {
                                        eof = true;
                                } else {
                                        baos.write(value);
                                        position++;
                                }
                        }
                        imageStream.close();
                        fileData = baos.toByteArray();
// Read the File into HSFinder to get a byte[]
                        hsfinder = new HSfinder(fileData);
                        // The result of readFile, not the raw file bytes, is what gets handed to
                        // Toolbox below.
                        imageData = hsfinder.readFile();
                } catch (IOException e) {
                        // On an IOException the trace is printed and imageData keeps its previous
                        // value, which is still passed on below.
                        e.printStackTrace();
                } finally {
                        if (imageStream != null) {
                                try {
                                        imageStream.close();
                                } catch (IOException ioe) {
                                }
                        }
                }

                timeend = System.currentTimeMillis();
                System.out.println("File read in: " + (timeend - timestart) + " ms");

// construct an instance of this class as ImageConsumer for the data
// image will be send to this stage and then to the applet implementing imageComplete

                try {
                        // Any failure while starting production is logged and sets error, so
                        // paint shows the error message.
                        Toolbox.startImageProduction(u, imageData, imgConsRedir);
                } catch (MalformedURLException mue) {
                        System.err.println("Not a valid URL: " + imgURL);
                        error = true;
                        repaint();
                } catch (InvocationTargetException ite) {
                        System.err.println("Invocation Target Exception loading image " + imgURL + " " + ite.getTargetException());
                        error = true;
                        repaint();
                } catch (Throwable t) {
                        System.err.println("Could not load raster image " + imgURL);
                        error = true;
                        repaint();
                }
        }
/**
 * Stop the applet
 * @see Applet#destroy()
* @see Applet#start()
* @see Applet#init()
*/
        public void stop() {
                // Drops the pixel arrays and the viewport image. Because viewportPixels becomes
                // null, the next ready paint builds a new array, MemoryImageSource and image.
                loadingFinished = false;
                viewportPixels = null;
                origPixels = null;
                if (viewportImg != null) {
                        viewportImg.flush();
                }
                viewportImg = null;
                mis = null;
        }
/**
 * Paint the components for this applet
 * @param g The graphics to paint with
*/
        public void paint(Graphics g) {
                // Three display states: error set by imageComplete, the image once loadingFinished
                // is true, or the loading message.
                if (error) {
                        g.drawString("Error - could not load image.", 20, 20);
                } else if (loadingFinished) {
                        // The viewport is sized from the applet's current size; the array,
                        // MemoryImageSource and image are built on the first ready paint and then
                        // reused.
                        int sw = getSize().width;
                        int sh = getSize().height;
// create viewport if it doesn't exist yet (occurs once)
                        if (viewportPixels == null) {
// create image sized array
                                viewportPixels = new int[sw * sh];
                                mis = new MemoryImageSource(sw, sh, colorModel, viewportPixels, 0, sw);
                                // Animated mode lets mis.newPixels() below push later changes in
                                // viewportPixels into viewportImg without creating a new image.
                                mis.setAnimated(true);
                                viewportImg = createImage(mis);
                        }
// reset viewportImg
                        PixelTools.fillRect(viewportPixels, sw, 0xffffffff, 0, 0, sw, sh);
// fill viewport
                        if (sw >= scaledImgW && sh >= scaledImgH) {
                                // The whole scaled image fits in the applet, so it is scaled into
                                // the top-left corner and x, y are ignored. The strips beyond it
                                // are whitened: for example, a 300x200 image in a 400x300 applet
                                // leaves a 100-column strip on the right and a 100-row strip at
                                // the bottom.
                                PixelTools.scaleImage(origPixels, origImgW, origImgH, viewportPixels, sw, scaledImgW, scaledImgH);
                                if (sw > scaledImgW) {
                                        PixelTools.fillRect(viewportPixels, sw, 0xffffffff, scaledImgW, 0, sw - scaledImgW, sh);
                                }
                                if (sh > scaledImgH) {
                                        PixelTools.fillRect(viewportPixels, sw, 0xffffffff, 0, scaledImgH, sw, sh - scaledImgH);
                                }
                        } else {
                                // The scaled image is larger than the applet in at least one
                                // direction, so only the sw by sh window starting at x, y is
                                // drawn; any side where the image is still smaller is padded white
                                // as above.
                                PixelTools.scaleArea(origPixels, origImgW, origImgH, viewportPixels, 0, sw, scaledImgW, scaledImgH, x, y, sw, sh);
                                if (sw > scaledImgW) {
                                        PixelTools.fillRect(viewportPixels, sw, 0xffffffff, scaledImgW, 0, sw - scaledImgW, sh);
                                }
                                if (sh > scaledImgH) {
                                        PixelTools.fillRect(viewportPixels, sw, 0xffffffff, 0, scaledImgH, sw, sh - scaledImgH);
                                }
                        }
// update the image
                        mis.newPixels();
                        g.drawImage(viewportImg, 0, 0, null);
                } else {
// notice that we are loading the image
                        g.drawString("Loading image...", 20, 20);
                        g.drawString("If this text does not get replaced, Java might not have enough memory.", 20, 40);
                        g.drawString("See documentation for details.", 20, 60);
                }
        }
        /**
         * Called when production ends. Any status other than the two done codes, such as an error
         * or an abort, sets error unless loading already finished. On success, origPixels is
         * post-processed once and loadingFinished lets paint draw; repaint runs in both cases.
         */
        public void imageComplete(int status) {
                if (status != ImageConsumer.SINGLEFRAMEDONE &&
                        status != ImageConsumer.STATICIMAGEDONE) {
                        if (!loadingFinished) {
                                error = true;
                        }
                } else {
                        // For factors below 0.5 the pixels are first reduced by 2, or by 4 below
                        // 0.25, so each paint scales a smaller array. scaledImgW and scaledImgH,
                        // fixed in setDimensions, stay as they are. Example: 1000x800 at factor
                        // 0.2 becomes 250x200 here and is still drawn at 200x160. A factor of 0,
                        // which means fit to the applet, skips this step.
                        if (factor != 0 && factor < 0.5f) {
                                int minBy = factor < 0.25f ? 4 : 2;
                                int halfW = origImgW / minBy;
                                int halfH = origImgH / minBy;
                                int halfWH = halfW * halfH;
                                int halfPixels[] = new int[halfWH];
                                PixelTools.scaleImage(origPixels, origImgW, origImgH, halfPixels, halfW, halfW, halfH);
                                origImgWH = halfWH;
                                origImgW = halfW;
                                origImgH = halfH;
                                origPixels = halfPixels;
                                factor /= minBy;
                        }
                        // Contrast runs before smoothing, and both work on the possibly reduced
                        // pixels.
                        if (contrast != 0) {
                                PixelTools.contrastImage(origPixels, cThreshold, contrast);
                        }
                        if (smooth) {
                                PixelTools.smoothImage(origPixels, origImgW);
                        }
                        // Set only after all processing, so paint draws the finished pixels.
                        loadingFinished = true;
                }

                repaint();
        }
        public void setColorModel(ColorModel model) {
        }
        /**
         * Called before any pixels arrive. It allocates origPixels filled with -1, which is opaque
         * white under the default RGB model, so areas never delivered stay white; it also fixes
         * the target size scaledImgW x scaledImgH.
         */
        public void setDimensions(int w, int h) {
                origImgH = h;
                origImgW = w;
                origImgWH = w * h;
                origPixels = new int[origImgWH];
                for (int j = origImgWH - 1; j >= 0; --j) {
                        origPixels[j] = -1;
                }
                // A nonzero factor scales both sides and rounds: 1000x800 at 0.3 gives 300x240.
                // With factor 0 the image is fitted to the applet keeping its aspect ratio:
                // 800x400 (ratio 2.0) in a 400x300 applet (ratio 1.33) is bound by width and
                // becomes 400x200.
                if (factor != 0) {
                        scaledImgW = Math.round(w * factor);
                        scaledImgH = Math.round(h * factor);
                } else {
                        float o_w_h = ((float) origImgW) / origImgH;
                        float t_w_h =
                                ((float) getSize().width) / getSize().height;
                        if (o_w_h > t_w_h) {
                                scaledImgW = getSize().width;
                                scaledImgH = (int) (scaledImgW / o_w_h);
                        } else {
                                scaledImgH = getSize().height;
                                scaledImgW = (int) (scaledImgH * o_w_h);
                        }
                        // A fitted image is no larger than the applet, so the scroll position is
                        // cleared.
                        x = 0;
                        y = 0;
                }
        }
        public void setProperties(Hashtable props) {
        }
        public void setHints(int hintflags) {
        }
        /**
         * Follows the same two paths as the int overload below, for byte pixel data.
         */
        public void setPixels(int x, int y, int w, int h,
                ColorModel m, byte p[], int off, int scansize) {
                if (h > 1 && p.length - off >= origImgWH) {
                        if (m instanceof DirectColorModel &&
                                m.getRGB(-1) == -1) {
                                for (int i = 0; i < origImgWH; ++i) {
                                        origPixels[i] = m.getRGB(p[off + i] & 0xff);
                                }
                        } else {
                                for (int i = 0; i < origImgWH; ++i) {
                                        origPixels[i] = m.getRGB(p[off + i]);
                                }
                        }
                } else {
                        int oOff = y * origImgW + x;
                        for (int i = w - 1; i >= 0; --i) {
                                int rgb = m.getRGB(p[i]);
                                for (int idx = oOff + i, j = 0; j < h; ++j) {
                                        origPixels[idx] = rgb;
                                        idx += origImgW;
                                }
                        }
                }
        }
        /**
         * Handles two delivery patterns. If several rows arrive and p holds at least a whole image
         * from off, the whole image is taken at once, whatever x, y, w and h are. Otherwise the w
         * values at the start of p are converted with m, and each is written down its column for h
         * rows starting at (x, y).
         */
        public void setPixels(int x, int y, int w, int h,
                ColorModel m, int p[], int off, int scansize) {
                if (h > 1 && p.length - off >= origImgWH) {
                        // Values are copied unchanged only for a direct model that maps an
                        // all-ones pixel to -1; any other model converts every pixel through
                        // getRGB.
                        if (m instanceof DirectColorModel &&
                                m.getRGB(-1) == -1) {
                                System.arraycopy(p, off, origPixels, 0, origImgWH);
                        } else {
                                for (int i = 0; i < origImgWH; ++i) {
                                        origPixels[i] = m.getRGB(p[off + i]);
                                }
                        }
                } else {
                        // Index of (x, y) in the row-major array: x=10, y=2 with origImgW=100
                        // gives 210. Each inner step adds origImgW to move one row down.
                        int oOff = y * origImgW + x;
                        for (int i = w - 1; i >= 0; --i) {
                                int rgb = m.getRGB(p[i]);
                                for (int idx = oOff + i, j = 0; j < h; ++j) {
                                        origPixels[idx] = rgb;
                                        idx += origImgW;
                                }
                        }
                }
        }

        /**
         * Stands between the image producer and the applet: every ImageConsumer call is forwarded
         * while redirect is set, and after stopProduction all further calls are silently dropped.
         */
        class ImageConsumerRedirector implements ImageConsumer {
                private ImageConsumer redirect;

                public ImageConsumerRedirector(ImageConsumer ic) {
                        redirect = ic;
                }
                public void stopProduction() {
                        redirect = null;
                }

                public void imageComplete(int status) {
                        if (redirect != null) {
                                redirect.imageComplete(status);
                        }
                }
                public void setColorModel(ColorModel model) {
                        if (redirect != null) {
                                redirect.setColorModel(model);
                        }
                }
                public void setDimensions(int width, int height) {
                        if (redirect != null) {
                                redirect.setDimensions(width, height);
                        }
                }
                public void setHints(int hintflags) {
                        if (redirect != null) {
                                redirect.setHints(hintflags);
                        }
                }
                public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] p, int o, int s) {
                        if (redirect != null) {
                                redirect.setPixels(x, y, w, h, m, p, o, s);
                        }
                }
                public void setPixels(int x, int y, int w, int h, ColorModel m, int[] p, int o, int s) {
                        if (redirect != null) {
                                redirect.setPixels(x, y, w, h, m, p, o, s);
                        }
                }
                public void setProperties(Hashtable props) {
                        if (redirect != null) {
                                redirect.setProperties(props);
                        }
                }
        }
}
