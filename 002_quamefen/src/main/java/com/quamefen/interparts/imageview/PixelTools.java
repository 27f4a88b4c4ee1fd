/*
 * Draws, scales and filters images held as packed RGB ints in row-major arrays, where pixel (x,y)
 * sits at y*width+x, and writes results in place. Whole-image scaling goes through scaleImage and
 * clip-window scaling through smartScale. Both reach scaleArea, which builds each destination row
 * with scaleLine using Bresenham-style integer and remainder stepping and caches the last two
 * scaled source rows. The 1-bit variants pass no source array to bilevelScale, so their image must
 * reach it through init1BitImage first. Convolution, smoothing and contrast rewrite channels in
 * place, and most writers leave the alpha byte zero.
 */
package com.quamefen.interparts.imageview;

import java.awt.Color;

/**
 * Contains various image and bitmap processing tools. 
 * Has a rather bloated public interface.
 *
 */
public class PixelTools {

	/**
	 * Colour constants are opaque ARGB ints; scaleLine writes RED and BLUE where a source index
	 * falls outside the source array.
	 */
	public static final int WHITE = 0xffffffff;
	public static final int RED = 0xffff0000;
	public static final int GREEN = 0xff00ff00;
	public static final int BLUE = 0xff0000ff;
	public static final int NULL = 0xfe000000;
	
	/**
	 * The masks keep each channel at its own bit position, so callers sum and divide channel
	 * values without shifting them down, then mask again.
	 */
	private static final int RED_MASK = 0xff0000;
	private static final int GREEN_MASK = 0x00ff00;
	private static final int BLUE_MASK = 0x0000ff;

	
	/**
	 * Every 1-bit method here shares this one static instance, and none of them passes a source
	 * array to it.
	 */
	public static BilevelScale bilevelScale = new BilevelScale();
	
	
	
	// Various Methods
	
	public static final void init1BitImage( byte[] biLevelImageData, int w, int h ) {
		bilevelScale.init( biLevelImageData, w, h );
	}
	
	public static final void drawRect( final int[] buffer, final int bWidth, final int color, 
		int x, int y, int w, int h ) {
		// Height comes from integer division, so a trailing partial row is ignored.
		final int bHeight = buffer.length/bWidth;
		// nothing to draw
		if( x>bWidth ) return;
		if( y>bHeight ) return;
		// An edge whose side gets clipped is not drawn, so a rectangle hanging off the buffer
		// shows open sides rather than an edge drawn at the border.
		boolean drawV1=true, drawV2=true;
		// clip x, w
		if( x<0 ) { w=w+x; x=0; drawV1 = false; }
		// Example: bWidth=100, x=95, w=10 gives w=5 and drawV2=false, so the right edge past the
		// buffer is dropped.
		if( bWidth < (x+w) ) { w=bWidth-x; drawV2 = false; } 
		boolean drawH1=true, drawH2=true;
		// clip y, h
		if( y<0 ) { h=h+y; y=0; drawH1 = false; }
		if( bHeight < (y+h) ) { h=bHeight-y;  drawH2 = false; }
		// anything to draw after clipping?
		if( w<=0 || h<=0 ) return;
		int i, j, h1, h2, rLen;
		// precalculate loop variables
		h1=(y+h-1)*bWidth;
		h2=y*bWidth;
		i = x+w;
		for(j=x; j<i; j++) {
			if( drawH1 ) buffer[h2+j] = color; /* top */
			if( drawH2 ) buffer[h1+j] = color; /* bottom */
		}
		// h2 and i are reused here as the end row and the rightmost column for the vertical edges.
		h2=y+h;
		i=x+w-1;
		rLen=y*bWidth;
		for(j=y; j<h2; j++) {
			if( drawV1 ) buffer[rLen+x] = color; /* left */
			if( drawV2 ) buffer[rLen+i] = color; /* right */
			rLen+=bWidth;
		}
	}
	
	/**
	 * Blends the colour toward white by transparency: 1 gives the full colour, 0 gives white.
	 */
	public static final void drawSemiTransparentRect( final int[] buffer, final int bWidth, final int color, 
	int x, int y, int w, int h, float transparency ) {
		final int bHeight = buffer.length/bWidth;
		
		Color c = new Color( color );
		if( transparency>1.0f ) transparency=1.0f;
		int r = (int)c.getRed();
		int g = (int)c.getGreen();
		int b = (int)c.getBlue();
		// Example: pure red with transparency 0.25 gives nr=255 and ng=nb=(int)191.25=191.
		int nr = (int)(transparency*r + (1.0f-transparency)*255);
		int ng = (int)(transparency*g + (1.0f-transparency)*255);
		int nb = (int)(transparency*b + (1.0f-transparency)*255);
		c = new Color( nr, ng, nb );
		final int alphaC = c.getRGB();
		// draw the translucent rectangle
		for( int i=0; i<w; i++ ) {
			for( int j=0; j<h; j++ ) {
				// only pixels inside of the buffer are drawn
				if( y+j<=-1 || y+j>=bHeight || x+i<=-1 || x+i>=bWidth ) continue;
				final Color cc = new Color( buffer[(y+j)*bWidth + x+i] );
				// Only light pixels, with all channels above 178, take the tint, so darker content
				// inside the rectangle stays unchanged.
				if( cc.getBlue()>178 && cc.getGreen()>178 && cc.getRed()>178 ) {
					buffer[(y+j)*bWidth + x+i] = alphaC;
				}
			}
		}
		// The outline is drawn last in the untinted colour so the border stays solid.
		drawRect( buffer, bWidth, color, x, y, w, h );
	}
	
	/**
	 * Nothing is clipped, so the rectangle must lie inside the buffer: one too wide spills into
	 * the next row, and one past the end makes arraycopy throw.
	 */
	public static final void fillRect( final int[] buffer, final int bWidth, final int color, int x, int y, int w, int h ) {
		final int[] colors = new int[w];
		int beg = y*bWidth + x;
		for(int j=w-1; j>=0; j--) {
			colors[j] = color;
		}
		for(int i=0; i<h; i++) {
			System.arraycopy( colors, 0, buffer, beg, w );
			beg+=bWidth;
		}
	}
	
	public static final void semiTransRect(final int[] pixels,	final int bWidth,
	final int color, int x, int y, int w, int h, final float transparency ) 
	{
		// Each channel is scaled in place: result = pixel*(1-t) + color*t. Example with t=0.5, red
		// over white: red gives 0xff0000*0.5+0x7f0000, masked to 0xfe0000; green and blue give
		// 0x7f, so the result is 0xfe7f7f with the alpha byte cleared.
		float rInc = (int) ((color & RED_MASK) * transparency) & RED_MASK;
		float gInc = (int) ((color & GREEN_MASK) * transparency) & GREEN_MASK;
		float bInc = (int) ((color & BLUE_MASK) * transparency) & BLUE_MASK;
		
		final float _transparency = 1.0f - transparency;
		int beg = y*bWidth + x;
		// This step moves from the end of one rectangle row to its start on the next row.
		int bInc2 = bWidth - w;
		
		for(int i=h-1; i>=0; i--) {
			for(int j=w-1; j>=0; j--) {
				int px = pixels[beg];
				
				pixels[beg++] = (int) ((px & RED_MASK) * _transparency + rInc) & RED_MASK
					| (int) ((px & GREEN_MASK) * _transparency + gInc) & GREEN_MASK
					| (int) ((px & BLUE_MASK) * _transparency + bInc) & BLUE_MASK;
			}
			beg+=bInc2;
		}
	}
	
	public static final void smartScale1Bit( final byte[] src, final int srcWidth, final int srcHeight, 
	final int[] dst, final int scaleWidth, final int scaleHeight, 
	int oldClipX, int oldClipY, int clipX, int clipY, int clipWidth, int clipHeight )
	{
		// Rescales the whole clip window through bilevelScale into dst from index 0, with rows
		// clipWidth apart.
		bilevelScale.scaleArea( dst, 0, clipWidth, scaleWidth, scaleHeight, clipX, clipY, clipWidth, clipHeight );
	}
	
	/**
	 * dst holds the previously scaled clip window. When the window scrolls, the pixels still
	 * visible are moved within dst and only the exposed bands are rescaled. Example: clipWidth=100
	 * moving from clipX 0 to 30 copies columns 30..99 of each row to 0..69, then scales the
	 * 30-pixel strip at dstIndex 70.
	 */
	public static final void smartScale( final int[] src, final int srcWidth, final int srcHeight, 
	final int[] dst, final int scaleWidth, final int scaleHeight, 
	int oldClipX, int oldClipY, int clipX, int clipY, int clipWidth, int clipHeight )
	{
		// nothing to be done if the clip did not move
		if( clipX==oldClipX && clipY==oldClipY ) return;
		int i;
		// The unclamped width stays the row stride, because the layout of dst does not change when
		// the window is clamped at the right edge.
		int dstWidth = clipWidth;
		if( clipX+clipWidth > scaleWidth ) clipWidth=scaleWidth-clipX;
		if( clipY+clipHeight > scaleHeight ) clipHeight=scaleHeight-clipY;
		int copyFromX, copyFromY, copyToX, copyToY, copyWidth, copyHeight;
		copyFromX=copyToX=copyFromY=copyToY=0;
		copyWidth=clipWidth;
		copyHeight=clipHeight;
		if( clipX>oldClipX ) {
			copyFromX=clipX-oldClipX;
			copyWidth-=copyFromX;
		} else if( clipX<oldClipX ) {
			copyToX=oldClipX-clipX;
			copyWidth-=copyToX;
		}
		int oldIndex=copyFromX;
		int newIndex=copyToX;
		if( clipY>oldClipY ) {
			copyFromY=clipY-oldClipY;
			copyHeight-=copyFromY;
			// On a downward move copyToY is still 0, so rows move up from copyFromY to the top,
			// processed top first so no source row is overwritten before it is read.
			oldIndex+=copyFromY*dstWidth;
			newIndex+=copyToY*dstWidth;
			for(i=0; i<copyHeight; i++) {
				if( copyWidth>=0 ) {
					System.arraycopy( dst, oldIndex, dst, newIndex, copyWidth );
				}
				oldIndex+=dstWidth;
				newIndex+=dstWidth;
			}
		} else if( clipY<oldClipY ) {
			copyToY=oldClipY-clipY;
			copyHeight-=copyToY;
			// On an upward move rows are copied bottom first. Example: clipHeight=50 moved up 10
			// gives copyHeight=40, and rows 39..0 go to 49..10 before the lower targets could
			// clobber unread rows.
			oldIndex+=(copyHeight-1)*dstWidth;
			newIndex+=(clipHeight-1)*dstWidth;
			for(i=copyHeight-1; i>=0; i--) {
				// copyWidth goes negative when the window moved sideways by more than its width,
				// and arraycopy rejects a negative length.
				if( copyWidth>=0 ) {
					System.arraycopy( dst, oldIndex, dst, newIndex, copyWidth );
				}
				oldIndex-=dstWidth;
				newIndex-=dstWidth;
			}
		} else {
			for(i=0; i<copyHeight; i++) {
				if( copyWidth>=0 ) {
					System.arraycopy( dst, oldIndex, dst, newIndex, copyWidth );
				}
				oldIndex+=dstWidth;
				newIndex+=dstWidth;
			}
		}
		// nothing was kept when the window moved vertically by more than its height
		if( copyHeight<0 ) copyHeight=0;
		int dstIndex;
		// scale area outside of new band
		if( clipY!=oldClipY ) {
			// A downward move exposes a band at the bottom, starting copyHeight rows into dst and
			// copyHeight rows further down the image; an upward move exposes one at the top from
			// index 0.
			dstIndex=0;
			if( clipY>oldClipY ) {
				dstIndex+=copyHeight*dstWidth;
				clipY+=copyHeight;
			}
			scaleArea( src, srcWidth, srcHeight, dst, 
				dstIndex, dstWidth, scaleWidth, scaleHeight, 
				clipX, clipY, clipWidth, clipHeight-copyHeight );
			// clipY is restored so the horizontal band below is scaled over the full window
			// height, including the corner already done.
			if( clipY>oldClipY ) clipY-=copyHeight;
			if( clipX!=oldClipX ) {
				dstIndex=0;
				if( clipX>oldClipX ) {
					dstIndex+=copyWidth;
					clipX+=copyWidth;
				}
				scaleArea( src, srcWidth, srcHeight, dst, 
					dstIndex, dstWidth, scaleWidth, scaleHeight, 
					clipX, clipY, clipWidth-copyWidth, clipHeight );
			}
		} else if( clipX!=oldClipX ) {
			dstIndex=0;
			// dstIndex doubles as the column offset added to clipX for the exposed strip.
			if( clipX>oldClipX ) dstIndex+=copyWidth;
			scaleArea( src, srcWidth, srcHeight, dst, 
				dstIndex, dstWidth, scaleWidth, scaleHeight, 
				clipX+dstIndex, clipY, clipWidth-copyWidth, clipHeight );
		}
	}
	
	public static final void scaleArea1Bit( final byte[] src, final int srcWidth, final int srcHeight, 
	final int[] dst, int dstIndex, final int dstWidth, final int scaleWidth, final int scaleHeight, 
	final int clipX, final int clipY, final int clipWidth, final int clipHeight ) 
	{
		bilevelScale.scaleArea(dst, dstIndex, dstWidth, scaleWidth, scaleHeight, clipX, clipY, clipWidth, clipHeight );
	}
	
	public static final void scaleArea( final int[] src, final int srcWidth, final int srcHeight, 
	final int[] dst, int dstIndex, final int dstWidth, final int scaleWidth, final int scaleHeight, 
	final int clipX, final int clipY, final int clipWidth, final int clipHeight ) 
	{
		int i;
		// Rows step through the source by intPart rows plus one extra whenever error reaches
		// scaleHeight. Example: srcHeight=300, scaleHeight=200 gives intPart=1 row and
		// fracPart=100, so source rows 0,1,3,4,6 are used.
		int pixelCount = (scaleHeight<clipHeight)? scaleHeight : clipHeight;
		int intPart = (srcHeight/scaleHeight )*srcWidth;
		int fracPart = srcHeight%scaleHeight;
		int mid = scaleHeight>>>1; 
		if(scaleHeight < srcHeight) {
			// When shrinking, mid becomes 2*scaleHeight-srcHeight (100 in the example above); rows
			// whose error is at least mid are averaged with the source row below.
			mid = scaleHeight+(int)(1.0*(scaleHeight-srcHeight));
		}
		// The starting error and srcY are taken from clipY, so a window starting mid-image steps
		// roughly as a full scale would at that row.
		int error = (clipY*fracPart)%scaleHeight;
		int srcX = (int) (((float)clipX/(float)scaleWidth)*srcWidth);
		int srcY = (int) (((float)clipY/(float)scaleHeight)*(srcHeight));
		int srcIndex = srcWidth*srcY;
		int prvSrcIndex = -1;
		int prvSrcIndex2 = -1;

		// horizontal scaling constants
		int lIntPart = srcWidth/scaleWidth;
		int lFracPart = srcWidth%scaleWidth;
		int lE = (clipX*lFracPart)%scaleWidth;
		int lNPix = (scaleWidth < clipWidth)? scaleWidth : clipWidth;
		int lMid = scaleWidth>>>1; 
		if( scaleWidth < srcWidth ) {
			lMid = scaleWidth+(int)(1.0*(scaleWidth-srcWidth));
		}
		// in case of overlapping with the right edge skip the last n pixels
		int lSkip = 0;
		if( clipWidth+clipX>=scaleWidth ) {
			// When enlarging and the window touches the right edge, the last lSkip pixels repeat
			// the final source pixel rather than stepping past the row. Example: srcWidth=100,
			// scaleWidth=400 gives 400/200+1=3.
			lSkip = (scaleWidth < srcWidth)? 0 : scaleWidth/(srcWidth<<1)+1;
			if( lSkip>clipWidth ) lSkip=clipWidth;
		}
		
		// line buffers
		int[] line = new int[clipWidth];
		int[] line2 = new int[clipWidth];
		
		int skip=0;
		if( clipHeight+clipY>=scaleHeight ) {
			// The same rule holds for rows at the bottom edge; those skip rows are filled after
			// the loop.
			skip = (scaleHeight < srcHeight)? 0 : scaleHeight/(srcHeight<<1)+1;
			if( skip>clipHeight ) skip=clipHeight;
		}
		
		for( pixelCount-=skip; pixelCount-->0; ) {
			// draw src line using line cache
			if(srcIndex != prvSrcIndex ) {
				// use cached line if available
				if(srcIndex == prvSrcIndex2) {
					// line2 already holds the raw scaled row below from the previous blend, so
					// swapping reuses it instead of scaling it again.
					int[] tmpLine = line;
					line=line2;
					line2=tmpLine;
				// otherwise draw the line
				} else {
					scaleLine( src, srcIndex, srcX, line, 
						scaleWidth, lIntPart, lFracPart, lE, lNPix, lMid, lSkip );
				}
				prvSrcIndex = srcIndex;
			}
			// If the previous destination row blended the same pair, line still holds that
			// average, because srcIndex did not change and line was not redrawn.
			if(error >= mid && prvSrcIndex2 != (srcIndex + srcWidth) ) {
				scaleLine( src, srcIndex + srcWidth, srcX, line2, 
					scaleWidth, lIntPart, lFracPart, lE, lNPix, lMid, lSkip );
				for( i=0; i<clipWidth; i++ ) {
					// per channel average of both lines
					int c1 = line[i];
					int c2 = line2[i];
					// Per-channel floor average with no carry between channels: the low bit of
					// each channel is cleared from the xor before the shift. Example: 0x03 and
					// 0x01 give (2>>>1)+1 = 2.
					line[i] = ((((c1 ^ c2) & (0xfe<<16 | 0xfe<<8 | 0xfe)) >>> 1) + (c1 & c2));
				}
				prvSrcIndex2 = srcIndex + srcWidth;
			}
			if( dstIndex<=dst.length ) System.arraycopy( line, 0, dst, dstIndex, clipWidth );
			dstIndex+=dstWidth;
			
			srcIndex+=intPart;
			error += fracPart;
			if( error>=scaleHeight ) {
				error-=scaleHeight;
				srcIndex+=srcWidth;
			}
		}
		// redraw the last line only if it is not the cached one
		if( skip>0 && srcIndex!=prvSrcIndex) {
			// draw line
			scaleLine( src, srcIndex, srcX, line, 
				scaleWidth, lIntPart, lFracPart, lE, lNPix, lMid, lSkip );
		}
		// in case of rounding we may have logical space at the bottom of the scaled image
		// copy bottom line
		for( ; skip-->0; ) {
			// The final source row fills the skipped bottom rows.
			System.arraycopy( line, 0, dst, dstIndex, clipWidth );
			dstIndex+=dstWidth;
		}
	}
	
	// scale a single line in an image using Bresenham's algorithm
	private static final void scaleLine( final int[] src, final int srcBase, final int srcX, 
		final int[] dst, 
		final int scaleWidth, final int intPart, final int fracPart, int error, 
		// draw n pixels
		int nPix,
		// number of pixels at the end of the line filled with the last source pixel
		final int mid, int skipLast
	) 
	{
		// Columns use the same stepping as rows. Example: srcWidth=100, scaleWidth=400 gives
		// intPart=0, fracPart=100 and mid=200, so each source pixel yields two copies and then two
		// pixels averaged with its right neighbour.
		int srcIndex = srcBase+srcX;
		int dstIndex=0, pixel, pixel2;
		for( nPix-=skipLast; nPix-->0; ) {
			if( srcIndex>=0 && srcIndex < src.length ) {
				pixel = src[srcIndex];
				// blend with the next pixel unless at the end of the source
				if( error>=mid && srcIndex < src.length-1 ) {
					pixel2 = src[srcIndex+1];
					pixel = (((pixel ^ pixel2) & (0xfefefe)) >>> 1) + (pixel & pixel2);
				}
			} else {
				// red rectangle for border
				pixel = RED; 
			}
			dst[dstIndex++]=pixel;
			srcIndex+=intPart;
			error += fracPart;
			if( error>=scaleWidth ) {
				error-=scaleWidth;
				srcIndex++;
			}
		}
		// draw end of line, pixels from skipLast variable
		if( srcIndex>=0 && srcIndex < src.length ) {
			pixel = src[srcIndex];
		} else {
			// blue rectangle for border
			pixel = BLUE;
		}
		for( ; skipLast-->0; ) {
			dst[dstIndex++]=pixel;
		}
	}
	
	// scale entire 1 bit array image
	public static final void scaleImage1Bit( final byte[] src, final int srcWidth, final int srcHeight, 
	final int[] dst, final int dstScanLine, final int dstWidth, final int dstHeight ) 
	{
		bilevelScale.scaleArea(dst, dstScanLine, dstWidth, dstHeight);
	}
	
	// scale entire image
	// above 50% of the source width use area scaling, otherwise average the source pixels
	public static final void scaleImage( final int[] src, final int srcWidth, final int srcHeight, 
		final int[] dst, final int dstScanLine, final int dstWidth, final int dstHeight) {
		// Only width decides: 1000 to 600 (0.6) uses scaleArea with blending, while 1000 to 400
		// (0.4) averages whole blocks of source pixels.
		if((float)dstWidth/(float)srcWidth > 0.5f) {
			scaleArea( src, srcWidth, srcHeight, 
				dst, 0, dstScanLine, dstWidth, dstHeight, 
				0, 0, dstWidth, dstHeight);
		} else {
			scaleDownImage( src, srcWidth, srcHeight, dst, dstScanLine, dstWidth, dstHeight );
		}
	}
	
	private static final void scaleDownImage( final int[] src, final int srcWidth, final int srcHeight, 
		final int[] dst, final int dstScanLine, final int dstWidth, final int dstHeight) 
	{
		// Each destination row averages srcLines source rows, intPart or intPart+1. Example: 1000
		// rows to 300 gives intPart=3 and fracPart=100, so every third row after the first takes 4
		// lines.
		int intPart = srcHeight/dstHeight;
		int fracPart = srcHeight%dstHeight;
		// image horizontal scaling variables
		int srcIdx=0;
		int error=0;
		int i, r, g, b;
		// Holds up to intPart+1 horizontally reduced rows, the most any destination row uses.
		int c, lines[] = new int[(intPart+1)*dstWidth];
		int lIntPart = srcWidth/dstWidth;
		int lFracPart = srcWidth%dstWidth; 
		int dstIdx=0, row, j, k, linesBase, srcLines;
		
		// for all destination lines
		for(row=dstHeight-1; row>=0; row--) {
			// source lines per destination line
			srcLines = intPart;
			if( error>=dstHeight ) {
				error-=dstHeight;
				srcLines++;
			}
			// scale necessary lines
			linesBase = 0;
			for(i=srcLines-1; i>=0; i--) {
				scaleDownLine( src, srcIdx, lines, linesBase, dstWidth, lIntPart, lFracPart );
				// The source index advances a full row, whatever number of pixels scaleDownLine
				// consumed.
				srcIdx+=srcWidth;
				linesBase+=dstWidth;
			}
			// average results line by line
			for(i=0; i<dstWidth; i++) {
				r=g=b=0;
				// average column value
				for(k=i,j=0; j<srcLines; j++,k+=dstWidth) {
					c = lines[k];
					r += (c & RED_MASK);
					g += (c & GREEN_MASK);
					b += (c & BLUE_MASK);
				}
				// Channel sums are divided at their bit position and masked, which drops remainder
				// bits that spill into the lower channel; alpha ends up zero.
				dst[dstIdx+i] = (r/srcLines) & RED_MASK | 
					(g/srcLines) & GREEN_MASK | (b/srcLines) & BLUE_MASK;
			}
			error += fracPart;
			dstIdx+=dstScanLine;
		}
	}

	private static final void scaleDownLine( final int[] src, final int srcBase, 
		final int[] dst, int dstBase, final int dstWidth, 
		final int intPart, final int fracPart )
	{
		int k, r, g, b;
		int srcIdx=srcBase, dstIdx=dstWidth-1;
		int error=0, srcPixels, tmp;
		
		for( ; dstIdx>=0; dstIdx-- ) {
			// Each destination pixel averages intPart or intPart+1 consecutive source pixels.
			// Example: width 10 to 4 consumes 2, 2, 3 and 2 pixels.
			srcPixels = intPart;
			if( error >= dstWidth ) {
				error-=dstWidth;
				srcPixels++;
			}
			
			r=g=b=0;

			for(k=srcPixels-1; k>=0; k--) {
				tmp = src[srcIdx++];
				r += (tmp & RED_MASK);
				g += (tmp & GREEN_MASK);
				b += (tmp & BLUE_MASK);
			}
			dst[dstBase++] = (r/srcPixels) & RED_MASK | 
				(g/srcPixels) & GREEN_MASK | (b/srcPixels) & BLUE_MASK;
			error += fracPart;
		}
	}
	
	
	/**
	 * 3x3 Array matrix convolution filter.<br>
	 * 
	 * k(ernel) matrix:
	 * <pre>
	 *   k00 k01 k02
	 *   k10 k11 k12
	 *   k20 k21 k22
	 * </pre>
	 *
	 *
	 * @param pixels 	Color array (in full color)
	 * @param width 	width of the image
	 * @param k00,k01...,k22 	k-matrix kernel elements
	 * @param divisor		divides the weighted sum
	 * @param offset		color offset (added)
	 */
	public static final void convolveImage3x3( final int[] pixels, final int width,
		final int k00, final int k01, final int k02,
		final int k10, final int k11, final int k12,
		final int k20, final int k21, final int k22, 
		int divisor, int offset) {
		
		// each channel becomes the kernel weighted sum of its 3x3 neighbourhood
		// divided by divisor, plus offset, clamped to the channel range
		
		final int[] lastLine = new int[width];
		final int[] thisLine = new int[width];
		final int[] nextLine = new int[width];
		
		// The first row is copied as the previous row. thisLine and nextLine are copied before
		// their row is overwritten and lastLine takes thisLine's copy, so every sum reads
		// unmodified pixels. The first and last rows and columns are never written.
		System.arraycopy( pixels, 0, lastLine, 0, width );
		// i starts at row 1; the pre-increment in the write targets column j, and the i += 2 after
		// the columns moves it to the next row start.
		int i=width, j, onLeft, onRight;
		int r=0, g=0, b=0, rVal,gVal,bVal;
		// Stopping before the last row guarantees that a next row exists.
		int end = pixels.length-width;
		while( i<end ) {
			// cache current line
			System.arraycopy( pixels, i, thisLine, 0, width );
			// cache next line
			System.arraycopy( pixels, i+width, nextLine, 0, width );
			onLeft=0;
			j=1;
			for( onRight=2; onRight<width; onRight++ ) {
				// RED
				rVal = 	k00*(lastLine[onLeft]	& RED_MASK) + 
								k01*(lastLine[j]		& RED_MASK) + 
								k02*(lastLine[onRight]	& RED_MASK) +
								k10*(thisLine[onLeft]	& RED_MASK) + 
								k11*(thisLine[j]		& RED_MASK) + 
								k12*(thisLine[onRight]	& RED_MASK) +
								k20*(nextLine[onLeft]	& RED_MASK) + 
								k21*(nextLine[j]		& RED_MASK) + 
								k22*(nextLine[onRight]	& RED_MASK);
				
				// divisor must be non-zero, since integer division by zero throws
				// ArithmeticException; offset is shifted into the channel before the clamp.
				r = (rVal / divisor);
				r += (offset<<16);
				
				if( r<0 ) r = 0x000000;
				else if( r>=0xff0000 ) r = RED_MASK;
				else r &= RED_MASK;
				
				// GREEN
				gVal = 	k00*(lastLine[onLeft]	& GREEN_MASK) + 
								k01*(lastLine[j]		& GREEN_MASK) + 
								k02*(lastLine[onRight]	& GREEN_MASK) +
								k10*(thisLine[onLeft]	& GREEN_MASK) + 
								k11*(thisLine[j]		& GREEN_MASK) + 
								k12*(thisLine[onRight]	& GREEN_MASK) +
								k20*(nextLine[onLeft]	& GREEN_MASK) + 
								k21*(nextLine[j]		& GREEN_MASK) + 
								k22*(nextLine[onRight]	& GREEN_MASK);
				
				g = (gVal / divisor);
				
				g += (offset<<8);
				if( g<0 ) g = 0x000000;
				else if( g>=0xff00 ) g = GREEN_MASK;
				else g &= GREEN_MASK;
				
				// BLUE
				bVal = 	k00*(lastLine[onLeft]	& BLUE_MASK) + 
								k01*(lastLine[j]		& BLUE_MASK) + 
								k02*(lastLine[onRight]	& BLUE_MASK) +
								k10*(thisLine[onLeft]	& BLUE_MASK) + 
								k11*(thisLine[j]		& BLUE_MASK) + 
								k12*(thisLine[onRight]	& BLUE_MASK) +
								k20*(nextLine[onLeft]	& BLUE_MASK) + 
								k21*(nextLine[j]		& BLUE_MASK) + 
								k22*(nextLine[onRight]	& BLUE_MASK);
				
				b = bVal / divisor;
				b += offset;
				if( b<0 ) b = 0x000000;
				else if( b>=0x0000ff ) b = BLUE_MASK;
				else b &= BLUE_MASK;
				
				// Written pixels carry a zero alpha byte.
				pixels[++i] = r | g | b;
				onLeft++;
				j++;
			}
			i += 2;
			// the current line becomes the previous one
			System.arraycopy( thisLine, 0, lastLine, 0, width );
		}
	}
	/**
	 * Smooths the given image with a 3x3 kernel.
	 * @param pix	input image
	 * @param w		width of the image
	 */
	public static final void smoothImage( final int[] pix, final int w ) {
		// The weights sum to 16, so a uniform area is unchanged: 16*v/16 = v.
		convolveImage3x3( pix, w, 
			1, 2, 1,
			2, 4, 2,
			1, 2, 1,
			16, 0 );
	}
	/**
	 * Darkens colour channels at or below the threshold for color contrast.
	 * <br>
	 * Contrast enhancing works on full colour image.<br>
	 * 
	 * 
	 * @param pix		input image
	 * @param threshold	color value (0-255)
	 * @param dec		amount of correction
	 * 
	 */
	public static final void contrastImage( final int[] pix, final int threshold, final int dec ) {
		int r, g, b, p;
		for( int i=pix.length-1; i>=0; i-- ) {
			p = pix[i];
			
			r = (p & 0xff0000) >> 16;
			// Only channels at or below the threshold change. Example: threshold 100 and dec 30
			// turn 90 into 60 and 20 into 0, and leave 150 as it is; the alpha byte is cleared.
			if( r<=threshold ) r=r-dec;
			if( r>0xff ) r = 0xff; else if( r<0x00 ) r = 0x00;
			
			g = (p & 0x00ff00) >> 8;
			if( g<=threshold ) g=g-dec;
			if( g>0xff ) g = 0xff; else if( g<0x00 ) g = 0x00;
			
			b = (p & 0x0000ff);
			if( b<=threshold ) b=b-dec;
			if( b>0xff ) b = 0xff; else if( b<0x00 ) b = 0x00;

			pix[i] = (r<<16) | (g<<8) | b;
		}
	}

	/**
	 * Recenters image in the middle of an area with uniform background color.
	 * 
	 * @param src 	image to recenter, the result is written back into it
	 * @param dst	unused
	 * @param srcWidth	width of the input image
	 * @param srcHeight	height of the input image
	 * @param dstWidth	output width resolution
	 * @param dstHeight	output height resolution
	 * @param color 	fill color around center
	 */
	public static final void centerImage( final int[] src, final int[] dst, final int srcWidth, final int srcHeight, 
			final int dstWidth, final int dstHeight, final int color ) 
	{
		int[] tmp = new int[srcHeight*srcWidth];
		for(int i=0; i<srcHeight*srcWidth; i++) {
			tmp[i]=color;
		}
		// The whole array shifts forward by one offset, so rows wrap. Example: 100x80 source with
		// a 60x40 target gives offset 20*100+20=2020 and length 5980, which ends exactly at the
		// end of tmp when src.length is srcWidth*srcHeight. A target larger than the source gives
		// a negative offset, and arraycopy throws.
		System.arraycopy( src, 0, tmp,
			// offset of the centered image
			((srcHeight-dstHeight)/2) * srcWidth + ((srcWidth-dstWidth)/2), 
			// length to copy
			src.length - ((srcHeight-dstHeight)/2)*srcWidth-((srcWidth-dstWidth)/2)
		);
		// The result goes back into src, replacing its contents.
		System.arraycopy( tmp, 0, src, 0, tmp.length );
	}
}
