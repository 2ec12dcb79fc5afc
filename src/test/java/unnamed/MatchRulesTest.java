/*
 * Builds tables on a second GameScreen that shares the emulator's canvas, places globules by hand,
 * and advances the physics with Arena.update or the screen's runSimulation. Private GameScreen
 * methods are reached by reflection through call. The assertions then read velocities, positions,
 * points and Game.state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a match rests on, run through GameScreen and Arena as the game joins them: walls and
 * corners, globules pushing each other, points, and the computer's shots at each level.
 */
public class MatchRulesTest extends GameDriver
{
	private static GameScreen screen;

	@BeforeClass
	public static void startGame() throws Exception
	{
		start();
		screen=new GameScreen();
		screen.attachCanvas(canvas);
	}

	/** A table as setupTable builds it, the human starting (sides as the "who starts" choice sets them). */
	private static Arena table(int layout) throws Exception
	{
		// The arena goes into Game.arena, which runUntilResult reads.
		Game.arena=new Arena();
		screen.setupTable(Game.arena,layout);
		call("setSides",Boolean.TYPE,Boolean.TRUE);
		Game.arena.reset();
		return Game.arena;
	}

	private static Object call(String name,Class<?> type,Object argument) throws Exception
	{
		// A null type selects the no-argument method and ignores argument.
		Method method=type==null ? GameScreen.class.getDeclaredMethod(name) : GameScreen.class.getDeclaredMethod(name,type);
		method.setAccessible(true);
		return type==null ? method.invoke(screen) : method.invoke(screen,argument);
	}

	private static Globule move(Arena arena,int index,int x,int y,int velX,int velY)
	{
		Globule globule=arena.globules[index];
		globule.setPosition(x,y);
		globule.velX=velX;
		globule.velY=velY;
		return globule;
	}

	private static void steps(Arena arena,int count)
	{
		for(int i=0;i<count;i++)
		{
			arena.update();
		}
	}

	@Test
	public void wallsAndCornersTurnAGlobuleBack() throws Exception
	{
		Arena arena=table(1);
		// Globule 0 starts at y -6000 heading up at 8000; forty steps must bring it back off the
		// top wall.
		Globule globule=move(arena,0,5000,-6000,0,-8000);
		steps(arena,40);
		assertTrue("the top wall sends it down",globule.velY>0);
		assertTrue("and it stays inside",globule.y>-arena.fieldHeight/2);

		arena=table(0);
		// cornerX lies half of fieldHeight-bandHeight to the right of fieldLeft; the arc check
		// measures from (cornerX, bandTop).
		int cornerX=arena.fieldLeft+(arena.fieldHeight-arena.bandHeight>>1);
		globule=move(arena,0,-11000,-7000,-6000,-6000);
		steps(arena,40);
		assertTrue("the rounded corner sends it back",globule.velX>0||globule.velY>0);
		int dx=globule.x-cornerX, dy=globule.y-arena.bandTop;
		assertTrue("inside the corner's arc",Arena.sqrt((dx*dx>>8)+(dy*dy>>8))<cornerX-arena.fieldLeft);
	}

	@Test
	public void twoGlobulesPushEachOtherApart() throws Exception
	{
		Arena arena=table(1);
		// Globules 0 and 3 start 6000 apart on one row, each moving toward the other at 6000.
		Globule left=move(arena,0,-3000,5000,6000,0);
		Globule right=move(arena,3,3000,5000,-6000,0);
		steps(arena,30);
		assertTrue("they bounce back",left.velX<0&&right.velX>0);
		assertTrue("without passing through each other",right.x-left.x>left.radius);
	}

	@Test
	public void aPointGoesToTheSideWhoseGoalTheBallEntersOrWhoseGlobulesAreAllOut() throws Exception
	{
		Game.gameMode=0;
		Game.homePoints=0;
		Game.awayPoints=0;
		table(1);
		// Globule 6 is the ball here; at x 13000 moving right it enters the right goal.
		move(Game.arena,6,13000,0,9000,0);
		runUntilResult();
		assertEquals("the right goal is the human's point",0,Game.turnResult);
		assertEquals(1,Game.homePoints);

		table(1);
		move(Game.arena,6,-13000,0,-9000,0);
		runUntilResult();
		assertEquals("the left goal is the computer's",1,Game.turnResult);
		assertEquals(1,Game.awayPoints);

		table(1);
		for(int i=3;i<6;i++)
		{
			// Globules 3 to 5 go out together at y -2400, 0 and 2400.
			move(Game.arena,i,-13000,(i-4)*2400,-9000,0);
		}
		runUntilResult();
		assertEquals("the computer's three globules out: the human's point",0,Game.turnResult);
		assertEquals(2,Game.homePoints);
		assertTrue(!Game.turnOver);

		Game.homePoints=2;
		table(1);
		move(Game.arena,6,13000,0,9000,0);
		runUntilResult();
		assertTrue("the third point ends the match",Game.turnOver);

		Arena arena=table(1);
		// Globules 0 and 3 sit at mirrored x, 400 in from each side, so both goal mouths are
		// tested at one depth.
		Globule left=move(arena,0,arena.fieldLeft+400,0,0,0);
		Globule right=move(arena,3,-arena.fieldLeft-400,0,0,0);
		steps(arena,1);
		assertEquals("as deep in either goal mouth, both are out or neither",left.pocketed==-1,right.pocketed==-1);
	}

	private static void runUntilResult() throws Exception
	{
		// State 4 with animating set starts the run; the loop ends when the state moves on or
		// after 20 s.
		Game.state=4;
		Game.arena.animating=true;
		long end=System.currentTimeMillis()+20000;
		while(Game.state==4&&System.currentTimeMillis()<end)
		{
			screen.runSimulation();
			Thread.sleep(20);
		}
		assertEquals("a result",5,Game.state);
	}

	@Test
	public void theComputerShootsAtEachLevel() throws Exception
	{
		for(byte level=1;level<=3;level++)
		{
			call("setDifficulty",Byte.TYPE,Byte.valueOf(level));
			Arena arena=table(level-1);
			// The opening shot must set a velocity on each of the computer's globules 3 to 5.
			call("planShot",null,null);
			for(int i=3;i<6;i++)
			{
				assertTrue("level "+level+" opening moves globule "+i,arena.globules[i].velX!=0||arena.globules[i].velY!=0);
			}

			move(arena,6,-4000,2000,0,0);
			move(arena,0,-9000,3000,0,0);
			for(int i=3;i<6;i++)
			{
				// Places globules 3, 4 and 5 at rest at (8000,-6000), (10000,-3000) and (12000,0),
				// so any velocity afterwards comes from planShot.
				move(arena,i,2000+2000*i,-6000+3000*(i-3),0,0);
			}
			call("planShot",null,null);
			for(int i=3;i<6;i++)
			{
				assertTrue("level "+level+" moves globule "+i+" later on",arena.globules[i].velX!=0||arena.globules[i].velY!=0);
			}
		}
	}
}
