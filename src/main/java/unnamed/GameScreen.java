/*
 * Runs a turn-based table game in which each side launches three globules at a central ball
 * (globule 6), as a screen driven by repeated tick calls. Each tick switches the outer screen
 * state (level list, table choice, play, high scores) and, during play, advances the inner
 * Game.state machine in updateState. That machine covers setup, human aiming with held keys,
 * computer shot planning, stepping the physics and scoring. Nearly all shared state lives in
 * static fields of Game, and the canvas in keys supplies input flags and image loading. The static
 * methods load and save the level progress and eight high-score entries as one record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GameScreen implements Screen {

    /**
     * Set by placeBalls; while true, the next planShot makes a random scripted opening shot
     * instead of a tactical plan, then clears it.
     */
    private boolean needsSetup = false;
    /**
     * Kind of the previous scripted opening shot (-1 before any), so the next opening can reroll
     * once to avoid repeating it.
     */
    private int lastShotKind = -1;
    /**
     * Largest speed the planner gives a ball; planShot resets it to 10240 on table type 2 and
     * 12800 otherwise.
     */
    private int maxPower = 12800;
    /**
     * Percentage that scales maxDist, the radius within which the planner counts balls as close,
     * in planShot.
     */
    private int accuracy = 100;
    /**
     * Percentage used by isSafe; at 100 a line into the extended band is always reported unsafe,
     * and lower values let some of those lines pass at random.
     */
    private int missChance = 100;
    private boolean canBank = true;
    private byte shotCount = 2;
    /**
     * Out of 1000; below 1000, moveBall scatters the target point in proportion to (1000 -
     * precision).
     */
    private int precision = 1000;
    /**
     * Upper bound on the scatter moveBall adds to each target coordinate.
     */
    private int maxJitter = 921;
    /**
     * When false, the scripted opening picks its kind from the narrower random range.
     */
    private boolean fineAim = true;
    /**
     * Enables the offset aiming in aimShot and bankShot that shifts the contact point instead of
     * aiming straight at the target.
     */
    private boolean spinEnabled = true;
    /**
     * Factor in the dot-product tests of planShot and aimShot; a larger value needs the two
     * directions to oppose each other more strongly before the test passes.
     */
    private int safetyMargin = 10;
    /**
     * leftHeld, rightHeld and lastKeyTime carry key-repeat state for the level list in navigate
     * between ticks.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private long lastKeyTime = 0L;
    /**
     * Marks teams already drawn into the bracket while onCommand(104) builds Game.pairOrder.
     */
    public byte pickedFlags[] = new byte[16];
    public byte playerTeam;
    /**
     * Counts seconds spent aiming or simulating in tournament mode; it lowers the final-round
     * bonus in the score.
     */
    public int moveCount;
    public long lastTickTime;
    /**
     * Incremented by checkGameOver for each point lost, each costing 100 from the tournament
     * score.
     */
    public byte penalties;
    /**
     * ownScore and opponentScore add up the tallies of each side after every tournament turn, and
     * their difference enters the final score.
     */
    public byte ownScore;
    public byte opponentScore;
    /**
     * Saved power and angle per position in Game.activeBalls, plus whether that position has a
     * saved aim; stepping back and forth between balls restores these, and a timeout fires every
     * saved one.
     */
    private int[] savedPowers = new int[3];
    private int[] savedAngles = new int[3];
    private boolean[] savedFlags = new boolean[3];
    /**
     * The game canvas; it supplies input (isConfirm, isCancel, isHeld, consumePress) and owns the
     * images and menu cursor.
     */
    private GlobulosCanvas keys;
    /**
     * State to enter after the message screen (state 7) is confirmed; -1 ends play instead.
     */
    private int nextState;
    /**
     * Table layout index passed to setupTable; it also switches table-specific branches in the
     * planner.
     */
    private int tableType;
    /**
     * Time of the last runSimulation or of entering simulation, so each call simulates the time
     * passed since then.
     */
    private long lastThinkTime;
    /**
     * Timing and position fields of adjustAim: phaseStartTime marks the start of the current
     * acceleration phase, lastStepTime the last applied step, and currentPosition, positionLimit
     * and step the value being changed, the step cap and the step size.
     */
    public long phaseStartTime;
    public long lastStepTime;
    public boolean controlHeld[] = new boolean[4];
    public int currentPosition;
    public int positionLimit;
    public int step;
    /**
     * Last control passed to adjustAim; pressing a different one restarts its timing.
     */
    public byte lastControl;
    /**
     * Time the pause began; resume adds the paused span to Game.turnStartTime so the aiming clock
     * does not run during a pause.
     */
    private long pauseStart;

    /**
     * Track ids registered from validatePaths by loadValidateIds, looked up by index in playSound.
     */
    private static int[] validateIds = null;
    private static final String[] validatePaths = {
        "/validate"
    };
    /**
     * Position of a newly entered high score, or -1 when the last game made no entry.
     */
    public static int highScoreSlot;
    public byte difficulty;
    /**
     * Difficulty last chosen in state 11, kept across games and stored as the first byte of the
     * saved record.
     */
    public static byte level = 1;

    public final MenuScreen createCanvas()
    {
        return new GlobulosCanvas();
    }

    /**
     * The canvas passed in is expected to be the GlobulosCanvas built by createCanvas, since it is
     * cast to that type; any earlier pause request is cleared.
     */
    public final void attachCanvas(MenuScreen canvas)
    {
        keys = (GlobulosCanvas)canvas;
        keys.pauseRequested = false;
    }

    public final byte getSplashCount()
    {
        return 2;
    }

    /**
     * Controls 0 and 1 drive power and controls 2 and 3 drive the aim angle. Even controls count up
     * and odd controls count down. A new press, or a switch to another control, restarts the timing
     * and reloads position, limit and step size from Game.
     */
    public final void adjustAim(byte control)
    {
        // Even controls count up and odd ones down, so direction is +1 for 0 and 2 and -1 for 1
        // and 3.
        int direction = (control & 1) == 0 ? 1 : -1;
        long now = System.currentTimeMillis();
        int minSteps = 0;
        // Reloading only on a new press keeps currentPosition and step across ticks while the same
        // control stays held, which is what makes the step grow.
        if(!controlHeld[control] || control != lastControl)
        {
            controlHeld[control] = true;
            phaseStartTime = now;
            lastStepTime = now;
            if(control <= 1)
            {
                currentPosition = Game.power;
                positionLimit = Game.powerMax;
                step = Game.powerStep;
                minSteps = 1;
            } else
            {
                currentPosition = Game.angle;
                positionLimit = Game.angleMax;
                step = Game.angleStep;
                // Angle starts with at least two steps on a fresh press, or three when power is
                // below half of fullPower, so aim moves at once even before a tick delay has
                // passed.
                minSteps = Game.power < Game.fullPower >> 1 ? 3 : 2;
            }
            lastControl = control;
        }
        long held = now - phaseStartTime;
        int steps;
        // Steps to apply are the whole tick delays since the last step, at least minSteps; a fresh
        // press forces at least one step even with no time passed, and a held key between delays
        // applies none.
        if((steps = Math.max(minSteps, (int)((now - lastStepTime) / Game.tickDelay))) > 0)
        {
            lastStepTime = now;
            // Example: power 100, step 10, control 0 and two elapsed tick delays give 100 + 1 * 2
            // * 10 = 120, then clamped to the range 0 to fullPower.
            int value = currentPosition + direction * steps * step;
            if(control <= 1)
            {
                Game.power = value = Math.max(0, Math.min(value, Game.fullPower));
            } else
            {
                // angles wrap around a full turn of 1024 units
                if(value >= 1024)
                    value &= 0x3ff;
                // A negative value wraps from the top: -10 gives 1024 - (10 & 0x3ff) = 1014.
                if(value < 0)
                    value = 1024 - (-value & 0x3ff);
                Game.angle = value;
            }
            currentPosition = value;
        }
        // After holding longer than holdThreshold, the step grows by fineStep for power or
        // coarseStep for angle and the phase restarts, so a longer hold speeds up, capped at
        // positionLimit.
        if(held > Game.holdThreshold)
        {
            phaseStartTime = now;
            step += control <= 1 ? Game.fineStep : Game.coarseStep;
            if(step > positionLimit)
                step = positionLimit;
        }
    }

    public final void runSimulation()
    {
        // Globule 6 is the central ball; its pocketed field stays -1 until it lands in a goal,
        // then it holds the id compared with Game.humanSide.
        Globule ball = Game.arena.globules[6];
        long simTime = 0L;
        long budget;
        // The time budget is the time since the last call plus the slack left over then; after a
        // gap over 600 ms, such as a pause, only 120 ms is simulated so the game does not jump
        // ahead.
        if((budget = System.currentTimeMillis() + Game.arena.frameSlack - lastThinkTime) > 600L)
            budget = 120L;
        // Physics advances in fixed 30 ms steps. Example: 95 ms since the last call plus 10 ms
        // slack give 105 ms, which allows three steps while the arena keeps animating and carries
        // 15 ms forward.
        while(simTime + 30L <= budget)
        {
            Game.arena.update();
            if(ball.pocketed != -1)
            {
                // Result 0 when the central ball went into the goal matching humanSide, 1
                // otherwise; these are the codes checkGameOver counts.
                Game.turnResult = ball.pocketed == Game.humanSide ? 0 : 1;
                // In puzzle mode any goal ends the attempt; result 0 becomes 5 and, when the
                // current level is the last unlocked one, unlocks and selects the next, up to 100.
                if(Game.gameMode == 3)
                {
                    if(Game.turnResult == 0)
                    {
                        Game.turnResult = 5;
                        if(Game.unlockedLevels < 100 && Game.currentLevel == Game.unlockedLevels - 1)
                        {
                            Game.unlockedLevels++;
                            Game.currentLevel = Game.unlockedLevels - 1;
                        }
                    }
                    Game.turnOver = true;
                    Game.state = 5;
                } else
                {
                    Game.turnOver = checkGameOver(Game.turnResult);
                    Game.state = 5;
                }
                break;
            }
            // Three in a tally ends the turn; globules 0 to 2 start on the left side, so ownOnLeft
            // tells which tally belongs to currentSide.
            boolean leftDone = Game.arena.leftTally == 3;
            boolean rightDone = Game.arena.rightTally == 3;
            boolean ownOnLeft = Game.currentSide[0] <= 2;
            boolean firstDone = ownOnLeft ? leftDone : rightDone;
            boolean secondDone = ownOnLeft ? rightDone : leftDone;
            // While anything is still moving, keep consuming budget; the checks below run only
            // once the arena has come to rest.
            if(Game.arena.animating)
            {
                simTime += 30L;
                continue;
            }
            // A puzzle that comes to rest without a goal is failed with result 6.
            if(Game.gameMode == 3 && ball.pocketed == -1)
            {
                Game.turnResult = 6;
                Game.state = 5;
            } else
            if(!firstDone && !secondDone)
            {
                if(Game.gameMode == 2)
                {
                    announceTurn();
                } else
                {
                    startTurn();
                    Game.state = 2;
                }
            } else
            {
                // Both tallies full gives 2, only the first side gives 1 and otherwise 0; result 1
                // then counts against the player in checkGameOver.
                Game.turnResult = firstDone ? secondDone ? 2 : 1 : 0;
                Game.turnOver = checkGameOver(Game.turnResult);
                Game.state = 5;
            }
            break;
        }
        // Unused budget carries into the next call; with no steps taken it is the whole budget.
        Game.arena.frameSlack = budget - simTime;
        lastThinkTime = System.currentTimeMillis();
    }

    /**
     * Prepares a new outer state: 0 (level list) seeds the cursor with the current level and count
     * and falls through to reset the arrows as state 1 does, while 2 frees the menu images, stops
     * sound and restarts play at inner state 0.
     */
    private final void enterState(int i)
    {
        switch(i)
        {
        case 0: // '\0'
            keys.levelMenuItem = (byte)Game.currentLevel;
            keys.levelMenuCount = Game.unlockedLevels;

        case 1: // '\001'
            keys.resetArrows();
            break;

        case 2: // '\002'
            keys.releaseMenuImages();
            if(GameState.soundOn)
                Analytics.stopAll();
            Game.state = 0;
            return;
        }
    }

    /**
     * Releases what the outgoing outer state used: field images for the two menus, sound and game
     * images for play, and the high-score data, which also clears highScoreSlot.
     */
    private final void exitState(int i)
    {
        switch(i)
        {
        case 0: // '\0'
        case 1: // '\001'
            keys.releaseFieldImages();
            return;

        case 2: // '\002'
            if(GameState.soundOn)
                Analytics.stopAll();
            keys.releaseGameImages();
            return;

        case 3: // '\003'
            keys.releaseHighscores();
            highScoreSlot = -1;
            return;
        }
    }

    /**
     * Changes take effect on the next tick, which compares requestedState with currentState.
     */
    private final void setNextState(int i)
    {
        Game.requestedState = i;
    }

    /**
     * Returns false only once the outer state is -1; callers keep ticking while it returns true.
     */
    public final boolean tick()
    {
        try
        {
            if(MenuScreen.stopSoundRequested)
            {
                if(GameState.soundOn)
                    Analytics.stopAll();
                MenuScreen.stopSoundRequested = false;
            }
            // The new state is entered before the old one is exited, so both sets of resources can
            // be held for a moment.
            if(Game.currentState != Game.requestedState)
            {
                enterState(Game.requestedState);
                exitState(Game.currentState);
                Game.currentState = Game.requestedState;
            }
            switch(Game.currentState)
            {
            case -1: 
                return false;

            case 0: // '\0'
                navigate(keys.levelMenuCount, true, true);
                if(keys.isConfirm())
                {
                    setNextState(2);
                    Game.currentLevel = keys.levelMenuItem;
                    // Each puzzle record holds 21 values and the 21st is its table type, so level
                    // 53 reads index 3 * 21 + 20 = 83.
                    tableType = Game.puzzles[Game.currentLevel % 50 * 21 + 20];
                    Game.state = 0;
                } else
                if(keys.isCancel())
                    setNextState(-1);
                break;

            case 1: // '\001'
                navigate(keys.levelMenuCount, true, true);
                if(keys.isConfirm())
                {
                    setNextState(2);
                    tableType = keys.levelMenuItem;
                    Game.state = 0;
                } else
                if(keys.isCancel())
                    setNextState(-1);
                break;

            case 2: // '\002'
                if(keys.pauseRequested)
                {
                    pause();
                    keys.pauseRequested = false;
                }
                // updateState returns false to end play, which moves to the exit state.
                if(!updateState())
                    setNextState(-1);
                break;

            case 3: // '\003'
                if(keys.isCancel())
                    setNextState(-1);
                break;

            default:
                return true;
            }
            return true;
        }
        catch(Throwable throwable)
        {
            // Errors are swallowed so one bad frame does not stop the loop; only an error after
            // exiting returns false.
            if(Game.currentState == -1)
                return false;
        }
        return true;
    }

    /**
     * Runs one tick of play in the inner state held in Game.state and returns false when play
     * should end. Main flow: 0 builds the table, 1 waits to start, 2 aims, 3 plans and starts
     * motion, 4 simulates, 5 shows the turn result; 6 is pause, 7 a message, 8 to 12 are setup,
     * tournament and score screens.
     */
    private final boolean updateState()
    {
        // In tournament mode one count is added per second while aiming or simulating.
        if(Game.gameMode == 1 && (Game.state == 2 || Game.state == 4) && System.currentTimeMillis() > lastTickTime + 1000L)
        {
            lastTickTime = System.currentTimeMillis();
            moveCount++;
        }
        switch(Game.state)
        {
        case 0: // '\0'
            if(Game.arena == null)
                Game.arena = new Arena();
            // Tournament matches use a random one of the table layouts.
            if(Game.gameMode == 1)
                tableType = MathUtil.random(0, 3);
            setupTable(Game.arena, tableType);
            setSides(Game.startsWithHuman);
            Game.activeBalls = Game.currentSide;
            // Mode 0 and the first tournament round ask who starts (state 10); later tournament
            // rounds go straight to the opponent screen (state 8); two-player mode names both
            // sides; puzzles load their layout.
            switch(Game.gameMode)
            {
            case 0: // '\0'
                Game.state = 10;
                keys.levelMenuItem = 0;
                keys.levelMenuCount = 2;
                break;

            case 1: // '\001'
                // roundsLeft is 3 only in the first round, set by onCommand(104).
                if(Game.roundsLeft == 3)
                {
                    Game.state = 10;
                    keys.levelMenuItem = 0;
                    keys.levelMenuCount = 2;
                } else
                {
                    Game.state = 8;
                }
                break;

            case 2: // '\002'
                Game.currentPlayer = -1;
                Game.teamNames[0] = (new StringBuffer()).append(Strings.get("default_player_name")).append(Strings.get("default_yellow_name")).toString();
                Game.teamNames[1] = (new StringBuffer()).append(Strings.get("default_player_name")).append(Strings.get("default_red_name")).toString();
                Game.state = 1;
                break;

            case 3: // '\003'
                loadPuzzle(Game.currentLevel, Game.arena);
                Game.state = 1;
                break;
            }
            Game.turnOver = false;
            keys.screenReady = true;
            break;

        case 1: // '\001'
            if(keys.isConfirm())
            {
                // Puzzles reload the layout so a retry starts from the stored positions and
                // velocities.
                if(Game.gameMode == 3)
                {
                    loadPuzzle(Game.currentLevel, Game.arena);
                    startTurn();
                    Game.state = 2;
                } else
                {
                    placeBalls(Game.arena);
                    if(Game.gameMode == 2)
                        announceTurn();
                    else
                    {
                        startTurn();
                        Game.state = 2;
                    }
                }
                keys.screenReady = true;
            } else
            if(keys.isCancel())
                pause();
            break;

        case 2: // '\002'
            long now = System.currentTimeMillis();
            // Levels below 50 keep a constant 25000 ms, so the clock never runs out; from level 50
            // the clock starts near 25000 and runs three times faster, reaching 0 after 8333 ms.
            if(Game.gameMode == 3)
            {
                if(Game.currentLevel < 50)
                    Game.timeLeft = 25000L;
                else
                    Game.timeLeft = (8333L - (now - Game.turnStartTime)) * 3L;
            } else
            {
                // Normal turns allow 25000 ms from turnStartTime, which resume shifts by the
                // paused time.
                Game.timeLeft = 25000L - (now - Game.turnStartTime);
            }
            // Confirm fires the current ball, and so does the clock running out; without either,
            // cancel steps back a ball.
            if(!keys.isConfirm() && Game.timeLeft > 0L)
            {
                if(keys.isCancel())
                {
                    // Stepping back saves the current ball's aim, then moves to the previous
                    // unpocketed ball and restores its saved aim; at the first ball cancel pauses
                    // instead.
                    if(Game.activeIndex != Game.firstIndex)
                    {
                        savedPowers[Game.activeIndex] = Game.power;
                        savedAngles[Game.activeIndex] = Game.angle;
                        savedFlags[Game.activeIndex] = true;
                        Game.activeIndex--;
                        while((Game.arena.globules[Game.activeBalls[Game.activeIndex]]).pocketed != -1)
                        {
                            if(Game.activeIndex > Game.firstIndex)
                                Game.activeIndex--;
                        }
                        Game.power = savedPowers[Game.activeIndex];
                        Game.angle = savedAngles[Game.activeIndex];
                    } else
                    {
                        pause();
                    }
                }
            } else
            {
                int balls[] = Game.activeBalls;
                // Fires the current ball with the shown aim; shootBall also stores that aim as
                // saved.
                shootBall(balls, Game.activeIndex, Game.power, Game.angle);
                playSound(0, 1, Integer.MAX_VALUE);
                if(Game.timeLeft <= 0L)
                {
                    // On timeout every position that has a saved aim is fired with it and the
                    // others are stopped, so unaimed balls stay put.
                    for(int i = 0; i < 3; i++)
                    {
                        int globuleIdx = Game.activeBalls[i];
                        if(savedFlags[i])
                        {
                            shootBall(balls, i, savedPowers[i], savedAngles[i]);
                        } else
                        {
                            Globule ball = Game.arena.globules[globuleIdx];
                            ball.velX = 0;
                            ball.velY = 0;
                        }
                    }

                    finishTurn();
                } else
                {
                    // Moves on to the next unpocketed ball with aim reset; reaching the end of the
                    // list finishes the turn.
                    if(Game.activeIndex < balls.length - 1)
                    {
                        Game.angle = Game.startAngle;
                        Game.power = Game.fullPower;
                        Game.activeIndex++;
                        while((Game.arena.globules[balls[Game.activeIndex]]).pocketed != -1)
                        {
                            if(Game.activeIndex >= balls.length - 1)
                            {
                                finishTurn();
                                break;
                            }
                            Game.activeIndex++;
                        }
                    } else
                    {
                        finishTurn();
                    }
                    // A ball visited before gets its saved aim back; a new one starts aimed at the
                    // central ball.
                    if(!savedFlags[Game.activeIndex])
                    {
                        aimAtTarget();
                    } else
                    {
                        Game.power = savedPowers[Game.activeIndex];
                        Game.angle = savedAngles[Game.activeIndex];
                    }
                }
            }
            // Keys 13 and 14 raise and lower power, while key 15 drives control 3 and key 16
            // control 2 on the angle; releasing a key clears its held flag so the next press
            // starts fresh.
            if(keys.isHeld(13))
                adjustAim((byte)0);
            else
                controlHeld[0] = false;
            if(keys.isHeld(14))
                adjustAim((byte)1);
            else
                controlHeld[1] = false;
            if(keys.isHeld(15))
                adjustAim((byte)3);
            else
                controlHeld[3] = false;
            if(keys.isHeld(16))
                adjustAim((byte)2);
            else
                controlHeld[2] = false;
            keys.screenReady = true;
            break;

        // This is a one-shot transition into simulation. The opponent plans its shots except in
        // puzzle mode, then the arena is reset and lastThinkTime set so the first runSimulation budget
        // starts from now.
        case 3: // '\003'
            if(keys.isCancel())
                pause();
            if(Game.gameMode != 3)
                planShot();
            Game.arena.reset();
            Game.state = 4;
            lastThinkTime = System.currentTimeMillis();
            Game.arena.animating = true;
            keys.screenReady = true;
            break;

        case 4: // '\004'
            runSimulation();
            if(keys.isCancel())
                pause();
            break;

        // Turn result screen: cancel ends play, and confirm continues by mode.
        case 5: // '\005'
            if(keys.isCancel())
                return false;
            if(keys.isConfirm())
            {
                switch(Game.gameMode)
                {
                case 0: // '\0'
                case 2: // '\002'
                    // Single and two-player games end once a side reaches 3 points, otherwise the
                    // next turn starts.
                    if(Game.turnOver)
                        return false;
                    Game.state = 1;
                    break;

                case 1: // '\001'
                    // Adds this turn's tallies to the tournament totals, so a tally of 2 for the
                    // own side adds 2 to ownScore.
                    boolean ownOnLeft = Game.currentSide[0] <= 2;
                    ownScore += ownOnLeft ? Game.arena.leftTally : Game.arena.rightTally;
                    opponentScore += ownOnLeft ? Game.arena.rightTally : Game.arena.leftTally;
                    if(Game.turnOver)
                    {
                        // When the match is over, the other pairings of the round are simulated
                        // and the bracket screen follows.
                        pairTeams(Game.turnResult == 0);
                        Game.state = 9;
                    } else
                    {
                        Game.state = 1;
                    }
                    break;

                case 3: // '\003'
                    // Puzzles return to the level list with the cursor on the current level, which
                    // runSimulation may have advanced after a solve.
                    setNextState(0);
                    keys.levelMenuItem = (byte)Game.currentLevel;
                    break;
                }
                keys.screenReady = true;
            }
            break;

        // Paused: cancel resumes; confirm quits, first finishing the turn when the pause came from
        // aiming.
        case 6: // '\006'
            keys.consumePress(10);
            if(keys.isCancel())
                resume();
            if(keys.isConfirm())
            {
                if(Game.previousState == 2)
                    finishTurn();
                return false;
            }
            break;

        case 7: // '\007'
            if(keys.isConfirm())
            {
                // Continues to the stored state, starting a fresh turn when that is aiming;
                // nextState -1 ends play.
                if(nextState != -1)
                {
                    Game.state = nextState;
                    keys.screenReady = true;
                    if(nextState == 2)
                        startTurn();
                } else
                {
                    return false;
                }
            }
            break;

        case 8: // '\b'
            if(keys.isConfirm())
            {
                // The opponent team's strength sets the difficulty; only strengths 1 to 3 change
                // the settings.
                setDifficulty(Game.teamStrengths[Game.teamIndex]);
                Game.teamName = Strings.get((new StringBuffer()).append("team").append(Game.teamIndex).toString());
                Game.state = 1;
                keys.screenReady = true;
            } else
            if(keys.isCancel())
                return false;
            break;

        case 9: // '\t'
            if(keys.isConfirm())
            {
                // After a won round, the next round keeps the winners in pairBuffer as the new
                // bracket; otherwise the tournament ends and is scored.
                if(Game.roundsLeft > 0 && Game.turnResult == 0)
                {
                    Game.roundsLeft--;
                    resetCounters();
                    // Teams left in the bracket: after the first round roundsLeft is 2, so 1 << 3
                    // = 8 teams.
                    int teamCount = 1 << Game.roundsLeft + 1;
                    int opponentSlot = 0;
                    for(int i = 0; i < teamCount; i++)
                    {
                        byte team = Game.pairBuffer[i];
                        Game.pairOrder[i] = team;
                        // the player's team is 0; its partner in the pairing is the next opponent
                        if(team == 0)
                            if((i & 1) == 0)
                                opponentSlot = i + 1;
                            else
                                opponentSlot = i - 1;
                    }

                    Game.teamIndex = Game.pairOrder[opponentSlot];
                    Game.state = 0;
                } else
                {
                    // Example: losing in the second round (roundsLeft 2) with opponentScore 5,
                    // ownScore 8 and 1 penalty gives 500 + 20 * (5 - 8) - 100 = 340; winning the
                    // final adds up to 1400 minus the seconds counted.
                    Game.score = 500 * (3 - Game.roundsLeft) + 20 * (opponentScore - ownScore) - 100 * penalties;
                    if(Game.roundsLeft == 0 && Game.turnResult == 0)
                        Game.score += Math.max(0, 1400 - moveCount);
                    Game.score = Math.max(0, Game.score);
                    highScoreSlot = -1;
                    // The high-score list holds 8 name and score pairs in 16 elements, best first,
                    // so element 15 is the lowest score.
                    int lowestScore = ((Integer)Game.highScores.elementAt(15)).intValue();
                    if(Game.score >= lowestScore)
                    {
                        // The new pair goes before the first entry whose score is not higher;
                        // since the score is at least the lowest, some slot always matches, and
                        // the two removals at index 16 drop the pair pushed off the end.
                        for(int i = 0; i < 8; i++)
                        {
                            highScoreSlot = i;
                            int entryScore = ((Integer)Game.highScores.elementAt(i * 2 + 1)).intValue();
                            if(entryScore <= Game.score)
                            {
                                Game.highScores.insertElementAt(GameState.nickname.length() == 0 ? "*" : GameState.nickname, i * 2);
                                Game.highScores.insertElementAt(Integer.valueOf(Game.score), i * 2 + 1);
                                break;
                            }
                        }

                        Game.highScores.removeElementAt(16);
                        Game.highScores.removeElementAt(16);
                    }
                    Game.state = 12;
                }
                keys.screenReady = true;
            }
            break;

        case 10: // '\n'
            navigate(keys.levelMenuCount, true, true);
            if(keys.isConfirm())
            {
                // Menu item 0 lets the human start and sets the sides to match.
                Game.startsWithHuman = keys.levelMenuItem == 0;
                setSides(Game.startsWithHuman);
                if(Game.gameMode == 1)
                {
                    Game.state = 8;
                } else
                {
                    Game.state = 11;
                    // The difficulty menu opens on the level chosen last time, as level runs 1 to
                    // 3 and items 0 to 2.
                    keys.levelMenuItem = (byte)(level - 1);
                    keys.levelMenuCount = 3;
                }
                Game.activeBalls = Game.currentSide;
                keys.screenReady = true;
            } else
            if(keys.isCancel())
                return false;
            break;

        case 11: // '\013'
            navigate(keys.levelMenuCount, true, true);
            if(keys.isConfirm())
            {
                setDifficulty((byte)(keys.levelMenuItem + 1));
                level = difficulty;
                Game.state = 1;
                keys.screenReady = true;
            } else
            if(keys.isCancel())
                return false;
            break;

        case 12: // '\f'
            if(keys.isConfirm())
            {
                // With a new entry, the outer state moves to the high-score view; without one,
                // play ends.
                if(highScoreSlot >= 0)
                {
                    Game.gameMode = 4;
                    setNextState(3);
                } else
                {
                    return false;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Stores the state to return to and the start of the pause; a pending press time is used as
     * that start when set, and a second pause while paused does nothing.
     */
    private final void pause()
    {
        if(Game.state != 6)
        {
            Game.previousState = Game.state;
            Game.state = 6;
            pauseStart = keys.pressTimer != 0L ? keys.pressTimer : System.currentTimeMillis();
            keys.pressTimer = 0L;
        }
    }

    private final void resume()
    {
        if(Game.state == 6)
        {
            Game.state = Game.previousState;
            if(Game.previousState == 2)
                Game.turnStartTime += System.currentTimeMillis() - pauseStart;
            keys.screenReady = true;
        }
    }

    private final void showMessage(String text, int nextStateAfter)
    {
        Game.message = text;
        nextState = nextStateAfter;
    }

    /**
     * Two-player mode hands the turn to the second player after the first, and starts motion right
     * away after the second, without the computer plan; other modes go to state 3 where the
     * computer plans its shot.
     */
    private final void finishTurn()
    {
        keys.timerVisible = false;
        keys.screenReady = true;
        if(Game.gameMode == 2)
        {
            if(Game.currentPlayer == 0)
            {
                announceTurn();
            } else
            {
                Game.arena.reset();
                Game.state = 4;
            }
        } else
        {
            Game.state = 3;
        }
    }

    /**
     * Sets the ball's velocity from angle and power and saves them at that position. Example: if
     * sin gave 512 and power were fullPower, (512 * power >> 10) is power / 2 and the x velocity
     * becomes 12800 / 2 = 6400.
     */
    private final void shootBall(int balls[], int index, int power, int angle)
    {
        short sx = MathUtil.sin(angle);
        short sy = MathUtil.cos(angle);
        int globuleIdx = balls[index];
        Globule ball = Game.arena.globules[globuleIdx];
        ball.velX = (int)((sx * power >> 10) * 12800L / Game.fullPower);
        ball.velY = (int)((sy * power >> 10) * 12800L / Game.fullPower);
        savedPowers[index] = power;
        savedAngles[index] = angle;
        savedFlags[index] = true;
    }

    /**
     * Alternates the two human players: player 0 plays the right-side balls and player 1 the left,
     * and after the message is confirmed state 7 starts the aiming turn.
     */
    private final void announceTurn()
    {
        if(Game.currentPlayer == -1 || Game.currentPlayer == 1)
        {
            Game.currentPlayer = 0;
            Game.activeBalls = Game.rightSide;
        } else
        {
            Game.currentPlayer = 1;
            Game.activeBalls = Game.leftSide;
        }
        showMessage((new StringBuffer()).append(Strings.get("msg.next_player1")).append(Game.teamNames[Game.currentPlayer]).append(Strings.get("msg.next_player2")).toString(), 2);
        Game.state = 7;
    }

    /**
     * Searches the 1024-unit circle for the angle whose sin and cos are closest to the direction
     * (dx, dy); returns -1 for a zero distance and an exact value when the direction lies on an
     * axis.
     */
    private final int findAngle(int dx, int dy, int maxIters)
    {
        int result = 0;
        int dist;
        if((dist = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8))) == 0)
            return -1;
        // Direction scaled so that it can be compared with the sin and cos values in pathCost.
        int ux = (dx << 10) / dist;
        int uy = (dy << 10) / dist;
        int lo = 0;
        int hi = 0;
        boolean needSearch = true;
        // Each sign pair picks one quarter of the turn: dx and dy positive search 0 to 256, dx
        // positive and dy negative 768 to 1024.
        if(dx == 0)
        {
            result = dy <= 0 ? 768 : 256;
            needSearch = false;
        } else
        if(dy == 0)
        {
            result = dx <= 0 ? 512 : 0;
            needSearch = false;
        } else
        if(dx > 0)
            if(dy > 0)
            {
                lo = 0;
                hi = 256;
            } else
            {
                lo = 768;
                hi = 1024;
            }
        else
        if(dx < 0)
            if(dy > 0)
            {
                lo = 256;
                hi = 512;
            } else
            {
                lo = 512;
                hi = 768;
            }
        int width = hi - lo;
        int i = 0;
        if(needSearch)
        {
            int mid;
            // narrow the quadrant towards the angle whose direction is closest to (ux, uy)
            do
            {
                i++;
                int quarterLo = lo + (width >> 2);
                int quarterHi = hi - (width >> 2);
                // Each pass compares the costs at the quarter points, keeps the half with the
                // lower cost and halves the width, so after 8 passes a 256-wide quarter is
                // narrowed to 1 unit.
                mid = lo + hi >> 1;
                if(pathCost(quarterLo, ux, uy) < pathCost(quarterHi, ux, uy))
                    hi = mid;
                else
                    lo = mid;
                width >>= 1;
            } while(i < maxIters && pathCost(mid, ux, uy) > 4);
            return mid;
        }
        return result;
    }

    /**
     * Distance between the unit direction of the given angle and (dx, dy), in the same scaled form
     * as the other distances here; lower means the angle is closer.
     */
    private final int pathCost(int angle, int dx, int dy)
    {
        short sx = MathUtil.sin(angle);
        short sy = MathUtil.cos(angle);
        int ex = dx - sx;
        int ey = dy - sy;
        return Arena.sqrt((ex * ex >> 8) + (ey * ey >> 8));
    }

    /**
     * Aims the current ball straight at the central ball with half of fullPower; when the two
     * share a position the angle falls back to 0.
     */
    private final void aimAtTarget()
    {
        int idx = Game.activeBalls[Game.activeIndex];
        Globule ball = Game.arena.globules[idx];
        Globule target = Game.arena.globules[6];
        int angle;
        if((angle = findAngle(target.x - ball.x, target.y - ball.y, 50)) == -1)
            Game.angle = 0;
        else
            Game.angle = angle;
        Game.power = Game.fullPower >> 1;
    }

    private final void startTurn()
    {
        Game.angle = Game.startAngle;
        Game.power = Game.fullPower;
        // Reorders the active balls nearest first to the central ball, so aiming begins with the
        // closest one.
        Globule sorted[] = new Globule[3];
        for(int i = 0; i < 3; i++)
        {
            sorted[i] = Game.arena.globules[Game.activeBalls[i]];
        }

        Globule byDistance[] = sortByDistance(sorted, Game.arena.globules[6]);
        for(int j = 0; j < 3; j++)
            Game.activeBalls = new int[] {
                byDistance[0].index, byDistance[1].index, byDistance[2].index
            };

        // firstIndex counts the pocketed balls at the front of the order, and missIndex ends on
        // the last unpocketed one. Example: pocketed, free, free gives firstIndex 1 and missIndex
        // 2.
        Game.firstIndex = 0;
        boolean passedFree = false;
        for(int k = 0; k < 3; k++)
        {
            boolean pocketed = (Game.arena.globules[Game.activeBalls[k]]).pocketed != -1;
            if(!passedFree && pocketed)
                Game.firstIndex++;
            else
                passedFree = true;
            if(!pocketed)
                Game.missIndex = k;
        }

        Game.activeIndex = Game.firstIndex;
        aimAtTarget();
        // Clears saved aims from the previous turn so stepping through balls starts fresh.
        for(int l = 0; l < 3; l++)
            savedFlags[l] = false;

        Game.timeLeft = 25000L;
        Game.turnStartTime = System.currentTimeMillis();
        // Puzzles below level 50 have no aiming clock and don't show the timer.
        if(Game.gameMode != 3 || Game.currentLevel >= 50)
            keys.timerVisible = true;
        keys.screenReady = true;
    }

    /**
     * Result 0 counts a point for the home side and result 1 a point for the away side, which is
     * also a penalty. Other codes change neither. The match is over at 3 points.
     */
    private final boolean checkGameOver(int result)
    {
        if(result == 1)
        {
            Game.awayPoints++;
            penalties++;
        } else
        if(result == 0)
            Game.homePoints++;
        return Game.awayPoints == 3 || Game.homePoints == 3;
    }

    /**
     * Levels 1 to 3 set all computer settings from easiest to hardest; any other value only stores
     * the difficulty and keeps the previous settings.
     */
    private final void setDifficulty(byte difficulty)
    {
        this.difficulty = difficulty;
        switch(difficulty)
        {
        case 1: // '\001'
            accuracy = 40;
            missChance = 40;
            canBank = false;
            shotCount = 1;
            precision = 700;
            maxJitter = 5526;
            fineAim = false;
            spinEnabled = false;
            safetyMargin = 70;
            break;

        case 2: // '\002'
            accuracy = 80;
            missChance = 70;
            canBank = true;
            shotCount = 1;
            precision = 800;
            maxJitter = 2763;
            fineAim = true;
            spinEnabled = true;
            safetyMargin = 20;
            break;

        case 3: // '\003'
            accuracy = 100;
            missChance = 100;
            canBank = true;
            shotCount = 2;
            precision = 1000;
            maxJitter = 921;
            fineAim = true;
            spinEnabled = true;
            safetyMargin = 10;
            break;
        }
    }

    /**
     * Computes the velocity of each unpocketed ball of Game.otherSide for the computer's turn. It
     * first scores each ball in byteInfo, then assigns a role per ball in ballsInfo in priority
     * order, and last turns each role into a velocity with the helpers below.
     */
    private final void planShot()
    {
        byte shotsTaken = 0;
        // Radius for counting balls as close. Example: accuracy 40 on a field 24064 high gives 40
        // * 24064 / 4 / 100 = 2406.
        int maxDist = accuracy * Game.arena.fieldHeight / 4 / 100;
        if(tableType == 2)
            maxPower = 10240;
        else
            maxPower = 12800;
        // pairs of (ball index, target): -99 unassigned, -10 defend, -20 straight at cue, -30 kick
        int ballsInfo[] = {
            -1, -99, -1, -99, -1, -99
        };
        // Per sorted ball: its index and a bit set. 1 marks the side of the central ball toward
        // the planner's goal, 2 past the centre line, 4 near the goal mouth, 8 an opposing ball
        // within maxDist, 16 a line to the central ball that opposes the line to the goal, 32 no
        // opposing ball nearer the central ball.
        int byteInfo[] = {
            -1, 0, -1, 0, -1, 0
        };
        Globule cue = Game.arena.globules[6];
        int freeCount = 0;
        for(int i = 0; i < Game.otherSide.length; i++)
            if((Game.arena.globules[Game.otherSide[i]]).pocketed == -1)
                freeCount++;

        Globule freeBalls[] = new Globule[freeCount];
        int fidx = 0;
        for(int i = 0; i < Game.otherSide.length; i++)
        {
            int gi = Game.otherSide[i];
            Globule ball = Game.arena.globules[gi];
            if(ball.pocketed == -1)
            {
                freeBalls[fidx] = ball;
                fidx++;
            }
        }

        // The planner moves otherSide; its goal line is the left edge when those are the left-side
        // balls and the right edge otherwise, with the goal spanning the band.
        boolean imLeft = Game.otherSide == Game.leftSide;
        Arena arena = Game.arena;
        int goalX;
        int goalTop;
        int goalBottom;
        if(imLeft)
        {
            goalX = arena.fieldLeft;
            goalTop = arena.bandTop;
            goalBottom = arena.bandTop + arena.bandHeight;
        } else
        {
            goalX = arena.fieldLeft + arena.fieldWidth;
            goalTop = arena.bandTop;
            goalBottom = arena.bandTop + arena.bandHeight;
        }
        // Scripted opening after balls are placed; it assumes all three otherSide balls are free,
        // which holds right after placeBalls.
        if(needsSetup)
        {
            needsSetup = false;
            int kind;
            if(!fineAim)
                kind = MathUtil.random(0, 4);
            else
                kind = MathUtil.random(0, 5);
            if(kind == lastShotKind)
                kind = MathUtil.random(0, 5);
            int sign = 1;
            // Sign -1 makes the opening shots travel toward negative x for the left-side balls.
            if(imLeft)
                sign = -1;
            int p1x = 0;
            int p1y = 0;
            int p2x = 0;
            int p2y = 0;
            int p3x = 0;
            int p3y = 0;
            lastShotKind = kind;
            // Kind 0 sends all three balls straight along x at 80 to 100 percent of maxPower.
            if(kind == 0)
            {
                p1x = sign * (MathUtil.random(80, 100) * maxPower) / 100;
                p1y = 0;
                p2x = sign * (MathUtil.random(80, 100) * maxPower) / 100;
                p2y = 0;
                p3x = sign * (MathUtil.random(80, 100) * maxPower) / 100;
                p3y = 0;
            } else
            if(kind == 4)
            {
                int rx = sign * 100;
                int dist = Arena.sqrt((rx * rx >> 8) + 39);
                p1x = rx * maxPower / dist;
                p1y = 100 * maxPower / dist;
                p2x = sign * (60 * maxPower) / 100;
                p2y = 0;
                rx = sign * 100;
                dist = Arena.sqrt((rx * rx >> 8) + 39);
                p3x = rx * maxPower / dist;
                p3y = -100 * maxPower / dist;
            } else
            if(kind == 3)
            {
                int f = MathUtil.random(50, 60);
                int rx = sign * 140;
                int dist = Arena.sqrt((rx * rx >> 8) + 39);
                p1x = f * (rx * maxPower / dist) / 100;
                p1y = f * (100 * maxPower / dist) / 100;
                rx = sign * 100;
                dist = Arena.sqrt((rx * rx >> 8) + 0);
                p2x = rx * maxPower / dist;
                p2y = 0 * maxPower / dist;
                rx = sign * 140;
                dist = Arena.sqrt((rx * rx >> 8) + 39);
                p3x = f * (rx * maxPower / dist) / 100;
                p3y = f * (-100 * maxPower / dist) / 100;
            } else
            if(kind == 2)
            {
                int dx = cue.x - freeBalls[0].x - 1280;
                int dy = cue.y - freeBalls[0].y - MathUtil.random(freeBalls[0].radius + cue.radius, Game.arena.fieldHeight / 4);
                int dist = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8));
                // Distance-based speed, also used by moveBall: distance 1000 gives 1000 * 100 /
                // 253 + 10 * 1000 / 100 = 395 + 100 = 495.
                int speed = dist * 100 / 253 + 10 * dist / 100;
                p1x = speed * dx / dist;
                p1y = speed * dy / dist;
                p2x = sign * (MathUtil.random(80, 100) * maxPower) / 100;
                p2y = 0;
                dx = cue.x - freeBalls[2].x - 1280;
                dy = cue.y - freeBalls[2].y + MathUtil.random(freeBalls[0].radius + cue.radius, Game.arena.fieldHeight / 4);
                dist = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8));
                speed = dist * 100 / 253 + 10 * dist / 100;
                p3x = speed * dx / dist;
                p3y = speed * dy / dist;
            } else
            if(kind == 1)
            {
                int ry = MathUtil.random(0, 4) - 8;
                int rx = sign * 100;
                int dist = Arena.sqrt((rx * rx >> 8) + (ry * ry >> 8));
                int f = MathUtil.random(60, 100);
                p1x = f * (rx * maxPower / dist) / 100;
                p1y = f * (ry * maxPower / dist) / 100;
                f = MathUtil.random(80, 100);
                p2x = f * (rx * maxPower / dist) / 100;
                p2y = f * (ry * maxPower / dist) / 100;
                f = MathUtil.random(60, 100);
                p3x = f * (rx * maxPower / dist) / 100;
                p3y = f * (ry * maxPower / dist) / 100;
            }
            freeBalls[0].velX = p1x;
            freeBalls[0].velY = p1y;
            freeBalls[1].velX = p2x;
            freeBalls[1].velY = p2y;
            freeBalls[2].velX = p3x;
            freeBalls[2].velY = p3y;
            return;
        }
        // Normal plan: the planner's free balls nearest first to the central ball, and the
        // opposing free balls for the closeness tests.
        Globule sorted[] = sortByDistance(freeBalls, cue);
        freeCount = 0;
        for(int i = 0; i < Game.currentSide.length; i++)
            if((Game.arena.globules[Game.currentSide[i]]).pocketed == -1)
                freeCount++;

        Globule oppBalls[] = new Globule[freeCount];
        int oidx = 0;
        for(int i = 0; i < Game.currentSide.length; i++)
        {
            int gi = Game.currentSide[i];
            Globule ball = Game.arena.globules[gi];
            if(ball.pocketed == -1)
            {
                oppBalls[oidx] = ball;
                oidx++;
            }
        }

        for(int bi = 0; bi < sorted.length; bi++)
        {
            Globule b = sorted[bi];
            if(b.pocketed == -1)
            {
                byteInfo[bi << 1] = b.index;
                boolean onMyLeft = b.x >= cue.x;
                boolean side;
                if(imLeft)
                    side = onMyLeft;
                else
                    side = !onMyLeft;
                if(side)
                    byteInfo[(bi << 1) + 1] |= 1;
                if(imLeft && b.x < 0 || !imLeft && b.x > 0)
                    byteInfo[(bi << 1) + 1] |= 2;
                // Bit 4: inside the goal band widened by two radii and more than a quarter of the
                // field width from the centre.
                if(b.y < goalBottom + 2 * b.radius && b.y > goalTop - 2 * b.radius && Math.abs(b.x) > Game.arena.fieldWidth / 4)
                    byteInfo[(bi << 1) + 1] |= 4;
                boolean haveBand = false;
                for(int ti = 0; ti < oppBalls.length && !haveBand; ti++)
                {
                    Globule t = oppBalls[ti];
                    int dist = Arena.sqrt(((b.x - t.x) * (b.x - t.x) >> 8) + ((b.y - t.y) * (b.y - t.y) >> 8));
                    if(dist < Arena.sqrt(maxDist * maxDist >> 8))
                        haveBand = true;
                }

                if(haveBand)
                    byteInfo[(bi << 1) + 1] |= 8;
                // Bit 32 is set when no opposing ball is closer to the central ball than this ball
                // is.
                boolean clearShot = false;
                int dBT = Arena.sqrt(((b.x - cue.x) * (b.x - cue.x) >> 8) + ((b.y - cue.y) * (b.y - cue.y) >> 8));
                for(int ti = 0; ti < oppBalls.length && !clearShot; ti++)
                {
                    Globule t = oppBalls[ti];
                    int dist = Arena.sqrt(((cue.x - t.x) * (cue.x - t.x) >> 8) + ((cue.y - t.y) * (cue.y - t.y) >> 8));
                    if(dist < dBT)
                        clearShot = true;
                }

                if(!clearShot)
                    byteInfo[(bi << 1) + 1] |= 32;
                int hY = (goalBottom + goalTop) / 2;
                int dx = cue.x - goalX;
                int dy = cue.y - hY;
                int dSC = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8));
                int dx2 = cue.x - b.x;
                int dy2 = cue.y - b.y;
                int dBC = Arena.sqrt((dx2 * dx2 >> 8) + (dy2 * dy2 >> 8));
                // Dot product of the central ball's offsets from the goal centre and from this
                // ball; bit 16 when it is negative beyond the margin scaled by both distances.
                int dot = dx * dx2 + dy * dy2;
                if(dot < 0 && dot < -safetyMargin * (dSC * dBC / 100))
                    byteInfo[(bi << 1) + 1] |= 16;
            }
        }

        Globule result = null;
        // Picks one attacker aimed at the central ball: first the nearest with bits 1, 16 and 32,
        // then with bits 1 and 16, then just bit 1; result stays null if none qualifies.
        for(int bi = 0; bi < sorted.length && result == null; bi++)
            if((byteInfo[(bi << 1) + 1] & 0x31) == 49)
            {
                result = sorted[bi];
                ballsInfo[bi << 1] = result.index;
                ballsInfo[(bi << 1) + 1] = cue.index;
            }

        if(result == null)
        {
            for(int bi = 0; bi < sorted.length && result == null; bi++)
                if((byteInfo[(bi << 1) + 1] & 0x11) == 17)
                {
                    result = sorted[bi];
                    ballsInfo[bi << 1] = sorted[bi].index;
                    ballsInfo[(bi << 1) + 1] = cue.index;
                }

            if(result == null)
            {
                for(int bi = 0; bi < sorted.length && result == null; bi++)
                    if((byteInfo[(bi << 1) + 1] & 1) == 1)
                    {
                        result = sorted[bi];
                        ballsInfo[bi << 1] = sorted[bi].index;
                        ballsInfo[(bi << 1) + 1] = cue.index;
                    }

            }
        }
        // Number of balls that may be sent at a nearby opposing ball: one normally, shotCount when
        // there is no attacker and three balls are free, none with a single free ball.
        byte maxShots = 1;
        if(result == null && sorted.length == 3)
            maxShots = shotCount;
        else
        if(sorted.length == 1)
            maxShots = 0;
        for(int bi = 0; bi < sorted.length && shotsTaken < maxShots; bi++)
            if(ballsInfo[(bi << 1) + 1] == -99 && (byteInfo[(bi << 1) + 1] & 8) == 8)
            {
                oppBalls = sortByDistance(oppBalls, cue);
                boolean found = false;
                for(int ti = 0; ti < oppBalls.length && !found; ti++)
                {
                    int dist = Arena.sqrt(((sorted[bi].x - oppBalls[ti].x) * (sorted[bi].x - oppBalls[ti].x) >> 8) + ((sorted[bi].y - oppBalls[ti].y) * (sorted[bi].y - oppBalls[ti].y) >> 8));
                    if(ballsInfo[1] != oppBalls[ti].index && ballsInfo[3] != oppBalls[ti].index && ballsInfo[5] != oppBalls[ti].index && dist < Arena.sqrt(maxDist * maxDist >> 8)
                            && (result == null || !pathBlocked(sorted[bi], oppBalls[ti].x, oppBalls[ti].y, result, cue.x, cue.y)))
                    {
                        ballsInfo[bi << 1] = sorted[bi].index;
                        ballsInfo[(bi << 1) + 1] = oppBalls[ti].index;
                        found = true;
                        shotsTaken++;
                    }
                }

            }

        // With no attacker and banking allowed, at most one ball may be sent straight at full
        // power (-20) when the central ball is far enough off centre and the line is judged safe.
        if(result == null && canBank)
        {
            boolean found = false;
            for(int bi = 0; bi < sorted.length && !found; bi++)
            {
                if(tableType != 2 && ballsInfo[(bi << 1) + 1] == -99 && (byteInfo[(bi << 1) + 1] & 2) == 0
                        && ballsInfo[1] != -20 && ballsInfo[3] != -20 && ballsInfo[5] != -20
                        && Math.abs(cue.x) > Game.arena.fieldWidth / 4
                        && (Math.abs(cue.y) <= Game.arena.fieldHeight / 4 || Math.abs(sorted[bi].y) >= Math.abs(cue.y))
                        && isSafe(sorted[bi], cue.x, cue.y, cue.x < sorted[bi].x))
                {
                    ballsInfo[bi << 1] = sorted[bi].index;
                    ballsInfo[(bi << 1) + 1] = -20;
                    found = true;
                }
            }

        }
        // Balls still unassigned defend (-10) when they are on the far side of the central ball
        // and kick (-30) when on the near side, by bit 1.
        for(int bi = 0; bi < sorted.length; bi++)
            if(ballsInfo[(bi << 1) + 1] == -99)
                if((byteInfo[(bi << 1) + 1] & 1) == 0)
                {
                    ballsInfo[bi << 1] = sorted[bi].index;
                    ballsInfo[(bi << 1) + 1] = -10;
                } else
                {
                    ballsInfo[bi << 1] = sorted[bi].index;
                    ballsInfo[(bi << 1) + 1] = -30;
                }

        for(int bi = 0; bi < sorted.length; bi++)
        {
            Globule b = sorted[bi];
            if(b.pocketed == -1)
            {
                boolean onLeft = b.x >= cue.x;
                Globule help = findNearestBall(b, maxDist);
                int info = ballsInfo[(bi << 1) + 1];
                if(info == cue.index)
                {
                    // An attacker on the opposite half from its goal, far enough off centre and
                    // with no opposing ball nearer the central ball, is sent straight at it at 80
                    // to 100 percent; otherwise aimShot aims for the goal.
                    if(goalX * cue.x < 0 && Math.abs(cue.x) > Game.arena.fieldWidth / 6 && (byteInfo[(bi << 1) + 1] & 0x20) == 32)
                    {
                        int power = MathUtil.random(80, 100) * maxPower / 100;
                        moveBall(b, cue.x, cue.y, power, false);
                    } else
                    {
                        aimShot(b, cue, goalX, goalBottom, goalTop, help);
                    }
                } else
                if(info == -20)
                {
                    moveBall(b, cue.x, cue.y, maxPower, false);
                } else
                if(info == -10)
                {
                    bounceShot(b, cue, goalX, goalTop, goalBottom);
                } else
                if(info == -30)
                {
                    kickBall(b, cue, onLeft);
                } else
                if(info != -99)
                    bankShot(b, Game.arena.globules[ballsInfo[(bi << 1) + 1]], cue);
            }
        }

    }

    /**
     * Sends shooter at target so target heads for the goal at goalX, adjusting for a nearby
     * blocker and for the angle between the shot line and the goal. Power is maxPower when close
     * to the goal and unblocked, a distance-based speed near a corner when the line is unsafe, and
     * otherwise 70 to 100 percent of maxPower.
     */
    public final void aimShot(Globule shooter, Globule target, int goalX, int goalBottom, int goalTop, Globule blocker)
    {
        int dx = target.x - shooter.x;
        int dy = target.y - shooter.y;
        int dist = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8));
        int tx = target.x;
        int ty = target.y;
        boolean blocked = false;
        if(blocker != null && spinEnabled)
        {
            int hx = target.x - blocker.x;
            int hy = target.y - blocker.y;
            int hdist = Arena.sqrt((hx * hx >> 8) + (hy * hy >> 8));
            // When the blocker is nearer the target than the shooter and on the other x side, the
            // aim point moves past the target along the blocker-to-target line by both radii.
            if((blocked = hdist < dist) && dx * hx < 0)
            {
                tx = target.x + hx * (shooter.radius + target.radius + hdist) / hdist;
                ty = target.y + hy * (shooter.radius + target.radius + hdist) / hdist;
            }
        }
        // Where the shooter-to-target line meets the goal x; it is clamped inside the goal mouth
        // by the two radii so the aim stays within the goal.
        int iy = dx != 0 ? shooter.y + dy * (goalX - shooter.x) / dx : 0;
        int aimX;
        int aimY;
        int power;
        if(dx != 0)
        {
            int clampedY;
            if(iy > goalBottom - (target.radius + shooter.radius))
                clampedY = goalBottom - (target.radius + shooter.radius);
            else
            if(iy < goalTop + target.radius + shooter.radius)
                clampedY = goalTop + (target.radius + shooter.radius);
            else
                clampedY = iy;
            int ddx = tx - goalX;
            int ddy = ty - clampedY;
            int dsc = Arena.sqrt((ddx * ddx >> 8) + (ddy * ddy >> 8));
            int dx2 = tx - shooter.x;
            int dy2 = ty - shooter.y;
            int dbc = Arena.sqrt((dx2 * dx2 >> 8) + (dy2 * dy2 >> 8));
            int dot = ddx * dx2 + ddy * dy2;
            // When the line from goal to target clearly opposes the shot line, the aim point
            // shifts along that line by the two radii less 300, giving a contact point off the
            // target's centre.
            if(dot < 0 && dot < -safetyMargin * (dsc * dbc / 100))
            {
                aimX = tx + ddx * (shooter.radius + target.radius - 300) / dsc;
                aimY = ty + ddy * (shooter.radius + target.radius - 300) / dsc;
            } else
            {
                aimX = tx;
                aimY = ty;
            }
            boolean isCorner = false;
            int dCorner = 0;
            // A blocked shooter more than a quarter of the field width out on the side it shoots
            // toward counts as in a corner; dCorner is its distance to the middle of that end.
            if(blocked)
                if(aimX < shooter.x)
                {
                    isCorner = shooter.x < -Game.arena.fieldWidth / 4;
                    dCorner = Arena.sqrt(((-Game.arena.fieldWidth / 2 - shooter.x) * (-Game.arena.fieldWidth / 2 - shooter.x) >> 8) + (shooter.y * shooter.y >> 8));
                } else
                {
                    isCorner = shooter.x > Game.arena.fieldWidth / 4;
                    dCorner = Arena.sqrt(((Game.arena.fieldWidth / 2 - shooter.x) * (Game.arena.fieldWidth / 2 - shooter.x) >> 8) + (shooter.y * shooter.y >> 8));
                }
            if(isCorner && !isSafe(shooter, aimX, aimY, aimX < shooter.x))
                power = dCorner * 100 / 253 + 10 * dCorner / 100;
            else
            if(!blocked && Math.abs(goalX - shooter.x) < Game.arena.fieldWidth / 4)
                power = maxPower;
            else
                power = MathUtil.random(70, 100) * maxPower / 100;
        } else
        {
            // A vertical shot line has no goal crossing, so the aim is offset half a radius toward
            // the goal side.
            if(goalX > 0)
                aimX = tx - target.radius / 2;
            else
                aimX = tx + target.radius / 2;
            aimY = ty;
            power = MathUtil.random(70, 100) * maxPower / 100;
        }
        moveBall(shooter, aimX, aimY, power, false);
    }

    /**
     * Reports whether the line from bb toward (bx, by) and the line from qb toward (qx, qy) meet
     * inside the field ahead of both balls, at nearly the same distance from each, within three
     * radii. Slopes are kept times 100 in integers; parallel lines count as blocked when their
     * intercepts are within two radii.
     */
    private final boolean pathBlocked(Globule bb, int bx, int by, Globule qb, int qx, int qy)
    {
        int x;
        int y;
        if(bb.x == bx)
        {
            x = bx;
            y = qb.y + (bx - qb.x) * (qy - qb.y) / (qx - qb.x);
        } else
        if(qb.x == qx)
        {
            x = qx;
            y = bb.y + (qx - bb.x) * (by - bb.y) / (bx - bb.x);
        } else
        {
            int bm = 100 * (by - bb.y) / (bx - bb.x);
            int qm = 100 * (qy - qb.y) / (qx - qb.x);
            int bi = bb.y - bm * bb.x / 100;
            int qi = qb.y - qm * qb.x / 100;
            if(bm == qm)
            {
                if(Math.abs(bi - qi) < bb.radius + qb.radius)
                    return true;
                else
                    return false;
            }
            x = 100 * (bi - qi) / (qm - bm);
            y = (bm * qi - qm * bi) / (bm - qm);
        }
        // A crossing outside the field cannot block.
        if(x <= -Game.arena.fieldWidth / 2 || x >= Game.arena.fieldWidth / 2 || y <= -Game.arena.fieldHeight / 2 || y >= Game.arena.fieldHeight / 2)
            return false;
        int bd = Arena.sqrt(((x - bb.x) * (x - bb.x) >> 8) + ((y - bb.y) * (y - bb.y) >> 8));
        int qd = Arena.sqrt(((x - qb.x) * (x - qb.x) >> 8) + ((y - qb.y) * (y - qb.y) >> 8));
        if((x - bb.x) * (bx - bb.x) >= 0 && (y - bb.y) * (by - bb.y) >= 0 && (x - qb.x) * (qx - qb.x) >= 0 && (y - qb.y) * (qy - qb.y) >= 0 && Math.abs(bd - qd) < 3 * bb.radius)
            return true;
        else
            return false;
    }

    /**
     * Defensive shot: moves the ball to a point beside the central ball toward the wall on the
     * central ball's side, or to a random spot 3 to 8 radii from it on the planner's own side,
     * then clamps x if the line would run into a goal.
     */
    private final void bounceShot(Globule ball, Globule cue, int goalX, int goalTop, int goalBottom)
    {
        int aimY;
        // Table type 2 has sloped walls, so the aim height falls with the central ball's distance
        // from the centre.
        if(tableType == 2)
        {
            if(cue.y > 0)
                aimY = Game.arena.fieldHeight / 2 - Math.abs(cue.x) * Math.abs(goalTop + Game.arena.fieldHeight / 2) / (Game.arena.fieldWidth / 2);
            else
                aimY = -Game.arena.fieldHeight / 2 + Math.abs(cue.x) * Math.abs(goalTop + Game.arena.fieldHeight / 2) / (Game.arena.fieldWidth / 2);
        } else
        if(cue.y > 0)
        {
            aimY = Game.arena.fieldHeight / 2;
        } else
        {
            aimY = -Game.arena.fieldHeight / 2;
        }
        int toX;
        int toY;
        // Far enough from the wall and off centre, the target lies beyond the central ball by half
        // the ball's offset in both axes.
        if(Math.abs(aimY - cue.y) > ball.radius * 4 && Math.abs(cue.y) > Game.arena.fieldHeight / 4)
        {
            toX = cue.x + (cue.x - ball.x) / 2;
            toY = aimY + (aimY - ball.y) / 2;
        } else
        {
            if(goalX > 0)
                toX = cue.x - MathUtil.random(3, 8) * ball.radius;
            else
                toX = cue.x + MathUtil.random(3, 8) * ball.radius;
            if(ball.y > cue.y)
                toY = cue.y + MathUtil.random(3, 8) * ball.radius;
            else
                toY = cue.y - MathUtil.random(3, 8) * ball.radius;
        }
        // When the line toward the target crosses the goal band at an edge, x is kept two radii
        // inside the field.
        if(!isSafe(ball, toX, toY, toX < 0))
        {
            if(toX > 0)
                toX = Math.min(toX, Game.arena.fieldWidth / 2 - 2 * ball.radius);
            else
                toX = Math.max(toX, -Game.arena.fieldWidth / 2 + 2 * ball.radius);
        }
        moveBall(ball, toX, toY, 0, true);
    }

    /**
     * Sets velocity toward the target at power p, or at the distance-based speed when speedLimit
     * is set, capped at maxPower; a zero distance leaves the velocity unchanged.
     */
    private final void moveBall(Globule b, int targetX, int targetY, int p, boolean speedLimit)
    {
        int dx = targetX - b.x;
        int dy = targetY - b.y;
        int dist = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8));
        if(precision < 1000)
        {
            // less precise players scatter the target point
            int spread = Math.min(Math.max(MathUtil.random(0, Math.max(1, (1000 - precision) * dist / 1000)), 1), maxJitter);
            int jx = MathUtil.random(0, 2 * spread) - spread;
            int jy = MathUtil.random(0, 2 * spread) - spread;
            targetX += jx;
            targetY += jy;
        }
        dx = targetX - b.x;
        dy = targetY - b.y;
        dist = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8));
        int power = p;
        if(speedLimit)
            power = dist * 100 / 253 + 10 * dist / 100;
        if(power > maxPower)
            power = maxPower;
        if(dist != 0)
        {
            b.velX = dx * power / dist;
            b.velY = dy * power / dist;
        }
    }

    /**
     * Sends ball at a point 1280 in x past the target on the onLeft side and a random distance
     * above or below it, away from the ball's side; a point that would fall inside a goal mouth is
     * pulled just outside the band and two radii inside the edge.
     */
    private final void kickBall(Globule ball, Globule target, boolean onLeft)
    {
        int dx = onLeft ? (target.x - ball.x) + 1280 : (target.x - ball.x) - 1280;
        int dy = target.y - ball.y <= 0 ? (target.y - ball.y) + MathUtil.random(ball.radius + target.radius, Game.arena.fieldHeight / 4) : (target.y - ball.y) - MathUtil.random(ball.radius + target.radius, Game.arena.fieldHeight / 4);
        int bTop = Game.arena.bandTop;
        int bBot = Game.arena.bandTop + Game.arena.bandHeight;
        if(ball.x + dx < Game.arena.fieldLeft)
        {
            if(ball.y + dy > bTop && ball.y + dy < bBot)
            {
                dx = Game.arena.fieldLeft + 2 * ball.radius - ball.x;
                if(ball.y + dy < 0)
                    dy = bTop - 2 * ball.radius - ball.y;
                else
                    dy = bBot + 2 * ball.radius - ball.y;
            }
        } else
        if(ball.x + dx > Game.arena.fieldLeft + Game.arena.fieldWidth && ball.y + dy > bTop && ball.y + dy < bBot)
        {
            dx = Game.arena.fieldLeft + Game.arena.fieldWidth - 2 * ball.radius - ball.x;
            if(ball.y + dy < 0)
                dy = bTop - 2 * ball.radius - ball.y;
            else
                dy = bBot + 2 * ball.radius - ball.y;
        }
        moveBall(ball, ball.x + dx, ball.y + dy, 0, true);
    }

    /**
     * Projects the line from b through the target to the left or right field edge and checks where
     * it lands. Landing outside the band widened by a fifth on each side is safe. Inside it is
     * unsafe, unless missChance is below 100 and a random roll exceeds it. Example: band 7168 high
     * from -3584 gives limits -5017 and 5017. A vertical line is always safe.
     */
    private final boolean isSafe(Globule b, int targetX, int targetY, boolean goingLeft)
    {
        int xCorner = goingLeft ? Game.arena.fieldLeft : Game.arena.fieldLeft + Game.arena.fieldWidth;
        int top = Game.arena.bandTop - Game.arena.bandHeight / 5;
        int bot = Game.arena.bandTop + Game.arena.bandHeight + Game.arena.bandHeight / 5;
        int dx = targetX - b.x;
        int dy = targetY - b.y;
        if(dx == 0)
            return true;
        int hitY = b.y + dy * (xCorner - b.x) / dx;
        if(hitY > top && hitY < bot)
        {
            int roll = MathUtil.random(0, 101);
            if(missChance < 100 && roll > missChance)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Returns the nearest free ball of the current side to b when it lies within maxDist,
     * otherwise null; also null when that side has none free.
     */
    private final Globule findNearestBall(Globule b, int maxDist)
    {
        int freeCount = 0;
        for(int i = 0; i < Game.currentSide.length; i++)
            if((Game.arena.globules[Game.currentSide[i]]).pocketed == -1)
                freeCount++;

        Globule freeBalls[] = new Globule[freeCount];
        int fidx = 0;
        for(int i = 0; i < Game.currentSide.length; i++)
        {
            int gi = Game.currentSide[i];
            Globule ball = Game.arena.globules[gi];
            if(ball.pocketed == -1)
            {
                freeBalls[fidx] = ball;
                fidx++;
            }
        }

        freeBalls = sortByDistance(freeBalls, b);
        if(freeBalls.length > 0)
        {
            int dist = Arena.sqrt(((b.x - freeBalls[0].x) * (b.x - freeBalls[0].x) >> 8) + ((b.y - freeBalls[0].y) * (b.y - freeBalls[0].y) >> 8));
            if(dist < Arena.sqrt(maxDist * maxDist >> 8))
                return freeBalls[0];
            else
                return null;
        }
        return null;
    }

    /**
     * Sends b into t so that t is pushed toward n (the central ball here), at 80 to 100 percent of
     * maxPower. With spin enabled, the aim point is moved off t's centre according to whether the
     * path from b past t turns back.
     */
    private final void bankShot(Globule b, Globule t, Globule n)
    {
        int dx = t.x - b.x;
        int dy = t.y - b.y;
        int dist = Arena.sqrt((dx * dx >> 8) + (dy * dy >> 8));
        int tx = t.x;
        int ty = t.y;
        int nx = n.x - t.x;
        int ny = n.y - t.y;
        int ndist = Arena.sqrt((nx * nx >> 8) + (ny * ny >> 8));
        // Negative dot product: from b, n lies back behind t rather than ahead.
        boolean turnsBack = (dx * nx >> 8) + (dy * ny >> 8) < 0;
        if(spinEnabled)
        {
            if(turnsBack)
            {
                int bx = b.x - t.x;
                int by = b.y - t.y;
                // Offset from t along the t-to-n direction, scaled by the two distances over the
                // dot product and halved; long arithmetic keeps the product of the distances from
                // overflowing int.
                int ox = (int)((long)nx * dist * ndist / (bx * nx + by * ny) / 2);
                int oy = (int)((long)ny * dist * ndist / (bx * nx + by * ny) / 2);
                tx = t.x + ox;
                ty = t.y + oy;
            } else
            {
                // Otherwise aim at the point short of n by the two radii along the t-to-n line.
                tx = n.x - nx * (n.radius + b.radius) / ndist;
                ty = n.y - ny * (n.radius + b.radius) / ndist;
            }
        }
        boolean isCorner;
        if(tx < b.x)
            isCorner = b.x < -Game.arena.fieldWidth / 4;
        else
            isCorner = b.x > Game.arena.fieldWidth / 4;
        // Near a corner with an unsafe line, the distance-based speed is used instead of the
        // random power.
        moveBall(b, tx, ty, MathUtil.random(80, 100) * maxPower / 100, isCorner && !isSafe(b, tx, ty, tx < b.x));
    }

    /**
     * Returns a new array sorted by raw squared distance to p, nearest first, using selection
     * sort; the input array is left as it was.
     */
    private final Globule[] sortByDistance(Globule v[], Globule p)
    {
        Globule sorted[] = new Globule[v.length];
        int vf[] = new int[v.length];
        for(int i = 0; i < v.length; i++)
        {
            int dx = v[i].x - p.x;
            int dy = v[i].y - p.y;
            vf[i] = dx * dx + dy * dy;
            sorted[i] = v[i];
        }

        for(int i = 0; i < vf.length - 1; i++)
        {
            int min = i;
            for(int j = i + 1; j < vf.length; j++)
                if(vf[j] < vf[min])
                    min = j;

            if(min != i)
            {
                int buf = vf[i];
                vf[i] = vf[min];
                vf[min] = buf;
                Globule ptmp = sorted[i];
                sorted[i] = sorted[min];
                sorted[min] = ptmp;
            }
        }

        return sorted;
    }

    /**
     * Plays out this round's other pairings and writes each winner to pairBuffer[i]. The match
     * that includes playerTeam takes its result from won and its points from the real win counts.
     */
    public final void pairTeams(boolean won)
    {
        // Pairs are adjacent slots in pairOrder, so the first round's 16 teams form 8 matches and
        // winner i goes to pairBuffer[i].
        byte teamCount = (byte)(1 << Game.roundsLeft + 1);
        for(int i = 0; i < teamCount >> 1; i++)
        {
            byte pos = (byte)(i << 1);
            byte t1 = Game.pairOrder[pos];
            byte t2 = Game.pairOrder[pos + 1];
            if(t1 != playerTeam && t2 != playerTeam)
            {
                // simulated match, the stronger team is more likely to win
                int winChance = (Game.teamStrengths[t1] << 8) / (Game.teamStrengths[t1] + Game.teamStrengths[t2]);
                byte winner = MathUtil.random(0, 256) < winChance ? t1 : t2;
                byte loser = winner == t1 ? t2 : t1;
                byte loserPoints = (byte)MathUtil.random(0, 3);
                Game.teamPoints[winner] = 3;
                Game.teamPoints[loser] = loserPoints;
                Game.pairBuffer[i] = winner;
            } else
            {
                // The player's match uses the real outcome; the opponent records the player's lost
                // points and the player the points won.
                byte t = t1 == playerTeam ? t2 : t1;
                byte advancing = won ? playerTeam : t;
                Game.pairBuffer[i] = advancing;
                Game.teamPoints[t] = (byte)Game.awayPoints;
                Game.teamPoints[playerTeam] = (byte)Game.homePoints;
            }
        }
    }

    /**
     * Loads the stored layout of a level: positions for all seven balls and velocities for balls 3
     * to 5. The table is read once and cached in Game.puzzles. Calling with a null arena only
     * loads it.
     */
    public final void loadPuzzle(int level, Arena arena)
    {
        // 50 records of 21 values (14 coordinates, 6 velocity components, 1 table type), so levels
        // 50 to 99 reuse the same layouts with the faster clock; level 53 starts at 63.
        int puzzleOffset = 21 * (level % 50);
        if(Game.puzzles == null)
        {
            InputStream is = "/puzzles.lvl".getClass().getResourceAsStream("/puzzles.lvl");
            DataInputStream dis = new DataInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                // Reads the resource one byte at a time until end of stream; read errors are
                // ignored and whatever was read is kept.
                for(int read = dis.read(); read != -1; read = dis.read())
                    baos.write((byte)read);
                dis.close();
            }
            catch(IOException e) { }
            byte packed[] = baos.toByteArray();
            Game.puzzles = new short[1050];
            // Big-endian signed 16-bit values: bytes 0x01 and 0x02 give 258.
            for(int i = 0; i < 1050; i++)
                Game.puzzles[i] = (short)(packed[2 * i] << 8 & 0xff00 | packed[2 * i + 1] & 0xff);

        }
        if(arena != null)
        {
            // placeBalls first clears pocketed state, velocities and tallies, then the stored
            // values overwrite positions and velocities.
            placeBalls(arena);
            for(int globuleIdx = 0; globuleIdx < 7; globuleIdx++)
            {
                (arena.globules[globuleIdx]).x = Game.puzzles[puzzleOffset + (globuleIdx << 1)];
                (arena.globules[globuleIdx]).y = Game.puzzles[puzzleOffset + (globuleIdx << 1) + 1];
            }
            for(int velIdx = 0; velIdx < 3; velIdx++)
            {
                (arena.globules[3 + velIdx]).velX = Game.puzzles[puzzleOffset + 14 + (velIdx << 1)];
                (arena.globules[3 + velIdx]).velY = Game.puzzles[puzzleOffset + 14 + (velIdx << 1) + 1];
            }
        }
    }

    public final void resetCounters()
    {
        Game.homePoints = 0;
        Game.awayPoints = 0;
    }

    /**
     * Rebuilds the arena's globules and wall segments for a layout, loads its field images and
     * places the balls at start. The band is centred on y = 0 and the field on x = 0.
     */
    public final void setupTable(Arena arena, int layout)
    {
        keys.loadField(layout);
        arena.globules = new Globule[7];
        arena.bandHeight = 7168;
        int bandTop = -(arena.bandHeight >> 1);
        arena.bandTop = bandTop;
        arena.segmentCount = 0;
        arena.cornerSize = 563;
        switch(layout)
        {
        case 0: // '\0'
        {
            arena.segmentCount += 6;
            arena.segments = new Segment[arena.segmentCount];
            arena.fieldHeight = 24064;
            arena.fieldWidth = 31232;
            int left = -(arena.fieldWidth >> 1);
            arena.fieldLeft = left;
            // Corner length: (24064 - 7168) >> 1 = 8448 on layout 0.
            int offset = arena.fieldHeight - arena.bandHeight >> 1;
            arena.segments[0] = new Segment(1, left + offset, bandTop, offset, 90);
            (arena.segments[0]).quadrants = 1;
            arena.segments[1] = new Segment(2, left + arena.fieldWidth - offset, bandTop, offset, 0);
            (arena.segments[1]).quadrants = 2;
            arena.segments[2] = new Segment(3, left + offset, bandTop + arena.bandHeight, offset, 180);
            (arena.segments[2]).quadrants = 4;
            arena.segments[3] = new Segment(4, left + arena.fieldWidth - offset, bandTop + arena.bandHeight, offset, -90);
            (arena.segments[3]).quadrants = 8;
            arena.segments[4] = new Segment(5, 0, left + offset, -arena.fieldHeight / 2, left + arena.fieldWidth - offset, -arena.fieldHeight / 2);
            (arena.segments[4]).quadrants = 3;
            arena.segments[5] = new Segment(6, 0, left + arena.fieldWidth - offset, arena.fieldHeight / 2, left + offset, arena.fieldHeight / 2);
            (arena.segments[5]).quadrants = 12;
            break;
        }

        case 1: // '\001'
        {
            arena.segmentCount += 6;
            arena.segments = new Segment[arena.segmentCount];
            arena.fieldHeight = 17920;
            arena.fieldWidth = 31232;
            arena.fieldLeft = -(arena.fieldWidth >> 1);
            int left = -arena.fieldWidth >> 1;
            int top = -arena.fieldHeight >> 1;
            int right = arena.fieldWidth >> 1;
            int bottom = arena.fieldHeight >> 1;
            arena.segments[0] = new Segment(1, 0, left, top, right, top);
            (arena.segments[0]).quadrants = 3;
            arena.segments[1] = new Segment(2, 0, right, top, right, bandTop);
            (arena.segments[1]).quadrants = 2;
            arena.segments[2] = new Segment(3, 0, right, bandTop + arena.bandHeight, right, bottom);
            (arena.segments[2]).quadrants = 8;
            arena.segments[3] = new Segment(4, 0, right, bottom, left, bottom);
            (arena.segments[3]).quadrants = 12;
            arena.segments[4] = new Segment(5, 0, left, bottom, left, bandTop + arena.bandHeight);
            (arena.segments[4]).quadrants = 4;
            arena.segments[5] = new Segment(6, 0, left, bandTop, left, top);
            (arena.segments[5]).quadrants = 1;
            break;
        }

        // Layout 2 has a narrower band of 6092 (top at -3046) and four sloped walls meeting at the
        // middle of the top and bottom, with no corner size.
        case 2: // '\002'
        {
            arena.bandHeight = 6092;
            int bTop = -(arena.bandHeight >> 1);
            arena.bandTop = bTop;
            arena.segmentCount += 4;
            arena.segments = new Segment[arena.segmentCount];
            arena.fieldHeight = 23808;
            arena.fieldWidth = 28160;
            arena.cornerSize = 0;
            int left = -(arena.fieldWidth >> 1);
            arena.fieldLeft = left;
            arena.segments[0] = new Segment(1, 0, left, bTop, 0, -(arena.fieldHeight >> 1));
            (arena.segments[0]).quadrants = 1;
            arena.segments[1] = new Segment(2, 0, 0, -(arena.fieldHeight >> 1), left + arena.fieldWidth, bTop);
            (arena.segments[1]).quadrants = 2;
            arena.segments[2] = new Segment(3, 0, left + arena.fieldWidth, bTop + arena.bandHeight, 0, arena.fieldHeight >> 1);
            (arena.segments[2]).quadrants = 8;
            arena.segments[3] = new Segment(4, 0, 0, arena.fieldHeight >> 1, -(arena.fieldWidth >> 1), bTop + arena.bandHeight);
            (arena.segments[3]).quadrants = 4;
            break;
        }
        }
        // Globules 0 to 5 are the side balls and 6 the central ball, created with a different
        // second argument.
        for(int i = 0; i < 6; i++)
            arena.globules[i] = new Globule(i, 0);

        arena.globules[6] = new Globule(6, 1);
        placeBalls(arena);
    }

    /**
     * true puts the human on the right-side balls (humanSide 1) and the computer on the left,
     * false the reverse.
     */
    private final void setSides(boolean variant)
    {
        Game.currentSide = variant ? Game.rightSide : Game.leftSide;
        Game.otherSide = variant ? Game.leftSide : Game.rightSide;
        Game.humanSide = variant ? 1 : 0;
    }

    /**
     * Globules 0 to 2 start on the left and 3 to 5 on the right, mirrored about x = 0, with the
     * central ball at the origin; all motion, pocketed flags and tallies are cleared.
     */
    private final void placeBalls(Arena arena)
    {
        arena.globules[0].setPosition(-12288, -3072);
        arena.globules[1].setPosition(-11264, 0);
        arena.globules[2].setPosition(-12288, 3072);
        arena.globules[3].setPosition(12288, -3072);
        arena.globules[4].setPosition(11264, 0);
        arena.globules[5].setPosition(12288, 3072);
        arena.globules[6].setPosition(0, 0);
        for(int i = 0; i < 7; i++)
        {
            (arena.globules[i]).pocketed = -1;
            (arena.globules[i]).lastEnd = -1;
            (arena.globules[i]).velX = 0;
            (arena.globules[i]).velY = 0;
        }

        // Requests the scripted opening for the computer's next plan.
        needsSetup = true;
        Game.arena.scoredCount = 0;
        Game.arena.leftTally = 0;
        Game.arena.rightTally = 0;
    }

    private final void loadValidateIds()
    {
        validateIds = new int[validatePaths.length];
        for(int i = 0; i < validatePaths.length; i++)
            validateIds[i] = Analytics.addTrack(validatePaths[i]);

    }

    /**
     * Plays the track registered at index in validateIds when sound is on; initResources must have
     * run first so the ids exist.
     */
    public static final void playSound(int index, int count, int priority)
    {
        if(GameState.soundOn)
            Analytics.playWithPriority(validateIds[index], count, priority);
    }

    public final int getTrackCount()
    {
        return 1;
    }

    /**
     * Top menu: 103 opens a submenu of modes 100, 104 and 102, while 101 and 105 act directly;
     * onCommand maps each id to a mode.
     */
    public final int[] getMenuIds()
    {
        return (new int[] {
            103, 101, 105
        });
    }

    public final int[] getSubmenuIds(int menuId)
    {
        switch(menuId)
        {
        case 103: 
            return (new int[] {
                100, 104, 102
            });
        }
        return null;
    }

    public final String getTitle(int id)
    {
        switch(id)
        {
        case 102: 
            return Strings.get("help.title3");
        case 103: 
            return Strings.get("title.game_modes");
        }
        return "";
    }

    public final String getLabel(int id)
    {
        switch(id)
        {
        case 100: 
            return Strings.get("help.title1");
        case 101: 
            return Strings.get("help.title4");
        case 102: 
            return Strings.get("help.title3");
        case 103: 
            return Strings.get("menu.solo");
        case 104: 
            return Strings.get("help.title2");
        case 105: 
            return Strings.get("menu.highscores");
        }
        return "";
    }

    /**
     * Moves keys.levelMenuItem among count entries, wrapping when wrap is set. The level list
     * scrolls on held keys with repeat and large steps; other lists move one step per consumed
     * press of keys 16 and 15, or 14 and 13 when not horizontal.
     */
    private final void navigate(int count, boolean wrap, boolean horizontal)
    {
        long now;
        long elapsed = (now = System.currentTimeMillis()) - lastKeyTime;
        if(Game.currentState == 0)
        {
            // level list: holding a key scrolls repeatedly, in steps of five when far enough from the end
            if(leftHeld || rightHeld)
            {
                // Repeats every 300 ms while held. Example with 100 levels: item 90 jumps to 95,
                // but 95 only moves to 96 because 100 - 95 is not more than 5.
                if(elapsed > 300L)
                {
                    if(keys.isHeld(16))
                    {
                        if(count - keys.levelMenuItem > 5)
                            keys.levelMenuItem += 5;
                        else
                            keys.levelMenuItem++;
                        if(keys.levelMenuItem >= count)
                            keys.levelMenuItem = wrap ? (byte)0 : (byte)(count - 1);
                        lastKeyTime = now;
                    } else
                    if(keys.isHeld(15))
                    {
                        if(keys.levelMenuItem > 5)
                            keys.levelMenuItem -= 5;
                        else
                            keys.levelMenuItem--;
                        if(keys.levelMenuItem < 0)
                            keys.levelMenuItem = wrap ? (byte)(count - 1) : (byte)0;
                        lastKeyTime = now;
                    }
                }
                // The flags are refreshed each call, so releasing both keys returns to single-step
                // mode on the next press.
                rightHeld = keys.isHeld(16);
                leftHeld = keys.isHeld(15);
                return;
            }
            // A fresh press moves one step at once and starts the repeat timer.
            if(keys.isHeld(16))
            {
                keys.levelMenuItem++;
                if(keys.levelMenuItem >= count)
                    keys.levelMenuItem = wrap ? (byte)0 : (byte)(count - 1);
                rightHeld = true;
                lastKeyTime = now;
                return;
            }
            if(keys.isHeld(15))
            {
                keys.levelMenuItem--;
                if(keys.levelMenuItem < 0)
                    keys.levelMenuItem = wrap ? (byte)(count - 1) : (byte)0;
                leftHeld = true;
                lastKeyTime = now;
                return;
            }
        } else
        if(keys.consumePress(horizontal ? 16 : 14))
        {
            keys.levelMenuItem++;
            if(keys.levelMenuItem >= count)
            {
                keys.levelMenuItem = wrap ? (byte)0 : (byte)(count - 1);
                return;
            }
        } else
        if(keys.consumePress(horizontal ? 15 : 13))
        {
            keys.levelMenuItem--;
            if(keys.levelMenuItem < 0)
                keys.levelMenuItem = wrap ? (byte)(count - 1) : (byte)0;
        }
    }

    /**
     * Handles menu commands: -1005 opens the credits, 100 is mode 0, 101 two-player mode 2, 102
     * puzzle mode 3, 104 a new tournament (mode 1) and 105 the high-score view (mode 4).
     */
    public final void onCommand(int id)
    {
        switch(id)
        {
        case -1005: 
            keys.loadTeamImages(GlobulosCanvas.creditsImageGroup);
            keys.creditsPage = 0;
            keys.creditsNeedRedraw = true;
            break;

        case 100: // 'd'
            // Quick games pick a random team name only for display; teamIndex -1 marks that no
            // tournament team is set.
            byte team = (byte)MathUtil.random(1, 16);
            Game.teamName = Strings.get((new StringBuffer()).append("team").append(team).toString());
            Game.teamIndex = -1;
            Game.startsWithHuman = true;
            Game.gameMode = 0;
            break;

        case 101: // 'e'
            byte team2 = (byte)MathUtil.random(1, 16);
            Game.teamName = Strings.get((new StringBuffer()).append("team").append(team2).toString());
            Game.teamIndex = -1;
            Game.startsWithHuman = true;
            Game.gameMode = 2;
            break;

        case 102: // 'f'
            Game.startsWithHuman = true;
            byte team3 = (byte)MathUtil.random(1, 16);
            Game.teamName = Strings.get((new StringBuffer()).append("team").append(team3).toString());
            Game.teamIndex = -1;
            Game.gameMode = 3;
            break;

        // A new tournament clears the counters and runs three rounds after the first, from 16
        // teams down to 2.
        case 104: // 'h'
            Game.startsWithHuman = true;
            Game.roundsLeft = 3;
            moveCount = 0;
            opponentScore = 0;
            ownScore = 0;
            penalties = 0;
            lastTickTime = 0L;
            byte teamsLeft = 16;
            byte slot = 0;
            int opponentSlot = 0;
            for(byte key = 0; key < 16; key++)
                pickedFlags[key] = 0;

            // random draw of the 16 teams into the tournament bracket
            for(; teamsLeft > 0; teamsLeft--)
            {
                // Draws the pick-th still-free team, so each team lands in exactly one slot and
                // the bracket order is random.
                byte pick = (byte)MathUtil.random(0, teamsLeft);
                byte freeSeen = 0;
                byte candidate = 0;
                boolean found = false;
                while(!found) 
                    if(pickedFlags[candidate] == 0 && freeSeen == pick)
                    {
                        found = true;
                    } else
                    {
                        if(pickedFlags[candidate] == 0)
                            freeSeen++;
                        candidate++;
                    }
                // Team 0 is the player's; its match partner is the neighbouring slot of its pair,
                // so landing in slot 5 makes slot 4 the opponent.
                if(candidate == 0)
                    if((slot & 1) == 0)
                        opponentSlot = slot + 1;
                    else
                        opponentSlot = slot - 1;
                Game.pairOrder[slot++] = candidate;
                pickedFlags[candidate] = 1;
            }

            Game.teamIndex = Game.pairOrder[opponentSlot];
            Game.teamName = Strings.get((new StringBuffer()).append("team").append(Game.teamIndex).toString());
            Game.gameMode = 1;
            break;

        case 105: // 'i'
            highScoreSlot = -1;
            Game.gameMode = 4;
            break;
        }
    }

    public final void initResources()
    {
        loadValidateIds();
    }

    public final void releaseImages()
    {
        if(GlobulosCanvas.splashShown)
            keys.releaseSplash();
        if(GlobulosCanvas.creditsShown)
            keys.releaseCredits();
        if(GlobulosCanvas.helpShown)
            keys.releaseHelp();
        if(Game.currentState == 2)
            keys.releaseGameImages();
    }

    /**
     * Chooses the first outer state for the chosen mode: the table menu of three layouts for modes
     * 0 and 2, the level list for puzzles after loading the puzzle table, the high scores for mode
     * 4, and play straight away for the tournament.
     */
    public final void startGame()
    {
        resetCounters();
        switch(Game.gameMode)
        {
        case 0: // '\0'
        case 2: // '\002'
            keys.levelMenuCount = 3;
            keys.levelMenuItem = 0;
            setNextState(1);
            break;

        // The puzzle table must be loaded before the level list, since confirming a level reads
        // its table type from it.
        case 3: // '\003'
            loadPuzzle(0, null);
            setNextState(0);
            break;

        case 4: // '\004'
            setNextState(3);
            break;

        default:
            setNextState(2);
            Game.state = 0;
            break;
        }
    }

    /**
     * Persists progress and high scores whenever the game is left.
     */
    public final void saveOnExit()
    {
        saveRecords();
    }

    public final boolean isPlaying()
    {
        if(Game.currentState == 2)
            return true;
        return false;
    }

    public final int getHelpPageCount()
    {
        return 5;
    }

    /**
     * Record layout: byte 0 holds the level, byte 1 the unlocked count, clamped here to 1..100.
     * Then come 8 entries, each a string taking its length plus 2 bytes followed by a big-endian
     * 16-bit score. A missing record leaves the current values as they were, and one that breaks
     * off within the entries leaves the high scores as they were.
     */
    public static final void loadRecords()
    {
        try
        {
            byte data[] = MenuScreen.readRecord("Globulos", 1);
            level = data[0];
            short dataIndex = 2;
            Game.unlockedLevels = data[1];
            if(Game.unlockedLevels < 1)
                Game.unlockedLevels = 1;
            else
            if(Game.unlockedLevels > 100)
                Game.unlockedLevels = 100;
            // The level list opens on the highest unlocked level.
            Game.currentLevel = Game.unlockedLevels - 1;
            Vector scores = new Vector();
            for(int i = 0; i < 8; i++)
            {
                String name = Codec.readString(data, dataIndex);
                short scoreIndex = (short)(dataIndex + (name.length() + 2));
                scores.addElement(name);
                // Big-endian score, so bytes 0x01 0x2C give 300.
                scores.addElement(new Integer(data[scoreIndex] << 8 & 0xff00 | data[scoreIndex + 1] & 0xff));
                dataIndex = (short)(scoreIndex + 2);
            }

            // The list is replaced only after all 8 entries were read, so a broken record keeps
            // the current list.
            Game.highScores.removeAllElements();
            for(int i = 0; i < 16; i++)
                Game.highScores.addElement(scores.elementAt(i));

        }
        catch(Exception e) { }
    }

    /**
     * Writes byte 0 as the difficulty level and byte 1 as the unlocked count, then each entry as a
     * string from Codec.writeString followed by a two-byte big-endian score, into 98 bytes. Write
     * errors are swallowed.
     */
    public static final void saveRecords()
    {
        try
        {
            byte data[] = new byte[98];
            data[0] = level;
            short dataIndex = 2;
            data[1] = (byte)Game.unlockedLevels;
            for(int i = 0; i < 8; i++)
            {
                String name = (String)Game.highScores.elementAt(i * 2);
                int score = ((Integer)Game.highScores.elementAt(i * 2 + 1)).intValue();
                short nameEnd = Codec.writeString(data, dataIndex, name);
                // writeString returns the index after the string; the high score byte goes there
                // and the low byte right after.
                short lowIndex = (short)(nameEnd + 1);
                data[nameEnd] = (byte)(score >> 8 & 0xff);
                dataIndex = (short)(lowIndex + 1);
                data[lowIndex] = (byte)(score & 0xff);
            }

            MenuScreen.writeRecord("Globulos", 1, data);
        }
        catch(Exception e) { }
    }
}
