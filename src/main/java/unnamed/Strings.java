/*
 * Loads key=value lines from a resource into a static table, replacing µ with a newline, and
 * serves lookups by key; get returns null for a missing key.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Strings
{
private static Hashtable entries=new Hashtable();

private static boolean endOfFile=false;

public static final void load(String locale, String path)
{
    try
    {
        DataInputStream in=new DataInputStream(path.getClass().getResourceAsStream(path));
		
		entries.clear();
		String line=readLine(in).replace('µ','\n');
		// Stops only on an empty line read at end of file, so a last line without a line break is
		// still stored.
		while(!(line.compareTo("")==0&&endOfFile))
		{
			int pos=line.indexOf('=');
			
			if(pos==-1)
			{
				line=readLine(in).replace('µ','\n');
				continue;
			}
			
			entries.put(line.substring(0,pos),line.substring(pos+1));
			line=readLine(in).replace('µ','\n');	

		}
		
		in.close();

		endOfFile=false;
    }
    catch(Throwable t)
    {
    }
}

private static final String readLine(DataInputStream in) throws IOException
{
    StringBuffer buff=new StringBuffer();
	
	int b;
	char c=(char)(b=in.read());
	
	while(c!='\r'&&b!=-1)
	{
		buff.append(c);
		c=(char)(b=in.read());
	}
	
	if(b==-1)
	{
		endOfFile=true;
	}
	else
	{
		// Discards the byte after '\r', which a CRLF file holds as '\n'.
		in.read();
	}
	
    return buff.toString();
}

public static final String get(String name)
{
    return (String)(entries.get(name));
}


}
