package unnamed;

import java.util.Vector;

public final class GameState {

    public static int frameCount;
    public static int state;
    public static int stateStartFrame;
    public static long stateStartTime;
    public static int attempts;
    public static int maxAttempts;
    public static int itemCount;
    public static int selectedItem;
    /**
     * Default until the OPTIONS record is read in state 0.
     */
    public static boolean soundOn = true;
    public static byte languageIndex;
    public static int repeatDelay = 2;
    public static int repeatRate = 8;
    public static String optionsText = "";
    public static int lastCommand;
    public static int pageIndex;

    static {
        // The created Vector is dropped at once; this block has no other effect.
        new Vector();
    }

}
