/*
 * Shrinks a packed one-bit-per-pixel bitmap (bdata, leftmost pixel in the high bit, each row
 * starting on a new byte) into an 8-bit gray image cached in store. doScale counts the set bits
 * falling into each destination cell and maps that count through threshold tables built by
 * fillFactorTable to a gray byte, darker for more set bits. fillHelpBuffers decides which
 * destination column and row each source pixel belongs to. Callers run init first, then any
 * scaleArea overload; scale reuses the cached result while the sizes stay the same, and setRescale
 * or init forces a new pass.
 */
package com.quamefen.interparts.imageview;

public class BilevelScale {
//
// Public data
//
  public byte[] bdata = null;
  /**
   * Cache of scaled gray rows, store[row][column], one byte per destination pixel, from 0 for
   * black up to (byte)255 for white.
   */
  public byte[][] store = (byte[][])null;
//
// Those variables should initialized outside. Other variables should be only read
//
  protected boolean MaxBuffering = true;
  protected int srcWidth;
  protected int srcHeight;
  protected boolean IsBlackOnWhite = true;
//
// internal fix
//
  protected final int MAXLEN =  65000;
//
// internal variables
//
  protected int    lastsrcWidth  = 0;
  protected int    lastsrcHeight = 0;
  protected int    lastdstWidth  = 0;
  protected int    lastdstHeight = 0;
  /**
   * SumXBuf counts set bits per destination column for the current band of source rows. DstPosX
   * and DstPosY map each source column or row to its destination index. OverX and OverY flag
   * destination cells that take one source pixel more than the minimum.
   */
  protected long[] SumXBuf = new long[MAXLEN];
  protected int[]  DstPosX = new int[MAXLEN];
  protected int[]  DstPosY = new int[MAXLEN];
  protected byte[] OverX   = new byte[MAXLEN];
  protected byte[] OverY   = new byte[MAXLEN];
  /**
   * Threshold tables indexed [OverX][OverY], giving the bit counts at which a cell reaches each
   * gray level.
   */
  protected long[][] rFAC1 = new long[2][2];
  protected long[][] rFAC2 = new long[2][2];
  protected long[][] rFAC3 = new long[2][2];
  protected long[][] rFAC4 = new long[2][2];
  protected long[][] rFAC5 = new long[2][2];
  protected long[][] rFAC1z = new long[2][2];
  protected long[][] rFAC2z = new long[2][2];
  protected long[][] rFAC3z = new long[2][2];
  protected long[][] rFAC4z = new long[2][2];
  protected long[][] rFAC5z = new long[2][2];

  /**
   * Single-bit masks; doScale reads from index 7 down, so the leftmost pixel of each byte is its
   * high bit.
   */
  protected int[] BIT = {1, 2, 4, 8, 16, 32, 64, 128};

  final int Alpha = 0xff<<24;
  
  /**
   * Clearing store and the last sizes makes the next scaleArea rescan the new bitmap.
   */
  public void init(byte[] src, int Width, int Height) {
    bdata = src;
    store = (byte[][])null;
    srcWidth  = Width;
    srcHeight = Height;
    lastsrcHeight = 0; lastsrcWidth = 0; lastdstHeight= 0; lastdstWidth = 0;
  }

  public void setMaxBuffering(boolean MaxBuffering) {
    this.MaxBuffering = MaxBuffering;
  }

  /**
   * Forgets the last destination size so the next scaleArea recomputes even for the same size,
   * while keeping store.
   */
  public void setRescale()       {lastdstHeight = 0; lastdstWidth = 0;};

  /**
   * Scales to dstWidth x dstHeight and copies each cached row into dst at offsets 0, dstScanLine,
   * 2*dstScanLine and so on; it returns false if scaling is refused.
   */
  public boolean scaleArea(byte[] dst, int dstScanLine,
                           int dstWidth, int dstHeight) {

    if (!scale(dstWidth, dstHeight)) {
      System.out.println("Can't do Scale (1)");
      return false;
    }
    for (int j = 0, x = 0; j < dstHeight; j++, x += dstScanLine)
      System.arraycopy(store[j], 0, dst, x, dstWidth);
    return true;
  }

  /**
   * As above, but each int is built from the stored gray byte shifted into the red, green and blue
   * positions, plus full alpha.
   */
  public boolean scaleArea(int[] dst, int dstScanLine,
                           int dstWidth, int dstHeight) {
    int tmp;
    if (!scale(dstWidth, dstHeight)) {
      System.out.println("Can't do Scale (2)");
      return false;
    }
    for (int j = 0, x = 0; j < dstHeight; j++, x += dstScanLine) {
      for (int k = 0; k < dstWidth; k++) {
        tmp = store[j][k] & 0xff;
        dst[x + k] = Alpha + (tmp<<16) + (tmp<<8) + tmp;
      }
    }
    return true;
  }

  /**
   * Copies the clipWidth x clipHeight window at (clipX, clipY) of the scaled image into dst from
   * dstIndex, with rows dstWidth apart. Rows above the image are left untouched; rows below it and
   * columns right of it get -1 bytes. Example: scaleWidth 300, clipX 250, clipWidth 100 and
   * dstWidth 100 give 50 copied and 50 filled columns per row.
   */
  public boolean scaleArea(byte[] dst, int dstIndex, int dstWidth,
                           int scaleWidth, int scaleHeight,
                           int clipX, int clipY, int clipWidth, int clipHeight) {

    if (!scale(scaleWidth, scaleHeight)) {
      System.out.println("Can't do Scale (3)");
      return false;
    }
    if (clipX >= scaleWidth) return false;
    if (clipX < 0) clipX = 0;
    int dx = clipWidth;
    if (dx > scaleWidth-clipX) dx = scaleWidth-clipX;

    int bufWidth = dx;
        if (bufWidth < dstWidth) bufWidth = dstWidth;
    byte[] nullbuf = new byte[bufWidth];
        for (int i = 0; i < bufWidth; i++) nullbuf[i] = -1;

    for (int j = 0, x = dstIndex, y = clipY; j < clipHeight; j++, x += dstWidth, y++)
      if (y >= 0)
        if (y < scaleHeight) System.arraycopy(store[y], clipX, dst, x, dx);
        else System.arraycopy(nullbuf, 0 , dst, x, dx);

    if (dstWidth > (scaleWidth-clipX)) {
      dx = dstWidth - (scaleWidth-clipX);
      for (int j = 0, x = dstIndex + (scaleWidth-clipX); j < clipHeight; j++, x += dstWidth)
         System.arraycopy(nullbuf, 0, dst, x, dx);
     }

   return true;
  }

  /**
   * Int counterpart of the clipped copy: it converts gray bytes as in the unclipped int overload
   * and pads with -1 ints.
   */
  public boolean scaleArea(int[] dst, int dstIndex, int dstWidth,
                           int scaleWidth, int scaleHeight,
                           int clipX, int clipY, int clipWidth, int clipHeight) {
    int tmp;
    if (!scale(scaleWidth, scaleHeight)) {
      System.out.println("Can't do Scale (4)");
      return false;
    }
    if (clipX >= scaleWidth) return false;
    if (clipX < 0) clipX = 0;
    int dx = clipWidth;
    if (dx > scaleWidth-clipX) dx = scaleWidth-clipX;

    int bufWidth = dx;
        if (bufWidth < dstWidth) bufWidth = dstWidth;
    int[] nullbuf = new int[bufWidth];
        for (int i = 0; i < bufWidth; i++) nullbuf[i] = -1;

    for (int j = 0, x = dstIndex, y = clipY; j < clipHeight; j++, x += dstWidth, y++)
      if (y >= 0)
        if (y < scaleHeight) {
          for (int k = 0; k < dx; k++) {
            tmp = store[y][clipX + k] & 0xff;
            dst[x + k] = Alpha + (tmp<<16) + (tmp<<8) + tmp;
          }
        } else System.arraycopy(nullbuf, 0 , dst, x, dx);

    if (dstWidth > (scaleWidth-clipX)) {
      dx = dstWidth - (scaleWidth-clipX);
      for (int j = 0, x = dstIndex + (scaleWidth-clipX); j < clipHeight; j++, x += dstWidth)
         System.arraycopy(nullbuf, 0, dst, x, dx);
     }

   return true;
  }

  /**
   * Makes one pass over the bitmap. Set bits are added to SumXBuf at their destination column.
   * When the next source row belongs to a different destination row, or the last row is done, each
   * column count becomes a gray byte in store and the sums are cleared for the next band.
   */
  private int doScale(int dstWidth, int dstHeight, boolean BlackOnWhite) {
    IsBlackOnWhite = BlackOnWhite;
    double XZoom = (double)dstWidth / srcWidth;
    double YZoom = (double)dstHeight/ srcHeight;
    fillFactorTable(XZoom, YZoom);
    fillHelpBuffers(DstPosX, OverX, srcWidth, dstWidth, XZoom, 1);
    fillHelpBuffers(DstPosY, OverY, srcHeight, dstHeight, YZoom, -1);

    for (int i = 0; i < dstWidth; i++) SumXBuf[i] = 0;

    int index = 0;
    int index_overy = 0;
    int data_index = 0;
    int xbit = 7;
    int BitSet;
    long sumbits;
    byte DstValue;
    for (int y = 0; y<srcHeight; y++) {
      for (int x = 0; x<srcWidth; x++) {
        // A zero byte holds eight clear pixels, so the whole byte is skipped at once.
        if (bdata[data_index] == 0) {
          x += 7;
          data_index++;
        } else {
          BitSet = (int)bdata[data_index] & BIT[xbit];
          if (BitSet > 0) SumXBuf[DstPosX[x]] += 1;
          if (--xbit == -1) {
            xbit = 7;
            data_index++;
          }
          else if (x == srcWidth -1) {
            xbit = 7;
            data_index++;
          }
        }
      }
      if ((y != srcHeight-1) && (DstPosY[y+1] == DstPosY[y])) continue;
      for (int x = 0; x < dstWidth; x++) {
        sumbits = SumXBuf[x];
        DstValue = (byte)255;
        if (sumbits > 0) {
          int xshift = OverX[x];
          int yshift = OverY[index_overy];
          // Higher counts give darker values. For 3x3 cells the thresholds are 7, 6, 5, 5, 4, 3
          // and 2: 7 or more set bits give 0, 6 gives 64, 5 gives 96, 4 gives 144, 3 gives 168, 2
          // gives 192, 1 gives 216, and 0 stays 255.
          if   (sumbits >= rFAC4 [xshift][yshift]) DstValue = 0;
          else if (sumbits >= rFAC4z[xshift][yshift]) DstValue = 64;
          else if (sumbits >= rFAC3 [xshift][yshift]) DstValue = 96;
          else if (sumbits >= rFAC3z[xshift][yshift]) DstValue = 120;
          else if (sumbits >= rFAC2 [xshift][yshift]) DstValue = (byte)-112;
          else if (sumbits >= rFAC2z[xshift][yshift]) DstValue = (byte)-88;
          else if (sumbits >= rFAC1 [xshift][yshift]) DstValue = (byte)-64;
          else if (sumbits > 0) DstValue = (byte)-40;
          else DstValue = (byte)255;
        }
        store[index_overy][x] = DstValue;
        index++;
        SumXBuf[x] = 0;
      }
      // index_overy stops at the last destination row, so a surplus band writes into that row
      // rather than past the end of store.
      if (index_overy < dstHeight-1) {
        index_overy++;
        index += dstWidth;
      }
    }
    return 0;
  }

  /**
   * Only shrinking is supported: a destination larger than the source in either direction, or a
   * missing bitmap, is refused.
   */
  private boolean canDoScale(int dstWidth, int dstHeight) {
    if (bdata == null) return false;
    if ((dstWidth > srcWidth) || (dstHeight > srcHeight)) return false;
    return true;
  }

  private boolean scale(int dstWidth, int dstHeight) {
    if (!canDoScale(dstWidth, dstHeight)) return false;

    // Cache hit: the same source and destination sizes with an existing store reuse it without
    // rescanning.
    if ((store != null) && (dstWidth == lastdstWidth) && (dstHeight == lastdstHeight) &&
        (srcWidth == lastsrcWidth) && (srcHeight == lastsrcHeight)) return true;

    if (MaxBuffering) {
      if ((store == null) || (srcWidth != lastsrcWidth) || (srcHeight != lastsrcHeight))
            store = new byte[srcHeight][srcWidth];
    }
    else if ((store == null) || (dstWidth != lastdstWidth) || (dstHeight != lastdstHeight))
          store = new byte[dstHeight][dstWidth];
    lastsrcWidth = srcWidth; lastsrcHeight = srcHeight; lastdstWidth = dstWidth; lastdstHeight = dstHeight;
    doScale(dstWidth, dstHeight, true);
    return true;
  }

  /**
   * Walks the source from one end (forward when d is 1, otherwise backward from the last index),
   * adding Zoom for each pixel and moving to the next destination index whenever the sum reaches
   * 1. A cell spanning more than (int)(1/Zoom) pixels gets over set to 1. Example: 8 columns into
   * 3 with Zoom 0.375 gives cells of 3, 3 and 2 columns, with over 1, 1 and 0.
   */
  private void fillHelpBuffers(int[] pos, byte[] over, int SrcLen, int DstLen, double Zoom, int d) {
    int p = 0;
    double r = 0;
    int k = 0;
    double rZoom = 1 / Zoom;
    int kmin = (int)rZoom;

    if (d == 1) {
      for (int i = 0; i < SrcLen; i++) {
        pos[i] = p;
        k++; r += Zoom;
        if (r >= 1) {
          if (k > kmin) over[p] = 1; else over[p] = 0;
          p++; r -= 1; k = 0;
        }
      }
    }
    else {
      p = DstLen-1;
      for (int i = SrcLen-1; i >= 0; i--) {
        pos[i] = p;
        k++; r += Zoom;
        if (r >= 1) {
          if (k > kmin) over[p] = 1; else over[p] = 0;
          p--; r -= 1; k = 0;
        }
      }
    }
  }

  /**
   * For each cell width and height (the minimum, or one more), sqrfac is a fifth of the cell area,
   * reduced for cells wider than 8. The tables hold rounded multiples of it in half steps.
   * Example: 3x3 cells give sqrfac 1.8, so rFAC1 is 2, rFAC2 is 4 and rFAC4 is 7.
   */
  private void fillFactorTable(double XZoom, double YZoom) {
    double rXZoom = 1 / XZoom;
    double rYZoom = 1 / YZoom;
    long  rFACXmin = (long)rXZoom;
    long  rFACYmin = (long)rYZoom;

    for (int x = 0; x <= 1; x++)
      for (int y = 0; y <= 1; y++) {
          long rFACX = x + rFACXmin;
          long rFACY = y + rFACYmin;
          double sqrfac = (rFACX * rFACY)/5.0;
          if (rFACX > 16) sqrfac /= 2.0;
          else if (rFACX > 8) sqrfac /= (rFACX/8.0);

          rFAC1[x][y] = (long)((1.0 * sqrfac) + 0.5);
          rFAC2[x][y] = (long)((2.0 * sqrfac) + 0.5);
          rFAC3[x][y] = (long)((3.0 * sqrfac) + 0.5);
          rFAC4[x][y] = (long)((4.0 * sqrfac) + 0.5);
          rFAC5[x][y] = (long)((5.0 * sqrfac) + 0.5);
          rFAC1z[x][y] = (long)((0.5 * sqrfac) + 0.5);
          rFAC2z[x][y] = (long)((1.5 * sqrfac) + 0.5);
          rFAC3z[x][y] = (long)((2.5 * sqrfac) + 0.5);
          rFAC4z[x][y] = (long)((3.5 * sqrfac) + 0.5);
          rFAC5z[x][y] = (long)((4.5 * sqrfac) + 0.5);
      }
  }
}
