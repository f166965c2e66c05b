package squad;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged suite in MicroEmulator's headless launcher, the way a user starts it, and
 * reaches the game's classes in MicroEmulator's MIDlet class loader. One suite per JVM.
 */
public final class Harness {
    // MicroEmulator's default device
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The suite's MIDlet class loader. It is set by start(), which must run before any lookup by
     * name.
     */
    private static ClassLoader loader;

    private Harness() {
    }

    /**
     * Extra arguments come first and the suite jar last. The suite.jar property overrides the
     * default path.
     */
    public static void start(String... extra) {
        String[] args = new String[extra.length + 1];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = System.getProperty("suite.jar", "target/squad.jar");
        Headless.main(args);
        // The MIDlet need not exist yet when main returns.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Class<?> type(String name) {
        try {
            // Loads through the suite's loader. The test's own loader would give another class, or
            // none.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String owner, String name) {
        try {
            // Finds only fields declared on that class itself, not inherited ones.
            Field f = type(owner).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a static field, since the target is null.
     */
    public static Object get(String owner, String name) {
        return get(owner, null, name);
    }

    public static Object get(String owner, Object target, String name) {
        try {
            return field(owner, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(String owner, String name) {
        // The numeric field, of any width, is narrowed to int.
        return ((Number) get(owner, name)).intValue();
    }

    public static int num(String owner, Object target, String name) {
        return ((Number) get(owner, target, name)).intValue();
    }

    /**
     * Writes a static field. The value must unbox and widen to the field's type.
     */
    public static void set(String owner, String name, Object value) {
        set(owner, null, name, value);
    }

    public static void set(String owner, Object target, String name, Object value) {
        try {
            field(owner, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game, static when target is null; parameters are matched by count. */
    public static Object call(String owner, Object target, String name, Object... args) {
        // The first method with this name and parameter count is used; same-count overloads are
        // not told apart. invoke may widen an argument but never narrows it, hence the byte casts
        // callers pass.
        for (Method m : type(owner).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    // Rethrows the game's own exception rather than the reflective wrapper.
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no method " + owner + "." + name);
    }

    /** Game.gameState, the state machine's current state. */
    public static int state() {
        return num("Game", "gameState");
    }

    /** The game canvas the MIDlet shows. */
    public static Object game() {
        return get("CannonFodder", "game");
    }

    /** Waits for the main menu after the intro and splash. */
    public static void toMainMenu() {
        // Game state 3 with menu state 0 is the main menu.
        waitFor("the main menu", () -> state() == 3 && num("Game", "menuState") == 0);
    }

    /** Moves the menu selection down to a row and selects it. */
    public static void choose(int row) {
        // Assumes the selection starts on row 0.
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the stage title or briefing, presses fire until the mission plays. */
    public static void toPlay() {
        waitFor("the stage title or briefing", () -> state() == 5 || state() == 4);
        // Fire is pressed on every poll, so a title followed by a briefing both pass.
        waitFor("play", () -> {
            if (state() == 5 || state() == 4) {
                press(FIRE);
            }
            return state() == 6;
        });
    }

    /** Ends the game from the pause menu and goes on from the end screen to the main menu. */
    public static void endGame() {
        // Soft right opens the pause menu. Row 2 and then row 1 end the game.
        press(SOFT_RIGHT);
        choose(2);
        choose(1);
        waitFor("the end screen", () -> state() == 10);
        press(FIRE);
        toMainMenu();
    }

    /** Starts a mission through the trainer code on the main menu; safe turns on option A. */
    public static void mission(int stage, int level, boolean safe) {
        // The key sequence 7, 8, 6, 1 on the main menu opens the trainer (menu state 6).
        for (int key : new int[] {'7', '8', '6', '1'}) {
            press(key);
        }
        waitFor("the trainer", () -> num("Game", "menuState") == 6);
        // The stage must be one that right can reach. These loops have no timeout.
        while (num("Game", "currentStage") != stage) {
            press(RIGHT);
        }
        press(DOWN);
        while (num("Game", "currentLevel") != level) {
            press(RIGHT);
        }
        press(DOWN);
        // Right is pressed only when the invulnerable option differs from safe.
        if ((Boolean) get("Game", "invulnerable") != safe) {
            press(RIGHT);
        }
        press(FIRE);
        toPlay();
    }

    public static Object point(int x, int y) {
        try {
            return type("Point").getConstructor(int.class, int.class).newInstance(x, y);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int x(Object point) {
        return num("Point", point, "posX");
    }

    public static int y(Object point) {
        return num("Point", point, "posY");
    }

    public static String xy(Object point) {
        return x(point) + "," + y(point);
    }

    /** The living and dead units of a type (0 squad, 1 soldier, 3 rocket soldier, 4 gunner). */
    public static List<Object> units(int type) {
        List<Object> found = new ArrayList<>();
        Object[] all = (Object[]) get("Unit", "units");
        // Only the first unitCount entries of units are read.
        for (int i = 0; i < num("Unit", "unitCount"); i++) {
            if (num("Unit", all[i], "type") == type) {
                found.add(all[i]);
            }
        }
        return found;
    }

    /** The enemies of a kind (0 building, 1 post, 4 and 5 crates, 7 hut, 8 turret). */
    public static List<Object> enemies(int kind) {
        List<Object> found = new ArrayList<>();
        Object[] all = (Object[]) get("Enemy", "all");
        // all is null before a level loads, which gives an empty list.
        for (Object enemy : all == null ? new Object[0] : all) {
            if (num("Enemy", enemy, "kind") == kind) {
                found.add(enemy);
            }
        }
        return found;
    }

    /** A unit's position in pixels. */
    public static Object at(Object unit) {
        return call("Unit", unit, "getPosition");
    }

    public static void place(Object unit, int x, int y) {
        call("Unit", unit, "setPosition", point(x, y));
    }

    public static Object leader() {
        return get("Unit", "leader");
    }

    /** Turns the leader and waits for the aim cursor, 20 pixels ahead, to follow. */
    public static void face(int degrees) {
        set("Unit", leader(), "facing", degrees);
        // 200 ms lets the aim cursor follow the new facing.
        sleep(200);
    }

    /** Brings down every enemy soldier, gunner, post and building of the mission. */
    public static void defeatEnemies() {
        for (int type : new int[] {1, 3, 4}) {
            for (Object unit : units(type)) {
                call("Unit", unit, "takeDamage", 10, 0);
            }
        }
        for (Object building : enemies(0)) {
            call("Enemy", building, "damage", 100, 0);
        }
        for (Object post : enemies(1)) {
            call("Enemy", post, "damageByType", 100, (byte) 0, (byte) 1, (byte) 3);
        }
    }

    /** Whether a projectile of this state (0 bullet, 1 grenade, 2 rocket, 3 shell, 4 explosion) is live. */
    public static boolean live(int projectileState) {
        Object[] pool = (Object[]) get("Projectile", "pool");
        for (int i = 0; i < num("Projectile", "poolSize"); i++) {
            // A frame of -1 marks a free slot, so a matching state alone does not make a shot
            // live.
            if (num("Projectile", pool[i], "state") == projectileState && num("Projectile", pool[i], "frame") != -1) {
                return true;
            }
        }
        return false;
    }

    /** Presses a key through the host and holds it until the game has taken the action. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Waits up to 200 ms for the game to take the key (inputAction set). Then it waits up to 1
        // s for the action to finish (inputAction back to 0), and only then releases. Either wait
        // ends quietly on timeout.
        long end = System.currentTimeMillis() + 200;
        while (num("Game", "inputAction") == 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        end = System.currentTimeMillis() + 1000;
        while (num("Game", "inputAction") != 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // A short gap after each release before the next key.
        sleep(60);
    }

    /** Holds a key for a while, for actions the game reads on every frame. */
    public static void hold(int keyCode, long millis) {
        // No inputAction wait here: the key is read every frame while held, so the time held sets
        // how much happens.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(60);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
