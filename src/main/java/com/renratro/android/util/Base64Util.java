package com.renratro.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64Util
{
	/**
	 * A character's index is its 6-bit value; decode maps characters by ranges instead, so the two
	 * must stay in step.
	 */
	private static final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	// --------------------------------------------------------------------------
	// ENCODING
	// --------------------------------------------------------------------------
	
	public static String encode(byte[] data)
	{
		return (data==null ? null : encode(data, 0, data.length));
	}
	
	/**
	 * Encodes data[off, off+len). The line-break count restarts on every call.
	 */
	public static String encode(byte[] data, int off, int len)
	{
		if(data==null) return null;

		char[] out = new char[4];
		int rindex = 1;
		int rest = 0;

		int i = off;
		int end = off + len;
		int nChunks = 0;
		StringBuilder result = new StringBuilder();

		while(i < end)
		{
			// Maps a signed byte to 0..255; for example -1 becomes 128+127 = 255.
			int ch = (data[i]>=0 ? data[i] : (128+(data[i]&0x7f)));

			// rindex is the position within a 3-byte group, and rest carries the low bits left
			// over for the next character.
			switch(rindex)
			{
				case 1:
					out[0] = base64.charAt(ch >>> 2);
					rest = ch & 0x03;
					break;

				case 2:
					out[1] = base64.charAt( (rest << 4) | (ch >>> 4) );
					rest = ch & 0x0f;
					break;

				case 3:
					out[2] = base64.charAt( (rest << 2) | (ch >>> 6) );
					out[3] = base64.charAt(ch & 0x3f);

					result.append(out);
					nChunks++;

					// 19 groups of 4 characters give lines of 76 characters.
					if(nChunks%19==0)
					{
						result.append("\r\n");
					}
					break;
			} 
			//----------------------------------------------------------------
			if(rindex < 3)
			{
				rindex++;
			}
			else
			{
				rindex = 1;
			}
			//----------------------------------------------------------------
			i++;
		} //While bytes remain
		//----------------------------------------------------------------------
		switch(rindex)
		{
			// One byte is left over: its 8 bits fill two characters (6 + 2), followed by "==".
			case 2:
				out[1] = base64.charAt(rest << 4);
				out[2] = out[3] = '=';
				result.append(out);
				break;

			// Two bytes are left over: their 16 bits fill three characters (6 + 6 + 4), followed
			// by "=".
			case 3:
				out[2] = base64.charAt(rest << 2);
				out[3] = '=';
				result.append(out);
				break;
		}
		//----------------------------------------------------------------------
		return result.toString();
	}

	/**
	 * Streams in the data from an input stream, encodes it, and stores in a string.
	 * 
	 * @param inputStream
	 *            Input Stream
	 * @return Base64 encoded data
	 * @throws IOException
	 */
	public static String encode(InputStream inputStream)
	    throws IOException
	{
	    // 2850 = 950 groups of 3 bytes, and 950 = 50 lines of 19 groups, so a full chunk ends with
	    // no padding and with a CRLF, and chunks join cleanly.
	    final int CHUNK_LENGTH = 2850;
	    
	    byte[] chunk = new byte[CHUNK_LENGTH];
	    int nRead;
        StringBuilder result = new StringBuilder();
        
        do    
        {
            nRead = readChunk(inputStream, chunk);
            if(nRead>0)
            {
                result.append(Base64Util.encode(chunk, 0, nRead));
            }
        } while(nRead>0);
	    
	    return result.toString();
	}

	/**
	 * Reads until the chunk is full or the stream ends. A read may return fewer bytes than asked
	 * for, so the chunk is filled first: only the last chunk of a stream can then end in padding.
	 * 
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	public static int readChunk(InputStream inputStream, byte[] chunk)
	    throws IOException
	{
	    int nRead = inputStream.read(chunk);
	    int n;
	    while(nRead>0 && nRead<chunk.length && (n = inputStream.read(chunk, nRead, chunk.length-nRead))>0)
	    {
	        nRead += n;
	    }
	    return nRead;
	}

	// --------------------------------------------------------------------------
	// DECODING
	// --------------------------------------------------------------------------
	
	public static byte[] decode(String data)
	{
		// A null string throws, unlike encode. Returns null when the input is not valid Base64.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length());

		try
		{
			if(decode(data, bytes))
			{
				return bytes.toByteArray();
			}
			else
			{
				return null;
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException("This should never happen with a ByteArrayOutputStream!", e);
		}
	}
	
	/**
	 * Whitespace is skipped anywhere. Any other character outside the alphabet returns false at
	 * once, and bytes already written stay in the stream.
	 */
	public static boolean decode(String data, OutputStream bytes)
		throws IOException
	{
		byte[] out = new byte[3];
		int rindex = 1;
		boolean stop = false;
		boolean valid = true;

		int i = 0;
		while((i<data.length()) && !stop)
		{
			char ch = data.charAt(i);
			if(!Character.isWhitespace(ch))
			{
				byte b;
				//----------------------------------------------------------
				if((ch>='A') && (ch<='Z'))
				{
					b = (byte)(ch-'A');
				}
				else if ((ch>='a') && (ch<='z'))
				{
					// Maps 'a' to 26: ch - ('a' - 26).
					b = (byte)(ch-('a'-26));
				}
				else if ((ch>='0') && (ch<='9'))
				{
					b = (byte)(ch-('0'-52));
				}
				else if (ch=='+')
				{
					b = (byte)62;
				}
				else if (ch=='/')
				{
					b = (byte)63;
				}
				else if (ch=='=')
				{
					stop = true;
					// Leaves the loop with i still on the first '='. The padding checks below read
					// from i.
					break;
				}
				else
				{
					return false;
				}
				//----------------------------------------------------------
				switch (rindex)
				{
					// Each character adds 6 bits, and a complete group of 4 characters writes 3
					// bytes.
					case 1:
						out[0] = (byte) (b << 2);
						break;

					case 2:
						out[0] |= (byte)(b >>> 4);
						out[1] = (byte)((b & 0x0f) << 4);
						break;

					case 3:
						out[1] |= (byte)(b >>> 2);
						out[2] = (byte)((b & 0x03) << 6);
						break;

					case 4:
						out[2] |= b;
						bytes.write(out, 0, out.length);
						break;
				}
				//----------------------------------------------------------------
				if(rindex < 4)
				{
					rindex++;
				}
				else
				{
					rindex = 1;
				}
			}
			//--------------------------------------------------------------------------
			i++;
		} //While data remains
		//----------------------------------------------------------------------------
		if(!stop)
		{ //No padding found, so the data must end on a block boundary
			// Without padding, the input must consist of whole 4-character groups.
			if(rindex != 1)
			{
				valid = false;
			}
		}
		else
		{ //Padding reached in the middle of a block -- finish it off
			switch(rindex)
			{
				// Padding after 0 or 1 character of a group cannot finish a byte.
				case 2:
				case 1:
					valid = false;
					break;

				// Two characters give 12 bits, which is one byte, and the group needs "==" to
				// follow.
				case 3:
					bytes.write(out, 0, 1);
					//Make sure the next two chars are '=' too.
					if ((i + 1 >= data.length()) || (data.charAt(i)!='=') || (data.charAt(i + 1)!='='))
					{
						valid = false;
					}
					break;

				// Three characters give 18 bits, which is two bytes, and the group needs one '='.
				case 4:
					bytes.write(out, 0, 2);
					if(data.charAt(i)!='=')
					{
						valid = false;
					}
					break;
			}
		}
		//----------------------------------------------------------------------
		return valid;
	}
	
}
