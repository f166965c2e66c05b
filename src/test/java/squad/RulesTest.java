/*
 * Calls the game's own methods by reflection through the Harness helpers, with one game started
 * for the whole class. It checks the save record, the best-score comparison, text formatting,
 * bitmap-font wrapping and clipping, sprite loading, fixed-point trigonometry, and the level's
 * view limits and collision. The two progress helpers write and read back the same eight best and
 * current fields, so a whole state compares in one assertion.
 */
package squad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static squad.Harness.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus, saving and drawing rest on, through the game's own methods. */
public class RulesTest {
    /**
     * One game serves every test here, and each test sets the Game fields it depends on before
     * calling in.
     */
    @BeforeClass
    public static void startGame() {
        start();
        toMainMenu();
    }

    /**
     * Stage and level go in as bytes and the counts as ints, matching the types the reflective set
     * must be given.
     */
    private static void progress(int bestStage, int bestLevel, int bestA, int bestB, int stage, int level, int a, int b) {
        set("Game", "bestStage", (byte) bestStage);
        set("Game", "bestLevel", (byte) bestLevel);
        set("Game", "bestKills", bestA);
        set("Game", "bestLosses", bestB);
        set("Game", "currentStage", (byte) stage);
        set("Game", "currentLevel", (byte) level);
        set("Game", "kills", a);
        set("Game", "losses", b);
    }

    /**
     * Reads the eight fields in the setter's order, space-separated, for example "2 1 40 5 3 2
     * 1234567890 4".
     */
    private static String progress() {
        String s = "";
        for (String f : new String[] {"bestStage", "bestLevel", "bestKills", "bestLosses", "currentStage", "currentLevel", "kills", "losses"}) {
            s += num("Game", f) + " ";
        }
        return s.trim();
    }

    @Test
    public void saveRecordRoundTripsAndABadRecordIsNoSave() throws Exception {
        // The ten-digit kill count checks that a full int survives the record.
        progress(2, 1, 40, 5, 3, 2, 1234567890, 4);
        call("Game", null, "saveProgress");
        // Zeroing every field and clearing hasSave first means the assertions pass only if
        // loadProgressRecord restored them from the store.
        progress(0, 0, 0, 0, 0, 0, 0, 0);
        set("Game", "hasSave", false);
        call("Game", null, "loadProgressRecord");
        assertTrue((Boolean) get("Game", "hasSave"));
        assertEquals("2 1 40 5 3 2 1234567890 4", progress());

        // The save is replaced by a single three-byte record, and loading it must report no save.
        RecordStore.deleteRecordStore("cfmsave");
        RecordStore store = RecordStore.openRecordStore("cfmsave", true);
        store.addRecord("21X".getBytes(), 0, 3);
        store.closeRecordStore();
        call("Game", null, "loadProgressRecord");
        assertFalse((Boolean) get("Game", "hasSave"));
    }

    @Test
    public void bestScoreIsReplacedOnlyByABetterResult() {
        // Level 0 of stage 3 is below best level 1 of stage 3, so 1000 kills against 600 still
        // lose: stage and level decide first.
        progress(3, 1, 600, 100, 3, 0, 1000, 100);
        assertFalse((Boolean) call("Game", null, "updateBestScore"));
        // An exact tie does not replace the best score.
        progress(3, 1, 600, 100, 3, 1, 600, 100);
        assertFalse((Boolean) call("Game", null, "updateBestScore"));
        // Stage 4 beats best stage 3, and every best field then takes the current value.
        progress(3, 1, 600, 100, 4, 1, 601, 100);
        assertTrue((Boolean) call("Game", null, "updateBestScore"));
        assertEquals("4 1 601 100 4 1 601 100", progress());
    }

    @Test
    public void textsTakeTheirParametersAndKeyNames() {
        // Each % takes the next argument in turn.
        assertEquals("MISSION 3 OF 10", call("TextResources", null, "formatText", "MISSION % OF %", 3, 10));
        // A negative argument drops its %, and so does a % left without an argument: "A%B%C%" with
        // 1 and -1 gives "A1BC".
        assertEquals("A1BC", call("TextResources", null, "formatText", "A%B%C%", 1, -1));
        String[] names = (String[]) get("Game", "softKeyNames");
        // softKeyNames is the game's own array, so it is overwritten in place and the copy is put
        // back in finally for the other tests.
        String[] kept = names.clone();
        try {
            // Names 0 and 1 fill the first % and names 2 and 3 the second, joined by "/", with
            // empty names skipped: "1","3","","9" gives "1/3,9", and "","3","7","9" gives "(3)
            // (7/9)".
            System.arraycopy(new String[] {"1", "3", "", "9"}, 0, names, 0, 4);
            assertEquals("1/3,9", call("Game", null, "formatKeyHints", "%,%"));
            System.arraycopy(new String[] {"", "3", "7", "9"}, 0, names, 0, 4);
            assertEquals("(3) (7/9)", call("Game", null, "formatKeyHints", "(%) (%)"));
        } finally {
            System.arraycopy(kept, 0, names, 0, 4);
        }
    }

    @Test
    public void wrappedTextBreaksAtSpacesAndCutsLongWords() {
        Object font = get("Game", "font");
        Graphics g = Image.createImage(128, 160).getGraphics();
        int line = (Integer) call("BitmapFont", font, "getLineHeight");
        // 40 pixels hold 8 characters of the 5-pixel font
        assertEquals(10 + line, call("BitmapFont", font, "drawWrapped", g, 64, 10, "AAAA BB", 40));
        // "AAAA BBBB" runs to nine characters, which is over eight, so each space starts a new
        // line and three lines are drawn.
        assertEquals(10 + 3 * line, call("BitmapFont", font, "drawWrapped", g, 64, 10, "AAAA BBBB CCCC", 40));
        // A word with no space is cut after eight characters, so ten letters take two lines.
        assertEquals(10 + 2 * line, call("BitmapFont", font, "drawWrapped", g, 64, 10, "ABCDEFGHIJ", 40));
        // The underscore measures like a letter, six pixels each, so three characters give 18.
        assertEquals(6 * 3, call("BitmapFont", font, "getTextWidth", "A_Z"));
    }

    @Test
    public void centredTextWiderThanTheScreenStillShowsWhatIsOnScreen() {
        Image image = Image.createImage(128, 10);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 10);
        // The line is centred on x 64 but is far wider than 128 pixels, so it starts well left of
        // the image.
        call("BitmapFont", get("Game", "font"), "drawTextCentered", g, 64, 0, "THIS LINE IS FAR WIDER THAN THE SCREEN");
        int[] row = new int[128];
        // Row 2 is read; more than 100 of its 128 pixels lit means the visible middle of the text
        // was still drawn.
        image.getRGB(row, 0, 128, 0, 2, 128, 1);
        int lit = 0;
        for (int pixel : row) {
            // The mask drops the alpha byte, so only a coloured pixel counts as lit.
            lit += (pixel & 0xffffff) != 0 ? 1 : 0;
        }
        assertTrue(lit > 100);
    }

    @Test
    public void aSpriteWhoseImageIsMissingDoesNotLoad() throws Exception {
        // The Sprite constructor takes a byte, and loadSingle reports whether the image loaded.
        Object sprite = type("Sprite").getConstructor(byte.class).newInstance((byte) 0);
        assertTrue((Boolean) call("Sprite", sprite, "loadSingle", "g.png"));
        // a.met ships, a.png does not
        assertFalse((Boolean) call("Sprite", sprite, "loadSingle", "a.png"));
    }

    @Test
    public void anglesInEachOctantAndSinCosFromTheTables() {
        // The vectors cover all eight octants plus one on each of two axes.
        int[][] vectors = {{2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}, {1, -2}, {2, -1}, {3, 0}, {0, -3}};
        for (int[] v : vectors) {
            // atan2 in degrees is folded into 0 to 360. angleBetween returns 8.8 fixed-point
            // degrees, so dividing by 256 compares the two within half a degree.
            double expected = (Math.toDegrees(Math.atan2(v[1], v[0])) + 360) % 360;
            int angle = (Integer) call("TrigMath", null, "angleBetween", v[0], v[1]);
            assertEquals(v[0] + "," + v[1], expected, angle / 256.0, 0.5);
        }
        // The zero vector gives angle 0.
        assertEquals(0, call("TrigMath", null, "angleBetween", 0, 0));
        // sin and cos take 8.8 fixed-point degrees and return results scaled by 256: sin 90 is
        // 256, and cos 45 is 181, about 256 times 0.707.
        assertEquals(256, call("TrigMath", null, "sin", 90 << 8));
        assertEquals(-256, call("TrigMath", null, "sin", -90 << 8));
        // 540 degrees wraps to 180, so its cosine is -256.
        assertEquals(-256, call("TrigMath", null, "cos", 540 << 8));
        assertEquals(181, call("TrigMath", null, "cos", 45 << 8));
    }

    @Test
    public void theViewStaysOnTheMapAndOutsideTheMapBlocks() throws Exception {
        set("Game", "currentStage", (byte) 0);
        set("Game", "currentLevel", (byte) 0);
        // Stage 0, level 0 is set before loading, for the first mission's map.
        Object level = type("Level").getConstructor().newInstance();
        call("Level", level, "loadCollision");
        call("Level", level, "loadMap");
        // The map is 15 by 19 tiles of 12 pixels, 180 by 228.
        assertEquals(15 * 12, num("Level", "pixelWidth"));
        assertEquals(19 * 12, num("Level", "pixelHeight"));

        // A positive offset clamps to 0,0. The lower limits are 128 minus 180, which is -52, and
        // 160 minus 228, which is -68, so -500,-500 clamps to -52,-68.
        call("Level", null, "setViewOffset", point(10, 5));
        assertEquals("0,0", xy(call("Level", null, "getViewOffset")));
        call("Level", null, "setViewOffset", point(-500, -500));
        assertEquals("-52,-68", xy(call("Level", null, "getViewOffset")));
        call("Level", null, "setViewOffset", point(-20, -30));
        assertEquals("-20,-30", xy(call("Level", null, "getViewOffset")));

        // Outside the map reads as tile 1, which blocks; the border is tile 1 too.
        assertEquals(2, call("Level", null, "collisionAt", point(-1 << 8, 50 << 8)));
        assertEquals(2, call("Level", null, "collisionAt", point(100 << 8, 19 * 12 << 8)));
        assertEquals(2, call("Level", null, "collisionAt", point(5 << 8, 5 << 8)));
        assertEquals(0, call("Level", null, "collisionAt", point(30 << 8, 30 << 8)));
        assertTrue((Boolean) call("Level", null, "isSolid", point(-1 << 8, 0)));
        // getCollision maps a tile index to its collision value: 0 gives 2 and 9 gives 3.
        assertEquals(2, call("Level", null, "getCollision", 0));
        assertEquals(3, call("Level", null, "getCollision", 9));
        assertFalse((Boolean) call("Level", null, "isSolid", point(30 << 8, 30 << 8)));
    }
}
