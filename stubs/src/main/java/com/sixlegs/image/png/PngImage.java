/*
 * Stand-in for the PNG decoder of a library that no registry serves: an ImageProducer for a PNG
 * (or any image javax.imageio reads) that hands the decoding to javax.imageio.
 */
package com.sixlegs.image.png;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class PngImage implements ImageProducer {

	private URL url;
	private InputStream inputStream;
	private ImageProducer source;

	public PngImage(URL url) {
		this.url = url;
	}

	public PngImage(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/** Decoding here is done at once, so progressive display has nothing to change. */
	public static void setProgressiveDisplay(boolean progressive) {
	}

	/** Decoded images stay with their producer, so there is nothing to flush. */
	public static void setFlushAfterNextProduction(boolean flush) {
	}

	private synchronized ImageProducer source() {
		if (source == null) {
			try {
				source = (url != null ? ImageIO.read(url) : ImageIO.read(inputStream)).getSource();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read image " + url, e);
			} catch (NullPointerException e) {
				throw new IllegalStateException("No image in " + url, e);
			}
		}
		return source;
	}

	public void addConsumer(ImageConsumer consumer) {
		source().addConsumer(consumer);
	}

	public boolean isConsumer(ImageConsumer consumer) {
		return source().isConsumer(consumer);
	}

	public void removeConsumer(ImageConsumer consumer) {
		source().removeConsumer(consumer);
	}

	public void startProduction(ImageConsumer consumer) {
		source().startProduction(consumer);
	}

	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		source().requestTopDownLeftRightResend(consumer);
	}
}
