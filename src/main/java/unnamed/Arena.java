/*
 * Steps seven bodies in fixed point, where products are shifted right by 8 to keep a 1/256 scale.
 * update turns pending impulses into velocity, moves and damps each body and stops slow ones.
 * Then, for each body still in play, it checks whether the body left past either end of the field
 * (pocketed 0 or 1) and tests it against the segments through collide and against later bodies
 * through resolveCollision. Both collision methods only add impulses and set angle and frame, and
 * the next update applies them. reset sets the global friction and restarts the idle count.
 */
package unnamed;

public final class Arena
{
	public Globule[] globules;
	public int fieldWidth;
	public int bandHeight;
	public int fieldLeft;
	public int bandTop;
	public int fieldHeight;
	public int cornerSize;
	public Segment[] segments;
	public byte segmentCount;
	public boolean animating=false;
	public byte leftTally;
	public byte rightTally;
	public int friction;
	public short idleTicks=0;
	/**
	 * Seven entries, one per body, filled in the order bodies are pocketed; scoredCount is the
	 * next free index.
	 */
	public int[] scoredOrder=new int[1+2+3+1];
	public byte scoredCount;

	/**
	 * Buckets a direction into 0, 128, 256 or 384 by comparing |dy| with |dx|>>10 times 2472 and
	 * 424. For dx=1024 and dy=1000 the factor is 1 and 1000 exceeds only 424, so the result is 128
	 * when the signs match and 384 otherwise. Any |dx| below 1024 gives a factor of 0, so any
	 * nonzero dy returns 256.
	 */
	public final int classifyAngle(long dx, long dy)
	{
		boolean xPos=true;
		boolean yPos=true;
		if(dx==0)
			return 256;
		if(dy==0)
			return 0;

		if(dx < 0)
		{
			xPos=false;
			dx=-dx;
		}
		if(dy < 0)
		{
			yPos=false;
			dy=-dy;
		}

		if(dy>(dx>>10)*2472)
			return 256;
		if(dy>(dx>>10)*424)
			return xPos==yPos?128:(128+256);
		return 0;
	}
	
	public long frameSlack=0;

	/**
	 * Kind 0 is a straight edge with a normal scaled by 256. Kind 1 is a curved corner of the given
	 * radius centred at (x, y). On contact, the body's impulse, angle and move frame are set and
	 * true is returned.
	 */
	public final boolean collide(Globule body, Segment seg)
  	{
		boolean contact=false;
		int bx=body.x;
		int by=body.y;
		int bRadius=body.radius;
		int normalX=0,normalY=0,penetrationDepth=0;
		int relX,relY,projDot,crossDot,edgeMargin;
		int dist;
		
        switch(seg.kind)
		{
            case 0:
                relX=bx-seg.startX;
				relY=by-seg.startY;
                // Signed distance of the centre from the edge line at full scale; an edgeMargin
                // below 0 means the body overlaps the edge.
                projDot=(seg.normalX*relX>>8) + (seg.normalY*relY>>8);
				edgeMargin=projDot-bRadius;
				
				if(edgeMargin<0)
				{
					// Position along the edge; contact counts only within its length, extended by
					// one radius at each end.
					crossDot=(seg.normalY*relX>>8) - (seg.normalX*relY>>8);
					if(crossDot>-bRadius && crossDot<seg.length+bRadius)
                    {
						contact=true;
						normalX=seg.normalX;
						normalY=seg.normalY;
						penetrationDepth=-edgeMargin;
                    }
                }
                break;
            case 1:
                // The vector points from the body to the corner centre, so the normal built from
                // it pushes the body inward.
                relX=seg.x-bx;
				relY=seg.y-by;
				
                // Only the quarter facing the given orientation (in degrees) can be hit
                if((seg.orientation==0   && relX<(bRadius>>1)  && relY>-(bRadius>>1)) ||
                   (seg.orientation==90  && relX>-(bRadius>>1) && relY>-(bRadius>>1)) ||
                   (seg.orientation==180 && relX>-(bRadius>>1) && relY<(bRadius>>1))  ||
                   (seg.orientation==-90 && relX<(bRadius>>1)  && relY<(bRadius>>1)))
                {
                    projDot=(relX*relX>>8) + (relY*relY>>8);
				
					// Compares squared distances at 1/256 scale. Contact happens when the centre
					// lies farther than the corner radius minus the body radius from its centre.
					if(projDot>(seg.radius-bRadius)*(seg.radius-bRadius)>>8)
					{
						// sqrt undoes the >>8 on squares, so dist is a full-scale distance.
						dist=sqrt(projDot);
						contact=true;
						normalX=(relX<<8)/dist;
						normalY=(relY<<8)/dist;
						penetrationDepth=dist+bRadius-seg.radius;
					}
                }
				break;
			default:
				break;
		}
			
		if(contact)
		{
			// A body sunk deeper than its radius is moved out by the excess and its depth is
			// capped; radius 921 at depth 1000 moves it 79 units along the normal.
			if(penetrationDepth>bRadius)
			{
				body.x+=((penetrationDepth-bRadius)*normalX)>>8;
				body.y+=((penetrationDepth-bRadius)*normalY)>>8;
				penetrationDepth=bRadius;
			}
			// Uses the position from before that push; within 1.2 radii of homeX/homeY (1105 for
			// radius 921) the response is quartered.
			int xr=bx-body.homeX;
			int yr=by-body.homeY;
			if((((xr*xr)>>8)+((yr*yr)>>8))<(((12*bRadius)/10)*((12*bRadius)/10))>>8)
			{
				penetrationDepth>>=2;
			}

			// The impulse is depth times 12000 along the normal: depth 100 with normal (256, 0)
			// gives 1200000>>8 = 4687, times 256 = 1199872.
			dist=penetrationDepth*12000;
			int xd=(normalX*(dist>>8));
			int yd=(normalY*(dist>>8));
			
			body.impulseX+=xd;
			body.impulseY+=yd;
			body.moved=true;
			body.angle=classifyAngle(xd, yd);
            
			// Remaining overlap at 1/256 scale. Below 192 (over a quarter radius deep) gives frame
			// 2 with interval 35. Below 204 gives frame 1. Otherwise the frame is 0 with interval
			// 70.
			int overlap=256 - ((penetrationDepth<<8)/bRadius);
            // Radius 921 at depth 300 gives (300<<8)/921 = 83 and an overlap of 173, so frame 2.
            body.untouched=false;
			body.moveFrame=0;
			body.moveInterval=70;
			if(overlap<192)
			{
				body.moveFrame=2;
				body.moveInterval=35;
			}
			else if(overlap<204)
			{
				body.moveFrame=1;
			}
		}
		return contact;
	}

	/**
	 * Pushes two overlapping bodies apart with equal and opposite impulses scaled by their mean
	 * maxSpeed, and gives both the same angle, frame and interval.
	 */
	private final void resolveCollision(Globule a,Globule b)
	{
	    int relX,relY,dist,normal;
        int sumR;
        int ratio;
		int travel;
		
		relX=b.x-a.x;
		relY=b.y-a.y;
		sumR=a.radius + b.radius;
		
		
		// Two type 0 bodies give 8000; a type 0 with a type 1 gives (8000+5400)>>1 = 6700.
		travel=(a.maxSpeed+b.maxSpeed)>>1;

	    dist=sqrt(((relX*relX)>>8) + ((relY*relY)>>8));
	    if(dist>0 && dist<sumR){
			a.moved=true;
	        b.moved=true;
	        // Negative while the bodies overlap, so relX (pointing from a to b) is turned to push
	        // a away. normal/dist is divided first: an overlap of 42 at dist 1800 with travel 8000
	        // gives -336000/1800 = -186.
	        normal=(dist-sumR) * travel;

	        relX*=(normal / dist);
	        relY*=(normal / dist);	        
			a.impulseX+=relX;
			a.impulseY+=relY;
	        a.angle=classifyAngle(relX,relY);
	
            a.untouched=false;

	        // Below 204/256 of the radius sum gives frame 2, and below 217 gives frame 1.
	        ratio=(dist<<8) / sumR;
			a.moveFrame=0;
			a.moveInterval=70;
			if(ratio<204)
			{
				a.moveFrame=2;
				a.moveInterval=35;
			}
			else if(ratio<217)
			{
				a.moveFrame=1;
			}
			b.impulseX-=relX;
			b.impulseY-=relY;
	        b.angle=a.angle;
	        b.moveInterval=a.moveInterval;
            b.untouched=false;
			b.moveFrame=a.moveFrame;			
			// A body hitting a type 1 body never keeps frame 2.
			if(b.moveFrame==2&&a.type==1)
				b.moveFrame=0;
			if(a.moveFrame==2&&b.type==1)
				a.moveFrame=0;
	    }
	}


	public final void reset()
	{
		friction=256;
        idleTicks=0;
	}
	
	public final void update()
	{		
		Globule body;
		boolean stillMoving=false;
		// Counts steps since reset; after 100 the global friction drops to 240 of 256, and after
		// 140 every body is stopped.
		idleTicks++;
		
        if(idleTicks>100)
		{
			friction=256-16;
		}
		
        int retention=0;
		Segment seg=null;
		for(int i=0;i<7;i++)
		{
		    body=globules[i];

		    if(body.moved)
		    {   
                
		        // Impulses collected by collide and resolveCollision become velocity once per
		        // step, divided by mass (24000 for a type 0 body).
		        body.velX+=((30*body.impulseX)/body.mass);
		        body.velY+=((30*body.impulseY)/body.mass);
		        body.moved=false;
		        body.impulseX=0;
                body.impulseY=0;
            }
            
			if(body.lastEnd!=-1)
			{
				body.velX=0;
		        body.velY=0;
			}
			
			// Position advances by velocity*30/1000, so velX 1000 moves 30 units.
			body.x+=(body.velX*30)/1000;
			body.y+=(body.velY*30)/1000;

			// side is a quadrant bit (1, 2, 4 or 8) once the body is more than a radius off both
			// axes, otherwise -1; homeX/homeY take the matching field corner.
			body.side=-1;
			if(body.x<-body.radius)
			{
				if(body.y<-body.radius)
				{
					body.side=1;
					body.homeX=fieldLeft;
					body.homeY=bandTop;
				}
				else if(body.y>body.radius)
				{
					body.side=4;

					body.homeX=fieldLeft;
					body.homeY=bandTop+bandHeight;
				}
			}
			else
			{
				if(body.x>body.radius)
				{
					if(body.y<-body.radius)
					{
						body.side=2;

						body.homeX=fieldLeft+fieldWidth;
						body.homeY=bandTop;
					}
					else if(body.y>body.radius)
					{
						body.side=8;

						body.homeX=fieldLeft+fieldWidth;
						body.homeY=bandTop+bandHeight;
					}
				}
			}

			// Retention is out of 256: friction 256 and body friction 253 give 253, so velX 1000
			// becomes 988; for a pocketed body 253 is cut to 151.
			retention=(friction * body.friction)>>8;
			if(body.pocketed!=-1)
				retention=(retention*153)>>8;
			body.velX=(body.velX*retention)>>8;
			body.velY=(body.velY*retention)>>8;

			// Stopping copies pocketed into lastEnd, so a body still in play keeps -1, while a
			// pocketed one is frozen from the next step.
			boolean isSlow=(((body.velX<0?-body.velX:body.velX)+(body.velY<0?-body.velY:body.velY))<256 || idleTicks>100+4*10);
			if(isSlow)
			{
				body.velX=0;
		        body.velY=0;
			    body.lastEnd=body.pocketed;
			}
			else
				stillMoving=true;
		}
		animating=stillMoving;
		
		boolean collided=false;
		
		int bx,by,distX,distY;
		int area=0;
		boolean wasUntouched=false;
		for(int i=0;i<7;i++)
		{
			body=globules[i];
			bx=body.x;
			by=body.y;
			area=body.radius;

			if(body.pocketed==-1)
			{
				wasUntouched=body.untouched;
				body.untouched=true;
								
				// Inside the band a body is out once it is within half of cornerSize of an end at
				// ±fieldWidth/2; outside the band it must pass 1126 beyond an end.
				if(by>bandTop+area && by<bandTop + bandHeight-area)				
				{			
					if(bx<-(fieldWidth>>1)+(cornerSize>>1))
						body.pocketed=0;
				
					if(bx>(fieldWidth>>1)-(cornerSize>>1))
						body.pocketed=1;
					
				}
				else	
				{					
					if(bx<-(fieldWidth>>1)-1126)
						body.pocketed=0;					

					if(bx>(fieldWidth>>1)+1126)
						body.pocketed=1;					
				}
						
				if(body.pocketed!=-1)
				{
					scoredOrder[scoredCount++]=i;
					
					// Bodies 0 to 2 count for leftTally, 3 to 5 for rightTally, and body 6 for
					// neither.
					if(i<=2)
						leftTally++;
					else if(i<6)
						rightTally++;
				}
							
				collided=false;
				// Both branches break, so a body meets at most one segment per step.
				for(int j=0;j<segmentCount;j++)
				{	
					collided=false;		
					seg=segments[j];		
					
					// A quadrant mask of -1 applies everywhere, and a body near the axes is tested
					// against every obstacle.
					if(seg.quadrants==-1||body.side==-1||((seg.quadrants&body.side)!=0))
					{ 
						// Collisions 
						if(collide(body,seg))
						{
							if(!(collided))
							{
								collided=true;
								break;
							}
							else
								break;
						}
						
					}
				}	
             
			    int side=0;
			    // Only later bodies are tried, so each pair is tested once; pairs in different
			    // known quadrants are skipped.
			    for(side=i+1;side<7;side++)
			    {
			        Globule collider=globules[side];

					if((body.side!=-1&&collider.side!=-1)&&body.side!=collider.side)
                        continue;                        
					
					if(collider.pocketed==-1)
					{						
						distX=bx-collider.x;
						distY=by-collider.y;
						
						area=body.radius+collider.radius;
						
						
						if(-distX<area && distY<area && distX<area && -distY<area)
							resolveCollision(body,collider);
					}
                }				
				
              
				// A collision cleared untouched last step and none cleared it this step, so this
				// stamps when contact ended.
				if(!wasUntouched&&body.untouched)
				{
					body.lastChangeTime=System.currentTimeMillis();
				}
				
			}
			else
			{
				// A pocketed body gets lastEnd once it is half its radius past an end or a band
				// edge, or once it comes to rest.
				if(bx<-(fieldWidth>>1)-(area>>1) || bx>(fieldWidth>>1)+(area>>1))
					body.lastEnd=body.pocketed;
				else if(by-(area>>1)<bandTop || by+(area>>1)>bandTop+ bandHeight)
					body.lastEnd=body.pocketed;
				else
				{
					if(body.velX==0&&body.velY==0)
					{
						body.lastEnd=body.pocketed;
					}
				}
			}
		}
	}
	
	
	/**
	 * Squares are kept at 1/256 scale, so the root comes out at 1/16 size and <<4 restores it: a
	 * distance of 1600 is held squared as 10000, whose integer root 100 shifts back to 1600.
	 */
	public static final int sqrt(int x)
	{
	     return MathUtil.sqrt(x)<<4;
	}
}
