/*
 * Holds one body's state for Arena: position, velocity, pending impulse, quadrant, pocket status
 * and animation fields. The constructor sets the physical constants for type 0 (larger, heavier,
 * less friction) and type 1; any other type leaves them at 0.
 */
package unnamed;

public final class Globule
{   
	public int index;
	public int type;
	public int mass;
	public int radius;
	public byte blinkState;
	public long nextBlinkTime;
	public boolean untouched;
	public int moveFrame;
	public long lastChangeTime;
	public int moveInterval;
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;	
	public int x;
    public int y;
	public byte side;
	public int velX;
	public int velY;
	public int impulseX;
	public int impulseY;
	public boolean moved=false;
	public int homeX;
	public int homeY;
	public int maxSpeed;
	public int friction;
	public int angle;
	public byte lastEnd;
	public byte pocketed;
	


	public Globule(int i, int type)
	{
		this.index=i;	
		this.type=type;
	   
		switch(type)
		{
			case 0:
				mass=24000;
				radius=921;
				// Share of velocity kept per step, out of 256.
				friction=256-3;
				maxSpeed=10000-2000;
				break;
			case 1:
				mass=16000;
				radius=460;
				friction=256-7;
				maxSpeed=5400;
				break;
		}
		
		blinkState=-1;
		
		moveFrame=-1;				
	}

	public final void setPosition(int x, int y)
	{
		this.x=x;
		this.y=y;
	}	
}
