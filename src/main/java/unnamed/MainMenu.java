/*
 * Drives the front-end menus as a numbered state machine kept in GameState.state, advanced by one
 * update call per frame. Whenever the number changes, update runs exitState for the old state and
 * enterState for the new one, then updateState, which reads input from the MenuScreen and writes
 * the next state number. The Screen host supplies game menu entries, labels, resources and the
 * game loop, and Strings supplies localized text. Settings are read from the OPTIONS and LANGUAGE
 * records at start and written back by saveSettings; isDone reports true once state 10 is reached.
 */
package unnamed;

import com.fenvalix.shared.GameMidlet;

public final class MainMenu {

    /**
     * Starts at -1 so the first update sees a change and enters state 0; exitState(-1) falls to
     * default and does nothing. Being static, it keeps its value across MainMenu instances.
     */
    private static int lastState = -1;

    private Screen gameHost;
    public MenuScreen screen;
    /**
     * Set on each pick in state 2 or 3; enterState(3) reads it to fetch the submenu title and ids.
     */
    private int selectedCommand;
    /**
     * Set by any key during the splash state so that a step ends after 0.5 s instead of waiting
     * for the timeout; cleared at each new step.
     */
    private boolean waitingForInput = false;
    /**
     * Set by saveSettings so that ensureSaved writes at most once.
     */
    private boolean saved = false;

    // Menu command ids and their labels
    private static final int[] titleCommands = {-1001, -1002};
    private static String[] titleLabels;
    /**
     * Order matches optionLabels: -1004 sound, -1005 credits, -1003 nickname, -1006 language;
     * index 0 is the sound entry that gets the yes/no suffix.
     */
    private static final int[] optionCommands = {-1004, -1005, -1003, -1006};
    private static String[] optionLabels;
    /**
     * -1008, -1007 and -1009 select languageIndex 0, 1 and 2, matching both the label order and
     * languageCodes.
     */
    private static final int[] languageCommands = {-1008, -1007, -1009};
    private static String[] languageLabels;
    /**
     * Indexed by GameState.languageIndex; each code also names its text resource, for example "fr"
     * loads "/fr.txt".
     */
    private static final String[] languageCodes = {"en", "fr", "es"};
    /**
     * True when no LANGUAGE record exists; it then sends state 0 to the language picker and blocks
     * the back key there.
     */
    public static boolean usingDefaultLanguage;

    public MainMenu(GameMidlet midlet, Screen host) {
        gameHost = host;
        GameState.splashCount = gameHost.getSplashCount();
        screen = gameHost.createCanvas();
        gameHost.attachCanvas(screen);
        GameState.helpPageCount = gameHost.getHelpPageCount();

        byte[] langRec;
        // A null record means no saved language, so English is loaded and the picker is shown
        // later.
        if ((langRec = MenuScreen.readRecord("LANGUAGE", 1)) != null) {
            GameState.languageIndex = langRec[0];
            Strings.load(languageCodes[GameState.languageIndex], "/" + languageCodes[GameState.languageIndex] + ".txt");
            usingDefaultLanguage = false;
        } else {
            Strings.load("en", "/en.txt");
            usingDefaultLanguage = true;
        }
        // State 0 is entered on the first update, which also loads the saved options.
        GameState.state = 0;
        GameState.frameCount = 0;
    }

    public final boolean isDone() {
        if (GameState.state == 10) {
            return true;
        }
        return false;
    }

    /**
     * Any Throwable from a state step is swallowed, and frameCount still advances, so the loop
     * keeps running.
     */
    public final void update() {
        try {
            if (GameState.state != lastState) {
                exitState(lastState);
                enterState(GameState.state);
                lastState = GameState.state;
            }
            updateState(GameState.state);
            // A frame that changes the state skips painting; the next frame enters the new state
            // before anything is drawn for it.
            if (GameState.state == lastState) {
                screen.repaint();
                screen.serviceRepaints();
            }
            screen.tick();
        } catch (Throwable t) {
        }
        GameState.frameCount++;
    }

    private final void enterState(int state) {
        // These marks are what state 0's one-frame wait and state 1's splash timers measure
        // against.
        GameState.stateStartTime = System.currentTimeMillis();
        GameState.stateStartFrame = GameState.frameCount;

        switch (state) {
            case 1:
                gameHost.initResources();
                return;
            case 2:
                int[] gameIds;
                // A null list from the host is treated as no game entries, leaving only the two
                // title commands.
                if ((gameIds = gameHost.getMenuIds()) == null) {
                    gameIds = new int[0];
                }
                int[] allIds;
                String[] labels = new String[(allIds = new int[gameIds.length + titleCommands.length]).length];
                for (int i = 0; i < gameIds.length; i++) {
                    allIds[i] = gameIds[i];
                    labels[i] = gameHost.getLabel(gameIds[i]);
                }
                for (int j = gameIds.length; j < allIds.length; j++) {
                    // Labels are rebuilt on each entry so that a language change shows up. Game
                    // ids come first, then the negative title commands; for example, 3 game
                    // entries give ids {g0, g1, g2, -1001, -1002}.
                    titleLabels = new String[]{Strings.get("title.options"), Strings.get("title.help")};
                    allIds[j] = titleCommands[j - gameIds.length];
                    labels[j] = titleLabels[j - gameIds.length];
                }
                // The main menu has no title. lastCommand is reset, and host images are released
                // on every return here.
                screen.setMenu(null, allIds, labels, true);
                GameState.lastCommand = 0;
                gameHost.releaseImages();
                return;
            case 3:
                // selectedCommand must have submenu ids, which updateState checks before it moves
                // to state 3.
                String title = gameHost.getTitle(selectedCommand);
                int[] subItems;
                labels = new String[(subItems = gameHost.getSubmenuIds(selectedCommand)).length];
                for (int k = 0; k < subItems.length; k++) {
                    labels[k] = gameHost.getLabel(subItems[k]);
                }
                screen.setMenu(title, subItems, labels, true);
                gameHost.releaseImages();
                return;
            case 4:
                optionLabels = new String[]{Strings.get("menu.item_sound"),
                    Strings.get("title.credits"),
                    Strings.get("title.pseudo"),
                    Strings.get("title.language")};
                screen.setMenu(Strings.get("title.options"), optionCommands, optionLabels, true);
                // The sound entry is rewritten after setMenu in the same array that was passed in;
                // toggleSound rewrites this slot again while in state 4.
                optionLabels[0] = Strings.get("menu.item_sound")
                        + (GameState.soundOn ? Strings.get("text.yes") : Strings.get("text.no"));
                return;
            case 5:
                // A fresh buffer is seeded with the current nickname; exitState(5) sets entry back
                // to null.
                screen.entry = new StringBuffer();
                if (GameState.nickname != null) {
                    screen.entry.append(GameState.nickname);
                    return;
                }
                return;
            case 6:
                return;
            case 7:
                languageLabels = new String[]{
                    Strings.get("english"),
                    Strings.get("french"),
                    Strings.get("spanish")
                };
                screen.setMenu(Strings.get("title.language"), languageCommands, languageLabels, true);
                return;
            case 8:
                GameState.helpPage = 0;
                screen.showHelpPage(GameState.helpPage);
                return;
            case 11:
                // Falls through to default on purpose; state 11 then waits in updateState until
                // tick() is false.
                gameHost.startGame();
            default:
                return;
        }
    }

    private final void updateState(int state) {
        // Key 0 toggles sound only while no text entry is open, which is only outside state 5, so
        // typing a nickname never toggles it.
        if (screen.entry == null && screen.wasKeyPressed(0)) {
            toggleSound();
        }
        switch (state) {
            case 0:
                // Waits until at least one frame after entry, so state 0 is painted once before
                // records and tracks are loaded.
                if (GameState.frameCount > GameState.stateStartFrame) {
                    Analytics.allocateSlots(gameHost.getTrackCount() + 1);
                    byte[] optRec;
                    if ((optRec = MenuScreen.readRecord("OPTIONS", 1)) != null) {
                        // The record layout matches saveSettings: byte 0 is 1 for sound on, and
                        // the nickname string starts at offset 1.
                        GameState.soundOn = (optRec[0] == 1);
                        GameState.nickname = Codec.readString(optRec, (short) 1);
                    }
                    screen.resetMenu();
                    // Without a saved language, the picker comes first; picking one there moves on
                    // to the splash state 1.
                    if (usingDefaultLanguage) {
                        GameState.state = 7;
                        return;
                    }
                    GameState.state = 1;
                    return;
                }
                return;
            case 1:
                if (screen.isAnyKeyPressed()) {
                    waitingForInput = true;
                }
                long elapsed;
                // Leaves once 2 s have passed and the screen timeout has fired, or 0.5 s after any
                // key. Each pass ends a splash step, and the timer restarts until splashCount is
                // reached.
                if (((elapsed = System.currentTimeMillis() - GameState.stateStartTime) > 2000L && screen.splashDone) || (waitingForInput && elapsed > 500L)) {
                    GameState.splashStep++;
                    // Clearing splashDone makes each splash step wait for its own timeout.
                    screen.splashDone = false;
                    if (GameState.splashStep >= GameState.splashCount) {
                        GameState.state = 2;
                        return;
                    }
                    GameState.stateStartTime = System.currentTimeMillis();
                    waitingForInput = false;
                    return;
                }
                return;
            case 2:
            case 3:
                if (screen.isBackPressed()) {
                    // Back from the main menu opens the exit prompt (state 9); back from a submenu
                    // returns to the main menu.
                    GameState.state = (GameState.state == 2) ? 9 : 2;
                    return;
                }
                screen.poll();
                if (screen.hasSelection()) {
                    int selection;
                    selectedCommand = (selection = screen.getSelection());
                    GameState.lastCommand = selection;
                    switch (selection) {
                        case -1002:
                            GameState.state = 8;
                            return;
                        case -1001:
                            GameState.state = 4;
                            return;
                        default:
                            // The host hears every game selection first; a selection without
                            // submenu ids goes to state 11, whose entry starts the game.
                            gameHost.onCommand(selection);
                            if (gameHost.getSubmenuIds(selection) != null) {
                                // Calling enterState directly is what rebuilds the list when a
                                // submenu is picked inside state 3, because the state number then
                                // stays 3; from state 2 the menu is built here and once more when
                                // update sees the change.
                                enterState(3);
                                GameState.state = 3;
                                return;
                            }
                            GameState.state = 11;
                            return;
                    }
                }
                return;
            case 4:
                if (screen.isBackPressed()) {
                    GameState.state = 2;
                    return;
                }
                screen.poll();
                if (screen.hasSelection()) {
                    int selection;
                    // The host is told about every options pick, including the built-in ones
                    // handled below.
                    gameHost.onCommand(selection = screen.getSelection());
                    switch (selection) {
                        case -1006:
                            GameState.state = 7;
                            return;
                        case -1005:
                            GameState.state = 6;
                            return;
                        case -1004:
                            // Stays in state 4; toggleSound refreshes the sound label in place.
                            toggleSound();
                            return;
                        case -1003:
                            GameState.state = 5;
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 5:
                // When editName reports the entry finished, the text is copied to the nickname
                // before leaving; back leaves the old nickname as it was.
                if (screen.editName(GameState.tapSeconds, GameState.nicknameLength, false)) {
                    GameState.nickname = screen.entry.toString();
                    GameState.state = 4;
                    return;
                }
                if (screen.isBackPressed()) {
                    GameState.state = 4;
                    return;
                }
                return;
            case 6:
                if (screen.isBackPressed()) {
                    GameState.state = 4;
                    return;
                }
                return;
            case 7:
                // While no language has been chosen, back is ignored, so a first run must pick
                // one.
                if (!usingDefaultLanguage && screen.isBackPressed()) {
                    GameState.state = 4;
                    return;
                }
                screen.poll();
                if (screen.hasSelection()) {
                    int selection;
                    gameHost.onCommand(selection = screen.getSelection());
                    // An unknown selection leaves languageIndex unchanged, and the current
                    // language is reloaded.
                    switch (selection) {
                        case -1009:
                            GameState.languageIndex = 2;
                            break;
                        case -1008:
                            GameState.languageIndex = 0;
                            break;
                        case -1007:
                            GameState.languageIndex = 1;
                            break;
                    }
                    Strings.load(languageCodes[GameState.languageIndex], "/" + languageCodes[GameState.languageIndex] + ".txt");
                    if (usingDefaultLanguage) {
                        usingDefaultLanguage = false;
                        GameState.state = 1;
                        return;
                    }
                    GameState.state = 4;
                    return;
                }
                return;
            case 8:
                if (screen.isBackPressed()) {
                    GameState.state = 2;
                    return;
                }
                // Both keys are checked in one frame, so pressing both leaves the index where it
                // was. The index stays within 0 to helpPageCount-1.
                if (screen.wasKeyPressed(16) && GameState.helpPage < GameState.helpPageCount - 1) {
                    GameState.helpPage++;
                    screen.showHelpPage(GameState.helpPage);
                }
                if (screen.wasKeyPressed(15) && GameState.helpPage > 0) {
                    GameState.helpPage--;
                    screen.showHelpPage(GameState.helpPage);
                    return;
                }
                return;
            case 9:
                if (screen.isAnyKeyPressed()) {
                    // State 12 moves to 10 on its next update, after which isDone returns true.
                    GameState.state = 12;
                    return;
                }
                if (screen.isBackPressed()) {
                    GameState.state = 2;
                    return;
                }
                return;
            case 12:
                GameState.state = 10;
                return;
            case 11:
                // The host runs the game through tick until it returns false; the menu then frees
                // its images, returns to the main menu and restarts menu music if sound is on.
                if (!gameHost.tick()) {
                    gameHost.releaseImages();
                    GameState.state = 2;
                    if (GameState.soundOn) {
                        Analytics.play(GameState.menuTrack, 1);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    private final void exitState(int state) {
        switch (state) {
            case 0:
                // The looping menu track is registered once, as state 0 is left, and its handle is
                // kept for every later play call.
                GameState.menuTrack = Analytics.addLoopingTrack("/menu");
                return;
            case 1:
                if (GameState.soundOn) {
                    // Menu music starts when the splash ends, only if sound is on.
                    Analytics.play(GameState.menuTrack, 1);
                    return;
                }
                return;
            case 5:
                // Clearing entry re-enables the key 0 sound toggle in updateState.
                screen.entry = null;
            default:
                return;
        }
    }

    private final void toggleSound() {
        GameState.soundOn = !GameState.soundOn;
        if (!GameState.soundOn) {
            Analytics.stopAll();
        } else if (GameState.state != 11 || !gameHost.isPlaying()) {
            Analytics.play(GameState.menuTrack, 1);
        }
        if (GameState.state == 4) {
            optionLabels[0] = Strings.get("menu.item_sound")
                    + (GameState.soundOn ? Strings.get("text.yes") : Strings.get("text.no"));
        }
        try {
            // Blocks the calling frame loop for 300 ms after each toggle; an exception only ends
            // the pause early.
            Thread.sleep(300L);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void ensureSaved() {
        if (!saved) {
            saveSettings();
        }
    }

    public final void saveSettings() {
        byte[] optRec;
        (optRec = new byte[GameState.nickname.length() + 3])[0] = (byte) (GameState.soundOn ? 1 : 0);
        Codec.writeString(optRec, (short) 1, GameState.nickname);
        MenuScreen.writeRecord("OPTIONS", 1, optRec);
        // The same buffer is reused for LANGUAGE; the constructor reads only byte 0, so the
        // leftover nickname bytes are ignored.
        optRec[0] = (byte) GameState.languageIndex;
        MenuScreen.writeRecord("LANGUAGE", 1, optRec);
        // The host saves its own data after the menu's records, and saved is set only after all
        // three writes return.
        gameHost.saveOnExit();
        saved = true;
    }

}
