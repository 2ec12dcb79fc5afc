/*
 * Holds the menu's shared, mutable state as static fields: the current state number, frame and
 * time marks, splash and help paging, and the sound, language and nickname settings.
 */
package unnamed;

public final class GameState {

    public static int frameCount;
    public static int state;
    public static int stateStartFrame;
    public static long stateStartTime;
    public static int splashStep;
    public static int splashCount;
    public static int helpPageCount;
    public static int helpPage;
    public static boolean soundOn = true;
    public static byte languageIndex;
    public static int tapSeconds = 2;
    public static int nicknameLength = 8;
    public static String nickname = "";
    public static int lastCommand;
    public static int menuTrack;

}
