/*
 * Provides table-based fixed-point math: 1024-entry sine and cosine tables with ±1024 at the axis
 * points, an integer square root seeded from a 256-entry table, and a random range helper. The
 * static block fills every table from the /math.dat resource at class load; if reading fails, the
 * tables keep whatever values were set so far.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class MathUtil
{	
	public static final Random random=new Random();
	
	private static short[] sinTable=null;
	private static short[] cosTable=null;
	private static int[] sqrtTable=null;
	
	static
	{						
		sinTable=new short[1024];
		cosTable=new short[1024];
		sqrtTable=new int[256];
		
		DataInputStream in=new DataInputStream("/math.dat".getClass().getResourceAsStream("/math.dat"));
		
		try
		{
			// Reads 255 big-endian values and mirrors each into eight positions, so one stored
			// quarter fills both tables.
			for(int i=1;i<256;i++)
			{
				short s=(short)(in.read()<<8 | in.read());
				
				sinTable[i]=s;
				cosTable[256-i]=s;
				sinTable[512-i]=(short)-s;
				cosTable[256+i]=s;
				sinTable[512+i]=(short)-s;
				cosTable[768-i]=(short)-s;
				sinTable[1024-i]=s;
				cosTable[768+i]=(short)-s;
			}
			sinTable[0]=1024;
			cosTable[0]=0;
			sinTable[256]=0;
			cosTable[256]=1024;
			sinTable[512]=-1024;
			cosTable[512]=0;
			sinTable[768]=0;
			cosTable[768]=-1024;
			
			// The sqrt seeds follow the 255 shorts, one byte each.
			for(int i=0;i<256;i++)
				sqrtTable[i]=in.read();
			
			in.close();			
		}
		catch(IOException ie)
		{
		}
	}
		
	/**
	 * Returns a value in [a, b). b must be greater than a, and b == a divides by zero. Masking to
	 * 16 bits keeps the random part non-negative, so random(3, 7) gives 3 to 6.
	 */
	public static final int random(int a, int b)
	{
		return a+((random.nextInt()&0xFFFF)%(b-a));
	}
	
	/**
	 * angle must be 0 to 1023; it is not wrapped.
	 */
	public static final short sin(int angle)
	{
		return sinTable[angle];
	}
	
	public static final short cos(int angle)
	{
		return cosTable[angle];
	}
	
	/**
	 * Picks a table seed from the value's top bits according to its magnitude and scales it by a
	 * shift. In the larger ranges it refines the seed with Newton steps. It then steps down by one
	 * when the square exceeds the value, so the result is not above the root. Negative values give
	 * 0.
	 */
	public static final int sqrt(int value)
	{
		int result=0;
		int diff=0;
	
		if(value>=65536)
		{
			if(value>=16777216)
			{
				if(value>=268435456)
				{
					if(value>=1073741824)
						result=sqrtTable[value>>24]<<8;
					else
						result=sqrtTable[value>>22]<<7;
				}
				else
				{
					if(value>=67108864)
						result=sqrtTable[value>>20]<<6;
					else
						result=sqrtTable[value>>18]<<5;
				}
				// Two Newton steps refine the table estimate
				result=(result+1+value/result)>>1;
				result=(result+1+value/result)>>1;
				
				if(result*result>value)
					result--;
			}
			else
			{
				if(value>=1048576)
				{
					if(value>=4194304)
						result=sqrtTable[value>>16]<<4;
					else
						result=sqrtTable[value>>14]<<3;
				}
				else
				{
					if(value>=262144)
						result=sqrtTable[value>>12]<<2;
					else
						result=sqrtTable[value>>10]<<1;
				}
				// One Newton step refines the table estimate
				result=(result+1+value/result)>>1;
				
				if(result*result>value)
					result--;
			}
		}
		else
		{
			if(value>=256)
			{
				if(value>=4096)
				{
					if(value>=16384)
						result=sqrtTable[value>>8]+1;
					else
						result=(sqrtTable[value>>6]>>1)+1;
				}
				else
				{
					if(value>=1024)
						result=(sqrtTable[value>>4]>>2)+1;
					else
						result=(sqrtTable[value>>2]>>3)+1;
				}
				
				diff=((result)*(result))-value;
				if(diff>0)
					result--;				
			}
			else if(value<0)
				return 0;			
			else
				result=sqrtTable[(value)]>>4;
		}
		
		return result;
	}	
}
