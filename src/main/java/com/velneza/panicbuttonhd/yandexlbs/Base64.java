package com.velneza.panicbuttonhd.yandexlbs;

import java.io.ByteArrayOutputStream;

public final class Base64
{
	/**
	 * Index 64 is the '=' padding character.
	 */
	static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	
	/**
	 * Encodes a byte array to a Base64 string
	 * @param buf buffer to encode
	 * @return Base64 string
	 */
	public static String encode(byte[] buf)
	{
		int size = buf.length;
		char[] ar = new char[((size + 2) / 3) * 4];
		int a = 0;
		int i=0;
		while(i < size) 
		{
			byte b0 = buf[i++];
			byte b1 = (i++ < size) ? buf[i - 1] : 0;
			byte b2 = (i++ < size) ? buf[i - 1] : 0;

			int mask = 0x3F;
			int sextet0 = (b0 >> 2) & mask;
			int sextet1 = ((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask;
			int sextet2 = ((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask;
			int sextet3 = b2 & mask;
			
			ar[a++] = alphabet.charAt(sextet0);
			ar[a++] = alphabet.charAt(sextet1);
			// When only one input byte remained, i overshoots size by 2 and two '=' are written;
			// with two bytes remaining it overshoots by 1 and one '=' is written.
			ar[a++] = alphabet.charAt(i > size + 1 ? 64 : sextet2);
			ar[a++] = alphabet.charAt(i > size ? 64 : sextet3);
		}
		return new String(ar);
	}
	
	/**
	 * Decodes a Base64 string into an byte array
	 * @param str string to decode
	 * @return Array of decoded bytes
	 */
	public static byte[] decode(String str) {
		return baosFromBase64(str).toByteArray();
	}
	
	private static ByteArrayOutputStream baosFromBase64(String b64) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		int shiftchar=0;
		// Starts at 1 as a sentinel bit, so after four 6-bit values it reaches 2^24 and three
		// bytes are ready.
		int accum=1;
		int val;
		boolean ignore=false;
    
		for (int x=0; x<b64.length(); x++) 
		{
			int i = b64.charAt(x);
			ignore = false;
			if (i>64 && i<91) 
				val = i-65;         // A-Z
			else if (i>96 && i<123) 
				val = i-97+26;      // a-z
			else if (i>47 && i<58)  
				val = i-48+52;      // 0-9
			else if (i==43)         
				val = 62;           // +
			else if (i==47)         
				val = 63;           // /
			else if (i==61) 
			{  // '=' padding: counts as zero bits
				val=0;
				shiftchar++;
			} 
			else
			{
				if (i==60) break;   // stop at '<'
				// Other characters are skipped and leave the accumulator unchanged.
				ignore=true;
				val = -1;
			}

			if (!ignore)
				accum = (accum<<6) + val;

			if (accum >= 65536*256) 
			{
				baos.write((accum>>16)&0xFF);
				// Each '=' seen drops one trailing output byte.
				if (shiftchar<2) 
					baos.write((accum>>8)&0xFF);
				if (shiftchar==0) 
					baos.write((accum)&0xFF);
				accum=1;
			}
		}
		try
		{
			baos.close();
		}
		catch (Exception e)
		{
		}
		return baos;
	}
}
