/*
 * Loads XML from a URL or from a caller's stream or reader and passes it to a SAX parser, whose
 * events go to a caller-supplied DocumentHandler. For a URL, parseFile opens the connection and
 * unwraps a deflate, gzip or zip body, chosen by the reported content encoding or else by sniffing
 * the first two bytes. It then strips any byte order mark and wraps the bytes in a matching
 * reader. Every path ends in parse, which builds a fresh parser for each call and resolves every
 * external entity to empty text.
 */
package com.quamefen.xml;

import com.microstar.xml.SAXDriver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;

public class XMLWrapper
{
  protected boolean validating = false;

  public static XMLWrapper getDefaultXMLWrapper()
  {
    return new XMLWrapper();
  }

  public void parseFile(URL url, DocumentHandler handler) throws IOException, Exception
  {
    BufferedInputStream in = getUncompressedInputStream(url);
    try
    {
      Object unparsedIn = decodeUnicode(in);
      // decodeUnicode returns a Reader only when it found a byte order mark, otherwise the buffered
      // stream itself, so the cast picks the matching getInputSource overload.
      InputSource source = (unparsedIn instanceof Reader ? getInputSource((Reader)unparsedIn) : getInputSource((InputStream)unparsedIn));
      source.setSystemId(url.toExternalForm());
      parse(source, handler);
    }
    finally
    {
      in.close();
    }
  }

  // Skips a leading byte order mark and returns a reader for its encoding, or the stream itself if there is none
  private static Object decodeUnicode(BufferedInputStream unparsedIn ) throws IOException
  {
    // The mark lets the three-byte peek be undone; at end of stream read gives -1, which cast to
    // char is 65535 and matches no mark.
    unparsedIn.mark(3);
    char firstChar  = (char) unparsedIn.read();
    char secondChar = (char) unparsedIn.read();
    char thirdChar  = (char) unparsedIn.read();
    unparsedIn.reset();

    // FF FE marks little-endian UTF-16; the two reads consume the mark so the reader starts at the
    // first real character.
    if ( (firstChar == 255) && (secondChar == 254) )
    {
      unparsedIn.read();
      unparsedIn.read();
      return  new InputStreamReader(unparsedIn, "UnicodeLittle");
    }
    else
      if ( (firstChar == 254) && (secondChar == 255) )
      {
        unparsedIn.read();
        unparsedIn.read();
        return  new InputStreamReader(unparsedIn, "UnicodeBig");
      }
    else
      if ( (firstChar == 239) && (secondChar == 187) && (thirdChar == 191) )
      {
        unparsedIn.read();
        unparsedIn.read();
        unparsedIn.read();
        return  new InputStreamReader(unparsedIn, "UTF8");
      }
    return unparsedIn;
  }

  private static BufferedInputStream getUncompressedInputStream(URL url) throws IOException
  {
    Object in = null;
    final int bufLen = 131072;            // 128 Kilobytes
    boolean zipped = false;
    boolean gzipped = false;

    URLConnection urlConnection = url.openConnection();
    urlConnection.setRequestProperty("Accept-Encoding", "zip");

    in = urlConnection.getInputStream();
    String encoding = urlConnection.getContentEncoding();

    // A reported encoding is trusted without sniffing; an unrecognised one passes through only
    // buffered, and for zip only the first entry is read.
    if (encoding != null)
    {
      if (encoding.equals("deflate"))
        in = new InflaterInputStream((InputStream) in);
      else if (encoding.equals("gzip") || encoding.equals("x-gzip"))
        in = new GZIPInputStream((InputStream) in);
      else if (encoding.equals("zip"))
      {
        in = new ZipInputStream((InputStream) in);
        ((ZipInputStream) in).getNextEntry();
      }
      in = new BufferedInputStream((InputStream) in,bufLen);
    }
    else
    {
      in = new BufferedInputStream((InputStream) in,bufLen);
      ((BufferedInputStream) in).mark(2);
      char firstChar = (char) ((BufferedInputStream) in).read();
      char secondChar = (char) ((BufferedInputStream) in).read();
      ((BufferedInputStream) in).reset();

      // 80 and 75 are 'P' and 'K', the start of a zip local header; 0x1f 0x8b is the gzip magic
      // number.
      if (firstChar == 80 && secondChar == 75) //P and K (zip)
        zipped = true;
      else if (firstChar == 0x1f && secondChar == 0x8b) // gzip
        gzipped = true;

      // The decompressed stream is buffered again so decodeUnicode can mark and reset it.
      if (zipped)
      {
        in = new ZipInputStream((InputStream) in);
        ((ZipInputStream) in).getNextEntry();
        in = new BufferedInputStream((InputStream) in);
      }
      else if (gzipped)
      {
        in = new BufferedInputStream(new GZIPInputStream((InputStream) in));
      }
    }
    return (BufferedInputStream) in;
  }


  public void parseStream(Reader reader, DocumentHandler handler) throws IOException, Exception
  {
    parse(getInputSource(reader), handler);
  }

  public void parseStream(InputStream is, DocumentHandler handler) throws IOException, Exception
  {
    parse(getInputSource(is), handler);
  }

  public void parse(InputSource parsable, DocumentHandler handler) throws IOException, Exception
  {
    Parser parser = null;
    parser = getParser();
    // Every external entity, DTDs included, resolves to an empty reader, so nothing outside the
    // document is ever fetched.
    parser.setEntityResolver(new EntityResolver()
    {
      public InputSource resolveEntity(String publicId, String systemId)
      {
        return new InputSource(new StringReader(""));
      }
    });
    parser.setDocumentHandler(handler);
    parser.parse(parsable);
  }

  protected InputSource getInputSource(InputStream is)
  {
    InputSource parsable = new InputSource(is);
    // With encoding and public id cleared, the parser has only the stream or reader to go on.
    parsable.setEncoding(null);
    parsable.setPublicId(null);
    return parsable;
  }

  protected InputSource getInputSource(Reader reader)
  {
    InputSource parsable = new InputSource(reader);

    parsable.setEncoding(null);
    parsable.setPublicId(null);

    return parsable;
  }

  /**
   * Subclasses may return another SAX Parser; parse calls this once per document, so parsers are
   * never shared between parses.
   */
  protected Parser getParser()
  {
    return new SAXDriver();
  }

  public void setValidating(boolean validating)
  {
    this.validating = validating;
  }
}
