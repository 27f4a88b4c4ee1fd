/*
 * Serves a file from the configured stream base directory named by the request's id parameter,
 * copying it to the response either byte for byte or, for configured file endings, as text with
 * search-and-replace applied. respond validates the id and confines it to the base directory, then
 * output picks the content type and the copy method. The copy buffer size is derived from the file
 * length so a file is moved in chunks of at most MAX_PIPE_BUFFER_SIZE bytes.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.util.CharArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

class StreamResponder extends Responder
{
	private static final Logger logger = Logger.getLogger(StreamResponder.class);
	private static final int MAX_PIPE_BUFFER_SIZE = 16384;

	public StreamResponder(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServerDispatcher serverDispatcher)
	{
		super(httpServletRequest, httpServletResponse, serverDispatcher);
	}

	public StreamResponder(HttpServletRequest request, HttpServletResponse response, Server server)
	{
		super(request, response, server);
	}

	protected void respond() throws Exception
	{
		try
		{
			String idParameter = m_httpServletRequest.getParameter("id");
			if (idParameter == null || idParameter.equals(""))
			{
				throw new Exception("Parameter id not given");
			}
			// The id is upper-cased before lookup, so a request for a.txt opens A.TXT in the base
			// directory.
			idParameter = idParameter.toUpperCase();
			File mediaFile = new File(m_server.m_streamBase, idParameter);
			String basePath = new File(m_server.m_streamBase, ".").getCanonicalPath();
			// The trailing separator keeps a sibling directory such as base2 from passing the
			// prefix test for base.
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			// Comparing canonical paths rejects ids such as ../X that resolve outside the base
			// directory.
			if (!mediaFile.getCanonicalPath().startsWith(basePath))
			{
				throw new Exception("Parameter id not valid");
			}
			//Output the file with the given id.
			output(mediaFile, null);
		}
		catch (Exception exc)
		{
			logger.error(exc, exc);
			// Logged and rethrown so the caller still sees the failure.
			throw exc;
		}
	}

	protected void output(File mediaFile, String mimeType)
	{
		BufferedInputStream in = null;
		OutputStream out = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(mediaFile));
			String contentType = mimeType;
			if (contentType == null)
			{
				contentType = giveContentType(mediaFile.toString(), in);
			}
			logger.info("Returning media " + mediaFile + " of type " + contentType);
			setContentType(contentType);
			out = startOutputStream(false, true);
			if (m_server != null)
			{
				// The three arrays are parallel; the first ending that matches selects that
				// index's search and replace lists, and the return skips the plain copy.
				for (int extnum = 0; extnum < m_server.m_streamReplaces.length; extnum++)
				{
					if (mediaFile.toString().endsWith(m_server.m_streamReplaces[extnum]))
					{
						streamReplace(in, out, m_server.m_streamSearchFor[extnum], m_server.m_streamReplaceWith[extnum], mediaFile);
						return;
					}
				}
			}
			stream(in, out, mediaFile);
		}
		catch (SocketException exc) //Connection problems with the client are ignored.
		{
		}
		catch (IOException exc)
		{
			// The SocketException catch must come first because it is an IOException subtype; any
			// other read or write error is only logged.
			logger.info("Could not output media for filename " + mediaFile);
		}
		finally
		{
			// Both streams are closed here even after the early return from the replace branch;
			// close failures are ignored.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException exc)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException exc)
				{
				}
			}
		}
	}

	private void stream(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		byte[] b = new byte[bufferSize];
		int readcount = in.read(b);
		while (readcount != -1)
		{
			out.write(b, 0, readcount);
			readcount = in.read(b);
		}
	}

	protected void stream(InputStream in, OutputStream out) throws IOException
	{
		stream(in, out, MAX_PIPE_BUFFER_SIZE);
	}

	protected void stream(InputStream in, OutputStream out, File file) throws IOException
	{
		long filesize = file.length();
		// Splits the file into equal chunks no larger than 16384 bytes: 40000 bytes gives
		// 40000/(2+1)+1 = 13334, so three reads, and an empty file gives 1.
		int buffersize = (int)(filesize/(filesize/MAX_PIPE_BUFFER_SIZE+1)+1);
		stream(in, out, buffersize);
	}

	private void streamReplace(BufferedInputStream in, OutputStream out, String[] searchFor, String[] replaceWith, int buffersize) throws IOException
	{
		InputStreamReader isr;
		// With fewer than two bytes there is no byte order mark to peek at, so the default charset
		// is used.
		if(buffersize<2)
		{
			isr=new InputStreamReader(in);
		}
		else
		{
			// Peeks at the first two bytes for a UTF-16 byte order mark, FF FE or FE FF, then
			// rewinds so the reader still sees them.
			in.mark(10);
			char char1 = (char)(in.read());
			char char2 = (char)(in.read());
			in.reset();
			//Do the following because sometimes a text file can be Unicode. If
			//not we have to do the best we can.
			if(char1==(char)0xFF && char2==(char)0xFE)
			{
				isr=new InputStreamReader(in, "Unicode");
			}
			else if(char1==(char)0xFE && char2==(char)0xFF)
			{
				isr=new InputStreamReader(in, "Unicode");
			}
			else
			{
				isr=new InputStreamReader(in);
			}
		}
		char[] chin = new char[buffersize];
		int readcount = isr.read(chin);
		while (readcount != -1)
		{
			char[] work = chin;
			for (int i = 0; i < searchFor.length; i++)
			{
				// Each pass replaces within the first readcount chars and may return a longer or
				// shorter array, so readcount becomes its length before the next pair is applied.
				work = CharArray.replaceAll(work, searchFor[i].toCharArray(), replaceWith[i].toCharArray(), 0, readcount);
				readcount = work.length;
			}
			String s = new String(work);
			// Encoded back with the reader's own charset so the output keeps the input's encoding.
			out.write(s.getBytes(isr.getEncoding()));
			readcount = isr.read(chin);
		}
	}

	protected void streamReplace(BufferedInputStream in, OutputStream out, String[] searchFor, String[] replaceWith) throws IOException
	{
		streamReplace(in, out, searchFor, replaceWith, MAX_PIPE_BUFFER_SIZE);
	}

	protected void streamReplace(BufferedInputStream in, OutputStream out, String[] searchFor, String[] replaceWith, File mediaFile) throws IOException
	{
		if (searchFor.length != replaceWith.length)
		{
			throw new IllegalArgumentException("SearchFor count does not equal ReplaceWith count");
		}
		// The file length in bytes becomes the char buffer size, so most text files are read in a
		// single chunk.
		int filesize = (int)(mediaFile.length());
		if (filesize == 0) //An empty buffer would keep the read loop from ever ending.
		{
			return;
		}
		streamReplace(in, out, searchFor, replaceWith, filesize);
	}

	/**
	 * Replace the replacePath part in oldPath with the replacePathWith part.
	 */
	private String replacePath(String oldPath, String replacePath, String replacePathWith)
	{
		oldPath = oldPath.replace('\\', '/');
		if (replacePath != null && replacePathWith != null)
		{
			try
			{
				if (oldPath != null && !(oldPath.equals("")))
				{
					if (!(oldPath.startsWith(replacePath)))
					{
						oldPath = replacePathWith+oldPath;
					}
					else
					{
						oldPath = replacePathWith+oldPath.substring(replacePath.length());
					}
				}
				else
				{
					oldPath = replacePathWith;
				}
			}
			catch (NullPointerException exc)
			{
			}
		}
		return oldPath;
	}

}
