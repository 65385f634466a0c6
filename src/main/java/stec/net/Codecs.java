package stec.net;

/**
 <code>Codecs</code> is a final class that implements a series of static
 methods used to encode string and array of byte data. It also decodes any
 data encoded by the methods.
*/

public final class Codecs
{
	/**
	 * UUEncode ends each line with this and UUDecode steps over its length after each line.
	 */
	private static final java.lang.String lineSeparator = "\r\n";
	private static final int lineSeparatorLength = lineSeparator.length();
	private static final char hexDigits[
		] = new char[] {'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 <code>base64Alphabet</code> is the base64 integer values to ascii
	 characters.
	*/

	private final static byte base64Alphabet[] = new byte[] {
		(byte)0x41, (byte)0x42, (byte)0x43, (byte)0x44, (byte)0x45,
		(byte)0x46, (byte)0x47, (byte)0x48, (byte)0x49, (byte)0x4a,
		(byte)0x4b, (byte)0x4c, (byte)0x4d, (byte)0x4e, (byte)0x4f,
		(byte)0x50, (byte)0x51, (byte)0x52, (byte)0x53, (byte)0x54,
		(byte)0x55, (byte)0x56, (byte)0x57, (byte)0x58, (byte)0x59,
		(byte)0x5a, (byte)0x61, (byte)0x62, (byte)0x63, (byte)0x64,
		(byte)0x65, (byte)0x66, (byte)0x67, (byte)0x68, (byte)0x69,
		(byte)0x6a, (byte)0x6b, (byte)0x6c, (byte)0x6d, (byte)0x6e,
		(byte)0x6f, (byte)0x70, (byte)0x71, (byte)0x72, (byte)0x73,
		(byte)0x74, (byte)0x75, (byte)0x76, (byte)0x77, (byte)0x78,
		(byte)0x79, (byte)0x7a, (byte)0x30, (byte)0x31, (byte)0x32,
		(byte)0x33, (byte)0x34, (byte)0x35, (byte)0x36, (byte)0x37,
		(byte)0x38, (byte)0x39, (byte)0x2b, (byte)0x2f};

	/**
	 <code>base64DecodeTable</code> is the base64 ascii characters values to
	 integer values.
	*/

	private static byte base64DecodeTable[] = new byte[0x80];

	/**
	 * Reverse table: each alphabet byte maps back to its index 0 to 63, and every other entry
	 * stays 0. Only bytes below 0x80 can index it.
	 */
	static
	{
		for(int i = 0, sl = base64Alphabet.length; i < sl; i++)
		{
			base64DecodeTable[base64Alphabet[i]] = (byte)i;
		}
	}

	/**
	 Base64 encode string.
	@param		s			string to be base64 encoded.
	@return		base64 encoded string.
	 */

	public final static java.lang.String base64Encode(java.lang.String s)
	{
		return new java.lang.String(base64Encode(s.getBytes()));
	}

	/**
	 Base64 encode array of bytes.
	@param		b			array of bytes to be base64 encoded.
	@return		array of base64 encoded bytes.
	 */

	public final static byte[] base64Encode(byte[] b)
	{
		final int byteLength = 0x3;
		final int base64Length = 0x4;
		final int byteMask = 0x3f;
		final int hexMask = 0xf;

		int length = b.length;
		// Rounds up to whole groups of four characters; for example, 5 bytes give (7 / 3) * 4 = 8.
		byte base64[] = new byte[((length + 2) / byteLength) * base64Length];
		// count = length - 2 keeps the loop to complete 3-byte groups. With 5 bytes the loop runs
		// once and bytes 3 and 4 go to the tail.
		int bi, bbi, dbi, count = length - 2;

		for(bi = bbi = 0; bbi < count; bbi+= byteLength)
		{
			// Bytes are signed and shifts sign-extend, so every index is masked to 6 bits before
			// the lookup.
			base64[bi++] = base64Alphabet[(b[bbi] >>> 2) & byteMask];
			base64[bi++] = base64Alphabet[((b[bbi] << 4) & byteMask) |
				((b[bbi + 0x1] >>> 4) & hexMask)];
			base64[bi++] = base64Alphabet[((b[bbi + 0x1] << 2) & byteMask) |
				((b[bbi + 0x2] >>> 6) & 0x3)];
			base64[bi++] = base64Alphabet[(b[bbi + 0x2]) & byteMask];
		}

		// One leftover byte yields two characters and two leftover bytes yield three; padding
		// fills the group.
		if(bbi < length)
		{
			base64[bi++] = base64Alphabet[(b[bbi] >>> 2) & byteMask];

			if(bbi < length - 0x1)
			{
				base64[bi++] = base64Alphabet[((b[bbi] << 4) & byteMask) |
					((b[bbi + 0x1] >>> 4) & hexMask)];
				base64[bi++] = base64Alphabet[(b[bbi + 0x1] << 2) & byteMask];
			} else base64[bi++] = base64Alphabet[(b[bbi] << 4) & byteMask];
		}

		// Pads with '=' (0x3d); 5 bytes write 7 characters and one '='.
		for(dbi = base64.length; bi < dbi; bi++) base64[bi] = 0x3d;

		return base64;
	}

	/**
	 Base64 decode string.
	@param		s			string to be base64 decoded.
	@return		base64 decoded string.
	 */

	public final static java.lang.String base64Decode(java.lang.String s)
	{
		return new java.lang.String(base64Decode(s.getBytes()));
	}

	/**
	 Base64 decode array of bytes.
	@param		b			array of bytes to be base64 decoded.
	@return		array of base64 decoded bytes.
	 */

	public final static byte[] base64Decode(byte[] b)
	{
		final int base64Length = 0x4;
		final int byteLength = 0x3;
		final int count0 = 0x2;
		final int bbshift0 = 0x2;
		final int bbshift4 = 0x4;
		final int bbshift6 = 0x6;
		final int mask0 = 0x3;
		final int mask4 = 0x0f;
		final int mask6 = 0x3f;
		final int mask8 = 0xff;

		int length = b.length, index, bbi;

		// Counts back over trailing '=' padding; empty input stays empty.
		for(index = length; index > 0 && b[index - 1] == 0x3d; index--) {}

		// Output size is the unpadded length minus one per group. For example, 8 characters with
		// one '=' give 7 - 8/4 = 5 bytes.
		byte b1, b2, b3, b4, base64[] = new byte[index - length /
			base64Length];

		/* decode characters into base64 integer values */

		for(index = 0, length = b.length; index < length; index++)
		{
			// Decodes in place, so the caller's array is overwritten with 6-bit values, and '='
			// becomes 0. A byte of 0x80 or more is negative as an index and throws.
			b[index] = base64DecodeTable[b[index]];
		}

		/* now do the fuzzy math, four input values per three output bytes */

		for(index = bbi = 0, length = base64.length, length -= count0; index <
			length; index += byteLength)
		{
			b1 = b[bbi + 0]; b2 = b[bbi + 1]; b3 = b[bbi + 2];
				b4 = b [bbi + 3];
			base64[index + 0] = ((byte)(((b1 << bbshift0) & mask8) |
				((b2 >>> bbshift4) & mask0)));
			base64[index + 1] = ((byte)(((b2 << bbshift4) & mask8) |
				((b3 >>> bbshift0) & mask4)));
			base64[index + 2] = ((byte)(((b3 << bbshift6) & mask8) |
				(b4 & mask6)));

			bbi += base64Length;
		}

		if(index < base64.length)
		{
			b1 = b[bbi + 0];
			b2 = b[bbi + 1];
			base64[index + 0] = ((byte)(((b1 << bbshift0) & mask8) |
				((b2 >>> bbshift4) & mask0)));
		}

		if(++index < base64.length)
		{
			b1 = b[bbi + 1];
			b2 = b[bbi + 2];
			base64[index + 0] = ((byte)(((b1 << bbshift4) & mask8) |
				((b2 >>> bbshift0) & mask4)));
		}

		return base64;
	}

	/**
	 UUEncode a string.
	@param		s			string to be UUEncoded.
	@return		a UUEncoded string.
	@exception	IOException	upon error.
	 */

	public final static java.lang.String UUEncode(java.lang.String s)
		throws java.io.IOException
	{
		byte b[] = UUEncode(s.getBytes());
        return new String(b, 0, b.length);
	}

	/**
	 UUEncode a string.
	@param		b			array of bytes to be UUEncoded.
	@return		a UUEncoded array of bytes.
	@exception	IOException	upon error.
	 */

	public final static byte[] UUEncode(byte[] b)
		throws java.io.IOException
	{
		final int bits6 = 0x6;
		final int bits4 = 0x4;
		final int bits2 = 0x2;

		final int byteSize = 0x3;
		// 45 input bytes per line, so a full line carries 60 data characters after its count
		// character.
		final int bufferSize = 0x2d;
		final int outputBits = 0x3f;
		final int outputOffset = 0x20;

		java.io.InputStream in = new java.io.ByteArrayInputStream(b, 0, b.length);

		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()
			;
		byte bb[] = new byte[bufferSize];
		int count, ptr, trip;

		while((count = in.read(bb)) != -1)
		{
			/* build and output byte count */

			trip = (count != 0 ? (outputBits & count) + outputOffset : 0x60);

			if(trip == -1)
			{
				break;
			}

			out.write(trip);

			/* now encode all the bytes we got out */

			for(ptr = 0; count > 0; count -= byteSize, ptr += byteSize)
			{
				/* first output character */

				trip = bb[ptr] >> bits2;
				trip = (count != 0 ? (outputBits & trip) + outputOffset :
					0x60);

				if(trip == -1)
				{
					break;
				} else out.write(trip);

				/* second output character */

				trip = (bb[ptr] << bits4 & 0x30) | (bb[ptr + 0x1] >> bits4 &
					0xf);
				trip = (count != 0 ? (outputBits & trip) + outputOffset :
					0x60);

				if(trip == -1)
				{
					break;
				} else out.write(trip);

				/* third output character */

				trip = (bb[ptr + 0x1] << bits2 & 0x3c) |
					(bb[ptr + 0x2] >> bits6 & 0x3);
				trip = (count != 0 ? (outputBits & trip) + outputOffset :
					0x60);

				if(trip == -1)
				{
					break;
				} else out.write(trip);

				/* fourth output character */

				trip = bb[ptr + 0x2] & outputBits;
				trip = (count != 0 ? (outputBits & trip) + outputOffset :
					0x60);

				if(trip == -1)
				{
					break;
				} else out.write(trip);
			}

			// Lines end with lineSeparator, which UUDecode steps over.
			out.write(lineSeparator.getBytes());
		}

		/* output last one, a zero length line */

		trip = (count != 0 ? outputOffset : 0x60);
		out.write(trip);
		out.write(lineSeparator.getBytes());

		return out.toByteArray();
	}

	/**
	 UUDecode a string.
	@param		s			string to be UUDecoded.
	@return     UUDecoded string.
	 */

	public final static java.lang.String UUDecode(java.lang.String s)
	{
		return new java.lang.String(UUDecode(s.getBytes()));
	}

	/**
	 UUDecode an array of bytes.
	@param		b			array of bytes to be UUDecoded.
	@return     UUDecoded array of bytes.
	 */

	public final static byte[] UUDecode(byte[] b)
	{
		final int shift4 = 0x4;
		final int shift2 = 0x2;
		final int shift6 = 0x6;

		final int byteSize = 0x3;
		final int outputBits = 0x3f;
		final int outputOffset = 0x20;

		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()
			;
		int lineCount, dataCount, trip;

		/* decode what string was handed to us */

		for(int bbiStart, bbi = 0, dbl = b.length; bbi < dbl; bbi +=
			lineSeparatorLength)
		{
			/*
			first see how may octets are on this line to be
			decoded first octet tells us how many octets are
			actually on this line to be decoded
			*/

			lineCount = ((b[bbi] - outputOffset) & (outputBits));

			/* if we don't have any data to be decoded bail */

			if(lineCount <= 0)
			{
				break;
			} else {
				/* set start record */
				bbiStart = bbi;
				/* start at last index for this loop */
				bbi++;
				/* decode the remainder of this line */
				dataCount = lineCount;
			}

			/* now decode the data after the count */

			for(; dataCount > 0; bbi += shift4, dataCount -= byteSize)
			{
				/* need four 6-bit sextets for three
				8-bit octets */

				if(dataCount >= byteSize)
				{
					trip = ((((b[bbi + 0x0] - outputOffset) &
						(outputBits)) << shift2) | (((b[bbi + 0x1] -
						outputOffset) & (outputBits)) >> shift4));
					out.write(trip);

					trip = (((b[bbi + 0x1] - outputOffset) &
						(outputBits)) << shift4) | (((b[bbi + 0x2] -
						outputOffset) & (outputBits)) >> shift2);
					out.write(trip);

					trip = (((b[bbi + 0x2] - outputOffset) &
						(outputBits)) << shift6) | ((b[bbi + 0x3] -
						outputOffset) & (outputBits));
					out.write(trip);
				} else {
					/* process first octet */

					if(dataCount >= 1)
					{
						trip = ((((b[bbi + 0x0] - outputOffset) &
							(outputBits)) << shift2) |
								(((b[bbi + 0x1] - outputOffset) &
								(outputBits)) >> shift4));
						out.write(trip);
					}

					/* process second octet */

					if(dataCount >= 2)
					{
						trip = (((b[bbi + 0x1] - outputOffset) &
							(outputBits)) << shift4) |
								(((b[bbi + 0x2] - outputOffset) &
								(outputBits)) >> shift2);
						out.write(trip);
					}
				}
			}
		}

		return out.toByteArray();
	}

	/**
	 Perform hexadecimal MD5 encoding.
	@param		byteArray	are the raw bytes that constitute an MD5
							message digest.
	@return		the hexadecimal digest, or null if it is not 16 bytes long.
	*/

	public final static java.lang.String MD5Encode(byte[] byteArray)
	{
		final int digestLength = 16;
		final int encodedLength = digestLength * 2;
		final int mask0 = 0xf0;
		final int mask1 = 0x0f;
		final int digitShift = 4;

		int i, i0, i1;

		// Only a 16-byte digest is encoded; any other length returns null.
		if(byteArray.length != digestLength) return null;

		char digits[] = new char[encodedLength];

		// High nibble first, lowercase; for example, 0x3a becomes "3a", giving 32 characters in
		// all.
		for(i = 0; i < digestLength; i++)
		{
			i0 = (byteArray[i] & mask1);
			i1 = (byteArray[i] & mask0) >> digitShift;
			digits[i * 2] = hexDigits[i1];
			digits[i * 2 + 1] = hexDigits[i0];
		}

		return new String(digits);
	}
}
