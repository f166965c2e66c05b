/*
 * Loads the game's 92 strings once and serves them by index, with simple % substitution for
 * numbers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class TextResources {
    public static String[] texts;

    public static final String getText(int index) {
        return texts[index];
    }

    public static final void loadTexts() {
        String dataPath = "/asset/txt";
        // Each string is read with readUTF: a two-byte length followed by modified UTF-8 data.
        texts = new String[92];
        // getClass() here returns String's class, and the leading slash makes the path absolute
        // from the resource root. If the resource is missing, the first read fails and every entry
        // stays null.
        InputStream rawStream = dataPath.getClass().getResourceAsStream(dataPath);
        DataInputStream inputStream = new DataInputStream(rawStream);
        try {
            int index = 0;
            while (index < 92) {
                texts[index] = inputStream.readUTF();
                index++;
            }
        } catch (Exception ex) {
            // read errors are ignored; strings not read stay null
        }
        try {
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Each % takes param1 first, then param2, with -1 meaning no value; once both are used,
     * further % signs are dropped. "%/%" with 3 and 5 gives "3/5", and if param1 is -1 the first %
     * takes param2.
     */
    public static final String formatText(String text, int param1, int param2) {
        String result = "";
        for (int index = 0; index < text.length(); index++) {
            char currentChar;
            if ((currentChar = text.charAt(index)) == '%') {
                if (param1 != -1) {
                    result = result + param1;
                    param1 = -1;
                } else if (param2 != -1) {
                    result = result + param2;
                    param2 = -1;
                }
            } else {
                result = result + text.charAt(index);
            }
        }
        return result;
    }
}
