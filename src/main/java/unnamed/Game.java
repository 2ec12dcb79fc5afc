package unnamed;

import java.util.Vector;

public final class Game 
{	
    public static int selectedIndex=-1;
    public static int currentLevel;
    public static int levelTimer;
    public static int ballCount;
    public static int courtTop;
    
    public static Arena physics;
    /**
     * Bodies 0 to 2 and 3 to 5 match the left and right counts kept by Arena.
     */
    public static final int[] teamAIndices=new int[]{0,1,2};
    public static final int[] teamBIndices=new int[]{3,4,5};
    public static int[] teamScores;
    public static int[] teamGoals;
    public static int[] teamShots;
    public static String[] teamNames=new String[2];
    public static int kickoffSide;
    public static byte activeSide;
    public static byte[] formation=new byte[]{1,2,1,3,1,2,1,1,2,3,3,1,1,2,3,1};
    public static byte[] playerRoles=new byte[16];
    public static byte[] playerStamina=new byte[16];
    public static byte[] playerSpeed=new byte[16];    
    public static int pauseCounter;
        
    /**
     * Holds alternating String and Integer entries. Eight pairs are prefilled, so text sits at
     * even index 2k and its number at 2k + 1.
     */
    public static final Vector messageQueue=new Vector();
    public static int homeScore;
        
    public static int courtWidth=220;
    public static int goalWidth=40;
    public static int ballRadius=4;
    public static int playerRadius=6;
    public static int difficulty=1;
    public static int maxSpeed=30;
    public static int turnCount=1;
    public static int cellSize=8;
    public static int maxScore=100;
    public static int menuIndex;
    public static int frameCount;
    public static int fadeLevel;
    public static int rowCount;
    public static int numPlayers;
    public static int volume;
    public static long startMillis;
    public static long elapsedMillis;
    public static short[] spriteFrames;
    public static byte soundEnabled=1;
    /**
     * Computed once at class load from soundEnabled, giving 0. Later changes to soundEnabled do
     * not update it.
     */
    public static int musicMode=soundEnabled-1;
    public static boolean isPaused;
    
    public static int bestScore;
    public static String playerName;
    public static boolean hasSave;
    public static int lives;
    public static int endTime;
    public static int optionIndex;
    public static String languageCode;

    static
    {
        for(int i=0;i<8;i++)
        {
            messageQueue.addElement("");
            messageQueue.addElement(new Integer(0));
        }
    }
}
