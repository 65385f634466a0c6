/*
 * Reads an HTTP request from an underlying stream: header lines through readHeaderLine and the
 * body through the ServletInputStream methods. bytesRead counts every byte consumed, and it grows
 * only in readByte, readBytesInto, skipBytes and readLineBytes. When the handler has a debug
 * stream, those methods also copy to it the bytes read from any source that is not a
 * ByteArrayInputStream. setSource attaches a stream and zeros both counters. setBytesAvailable
 * must then give the body size, because the public read, skip and readLine methods cap each read
 * at bytesAvailable and report end of stream while it is 0.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

public final class RequestInputStream extends ServletInputStream
{
  //Static Constants
	private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

  private Request request;
  private InputStream source;
  private long bytesRead, bytesAvailable;
  /**
   * This buffer is allocated once when a header maximum is set, and readHeaderLine reuses it, so
   * each returned String is built from bytes that the next header read overwrites.
   */
  byte[] buffer;

  public RequestInputStream(Request request)
  {
  	// A maximum of -1 means header lines have no limit, and readHeaderLine then grows a buffer of
  	// its own.
  	if( iws.maxHeaderLength != -1 )
			buffer = new byte[iws.maxHeaderLength];
  	this.request = request;
  }

  protected final void setSource(InputStream source)
  {
  	this.source = source;
  	bytesRead = bytesAvailable = 0;
  }

	protected final int readByte() throws IOException
  {
    int b = source.read();
    if(b != -1)
    {
      ++bytesRead;
      if(request.handler.debugStream != null && !(source instanceof ByteArrayInputStream))
				request.handler.debugStream.write(b);
    }
    return b;
  }

	protected final int readBytes(byte[] buf) throws IOException
  {
    return readBytesInto(buf,0,buf.length);
  }

  protected final int readBytesInto(byte[] buf, int offset, int len) throws IOException
  {
    int b = source.read(buf,offset,len);
    if(b > 0)
		{
      bytesRead+=b;
      if(request.handler.debugStream != null && !(source instanceof ByteArrayInputStream))
        request.handler.debugStream.write(buf,offset,b);
    }
    return b;
  }

	protected final long skipBytes(long amount) throws IOException
  {
    long a = source.skip(amount);
    if(a > 0)
			bytesRead += a;
    return a;
  }

	/**
	 * Returns a copy of bb that is len bytes longer, with the old contents at the start.
	 */
	private static final byte[] growBuffer(byte[] bb, int len)
  {
    byte[] b = new byte[bb.length + len];
    System.arraycopy(bb,0,b,0,bb.length);
    return b;
  }

	protected final String readLineText() throws IOException
  {
    // Strips the LF and one preceding CR, and reads no further than bytesAvailable. The buffer
    // grows by 1024 whenever fewer than 128 bytes of room remain.
    int l = 1024, count = 0, offset = 0;
    byte b[] = new byte[l];
    while(offset < bytesAvailable)
    {
      count = readLineBytes(b,offset,(int)Math.min(l,bytesAvailable - offset));
      if(count == -1)
				break;
      if(count > 0)
			{
				offset+=count;
				if(b[offset-1] == '\n')
				{
					offset--;
					if(offset > 0 && b[offset-1] == 0x0D)
						offset--;
					break;
				}
				// l is the room left in b. For example, after 900 bytes with no LF, l is 124,
				// which is below 128, so b grows to 2048 bytes and l becomes 1148.
				l-=count;
				if(l < 128)
				{
					l+=1024;
					b = growBuffer(b,1024);
				}
			}
    }
    return new String(b,0,offset);
  }

	protected final int readLineBytes(byte[] buf, int offset, int len) throws IOException
  {
    int b = Utils.readLine(source,buf,offset,len);
    if(b > 0)
		{
      bytesRead+=b;
      if(request.handler.debugStream != null && !(source instanceof ByteArrayInputStream))
        request.handler.debugStream.write(buf,offset,b);
    }
    return b;
  }

  protected final String readHeaderLine(boolean firstLine) throws IOException
  {
    // first is false while the bytes being read belong to a continuation line that must be folded
    // into the previous one.
    boolean first = true;
    byte b[];
    int l,count,offset = 0;
    // With a fixed maximum, l starts at that maximum and never grows, so one header, continuations
    // and terminators included, can never exceed it.
    if(iws.maxHeaderLength == -1)
		{
      l = 1024;
      b = new byte[l];
    }
    else
		{
      l = iws.maxHeaderLength;
      b = buffer;
    }
    while(true)
    {
      count = readLineBytes(b,offset,l);
      if(count == -1)
			{
				 break;
			}
      if(count > 0)
      {
				offset+=count;
				// Folding turns the continuation's first byte into a space and shifts out the
				// blanks after it. For example, "Accept: a" followed by "\t  b\r\n" becomes
				// "Accept: a b". If the segment holds only blanks, it is dropped.
				if(first == false)
				{
					int start = offset - count;
					b[start++] = 0x20;
					boolean encountered = false;
					for(int i=start;i<offset;i++)
					{
						if(b[i] == 0x20 || b[i] == 0x09) continue;
						System.arraycopy(b,i,b,start,offset - i);
						offset -= i - start;
						encountered = true;
						break;
					}
					if(encountered == false)
						offset -= count;
					first = true;
				}
				if(b[offset-1] == '\n')
				{
					offset--;
					if(offset > 0 && b[offset-1] == 0x0D)
						offset--;
					// A blank line ends the headers and is never peeked past. Otherwise one byte
					// is peeked, and a leading space or tab marks the next line as a continuation.
					if(offset > 0 && iws.multilineRequestHeaders)
					{
						source.mark(1);
						int c = source.read();
						source.reset();
						if(c == 0x20 || c == 0x09)
						{
							first = false;
						}
						else
							break;
					}
					else
						break;
				}
				// l also shrinks by the terminators that were stripped. When a fixed limit runs
				// out, the status is set to 414 for the request line or 413 for a header before
				// the IOException is thrown.
				l-=count;
				if(iws.maxHeaderLength == -1)
				{
					if(l < 128)
					{
						l+=1024;
						b = growBuffer(b,1024);
					}
				}
				else if(l<=0)
				{
					if(firstLine)
						request.handler.response.setStatus(HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
					else
						request.handler.response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
					throw new IOException(iws.localStrings.getLocalString("err.request_header_length_exceeds_maximum_request_header_length",String.valueOf(iws.maxHeaderLength)));
				}
			}
    }
    // If the source ends, whatever text was gathered so far is returned.
    return new String(b,0,offset);
  }

  protected final void setBytesAvailable(long amount)
  {
    bytesAvailable = amount;
  }

  public final int read() throws IOException
  {
    if(bytesAvailable > 0)
    {
      int b = readByte();
      // Reaching end of stream zeroes bytesAvailable, so later reads return -1 without touching
      // the source.
      if(b == -1) bytesAvailable = 0;
      else bytesAvailable--;
      return b;
    }
    else return -1;
  }

  public final int read(byte[] buf) throws IOException
  {
    return read(buf,0,buf.length);
  }

  public final int read(byte[] buf, int offset, int len) throws IOException
  {
    if(bytesAvailable > 0)
    {
      // The cap keeps a read inside the body, so it never consumes bytes beyond the declared
      // length.
      if(len > bytesAvailable)
        len = (int)bytesAvailable;
      int b = readBytesInto(buf,offset,len);
      if(b == -1) bytesAvailable = 0;
      else bytesAvailable -= b;
      return b;
    }
    return -1;
  }

  public final long skip(long amount) throws IOException
  {
    if(bytesAvailable > 0)
    {
      if(amount > bytesAvailable)
        amount = bytesAvailable;
      long s = skipBytes(amount);
      if(s > 0)
        bytesAvailable -= s;
      return s;
    }
    else return 0;
  }

  public final String readLine() throws IOException
  {
    if(bytesAvailable > 0)
    {
      // The bytes read, terminators included, leave the body; none read means its end.
      long start = bytesRead;
      String l = readLineText();
      bytesAvailable -= bytesRead - start;
      if(bytesRead == start)
      {
        bytesAvailable = 0;
        return null;
      }
      return l;
    }
    else return null;
  }

  public final int readLine(byte[] buf, int offset, int len) throws IOException
  {
    if(bytesAvailable > 0)
    {
      if(len > bytesAvailable)
        len = (int)bytesAvailable;
      int b = readLineBytes(buf,offset,len);
      if(b == -1) bytesAvailable = 0;
      else bytesAvailable -= b;
      return b;
    }
    return -1;
  }

  /**
   * close leaves the source open; only closeSource closes it.
   */
  public final void close() throws IOException {}

  public final long getBytesRead()
  {
    return bytesRead;
  }

  public final long getBytesAvailable()
  {
    return bytesAvailable;
  }

	public final InputStream getInputStream()
  {
		return source;
	}

	final void closeSource() throws IOException
  {
		source.close();
	}
}
