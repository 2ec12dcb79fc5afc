/*
 * Reads and writes strings as a two-byte big-endian length followed by ISO-8859-1 bytes, falling
 * back to the platform encoding.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class Codec
{	
	public static final String readString(byte[] buffer, short offset)
	{
		// Cast to short, so a length above 32767 reads as negative.
		short length=(short)(((buffer[offset]&0xFF)<<8)|(buffer[offset+1]&0xFF));
		try
		{
			// Tente d'utiliser ISO-8859-1
			return new String(buffer,offset+2,length,"ISO-8859-1");
		}
		catch(UnsupportedEncodingException iee)
		{}
		return new String(buffer,offset+2,length);
	}
	
	public static final short writeString(byte[] buffer, short offset, String text)
	{
		if(text!=null)
		{
			byte[] data=null;

			try
			{
				// Tente d'utiliser ISO-8859-1
				data=text.getBytes("ISO-8859-1");
			}
			catch(UnsupportedEncodingException iee)
			{
				data=text.getBytes();
			}
						
			buffer[offset]=(byte)(data.length>>8);
			buffer[offset+1]=(byte)(data.length&0xFF);

			System.arraycopy(data,0,buffer,offset+2,data.length);
			// Returns the offset just past the string so that writes can be chained.
			return (short)(offset+2+data.length);
		}
		else
		{
			// A null text is written as length 0 and reads back as an empty string.
			buffer[offset]=0;
			buffer[offset+1]=0;
			return (short)(offset+2);
		}
	}	
}
