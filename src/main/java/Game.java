/*
 * Runs the game as one canvas driven by a state machine. keyPressed turns each key into a single
 * pending inputAction code, update advances the current gameState and consumes that code, and
 * paint draws whatever gameState and menuState select. Most state is static and shared: progress
 * counters, menu history, camera pan data and the single vehicle, with many fields public.
 * initialise loads fonts, texts and the sound setting, and startGame loads the splash and enters
 * the intro, after which the splash, menu, loading, title, briefing, play and result states follow
 * one another through update. Progress and the sound flag are each kept in their own record store,
 * rewritten as one record on every save.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Main game canvas: input, game states, menus and drawing

public final class Game extends Canvas
{
    // Screen dimensions
    public static int screenWidth, screenHeight;
    /**
     * Half of the screen size, set once in the constructor. Centred text, menu layout and the
     * camera target in updateCamera all measure from these two values.
     */
    public static int centerX, centerY;

    // Input state
    public static int inputAction = 0;

    // Input action codes stored in inputAction
    private static final int INPUT_NONE    = 0;
    /**
     * inputAction holds at most one of these codes at a time. Each key press overwrites it,
     * keyReleased sets it back to INPUT_NONE, and many handlers clear it after acting, so a press
     * is usually consumed once.
     */
    private static final int INPUT_UP      = 1;
    private static final int INPUT_DOWN    = 2;
    private static final int INPUT_LEFT    = 3;
    private static final int INPUT_RIGHT   = 4;
    private static final int INPUT_FIRE    = 5;
    private static final int INPUT_BOMB    = 6;
    private static final int INPUT_MISSILE = 7;
    private static final int INPUT_BACK    = 8;
    private static final int INPUT_SELECT  = 9;

    // Raw key codes of the soft keys
    private static final int KEY_SOFT_LEFT  = -6;
    /**
     * Soft keys are matched on the raw key code in the second switch of keyPressed. That switch
     * runs after the game-action switch, so a soft key overrides whatever the action mapping set
     * for the same press.
     */
    private static final int KEY_SOFT_RIGHT = -7;

    // Cheat code tracking
    public static int[] keyBuffer = new int[4];
    /**
     * Compared slot by slot with keyBuffer in handleMenu. keyPressed writes the buffer round-robin
     * from keyBufferIndex, so a match needs these four codes typed in order while the index starts
     * at 0, as it does after the idle reset.
     */
    public static int[] cheatCode = {55, 56, 54, 49}; // keys that activate trainer
    /**
     * Next keyBuffer slot to write. It wraps to 0 after the last slot, so the buffer holds recent
     * presses by slot position, not by age.
     */
    public static int keyBufferIndex = 0;
    /**
     * Time of the latest recorded key press. handleMenu empties the buffer once more than 4000 ms
     * pass after it, and a value of 0 makes that happen on the next recording update.
     */
    public static long lastKeyTime = 0;
    /**
     * setScreen sets this only for main menu screen 0 and clears it for every other screen, and
     * startLoading clears it too. Keys pressed during play or in submenus never reach the buffer.
     */
    public static boolean recordingKeys = false;

    // Menu locked (in-game pause menu active)
    public static boolean pauseMenuOpen = false;

    // Reference to the MIDlet
    private static CannonFodder midlet = null;

    // Current and previous game state
    private static byte gameState;
    /**
     * Assigned in one place, when a mission-won or mission-lost screen ends just before the level
     * reloads. setupLevel compares it with STATE_MISSION_LOST.
     */
    private static byte previousGameState;
    
    // Game state constants
    private static final byte STATE_LOADING    = 0;
    /**
     * update and paint both switch on gameState. The update branch for each state chooses the next
     * state. paint draws it and records text layout in textY and textHeight.
     */
    private static final byte STATE_INTRO  = 1;
    private static final byte STATE_SPLASH    = 2;
    private static final byte STATE_MENU    = 3;
    private static final byte STATE_BRIEFING    = 4;
    private static final byte STATE_STAGE_TITLE      = 5;
    private static final byte STATE_PLAY     = 6;
    private static final byte STATE_MISSION_WON   = 7;
    private static final byte STATE_STAGE_WON = 8;
    private static final byte STATE_MISSION_LOST = 9;
    private static final byte STATE_END = 10;

    // Stage configurations: {colour index, number of missions}
    public static final byte[][] stageLevels = {
        {0, 1}, // Stage 1: 1 mission
        {0, 2}, // Stage 2: 2 missions
        {1, 1}, // Stage 3: 1 mission
        {0, 3}, // Stage 4: 3 missions
        {1, 2}, // Stage 5: 2 missions
        {2, 1}, // Stage 6: 1 mission
        {1, 2}, // Stage 7: 2 missions
        {0, 3}, // Stage 8: 3 missions
        {2, 3}, // Stage 9: 3 missions
        {1, 2},
    };

    // Leader's starting facing in degrees for each mission of a stage
    public static final int[][] startFacings = {
        {190},
        {242, 173},
        {88},
        {100, 40, 0},
        {90, 55},
        {55},
        {160, 140},
        {160, 128, 80},
        {335, 263, 300},
        {40, 150},
    };

    // Game data
    private static Level worldView;
    /**
     * Fixed-point view offset of a camera pan in progress, or null when the camera simply centres
     * on its target. setupLevel, a group swap and a leader change seed it from the current view
     * offset, and updateCamera sets it back to null once the pan ends.
     */
    private static Point panOffset;
    /**
     * Drawn by drawHud with frames 0 and 1. While it is null, drawHud draws nothing at all,
     * including the bomb and missile counts.
     */
    public static Sprite pointerSprite;

    // State machine
    private static boolean levelLoaded = false;
    /**
     * Makes the splash state load the game graphics on its first update only. That update then
     * returns, so the timed wait starts on the next one.
     */
    public static boolean introShown = false;
    /**
     * Time of the press that opened the firing window, or 0 when none is open. Bombs and missiles
     * are refused while it is nonzero, so they can't be used during a burst.
     */
    public static long fireStartTime = 0;
    /**
     * Time the fire sound last started. updatePlay clears fireSoundPlayed once more than 1500 ms
     * have passed since it.
     */
    public static long fireSoundTime = 0;
    public static int fireWindow = 600; // How long after a fire press the squad keeps firing (ms)
    public static boolean fireSoundPlayed = false;
    
    // Text rendering for scrolling messages
    public static String statusText = null;
    /**
     * Shared vertical drawing cursor. Drawing code advances it past each block it draws, and on
     * the result screens scrollView moves it up between frames.
     */
    public static int textY = 0;
    /**
     * Set from drawWrapped on the result screens. Its other uses treat that return value as the y
     * just below the text, so textHeight - textY is the height of the text block that scrollView
     * centres.
     */
    public static int textHeight = 0;
 
    // Screen and state variables
    public static boolean roundWon = false;
    /**
     * True from a squad split until the leader rejoins, every unit has boarded the vehicle, or no
     * unit is deferred any more.
     */
    public static boolean squadSplit = false;
    /**
     * Allows the back key to swap groups while the squad is split. It is set and cleared together
     * with squadSplit.
     */
    public static boolean canSwapGroups = false;
    /**
     * Set when the last updateBestScore call replaced the best result. The end screen then adds
     * two extra lines of text.
     */
    static boolean hasHighScore = false;
    /**
     * Cycles through the frames of Unit.sharedSprites as the menu selection moves, wrapping at
     * both ends. It stays unchanged while that sprite is null.
     */
    public static int menuOffset = 0;    // Offset for menu sprite animation
    public static int frameCount = 0;    // Counts repaints requested through repaintScreen

    // Menu system
    static int menuIndex;             
    /**
     * Text id of the title on the open screen. setScreen keeps the old one in previousMessage, so
     * cancelling a confirmation can restore it, and the confirm branch picks its action from it.
     */
    static int currentMessage;       
    static int previousMessage;    
    /**
     * Index into menuItems, from 0 to 6, for the open screen. previousMenuState is one step of
     * history, enough to return from a confirmation to the screen that opened it.
     */
    static byte menuState;       
    static byte previousMenuState;    
    static boolean showBack;        // Show "Back" softkey
    static boolean showNext;        // Show "Next" softkey

    // Menu configurations for each state
    // 0: Main menu, 1: In-game pause menu, 2: Confirmation, 3: Sound settings
    // 4: Page drawn by Level, 5: About and credits, 6: Trainer
    public static final byte[][] menuItems = {{3, 18, 4, 7, 5, 6},    // Main menu
        {18, 23, 22},        // In-game pause menu
        {13, 12},            // Confirmation
        {8},                // Sound menu
        {},                    // No items
        {},                        // No items
        {15, 16, 20, 21}        // Trainer
    };
    
    // Color definitions
    public static final int[] levelColors = {
        0x406500,
        0x124552,
        0x762024,
    };

    /**
     * Start time for each timed state (intro frames, stage title, result screens) and for the
     * camera delay during play. markTime sets it, and a leader change also resets it.
     */
    private long stateStartTime;
    /**
     * Paces checkOutcome to at most once per 1500 ms of play. Leaving the briefing sets it, so the
     * first check comes 1500 ms into the mission.
     */
    private long lastSaveTime;
    /**
     * Index of the intro frame Level.drawSplash shows. It never goes past Level.introFrames - 1.
     */
    private int introFrame;

    // Player cursor sprite, position and frame
    public static Sprite playerSprite;
    /**
     * Aim cursor, in the same coordinates as unit positions. clampView keeps it on the visible
     * screen, and it is the target of squad fire, bombs and missiles.
     */
    public static Point playerPosition;
    public static byte spriteFrame;

    // Turn speed multiplier and aim cursor visibility
    public static int turnSpeed;
    /**
     * Cleared by updateCamera while a pan runs and set again when the pan ends. paintWorld draws
     * the cursor only while it is set and the leader is alive.
     */
    public static boolean cursorVisible;

    // Credits data
    public static int creditIndex = 0;
    /**
     * Top y of the scrolling credits. drawMenu moves it up 3 pixels per paint and resets it to
     * screenHeight - 16 once the last line has passed the top.
     */
    public static int creditsY = 0;

    // Credits text content with line break markers
    public static final int[] creditsLines = {
        65, -1,
        66, -1,
        67, 68, -1,
        69, 70, -1,
        71, 72, -1,
        73, 74, -1,
        75, 76, -1,
        77, 78, -1,
        79, 80, 81, 82, -1,
        83, -1,
        84, 85, 86, -1,
        87, 88, -1,
        89
    };

    // Game progress data (sound flag and best result are persisted to RMS)
    public static boolean outOfExplosives;
    /**
     * Saved alone in the settings store as the digit 1 or 0. loadSettings treats any digit other
     * than 1 as off.
     */
    public static boolean soundOn = true;
    /**
     * Best result, replaced only through updateBestScore. It is stored in the same record as the
     * current progress.
     */
    public static byte bestStage = 0;
    public static byte bestLevel = 0;
    public static int bestKills = 0;
    public static int bestLosses = 0;
    /**
     * Set from the MIDlet-Version property in the constructor. It is shown after text 41 on the
     * last about page.
     */
    public static String versionString = "";

    // Fonts
    private static BitmapFont[] fonts = null;
    /**
     * Font used by all text drawing. initFonts and selectFont both set it to fonts[0].
     */
    public static BitmapFont font;

    // Current game progress
    public static byte currentStage;
    /**
     * Index into stageLevels and startFacings, from 0 to 9. The stage title and the trainer show
     * it plus one.
     */
    public static byte currentLevel;
    /**
     * Mission index within the current stage. checkOutcome and the trainer keep it below
     * stageLevels[currentStage][1].
     */
    public static int kills;
    public static int losses;
    public static int lives;       // Troop count
    /**
     * resetCounters sets bombs and missiles to 0. Each use in updatePlay takes one, unless
     * unlimitedExplosives is set.
     */
    public static int bombs;
    public static int missiles;
    public static int spawnX;
    public static int spawnY;
    /**
     * True after a progress record was read or written. While it is set, the first main menu item
     * asks for confirmation with text 19 before starting over.
     */
    public static boolean hasSave;
    public static int difficulty;      // Tightens enemy aim (Unit.fire)
    public static int crateCount;      // Crates left on the map
    public static int buildingCount;   // Buildings left standing
    public static boolean clampSpawn;  // Moves a spawn position of 0 to 1

    // Menu option flags
    public static boolean invulnerable = false;
    /**
     * Toggled on trainer row 3 with left or right. updatePlay then leaves the bomb and missile
     * counts unchanged after each use.
     */
    public static boolean unlimitedExplosives = false;

    // Vehicle sprite, position, state, health and facing
    public static Sprite vehicleSprite;
    /**
     * Stored in fixed point, or null when no vehicle is placed. The draw, move, hit and run-over
     * methods all check for null before using it.
     */
    public static Point vehiclePosition;
    /**
     * 0 after placeVehicle and 2 once damageVehicle destroys it. While it is 2, the vehicle is
     * neither moved nor drawn and takes no hits.
     */
    public static int vehicleState;
    public static int vehicleHealth;
    /**
     * Degrees, as for unit facings. drawVehicle copies the leader's facing into it while the
     * leader is inside, and it picks the sprite frame.
     */
    public static int vehicleFacing;

    // Key event handling
    protected final void keyPressed(int keyCode)
    {
        // The raw code is recorded for the trainer sequence before getGameAction maps it. If the
        // mapping throws, action stays 0, which is none of the game actions, so only the raw-code
        // switch can act.
        int action = 0;
        
        try
        {
            if (recordingKeys)
            {
                keyBuffer[keyBufferIndex] = keyCode;
                keyBufferIndex++;
                lastKeyTime = System.currentTimeMillis();
                
                // With four slots, presses one to four fill slots 0 to 3, and the fifth press
                // lands in slot 0 again.
                if (keyBufferIndex > keyBuffer.length - 1)
                {
                    keyBufferIndex = 0;
                }
            }
            
            action = getGameAction(keyCode);
        }
        catch (Exception e) {}
        
        // GAME_A and GAME_B fire, and GAME_C and GAME_D drop a bomb, but only during play. In any
        // other state those keys leave inputAction unchanged.
        switch (action)
        {
            case FIRE:
                inputAction = INPUT_FIRE;
                break;
            case DOWN:
                inputAction = INPUT_DOWN;
                break;
            case UP:
                inputAction = INPUT_UP;
                break;
            case LEFT:
                inputAction = INPUT_LEFT;
                break;
            case RIGHT:
                inputAction = INPUT_RIGHT;
                break;
            case GAME_A:
            case GAME_B:
                if (gameState == STATE_PLAY)
                {
                    inputAction = INPUT_FIRE;
                }
                break;
            case GAME_C:
            case GAME_D:
                if (gameState == STATE_PLAY)
                {
                    inputAction = INPUT_BOMB;
                }
                break;
            default:
                break;
        }
        
        // Runs after the action switch, so the 0 key during play and both soft keys win over any
        // game action the device maps to the same code.
        switch (keyCode)
        {
            case KEY_NUM0:    // Key 0
                if (gameState == STATE_PLAY)
                {
                    inputAction = INPUT_MISSILE;
                }
                break;
            case KEY_SOFT_RIGHT: // Right softkey
                inputAction = INPUT_SELECT;
                break;
            case KEY_SOFT_LEFT: // Left softkey
                inputAction = INPUT_BACK;
                break;
            default:
                break;
        }
    }

    // Key input functions
    public static final boolean isActionPressed()
    {
        // Select, fire, bomb and missile all count as confirming. In menus any of them activates
        // the highlighted item, and on timed screens any of them ends the wait early.
        if (inputAction == INPUT_SELECT || inputAction == INPUT_FIRE || inputAction == INPUT_BOMB || inputAction == INPUT_MISSILE)
        {
            return true;
        }
        return false;
    }

    // Reset clipping region for painting
    public static final void setClipToScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Key release handler
    protected final void keyReleased(int keyCode)
    {
        // Any release clears the pending action, even of a different key from the one held. A held
        // turn or move key stops acting once any key is let go.
        inputAction = INPUT_NONE;
    }

    // Key names of the game action keys, used in key hints
    public static String[] softKeyNames =  {"", "", "", ""};

    // Reads the device's key names for GAME_A to GAME_D
    public final void loadSoftKeyNames()
    {
        // GAME_A to GAME_D fill softKeyNames in that order. A name reported as "0" is skipped, so
        // that entry keeps its initial value.
        int[] keys =  {GAME_A, GAME_B, GAME_C, GAME_D};
        
        for (int index = 0; index < keys.length; index++)
        {
            String keyName;
            
            if (!(keyName = getKeyName(getKeyCode(keys[index]))).equals("0"))
            {
                softKeyNames[index] = keyName;
            }
        }
    }

    // Replaces each '%' with the key names of the next pair of game actions
    public static final String formatKeyHints(String text)
    {
        // Each '%' uses the next two names: the first uses GAME_A and GAME_B, the second GAME_C
        // and GAME_D. With names "1" and "3" the mark becomes "1/3", and if one name is blank only
        // the other is used. text may hold at most two '%' marks.
        String result = "";
        int keyIndex = 0;
        
        for (int position = 0; position < text.length(); position++)
        {
            char ch;
            
            if ((ch = text.charAt(position)) == '%')
            {
                if (softKeyNames[keyIndex].equals(""))
                {
                    result = result + softKeyNames[keyIndex + 1];
                }
                else if (softKeyNames[keyIndex + 1].equals(""))
                {
                    result = result + softKeyNames[keyIndex];
                }
                else
                {
                    result = result + softKeyNames[keyIndex] + "/" + softKeyNames[keyIndex + 1];
                }
                
                keyIndex += 2;
            }
            else
            {
                result = result + text.charAt(position);
            }
        }
        
        return result;
    }

    /**
     * Runs when the canvas leaves the screen. Sound stops first, and then the MIDlet is asked to
     * pause.
     */
    protected final void hideNotify()
    {
        Level.stopSound();
        midlet.pauseApp();
    }

    // Constructor
    public Game(CannonFodder midlet)
    {
        // midlet is static, so the canvas constructed last sets the reference that hideNotify and
        // the exit confirmation use.
        this.midlet = midlet;
        
        try
        {
            this.versionString = midlet.getAppProperty("MIDlet-Version");
        }
        catch (NullPointerException e) {}
        
        // The screen size is fixed at 128 by 160, and the centre is found by a right shift of one
        // bit: 64 and 80. clampView limits, the bottom bar and menu placement all use these
        // values.
        screenWidth = 128;
        screenHeight = 160;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        
        loadSoftKeyNames();
        // Full screen mode hides the platform's soft key labels. drawBottomBar draws the game's
        // own labels instead.
        setFullScreenMode(true);
    }

    // Initialize game resources
    public final void startGame()
    {
        // Loads the splash before the intro state draws it, builds the trig tables used by all
        // angle code, creates the level view, and sets turnSpeed and cursorVisible to their idle
        // values before entering the intro.
        Level.loadSplash();
        TrigMath.initTables();
        worldView = new Level();
        turnSpeed = 1;
        cursorVisible = true;
        startIntro();
    }

    // Timer management
    public final void startIntro()
    {
        // Intro playback restarts at frame 0 with a fresh timer. The intro update advances the
        // frame on timeout or on an action.
        introFrame = 0;
        markTime();
        gameState = STATE_INTRO;
    }

    // Game state management
    private void resetGame(boolean clearScores)
    {
        // Passing false keeps stage, mission and scores, as continue and the trainer need. Lives,
        // bombs and missiles are always reset, and startLoading reloads the level.
        if (clearScores)
        {
            currentStage = 0;
            currentLevel = 0;
            kills = 0;
            losses = 0;
        }
        
        resetCounters();
        Level.stopSound();
        startLoading();
        // These flags are reset after startLoading has only painted the loading banner. The level
        // itself loads on the next update.
        roundWon = false;
        hasHighScore = false;
    }

    public final void startLoading()
    {
        // Clearing levelLoaded lets the next loading update run prepareLevel exactly once. Key
        // recording stops because the menu is being left.
        levelLoaded = false;
        recordingKeys = false;
        gameState = STATE_LOADING;
        repaintScreen();
    }

    // Force screen refresh with frame counter
    public static final void repaintScreen()
    {
        // serviceRepaints waits for the pending paint to finish, so on return the screen already
        // shows the current state. frameCount counts only repaints requested here.
        frameCount++;
        CannonFodder.game.repaint();
        CannonFodder.game.serviceRepaints();
    }

    public final void prepareLevel()
    {
        // Releases the previous level's resources, then loads collision data before the map,
        // spawns entities and loads sprites. setupLevel runs last because it reads Unit.leader and
        // the view offset.
        clearEffects();
        worldView.loadCollision();
        worldView.loadMap();
        worldView.spawnEntities();
        Level.loadGameSprites();
        setupLevel();
    }

    // Resource management
    private void setupLevel()
    {
        spriteFrame = 0;
        // startFacings needs one facing per mission, so each row's length must equal
        // stageLevels[stage][1]. Both currently give 1, 2, 1, 3, 2, 1, 2, 3, 3, 2.
        Unit.leader.facing = startFacings[currentStage][currentLevel];
        // The cursor starts on the leader. clampView then moves it 20 ahead along the starting
        // facing and keeps it on screen, and updateCamera centres the view 40 ahead.
        playerPosition = new Point(Unit.leader.getPosition());
        clampView(computeSpot(20));
        updateCamera(computeSpot(40));
        // Seeding panOffset with the current offset makes later updateCamera calls pan in steps
        // from here, hiding the aim cursor until the pan ends.
        panOffset = Level.getViewOffset().toFixed();
        // Projectiles left from the previous mission are removed before play resumes.
        Projectile.clearAll();
        squadSplit = false;
        
        // The stage title (STATE_STAGE_TITLE) shows only for a stage's first mission, and not when the
        // level reloads straight after STATE_MISSION_LOST.
        if (currentLevel <= 0 && previousGameState != STATE_MISSION_LOST)
        {
            gameState = STATE_STAGE_TITLE;
            markTime();
        }
        else
        {
            gameState = STATE_BRIEFING;
        }
        
        // Per-mission flags reset last, which also drops any key pressed while the level was
        // loading.
        outOfExplosives = false;
        fireStartTime = 0;
        inputAction = INPUT_NONE;
    }

    public final void clearEffects()
    {
        // Level resources are released before the next load, or when the end screen returns to the
        // menu.
        Level.releaseGameResources();
    }

    public final void markTime()
    {
        stateStartTime = System.currentTimeMillis();
    }

    // Opens the main menu
    public final void showMainMenu()
    {
        // Main menu screen 0 with only the right label and title text 2. setScreen also turns on
        // trainer key recording here.
        setScreen((byte) 0, false, true, 2);
        gameState = STATE_MENU;
        inputAction = INPUT_NONE;
    }

    // Position validation
    public final void clampView(Point view)
    {
        // The argument itself becomes the cursor, and its fields are clamped in place. With a view
        // offset of (-100, -40), x is kept in 100 to 220 and y in 40 to 192, as screenWidth and
        // screenHeight are reduced by 8.
        playerPosition = view;
        Point offset;
        
        int minX = -(offset = Level.getViewOffset()).posX;
        int minY = -offset.posY;
        int maxX = minX + screenWidth - 8;
        int maxY = minY + screenHeight - 8;
        int clamped = 0;
        
        if (playerPosition.posX < minX)
        {
            playerPosition.posX = minX;
            clamped = 1;
        }
        
        if (playerPosition.posX > maxX)
        {
            playerPosition.posX = maxX;
            clamped = 1;
        }
        
        if (playerPosition.posY < minY)
        {
            playerPosition.posY = minY;
            clamped = 1;
        }
        
        if (playerPosition.posY > maxY)
        {
            playerPosition.posY = maxY;
            clamped = 1;
        }
        
        if (clamped != 0)
        {
            turnSpeed = 2;
        }
        else
        {
            turnSpeed = 1;
        }
        
        // Each type-0 unit that is not selected, not in state 9 and not deferred turns to face the
        // cursor. angleBetween gives a fixed-point angle, which fixedToInt turns into whole
        // degrees.
        for (Unit unit = Unit.findFirstOfType(0); unit != null; unit = Unit.findNextOfType())
        {
            if (!unit.selected && unit.state != 9 && unit.deferred == 0)
            {
                Point unitPos = unit.getPosition();
                unit.facing = TrigMath.fixedToInt(
                        TrigMath.angleBetween(playerPosition.posX - unitPos.posX, playerPosition.posY - unitPos.posY));
            }
        }
    }

    // Rendering
    public final void paintWorld(Graphics graphics)
    {
        // The cursor is drawn at the screen position of playerPosition, shifted by the
        // Level.cursorOffsets pair for the current spriteFrame, so each frame lines up on the same
        // point.
        if (cursorVisible && Unit.leader.isAlive())
        {
            Point point = Level.toScreen(playerPosition);
            playerSprite.paint(graphics, point.posX - Level.cursorOffsets[spriteFrame][0], point.posY - Level.cursorOffsets[spriteFrame][1], spriteFrame);
        }
    }

    // Main update loop
    public final void update()
    {
        switch (gameState)
        {
            case STATE_LOADING:
            {
                // startLoading has already painted the STATE_LOADING banner through repaintScreen,
                // so the slow prepareLevel runs with the banner on screen. levelLoaded limits it
                // to one call, and setupLevel then moves on to STATE_STAGE_TITLE or STATE_BRIEFING.
                if (!levelLoaded)
                {
                    levelLoaded = true;
                    prepareLevel();
                    return;
                }
                break;
            }
            case STATE_INTRO:
            {
                // Each intro frame stays for 3000 ms or until an action key. markTime restarts the
                // clock for every frame, so with Level.introFrames 2, frames 0 and 1 each show once
                // before the splash.
                if (System.currentTimeMillis() - stateStartTime <= 3000 && !isActionPressed())
                {
                    break;
                }
                
                introFrame++;
                
                if (introFrame >= Level.introFrames)
                {
                    introFrame = Level.introFrames - 1;
                    // introFrame is held on the last valid frame rather than left one past the
                    // end.
                    gameState = STATE_SPLASH;
                }
                
                markTime();
                inputAction = INPUT_NONE;
                return;
            }
            case STATE_SPLASH:
            {
                // The first splash update loads the graphics and returns. After that, leaving
                // needs more than 9 repaintScreen calls, plus either 3000 ms since the last intro
                // markTime or an action.
                if (!introShown)
                {
                    introShown = true;
                    Level.loadGraphics();
                    return;
                }
                
                if (frameCount <= 9)
                {
                    break;
                }
                
                if (System.currentTimeMillis() - stateStartTime <= 3000 && !isActionPressed())
                {
                    break;
                }
                
                // The splash image is released before the menu opens, and sound id 0 starts.
                Level.releaseSplash();
                Level.playSoundId(0);
                showMainMenu();
                return;
            }
            case STATE_MENU:
            {
                handleMenu();
                return;
            }
            case STATE_BRIEFING:
            {
                // The briefing waits for any action. It then starts the outcome pacing clock and
                // enters play.
                if (isActionPressed())
                {
                    inputAction = INPUT_NONE;
                    lastSaveTime = System.currentTimeMillis();
                    gameState = STATE_PLAY;
                    return;
                }
                break;
            }
            case STATE_PLAY:
            {
                // While the pause menu is open, the world stops: only menu input is handled, and
                // paint draws the world under the menu.
                if (!pauseMenuOpen)
                {
                    Projectile.updateAll();
                    updatePlay();
                    Enemy.updateAll();
                    return;
                }
                
                handleMenu();
                return;
            }
            case STATE_STAGE_TITLE:
            {
                if (System.currentTimeMillis() - stateStartTime <= 1500 && !isActionPressed())
                {
                    break;
                }
                
                inputAction = INPUT_NONE;
                gameState = STATE_BRIEFING;
                return;
            }
            case STATE_MISSION_WON:
            case STATE_MISSION_LOST:
            {
                // Units keep updating and the message scrolls up during both result screens. The
                // wait ends after 4000 ms or on an action.
                Unit.updateAll();
                scrollView();
                
                if (System.currentTimeMillis() - stateStartTime <= 4000 && !isActionPressed())
                {
                    break;
                }
                
                inputAction = INPUT_NONE;
                // setupLevel reads previousGameState to skip the stage title after STATE_MISSION_LOST.
                // startLoading then reloads the level.
                previousGameState = gameState;
                startLoading();
                return;
            }
            case STATE_STAGE_WON:
            {
                Unit.updateAll();
                scrollView();
                
                if (System.currentTimeMillis() - stateStartTime <= 4000 && !isActionPressed())
                {
                    break;
                }
                
                // STATE_STAGE_WON is entered after the last mission of a stage, so this moves on to the
                // next stage.
                currentStage++;
                inputAction = INPUT_NONE;
                
                // After the last of the ten stages, the round counts as won. currentStage is set
                // back to 9 so later stageLevels lookups, such as the menu highlight colour, stay
                // in range, and the best score is checked before the end screen.
                if (currentStage >= stageLevels.length)
                {
                    roundWon = true;
                    currentStage = (byte)(stageLevels.length - 1);
                    hasHighScore = updateBestScore();
                    resetCounters();
                    gameState = STATE_END;
                    return;
                }
                
                // Progress is saved at the start of each new stage, before it loads. Mission wins
                // inside a stage don't call saveProgress.
                currentLevel = 0;
                saveProgress();
                startLoading();
                return;
            }
            case STATE_END:
            {
                Unit.updateAll();
                scrollView();
                
                // The end screen stays until an action, then returns to the main menu with the
                // mission reset. Stage, scores and counters are kept until the next start or
                // continue.
                if (isActionPressed())
                {
                    clearEffects();
                    showMainMenu();
                    currentLevel = 0;
                    inputAction = INPUT_NONE;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void scrollView()
    {
        // Moves the text up by half of Level.tileHeight per update until its block is centred. A
        // 40 pixel block stops once textY is 60 or less, since centerY is 80.
        if (textY > centerY - (textHeight - textY) / 2)
        {
            textY -= Level.tileHeight / 2;
        }
    }

    // Menu system
    private void setScreen(byte screen, boolean back, boolean next, int message)
    {
        // Keeping the previous screen and title gives one step of history, which the
        // confirmation's cancel uses. The selection always restarts at the top item.
        previousMenuState = menuState;
        menuState = screen;
        menuIndex = 0;
        showBack = back;
        showNext = next;
        previousMessage = currentMessage;
        currentMessage = message;
        
        if (menuState == 0)
        {
            recordingKeys = true;
            return;
        }
        
        recordingKeys = false;
    }

    // Menu input handling
    private void handleMenu()
    {
        if (isActionPressed())
        {
            switch (menuState)
            {
                case 0:
                    switch (menuIndex)
                    {
                        // Main menu items by index: 0 starts over, confirming with text 19 first
                        // when a save exists. 1 continues from the record, 2 opens sound settings,
                        // 3 opens the page Level draws, 4 opens the about pages, and 5 opens an
                        // exit confirmation with text 6.
                        case 0:
                            if (hasSave)
                            {
                                setScreen((byte) 2, false, true, 19);
                                break;
                            }
                            
                            resetGame(true);
                            break;
                        case 1:
                            // loadProgressRecord overwrites stage, mission, kills and losses from
                            // the record, and resetGame(false) keeps them. If no record parses,
                            // the values already in memory are used.
                            loadProgressRecord();
                            resetGame(false);
                            break;
                        case 2:
                            setScreen((byte) 3, true, false, 4);
                            break;
                        case 3:
                            setScreen((byte) 4, true, false, 7);
                            break;
                        case 4:
                            // The about pages start at page 0, with the credit scroll placed 16
                            // pixels above the bottom edge.
                            creditIndex = 0;
                            creditsY = screenHeight - 16;
                            setScreen((byte) 5, true, false, 5);
                            break;
                        case 5:
                            setScreen((byte) 2, false, true, 6);
                            break;
                        default:
                            break;
                    }

                    break;
                case 1:
                    switch (menuIndex)
                    {
                        case 0:
                            // Pause menu items: 0 resumes play, and 1 and 2 open confirmations
                            // with texts 23 and 22, which the confirm branch acts on.
                            pauseMenuOpen = false;
                            break;
                        case 1:
                            setScreen((byte) 2, false, true, 23);
                            break;
                        case 2:
                            setScreen((byte) 2, false, true, 22);
                            break;
                        default:
                            break;
                    }

                    break;
                case 2:
                    switch (menuIndex)
                    {
                        case 0:
                            // Cancel returns to the screen and title that opened the confirmation,
                            // with the right label only. Both the main menu and the pause menu
                            // open that way.
                            setScreen(previousMenuState, false, true, previousMessage);
                            break;
                        case 1:
                            // Confirm acts on the message shown. 19 restarts and 6 exits. 23
                            // leaves play for STATE_MISSION_LOST, adding Unit.friendlyCount to lives.
                            // 22 goes to the end screen.
                            if (currentMessage == 19)
                            {
                                resetGame(true);
                                return;
                            }
                            
                            if (currentMessage == 6)
                            {
                                Level.stopSound();
                                midlet.exitGame();
                                return;
                            }
                            
                            if (currentMessage == 23)
                            {
                                lives += Unit.friendlyCount;
                                markTime();
                                textY = screenHeight;
                                gameState = STATE_MISSION_LOST;
                                pauseMenuOpen = false;
                            }
                            
                            if (currentMessage == 22)
                            {
                                gameState = STATE_END;
                                pauseMenuOpen = false;
                            }
                            break;
                        default:
                            break;
                    }

                    break;
                case 5:
                    // Action steps through the pages. One step past the last page (creditIndex ==
                    // pageTextIds.length) switches drawMenu to the scrolling credits.
                    creditIndex++;
                    
                    if (creditIndex > Level.pageTextIds.length - 1)
                    {
                        creditIndex = Level.pageTextIds.length;
                    }
                    break;
                case 6:
                    // Any action on the trainer starts the chosen stage and mission. Scores are
                    // kept and counters reset.
                    resetGame(false);
                    break;
                default:
                    break;
            }
        }
        else if (inputAction == INPUT_UP)
        {
            // Up and down wrap within the current screen's items. On screens 4 and 5, which have
            // no items, up leaves the index at -1 and down sets it to 0.
            menuIndex--;
            
            if (menuIndex < 0)
            {
                menuIndex = menuItems[menuState].length - 1;
            }
            
            if (Unit.sharedSprites != null)
            {
                menuOffset--;
                
                if (menuOffset < 0)
                {
                    menuOffset = Unit.sharedSprites.getFrameCount() - 1;
                }
            }
        }
        else if (inputAction == INPUT_DOWN)
        {
            menuIndex++;
            
            if (menuIndex > menuItems[menuState].length - 1)
            {
                menuIndex = 0;
            }
            
            if (Unit.sharedSprites != null)
            {
                menuOffset++;
                
                if (menuOffset >= Unit.sharedSprites.getFrameCount())
                {
                    menuOffset = 0;
                }
            }
        }
        else if (inputAction == INPUT_LEFT)
        {
            // Left and right both toggle sound on screen 3. On the trainer they step the value of
            // the selected row in opposite directions.
            if (menuState == 3)
            {
                toggleSound();
            }
            
            if (menuState == 6)
            {
                switch (menuIndex)
                {
                    case 0:
                        // Changing the stage resets the mission to 0, so it stays within the new
                        // stage's mission count.
                        currentStage--;
                        
                        if (currentStage < 0)
                        {
                            currentStage = (byte)(stageLevels.length - 1);
                        }
                        
                        currentLevel = 0;
                        break;
                    case 1:
                        // The mission wraps with the current stage's mission count. At stage index
                        // 3, which has 3 missions, stepping left from 0 gives 2.
                        currentLevel--;
                        
                        if (currentLevel < 0)
                        {
                            currentLevel = (byte)(stageLevels[currentStage][1] - 1);
                        }
                        break;
                    case 2:
                        invulnerable = !invulnerable;
                        break;
                    case 3:
                        unlimitedExplosives = !unlimitedExplosives;
                        break;
                    default:
                        break;
                }
            }
        }
        else if (inputAction == INPUT_RIGHT)
        {
            if (menuState == 3)
            {
                toggleSound();
            }
            
            if (menuState == 6)
            {
                switch (menuIndex)
                {
                    case 0:
                        currentStage++;
                        
                        if (currentStage > stageLevels.length - 1)
                        {
                            currentStage = 0;
                        }
                        
                        currentLevel = 0;
                        break;
                    case 1:
                        currentLevel++;
                        
                        if (currentLevel > stageLevels[currentStage][1] - 1)
                        {
                            currentLevel = 0;
                        }
                        break;
                    case 2:
                        invulnerable = !invulnerable;
                        break;
                    case 3:
                        unlimitedExplosives = !unlimitedExplosives;
                        break;
                    default:
                        break;
                }
            }
        }
        else if (inputAction == INPUT_BACK && showBack)
        {
            // Back returns to the main menu, except on about pages after the first, where it steps
            // back one page. Leaving the sound screen stops sound if it is now off and saves the
            // setting.
            if ((menuState == 5 && creditIndex == 0) || menuState != 5)
            {
                if (menuState == 3)
                {
                    if (!soundOn)
                    {
                        Level.stopSound();
                    }
                    
                    saveSettings();
                }
                
                setScreen((byte) 0, false, true, 2);
            }
            else
            {
                creditIndex--;
            }
        }
        
        if (recordingKeys)
        {
            // More than 4000 ms without a recorded key empties the buffer, so the four codes must
            // be typed without long pauses.
            if (System.currentTimeMillis() - lastKeyTime > 4000)
            {
                for (int clearIndex = 0; clearIndex < keyBuffer.length; clearIndex++)
                {
                    keyBuffer[clearIndex] = 0;
                }
                
                keyBufferIndex = 0;
            }
            
            int match = 1;
            
            // Matches only when all four slots equal cheatCode in order. On a match the trainer
            // screen opens, setScreen stops recording, and the buffer is cleared on the next
            // menu update that records.
            for (int cheatIndex = 0; cheatIndex < keyBuffer.length; cheatIndex++)
            {
                if (cheatCode[cheatIndex] != keyBuffer[cheatIndex])
                {
                    match = 0;
                    break;
                }
            }
            
            if (match != 0)
            {
                lastKeyTime = 0;
                setScreen((byte) 6, true, true, 3);
            }
        }
        
        // The action is cleared on every menu update, so each press acts once even while its key
        // is held.
        inputAction = INPUT_NONE;
    }

    // Calculates the pixel position that's "in front" of the player unit
    private Point computeSpot(int offset)
    {
        // polarPoint gives a fixed-point offset of length offset along the leader's facing, and
        // toTile converts it before it is added to the leader's position. Callers use 10 for the
        // walk target, 20 for the cursor and 40 for the camera target.
        Point spot = TrigMath.polarPoint(TrigMath.intToFixed(Unit.leader.facing), offset);
        return Unit.leader.getPosition().plus(spot.toTile());
    }

    /** Checks if the cursor is hovering over the vehicle */
    private boolean isOverVehicle()
    {
        // hitsVehicle returns false when no vehicle is placed.
        return Game.hitsVehicle(playerPosition);
    }

    /** Checks if a target is currently under the player's reticle */
    private boolean isOverTurret()
    {
        return Enemy.findTurretAt(playerPosition);
    }

    /**
     * Gives the leader a move order and makes each other eligible type-0 unit follow. Up calls it
     * on every update while the key is held, and leaving the vehicle calls it five times.
     */
    private void updateFormation(Unit unit, Unit other)
    {
        if (unit.isAlive() && !unit.onTurret)
        {
            // The leader advances toward a spot 10 ahead. Other eligible squad members follow at
            // ranges 8, 16, 24 and so on in list order, or 0 when in the vehicle. Ranks count only the
            // units that qualify.
            unit.range = 0;
            unit.setState(1, computeSpot(10));
        }
        
        // With one friendly or none left, only the leader's order is given.
        if (Unit.friendlyCount <= 1)
        {
            return;
        }
        
        Unit unit2 = Unit.findFirstOfType(0);
        int rank = 1;
        
        for (; unit2 != null; unit2 = Unit.findNextOfType())
        {
            if (unit2.isAlive() && unit2.state != 9 && !unit2.selected && unit2.deferred == 0)
            {
                if (unit2.inVehicle)
                {
                    unit2.range = 0;
                }
                else
                {
                    // A unit in the vehicle gets range 0 but still takes up a rank. If the first
                    // qualifying unit is inside, the next one gets 16, not 8.
                    unit2.range = rank * 8;
                }
                
                unit2.setState(3, null);
                rank++;
            }
        }
    }

    /**
     * One play tick, in this order: crate pickup, cursor frame, clamping, key handling, unit
     * updates, camera, the firing window, split bookkeeping, leader promotion, moving the vehicle,
     * and the paced outcome check.
     */
    private void updatePlay()
    {
        Unit leader = Unit.leader;
        // Crates are collected at the leader's position on every tick.
        Enemy.pickUpCrate(leader.getPosition());
        boolean overVehicle = false;
        boolean overTurret = false;
        
        // spriteFrame 2 marks the cursor as over the vehicle or a turret. It becomes 1 below
        // while the firing window is open, and is 0 otherwise. It also picks the Level.cursorOffsets
        // row used to draw the cursor.
        if ((isOverVehicle() || isOverTurret()) && !leader.inVehicle)
        {
            // Both tests run again to record which matched. When the vehicle and a turret both
            // match, the fire branch prefers the vehicle.
            if (isOverVehicle())
            {
                overVehicle = true;
            }
            
            if (isOverTurret())
            {
                overTurret = true;
            }
            
            spriteFrame = 2;
        }
        else
        {
            spriteFrame = 0;
        }
        
        // clampView sets turnSpeed to 2 when the cursor hits the screen edge, which doubles the
        // turn step below to 10 degrees.
        clampView(computeSpot(20));
        
        // Turning steps 5 degrees per update, or 10 at the screen edge. Facing 3 minus 5 is -2,
        // which becomes 359, and 357 plus 5 is 362, which becomes 0.
        if (inputAction == INPUT_LEFT)
        {
            leader.facing = leader.facing - 5 * turnSpeed;
            
            if (leader.facing < 0)
            {
                leader.facing = 359;
            }
        }
        
        if (inputAction == INPUT_RIGHT)
        {
            leader.facing = leader.facing + 5 * turnSpeed;
            
            if (leader.facing >= 360)
            {
                leader.facing = 0;
            }
        }
        
        if (inputAction == INPUT_UP)
        {
            updateFormation(leader, null);
        }
        else if (inputAction == INPUT_DOWN)
        {
            // Down halts a living leader with state 0 and closes the firing window.
            if (leader.isAlive())
            {
                leader.setState(0, null);
            }
            
            fireStartTime = 0;
        }
        else if (inputAction == INPUT_FIRE)
        {
            // Over the vehicle, the squad boards it and the leader takes its angle as facing. A
            // squad split ends once every unit is in the vehicle.
            if (overVehicle)
            {
                // boardVehicle gets the vehicle's position after toTile. Giving the leader the
                // vehicle's facing keeps the sprite pointing the same way, since drawVehicle
                // copies the leader's facing while the leader is inside.
                Unit.boardVehicle(getVehiclePosition());
                leader.facing = getVehicleFacing();
                
                if (Unit.allInVehicle())
                {
                    squadSplit = false;
                    canSwapGroups = false;
                }
                
                inputAction = INPUT_NONE;
                fireStartTime = 0;
            }
            else if (overTurret)
            {
                // Over a turret, the group mounts Enemy.lastTurret. Without one, the press stays
                // pending.
                if (Enemy.lastTurret != null)
                {
                    Unit.mountTurret(Enemy.lastTurret.position);
                    inputAction = INPUT_NONE;
                    fireStartTime = 0;
                }
            }
            else if (leader.inVehicle)
            {
                // With the leader in the vehicle, the squad leaves it and the formation update runs five
                // times.
                Unit.leaveVehicle();
                
                for (int i3 = 0; i3 < 5; i3++)
                {
                    updateFormation(leader, null);
                }
                
                inputAction = INPUT_NONE;
                fireStartTime = 0;
            }
            else if (leader.onTurret)
            {
                // Fire while on a turret leaves it and closes the firing window.
                Unit.leaveTurret();
                inputAction = INPUT_NONE;
                fireStartTime = 0;
            }
            else if (!leader.inVehicle)
            {
                // Opens the firing window: squad members shoot for fireWindow ms after this.
                fireStartTime = System.currentTimeMillis();
            }
        }
        else if (inputAction == INPUT_BOMB)
        {
            // With the leader in the vehicle, the bomb key fires instead. Bombs and missiles need ammo, no
            // cover, a living leader and no open firing window. unlimitedExplosives stops the count going
            // down.
            if (leader.inVehicle)
            {
                fireStartTime = System.currentTimeMillis();
            }
            else if (leader.onTurret)
            {
                // On a turret, the bomb key gives the leader state 12 aimed at the cursor.
                leader.setState(12, playerPosition);
                inputAction = INPUT_NONE;
            }
            else if (bombs > 0 && !leader.inCover && leader.isAlive() && fireStartTime == 0)
            {
                // A bomb is thrown at the cursor through leader state 10.
                leader.setState(10, playerPosition);
                if (!unlimitedExplosives) bombs--;
            }
            
            // The bomb press is consumed whether or not anything happened, so holding the key does
            // at most one thing.
            inputAction = INPUT_NONE;
        }
        else if (inputAction == INPUT_MISSILE)
        {
            // The 0 key leaves the vehicle the same way fire does. On a turret it leaves the
            // turret. Otherwise it fires a missile at the cursor with sound 7.
            if (leader.inVehicle)
            {
                Unit.leaveVehicle();
                
                for (int i3 = 0; i3 < 5; i3++)
                {
                    updateFormation(leader, null);
                }
                
                inputAction = INPUT_NONE;
                fireStartTime = 0;
            }
            else if (leader.onTurret)
            {
                Unit.leaveTurret();
            }
            else if (missiles > 0 && !leader.inCover && leader.isAlive() && fireStartTime == 0)
            {
                Level.playSoundId(7);
                leader.setState(11, playerPosition);
                if (!unlimitedExplosives) missiles--;
            }
            
            inputAction = INPUT_NONE;
        }
        else if (inputAction == INPUT_BACK)
        {
            // Needs more than one friendly. The first press splits the squad. While
            // canSwapGroups is set, a second press repans the camera and restores the selection.
            if (Unit.friendlyCount > 1)
            {
                if (!squadSplit)
                {
                    // Splitting needs the leader outside the vehicle. The formation update then
                    // runs twice, so both groups get their orders at once.
                    if (!leader.inVehicle)
                    {
                        fireStartTime = 0;
                        Unit.splitSquad();
                        squadSplit = true;
                        canSwapGroups = true;
                        updateFormation(leader, null);
                        updateFormation(leader, null);
                    }
                }
                else if (canSwapGroups)
                {
                    // Seeding panOffset makes updateCamera pan to the other group in steps and
                    // hide the cursor until the pan ends.
                    panOffset = Level.getViewOffset().toFixed();
                    fireStartTime = 0;
                    Unit.swapGroups();
                }
                
                // Back is consumed only when there is more than one friendly. Otherwise it stays
                // pending until release.
                inputAction = INPUT_NONE;
            }
        }
        else if (inputAction == INPUT_SELECT)
        {
            openPauseMenu();
        }
        
        // Units update after input has set their orders. The camera target is then taken 40 ahead
        // of the possibly changed facing.
        Unit.updateAll();
        Point spot = computeSpot(40);
        
        // The camera follows only 800 ms after stateStartTime. A new leader resets that time
        // below, giving a pause before the pan.
        if (System.currentTimeMillis() - stateStartTime > 800)
        {
            updateCamera(spot);
        }
        
        // A fireStartTime of 0 makes the difference exceed fireWindow, so 0 means no window is
        // open.
        if (System.currentTimeMillis() - fireStartTime < fireWindow)
        {
            spriteFrame = 1;
            // The aim defaults to the cursor. The first living type-1 unit within 12800 on both
            // fixed-point axes, whose direction from the leader differs from the leader's facing
            // by under 20, replaces it.
            Point aimTarget = playerPosition;
            Point leaderPos = leader.getPosition().toFixed();
            
            for (Unit unit = Unit.findFirstOfType(1); unit != null; unit = Unit.findNextOfType())
            {
                if (unit.isAlive())
                {
                    Point unitPos;
                    Point offset = (unitPos = unit.getPosition().toFixed()).minus(leaderPos);
                    int angleDiff = TrigMath.abs(leader.facing - TrigMath.fixedToInt(
                                TrigMath.angleBetween(offset.posX, offset.posY)));
                    int absX = TrigMath.abs(offset.posX);
                    int absY = TrigMath.abs(offset.posY);
                    
                    if (absX <= 12800 && absY <= 12800 && angleDiff < 20)
                    {
                        aimTarget = unit.getPosition();
                        break;
                    }
                }
            }
            
            for (Unit unit = Unit.findFirstOfType(0); unit != null; unit = Unit.findNextOfType())
            {
                // Each type-0 unit out of cover, alive and not in state 9 gets state 2 toward the
                // chosen target, on every update while the window is open.
                if (!unit.inCover && unit.isAlive() && unit.state != 9)
                {
                    // fireSoundPlayed limits the fire sound to once per 1500 ms and is cleared below.
                    if (!fireSoundPlayed)
                    {
                        Level.playSoundId(4);
                        fireSoundPlayed = true;
                        fireSoundTime = System.currentTimeMillis();
                    }
                    
                    unit.setState(2, aimTarget);
                }
            }
        }
        else
        {
            // Once the window has passed, fireStartTime returns to 0, which makes bombs and
            // missiles usable again.
            fireStartTime = 0;
        }
        
        if (System.currentTimeMillis() - fireSoundTime > 1500)
        {
            fireSoundPlayed = false;
        }
        
        if (squadSplit)
        {
            // The split ends when the leader arrives or no unit is deferred any more.
            if (hasArrived())
            {
                // joinGroups runs only when the leader has reached the waiting unit. Running out
                // of deferred units just clears the split flags.
                Unit.joinGroups();
                squadSplit = false;
                canSwapGroups = false;
            }
            
            if (!Unit.anyDeferred())
            {
                squadSplit = false;
                canSwapGroups = false;
            }
        }
        
        // A promoted leader gets a camera pan from the current view and restarts the 800 ms camera
        // delay.
        if (Unit.promoteNewLeader())
        {
            panOffset = Level.getViewOffset().toFixed();
            stateStartTime = System.currentTimeMillis();
        }
        
        // The vehicle follows the leader's position, and the leader's state is passed as the mode,
        // so state 1 runs units over.
        if (leader.inVehicle)
        {
            moveVehicle(leader.getPosition(), leader.state);
        }
        
        // checkOutcome runs at most once per 1500 ms, so a win or loss can be noticed up to that
        // long after it happens.
        if (System.currentTimeMillis() - lastSaveTime > 1500)
        {
            checkOutcome();
            lastSaveTime = System.currentTimeMillis();
        }
    }

    /**
     * Opens only during play and only once. Screen 1 shows title text 24 and clears the pending
     * press.
     */
    public final void openPauseMenu()
    {
        if (gameState == STATE_PLAY && !pauseMenuOpen)
        {
            pauseMenuOpen = true;
            setScreen((byte) 1, false, true, 24);
            inputAction = INPUT_NONE;
        }
    }

    private void checkOutcome()
    {
        if (Unit.getBattleStatus() != 0)
        {
            // Status 1 advances the mission and adds the survivors to lives. Past the stage's last
            // mission, currentLevel stays on the last one, 5 more lives are given and STATE_STAGE_WON
            // follows; otherwise STATE_MISSION_WON. Status 2 goes to the end screen when lives is 0 or
            // less, and to STATE_MISSION_LOST otherwise. Status 3 sets outOfExplosives and goes to
            // STATE_MISSION_LOST.
            if (Unit.getBattleStatus() == 1)
            {
                Level.playSoundId(1);
                currentLevel++;
                // Survivors are added to lives before every type-0 unit is set to state 7 for the
                // result screen.
                lives += Unit.friendlyCount;
                
                for (Unit unit = Unit.findFirstOfType(0); unit != null; unit = Unit.findNextOfType())
                {
                    unit.setState(7, null);
                }
                
                // Stage index 3 has 3 missions. Winning mission 2 makes currentLevel 3, which is
                // set back to 2 and leads to STATE_STAGE_WON.
                if (currentLevel >= stageLevels[currentStage][1])
                {
                    currentLevel = (byte)(stageLevels[currentStage][1] - 1);
                    gameState = STATE_STAGE_WON;
                    lives += 5;
                }
                else
                {
                    gameState = STATE_MISSION_WON;
                }
            }
            else if (Unit.getBattleStatus() == 2)
            {
                Level.playSoundId(2);
                
                if (lives <= 0)
                {
                    // A loss with no lives left ends the game and checks the best score. A loss
                    // with lives left doesn't change lives here.
                    hasHighScore =  updateBestScore();
                    gameState = STATE_END;
                }
                else
                {
                    gameState = STATE_MISSION_LOST;
                }
            }
            else if (Unit.getBattleStatus() == 3)
            {
                Level.playSoundId(2);
                outOfExplosives = true;
                lives += Unit.friendlyCount;
                markTime();
                gameState = STATE_MISSION_LOST;
            }
            
            // Every outcome restarts the state timer and places the message at the bottom edge, so
            // scrollView moves it up.
            markTime();
            textY = screenHeight;
            inputAction = INPUT_NONE;
        }
    }

    /**
     * Called while the squad is split. A true result rejoins the groups.
     */
    public final boolean hasArrived()
    {
        // Only the first living state-9 squad unit outside the vehicle is tested.
        if (Unit.leader.inVehicle)
        {
            return false;
        }
        
        for (Unit unit = Unit.findFirstOfType(0); unit != null; unit = Unit.findNextOfType())
        {
            if (unit.isAlive() && unit.state == 9 && !unit.inVehicle)
            {
                // The leader's position is converted to fixed point before the containment test.
                return unit.containsPoint(Unit.leader.getPosition().toFixed());
            }
        }
        
        return false;
    }

    // Camera
    private void updateCamera(Point target)
    {
        // delta is the view offset that puts the target at the screen centre. While panOffset
        // is set, the view moves 10 per update toward it with the aim cursor hidden. Panning stops
        // once both axes are under 10 after fixedToInt.
        Point delta = new Point(centerX, centerY).minus(target).toFixed();
        
        if (panOffset != null)
        {
            cursorVisible = false;
            int dx = delta.posX - panOffset.posX;
            int dy = delta.posY - panOffset.posY;
            
            if (TrigMath.abs(TrigMath.fixedToInt(dx)) < 10 && TrigMath.abs(TrigMath.fixedToInt(dy)) < 10)
            {
                panOffset = null;
                cursorVisible = true;
                return;
            }
            
            // Each step moves 10 along the direction from panOffset toward delta, so a pan of
            // length L takes about L divided by 10 updates.
            int angle = TrigMath.angleBetween(dx, dy);
            panOffset = panOffset.plus(TrigMath.polarPoint(angle, 10));
            Level.setViewOffset(panOffset.toTile());
            return;
        }
        
        // Without a pan, the view jumps straight to the offset that centres the target.
        Level.setViewOffset(delta.toTile());
    }

    // Clear
    public static final void clearScreen(Graphics graphics)
    {
        setClipToScreen(graphics);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
    }

    // Render
    public final void paint(Graphics graphics)
    {
        switch (gameState)
        {
            // Loading shows only banner text 26. update runs the slow load after this paint.
            case STATE_LOADING: {
                clearScreen(graphics);
                selectFont((byte) 0);
                font.drawBanner(graphics, centerX, centerY - 5, TextResources.getText(26));
                return;
            }
            case STATE_INTRO:
                Level.drawSplash(graphics, introFrame);
                return;
            case STATE_SPLASH:
                Level.drawSplashShifted(graphics);
                return;
            case STATE_MENU:
                clearScreen(graphics);
                drawMenu(graphics);
                return;
            case STATE_BRIEFING:
                clearScreen(graphics);
                Level.drawBriefing(graphics);
                drawBottomBar(graphics, -1, 25);
                return;
            case STATE_PLAY: {
                if (!pauseMenuOpen) {
                    drawBackground(graphics);
                    Projectile.drawAll(graphics);
                    paintWorld(graphics);
                    drawHud(graphics);
                    return;
                }
                
                drawBackground(graphics);
                drawMenu(graphics);
                return;
            }
            case STATE_STAGE_TITLE: {
                clearScreen(graphics);
                // The stage title shows currentStage + 1 framed by the side panels, and stays for
                // 1500 ms or until an action.
                Game.statusText = TextResources.formatText(TextResources.getText(15), currentStage + 1, -1);
                selectFont((byte) 1);
                drawSideBorders(graphics, centerY - 12);
                font.drawBanner(graphics, centerX, centerY - 5, Game.statusText);
                return;
            }
            case STATE_MISSION_WON: {
                drawBackground(graphics);
                statusText = TextResources.getText(31);
                selectFont((byte) 1);
                // Each result screen redraws its message at the scrolling textY on every paint and
                // keeps its end y in textHeight.
                textHeight = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth);
                return;
            }
            case STATE_STAGE_WON: {
                drawBackground(graphics);
                statusText = TextResources.getText(32);
                selectFont((byte) 1);
                textHeight = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth);
                return;
            }
            case STATE_MISSION_LOST: {
                drawBackground(graphics);
                
                if (outOfExplosives)
                    statusText = TextResources.getText(63);
                else
                    statusText = TextResources.getText(33);
                
                selectFont((byte) 1);
                textHeight = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth - 10);
                return;
            }
            case STATE_END:
            {
                drawBackground(graphics);
                // The end screen lays out from y 15 on every paint, with textY as its cursor. A
                // won round adds text 35, a loss adds text 36, and a new best adds texts 37 and
                // 38.
                textY = 15;
                statusText = TextResources.getText(34);
                selectFont((byte) 1);
                textY = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth) + 10;
                
                if (roundWon)
                {
                    statusText = TextResources.getText(35);
                    textY = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth);
                }
                else
                {
                    statusText = TextResources.getText(36);
                    textY = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth - 10) + 10;
                }
                
                if (hasHighScore)
                {
                    statusText = TextResources.getText(37);
                    textY = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth);
                    statusText = TextResources.getText(38);
                    textY = font.drawWrapped(graphics, centerX, textY, statusText, screenWidth - 10);
                }
                
                drawBottomBar(graphics, -1, 25);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills a strip one line plus 2 pixels tall at the bottom, with a white line above it. For a
     * line height of 8, the strip starts at y 150 and the line is at 149. Label -1 leaves that
     * side empty. textY and statusText are overwritten.
     */
    public final void drawBottomBar(Graphics graphics, int leftKey, int rightKey)
    {
        setClipToScreen(graphics);
        selectFont((byte) 0);
        textY = font.getLineHeight();
        graphics.setColor(0xffffff);
        textY += 2;
        graphics.drawLine(0, screenHeight - textY - 1, screenWidth, screenHeight - textY - 1);
        graphics.setColor(0x000000);
        graphics.fillRect(0, screenHeight - textY, screenWidth, textY);
        
        if (leftKey != -1)
        {
            statusText = TextResources.getText(leftKey);
            font.drawText(graphics, 1, screenHeight - font.getLineHeight() - 1, statusText);
        }
        
        if (rightKey != -1)
        {
            statusText = TextResources.getText(rightKey);
            font.drawText(graphics, screenWidth - font.getTextWidth(statusText) - 2, screenHeight - font.getLineHeight() - 1, statusText);
        }
    }

    /**
     * Nothing is drawn until Level.panelImage exists.
     */
    public static final void drawSideBorders(Graphics graphics, int y)
    {
        if (Level.panelImage != null)
        {
            setClipToScreen(graphics);
            // The two images sit against the left and right edges.
            graphics.drawImage(Level.panelImage, 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Level.panelImage, screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Menu rendering
    public final void drawMenu(Graphics graphics)
    {
        // Screen 5 is drawn on its own path, as about pages and then scrolling credits, always
        // with left label 10. Other screens draw labels from showBack and showNext, then either
        // Level's summary page for screen 4 or a title with the item list.
        int leftKey = -1;
        int rightKey = -1;
        
        if (menuState == 5)
        {
            if (creditIndex > Level.pageTextIds.length - 1)
            {
                textY = creditsY;
                
                // A -1 entry adds a 20 pixel gap. Drawing stops once the text passes the bottom
                // edge, so only lines that can be seen are drawn.
                for (int i = 0; i < creditsLines.length; i++)
                {
                    if (creditsLines[i] != -1)
                    {
                        textY = font.drawWrapped(graphics, centerX, textY, TextResources.getText(creditsLines[i]), screenWidth - 20);
                    }
                    else
                    {
                        textY += 20;
                    }
                    
                    if (textY > screenHeight)
                    {
                        break;
                    }
                }
                
                // The credits move 3 pixels per paint, so the scroll speed follows the paint rate.
                creditsY -= 3;
                
                if (textY < 0)
                {
                    creditsY = screenHeight - 16;
                }
            }
            else
            {
                // Page text comes from Level.pageTextIds. The last page also shows text 41 with the
                // version, and its right label changes from 42 to 64.
                textY = font.drawBanner(graphics, centerX, 3, TextResources.getText(currentMessage)) + 3;
                textY = font.drawWrapped(graphics, centerX, textY, TextResources.getText(Level.pageTextIds[creditIndex]), screenWidth - 10);
                
                if (creditIndex == Level.pageTextIds.length - 1)
                {
                    textY = font.drawWrapped(graphics, centerX, textY, TextResources.getText(41) + " " + versionString, screenWidth);
                }
                
                font.drawText(graphics, screenWidth - font.getTextWidth(Game.statusText) - 2, screenHeight - font.getLineHeight() - 1, Game.statusText);
                rightKey = 42;
                
                if (creditIndex == Level.pageTextIds.length - 1)
                {
                    rightKey = 64;
                }
            }
            
            drawBottomBar(graphics, 10, rightKey);
            return;
        }
        
        if (showBack)
        {
            leftKey = 10;
        }
        
        if (showNext)
        {
            rightKey = 9;
        }
        
        drawBottomBar(graphics, leftKey, rightKey);
        
        if (menuState == 4)
        {
            Level.drawSummary(graphics, currentMessage);
            return;
        }
        
        selectFont((byte) 1);
        // The title and items are centred vertically. With 6 items and a line height of 10, the
        // title starts at 80 - 30 - 10 = 40.
        textY = centerY - menuItems[menuState].length * font.getLineHeight() / 2 - font.getLineHeight();
        
        if (menuState == 0)
        {
            drawSideBorders(graphics, textY - 7);
        }
        
        textY = font.drawBanner(graphics, centerX, textY, TextResources.getText(currentMessage)) + font.getLineHeight();
        textY -= 2;
        selectFont((byte) 0);
        
        for (int i = 0; i < menuItems[menuState].length; i++)
        {
            if (i == menuIndex)
            {
                // The highlight bar takes the colour of the current stage's entry in levelColors.
                // Stage index 2 has colour index 1, which gives 0x124552.
                graphics.setColor(levelColors[stageLevels[currentStage][0]]);
                setClipToScreen(graphics);
                graphics.fillRect(10, textY, screenWidth - 20, font.getLineHeight());
            }
            
            if (menuState == 3)
            {
                Game.statusText = TextResources.getText(0);
                
                if (soundOn)
                {
                    Game.statusText = " " + TextResources.getText(1);
                }
                
                font.drawTextCentered(graphics, centerX, textY, TextResources.getText(menuItems[menuState][i]) + " " + Game.statusText);
            }
            else if (menuState == 6)
            {
                // Row 0 puts the stage number into its text. Row 1 appends the mission number plus
                // one, and rows 2 and 3 append text 1 or text 0 for the two flags.
                if (i == 1)
                {
                    Game.statusText = "" + (currentLevel + 1);
                }
                else if (i == 2)
                {
                    if (invulnerable)
                    {
                        Game.statusText = TextResources.getText(1);
                    }
                    else
                    {
                        Game.statusText = TextResources.getText(0);
                    }
                }
                else if (i == 3)
                {
                    if (unlimitedExplosives)
                    {
                        Game.statusText = TextResources.getText(1);
                    }
                    else
                    {
                        Game.statusText = TextResources.getText(0);
                    }
                }
                
                if (i == 0)
                {
                    textY = font.drawTextCentered(graphics, centerX, textY, TextResources.formatText(TextResources.getText(menuItems[menuState][i]), currentStage + 1, -1));
                }
                else
                {
                    textY = font.drawTextCentered(graphics, centerX, textY, TextResources.getText(menuItems[menuState][i]) + " " + Game.statusText);
                }
            }
            else
            {
                textY = font.drawTextCentered(graphics, centerX, textY, TextResources.getText(menuItems[menuState][i]));
            }
        }
    }

    private void drawBackground(Graphics graphics)
    {
        // The draw order sets the layering: tiles first, then enemies, then the vehicle, with
        // units on top.
        worldView.drawTiles(graphics);
        Enemy.drawAll(graphics);
        drawVehicle(graphics);
        Unit.drawAll(graphics);
    }

    public final void drawHud(Graphics graphics)
    {
        // The bomb count sits right of its icon at x 14. The missile count moves 4 pixels further
        // left once it has two digits.
        if (Game.pointerSprite != null)
        {
            Enemy.drawSprite(graphics, 2, 2, (byte) 2);
            Enemy.drawSprite(graphics, screenWidth - 10 - 2, 2, (byte) 3);
            font.drawText(graphics, 14, 2, "" + bombs);
            int offset = 9;
            
            if (missiles > 9)
            {
                offset = 13;
            }
            
            font.drawText(graphics, screenWidth - 10 - offset, 2, "" + missiles);
            
            if (Unit.friendlyCount > 1)
            {
                // Frame 0 is shown while the squad is whole, and frame 1 while it is split with
                // canSwapGroups set. Nothing is drawn otherwise.
                if (!squadSplit)
                {
                    Game.pointerSprite.paint(graphics, 2, screenHeight - Game.pointerSprite.frameHeight - 2, 0);
                    return;
                }
                
                if (canSwapGroups)
                {
                    Game.pointerSprite.paint(graphics, 2, screenHeight - Game.pointerSprite.frameHeight - 2, 1);
                }
            }
        }
    }

    // Initialize all game subsystems
    public static final void initialise()
    {
        // Fonts and texts load before anything draws text. Only the sound setting is read here,
        // and hasSave stays false until a progress record is read or written.
        initFonts();
        TextResources.loadTexts();
        resetCounters();
        hasSave = false;
        loadSettings();
    }

    // Loads the bitmap fonts; only the first one is created
    public static final void initFonts()
    {
        fonts = new BitmapFont[1];
        fonts[0] = new BitmapFont();
        fonts[0].load("f1.dat");
        
        if (fonts.length > 1)
        {
            fonts[1] = new BitmapFont();
            fonts[1].load("f2.dat");
        }
        
        font = fonts[0];
    }

    /**
     * Sets font to fonts[0] for any index.
     */
    public static final void selectFont(byte fontIndex)
    {
        font = fonts[0];
    }

    public static final void resetCounters()
    {
        // Starting over, continuing, the trainer and finishing the round all return to 15 troops
        // and no bombs or missiles.
        lives = 15;
        bombs = 0;
        missiles = 0;
    }

    public static final void toggleSound()
    {
        soundOn = !soundOn;
    }

    public static final boolean updateBestScore()
    {
        // All three conditions must hold: stage and mission at least as far as the best, and a
        // larger kills - losses. A best at stage 3 mission 1 with 500 is not replaced by stage 3
        // mission 0 with 900. saveProgress also writes the current progress.
        if (currentStage >= bestStage && currentLevel >= bestLevel &&
                kills - losses > bestKills - bestLosses)
        {
            bestStage = currentStage;
            bestLevel = currentLevel;
            bestKills = kills;
            bestLosses = losses;
            saveProgress();
            return true;
        }
        
        return false;
    }

    // RMS persistence
    public static final void loadProgressRecord()
    {
        // Reads the first record of the save store, creating the store if needed. The record is 44
        // digit characters: best stage (1), best mission (1), best kills (10) and best losses
        // (10), then current stage, mission, kills and losses in the same widths.
        byte[] record = null;
        RecordStore store = null;
        
        try
        {
            RecordEnumeration enumeration;
            
            if ((enumeration = (store = RecordStore.openRecordStore("cfmsave", true))
                        .enumerateRecords(null, null, false)).numRecords() > 0)
            {
                record = store.getRecord(enumeration.nextRecordId());
            }
            
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try { store.closeRecordStore(); } catch (Exception closeFailure) {}
        }
        
        try
        {
            // Any parse failure, including a record that is too short, means no save. Fields
            // parsed before the failure keep their new values.
            if (record == null)
            {
                hasSave = false;
                return;
            }
            
            int index = 0;
            bestStage = (byte) Integer.parseInt(new String(record, 0, 1));
            bestLevel = (byte) Integer.parseInt(new String(record, 1, 1));
            bestKills = Integer.parseInt(new String(record, 2, 10));
            bestLosses = Integer.parseInt(new String(record, 12, 10));
            currentStage = (byte) Integer.parseInt(new String(record, 22, 1));
            currentLevel = (byte) Integer.parseInt(new String(record, 23, 1));
            kills = Integer.parseInt(new String(record, 24, 10));
            losses = Integer.parseInt(new String(record, 34, 10));
        }
        catch (Exception e)
        {
            hasSave = false;
            e.printStackTrace();
            return;
        }
        
        hasSave = true;
    }

    /**
     * Reads the first record of the settings store. A missing or unreadable record leaves soundOn
     * unchanged.
     */
    public static final void loadSettings()
    {
        byte[] record = null;
        
        try
        {
            RecordStore store;
            RecordEnumeration enumeration;
            
            if ((enumeration = (store = RecordStore.openRecordStore("cfmset", true))
                        .enumerateRecords(null, null, false)).numRecords() > 0)
            {
                record = store.getRecord(enumeration.nextRecordId());
            }
            
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            if (record == null)
            {
                return;
            }
            
            if (Integer.parseInt(new String(record, 0, 1)) == 1)
            {
                soundOn = true;
            }
            else
            {
                soundOn = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The store is deleted and recreated so it holds a single record, which loadProgressRecord
     * reads as the first one. The best result and the current progress are always written
     * together.
     */
    public static final void saveProgress()
    {
        try
        {
            RecordStore.deleteRecordStore("cfmsave");
        }
        catch (RecordStoreNotFoundException rsnfe) {}
        catch (RecordStoreException ignored) {}
        RecordStore store = null;
        
        try
        {
            store = RecordStore.openRecordStore("cfmsave", true);
            // Best stage 3, best mission 1, best kills 120 and best losses 4 start the record as
            // 3, 1, 0000000120 and 0000000004.
            String part1 = "" + zeroPad(bestStage, 1);
            String part2 = part1 + zeroPad(bestLevel, 1);
            String part3 = part2 + zeroPad(bestKills, 10);
            String part4 = part3 + zeroPad(bestLosses, 10);
            String part5 = part4 + zeroPad(currentStage, 1);
            String part6 = part5 + zeroPad(currentLevel, 1);
            String part7 = part6 + zeroPad(kills, 10);
            byte[] bytes = (part7 + zeroPad(losses, 10)).getBytes();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            System.gc();
            hasSave = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try { store.closeRecordStore(); } catch (Exception closeFailure) {}
        }
    }

    /**
     * Uses the same delete-and-add pattern as saveProgress, storing only the digit 1 or 0.
     */
    public static final void saveSettings()
    {
        try
        {
            RecordStore.deleteRecordStore("cfmset");
        }
        catch (RecordStoreNotFoundException rsnfe) {}
        catch (RecordStoreException ignored) {}
        RecordStore store = null;
        
        try
        {
            store = RecordStore.openRecordStore("cfmset", true);
            String value;
            
            if (soundOn)
            {
                value = "1";
            }
            else
            {
                value = "0";
            }
            
            byte[] bytes = value.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try { store.closeRecordStore(); } catch (Exception closeFailure) {}
        }
    }

    // Pads a number so it takes up a fixed amount of digits
    private static String zeroPad(int value, int width)
    {
        // Prepends zeros until the width is reached, and keeps longer values whole. zeroPad(42,
        // 10) gives 0000000042.
        String text;
        
        for (text = String.valueOf(value); text.length() < width; 
                text = "0" + text)
        {}
        
        return text;
    }

    public static final void placeVehicle(Point start)
    {
        vehiclePosition = start.toFixed();
        vehicleState = 0;
        // vehicleHealth is the damage the vehicle can take. vehicleFacing 90 starts the sprite on frame
        // 0.
        vehicleHealth = 80;
        vehicleFacing = 90;
    }

    /**
     * With no position, the draw, move, hit and run-over methods skip the vehicle.
     */
    public static final void clearVehicle()
    {
        vehicleSprite = null;
        vehiclePosition = null;
    }

    /**
     * Converts the stored fixed-point position with toTile. It needs a placed vehicle.
     */
    public static final Point getVehiclePosition()
    {
        return vehiclePosition.toTile();
    }

    public static final int getVehicleFacing()
    {
        return vehicleFacing;
    }

    /**
     * The vehicle has no movement of its own. Each call places it on the target, unless it has
     * been destroyed.
     */
    public static final void moveVehicle(Point target, int mode)
    {
        if (vehiclePosition != null)
        {
            if (vehicleState == 2)
            {
                return;
            }
            
            vehiclePosition = target.toFixed();
            
            // With mode 1, units inside the vehicle box take damage on each call.
            if (mode == 1)
            {
                runOverUnits();
            }
        }
    }

    public static final void drawVehicle(Graphics graphics)
    {
        if (vehiclePosition != null)
        {
            if (vehicleState == 2)
            {
                return;
            }
            
            Unit leader;
            
            if ((leader = Unit.leader).inVehicle)
            {
                // While the leader is inside, the vehicle turns with the leader.
                vehicleFacing = leader.facing;
            }
            
            // The frame is 6 plus (facing + 22) / 45, masked to 0 to 7. Facing 90 gives 8, which
            // masks to 0, and facings 0 and 359 both give 6, so each frame covers 45 degrees
            // around a multiple of 45.
            int frame = 6 + (vehicleFacing + 22) / 45 & 7;
            Point spot = Level.toScreen(vehiclePosition.toTile());
            Game.vehicleSprite.paint(graphics, spot.posX, spot.posY, frame);
        }
    }

    public static final boolean isAtVehicle(Point point)
    {
        // Once state is 2, the vehicle takes no hits and is neither moved nor drawn.
        if (vehicleState == 2)
        {
            return false;
        }
        
        // With the corner at (100, 50), points with x 101 to 119 and y 51 to 69 are inside.
        Point origin = vehiclePosition.toTile();
        // The hit box is 20 by 20 from the shifted corner, with exclusive edges.
        origin.posX = origin.posX - Game.vehicleSprite.meta[3];
        origin.posY = origin.posY - Game.vehicleSprite.meta[4];
        
        if (point.posX > origin.posX && point.posX < origin.posX + 20 &&
                point.posY > origin.posY && point.posY < origin.posY + 20)
        {
            return true;
        }
        
        return false;
    }

    public static final void damageVehicle(int amount, byte source)
    {
        vehicleHealth -= amount;
        
        // Damage counts down from the 80 set in placeVehicle. At 0, the squad leaves it, a projectile
        // spawns at vehiclePosition, and state 2 ends the vehicle.
        if (vehicleHealth <= 0)
        {
            Unit.leaveVehicle();
            // Health is held at 0 rather than left negative once the vehicle is destroyed.
            vehicleHealth = 0;
            Projectile.spawn(vehiclePosition, 0, 0, 0, (byte) 0, (byte) 4, false);
            vehicleState = 2;
            return;
        }
    }

    public static final boolean hitsVehicle(Point point)
    {
        if (vehiclePosition != null)
        {
            return isAtVehicle(point);
        }
        
        return false;
    }

    /**
     * Units of types 1 and 3 are both checked, and units in state 4 or 5 are skipped. Each one
     * inside the box takes 20 damage with a direction from randomInt(360) - 1.
     */
    public static final void runOverUnits()
    {
        if (vehiclePosition != null)
        {
            for (Unit unit = Unit.findFirstOfType(1); unit != null; unit = Unit.findNextOfType())
            {
                if (unit.state != 4 && unit.state != 5 && isAtVehicle(unit.getPosition()))
                {
                    unit.takeDamage(20, TrigMath.randomInt(360) - 1);
                }
            }
            
            for (Unit unit = Unit.findFirstOfType(3); unit != null; unit = Unit.findNextOfType())
            {
                if (unit.state != 4 && unit.state != 5 && isAtVehicle(unit.getPosition()))
                {
                    unit.takeDamage(20, TrigMath.randomInt(360) - 1);
                }
            }
        }
    }

    public static final boolean handleHit(Projectile shot)
    {
        // The shot's position is converted with toTile before the box test.
        if (vehiclePosition != null && isAtVehicle(shot.getPosition().toTile()))
        {
            // The shot deals its damage to the vehicle. Returning true tells the caller the
            // vehicle absorbed the shot.
            damageVehicle(shot.getDamage(), shot.getKind());
            return true;
        }
        
        return false;
    }
}
