/*
 * Holds the game's shared state in static fields; its only code fills the high score table at
 * class load.
 */
package unnamed;

import java.util.Vector;

public final class Game 
{	
    public static int currentState=-1;
    public static int currentLevel;
    public static int requestedState;
    public static int state;
    public static int previousState;
    
    public static Arena arena;
    public static final int[] rightSide=new int[]{0,1,2};
    public static final int[] leftSide=new int[]{3,4,5};
    public static int[] currentSide;
    public static int[] otherSide;
    public static int[] activeBalls;
    public static String[] teamNames=new String[2];
    public static int currentPlayer;
    public static byte teamIndex;
    /**
     * Sixteen entries, the same length as pairOrder, pairBuffer and teamPoints.
     */
    public static byte[] teamStrengths=new byte[]{1,2,1,3,1,2,1,1,2,3,3,1,1,2,3,1};
    public static byte[] pairOrder=new byte[16];
    public static byte[] pairBuffer=new byte[16];
    public static byte[] teamPoints=new byte[16];    
    public static int roundsLeft;
        
    /**
     * Alternates a name String and an Integer score; the static block fills eight pairs, 16
     * elements in all, with empty names and 0.
     */
    public static final Vector highScores=new Vector();
    public static int score;
        
    public static int holdThreshold=220;
    public static int tickDelay=40;
    public static int powerStep=4;
    public static int powerMax=6;
    public static int angleStep=1;
    public static int angleMax=30;
    public static int fineStep=1;
    public static int coarseStep=8;
    public static int fullPower=100;
    public static int power;
    public static int angle;
    public static int startAngle;
    public static int activeIndex;
    public static int firstIndex;
    public static int missIndex;
    public static long turnStartTime;
    public static long timeLeft;
    public static short[] puzzles;
    public static byte unlockedLevels=1;
    /**
     * Computed once at class load from unlockedLevels, giving 0. Later changes to unlockedLevels do
     * not update it.
     */
    public static int gameMode=unlockedLevels-1;
    public static boolean startsWithHuman;
    
    public static int humanSide;
    public static String teamName;
    public static boolean turnOver;
    public static int turnResult;
    public static int awayPoints;
    public static int homePoints;
    public static String message;

    static
    {
        for(int i=0;i<8;i++)
        {
            highScores.addElement("");
            highScores.addElement(new Integer(0));
        }
    }
}
