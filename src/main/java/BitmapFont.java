/*
 * Draws text from one glyph sheet image. load reads a byte file holding the font metrics, a table
 * of three bytes per glyph and then the encoded image. Every draw call maps each character to a
 * glyph row, clips the Graphics to that glyph's box and draws the whole sheet shifted so only that
 * glyph shows. Measuring, centred, bannered and wrapped drawing all build on drawText and
 * getTextWidth, and each returns a y below what it drew so callers can stack lines. load must run
 * before any other call, because the metrics table and image start empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    private Image       image       = null;
    private int         glyphCount  = 0;
    /**
     * One row per glyph: [0] is the glyph's x in the sheet, [1] its y (read as unsigned when
     * drawing), [2] its width in pixels.
     */
    private byte[][]    glyphMetrics;
    /**
     * Fixed advance used when proportional is false; drawWrapped also uses it as the width of
     * every character.
     */
    private int         charWidth;
    private int         lineHeight;
    /**
     * Private and only read here, so it stays true: widths come from each glyph plus one spacing
     * pixel.
     */
    private boolean     proportional  = true;
    
    //////////////////////////////////////////////////
    //////////////////////////////////////////////////
    
    public final void load(String filename)
    {
        // Layout: byte 0 is the fixed char width, byte 1 the line height, byte 2 the glyph count,
        // then three bytes per glyph, then image data to the end of the array.
        byte[] bytes = Level.getBytes(filename);
        
        int cursor   = 0;
   
        charWidth  = bytes[cursor++];
        lineHeight = bytes[cursor++];

        // Header values are signed Java bytes, so a stored value above 127 reads as negative.
        final int numGlyphs = bytes[cursor++];
        glyphCount  = numGlyphs;
        glyphMetrics = new byte[glyphCount][3];
        
        for (int i=0; i<numGlyphs; i++, cursor += 3)
        {
            glyphMetrics[i][0] = bytes[cursor];
            glyphMetrics[i][1] = bytes[cursor+1];
            glyphMetrics[i][2] = bytes[cursor+2];
        }

        // With 60 glyphs, the image starts at 3 + 60*3 = 183 and takes every remaining byte.
        image = Image.createImage(bytes, cursor, bytes.length-cursor);
    }
    
    //////////////////////////////////////////////////
    //////////////////////////////////////////////////

    private final String CHARSET = "ÄÁÀÚÙÜÉÈÊÇÍÌÎÏÖÓÒÑß¡¿ĞİŞ";

    /**
     * Characters below space give 0, and space through underscore (32..95) give 0..63 in ASCII
     * order, so 'A' (65) gives 33. Each CHARSET character gives 64 plus its position in CHARSET,
     * and any other character, lower case included, falls back to 0.
     */
    private int glyphIndex(char ch)
    {
        if (ch < ' ')
            return 0;
        else if (ch < '`')
            return ch - ' ';

        // Accented glyphs follow the 64 ASCII glyphs
        final int start = 64;

        for (int i=0; i<CHARSET.length(); i++)
        {
            if (CHARSET.charAt(i) == ch)
                return start + i;
        }

        return 0;
    }

    /**
     * Sums each character's advance: two glyphs of widths 5 and 6 give 6 + 7 = 13, while fixed
     * mode adds charWidth+1 each. An empty string gives 0.
     */
    public final int getTextWidth(String text)
    {
        int width = 0;
        int i;

        for (i=0; i<text.length(); i++)
        {
            if (proportional)
                width += 1+glyphMetrics[glyphIndex(text.charAt(i))][2];
            else
                width += charWidth + 1;
        }

        return width;
    }

    //////////////////////////////////////////////////
    //////////////////////////////////////////////////
    
    public final int getLineHeight()
    {
        return this.lineHeight;
    }

    
    /**
     * Returns how far x should advance. The clip is left on this glyph's box, which is why
     * drawBanner resets it before drawing lines.
     */
    private int drawGlyph(Graphics g, int x, int y, char ch)
    {
        int index, width;

        // Glyphs starting off screen draw nothing but still advance x, so the rest of the text
        // lands where it would.
        if (x < 0 || x > Game.screenWidth || y < -20 || y > Game.screenHeight)
            return (proportional) ? glyphMetrics[glyphIndex(ch)][2] + 1 : charWidth;

        index = glyphIndex(ch);

        width = glyphMetrics[index][2];

        // Drawing the whole sheet at x minus the glyph's sheet x, and y minus its sheet y, puts
        // that glyph's pixels at (x, y), and the clip hides the rest of the sheet.
        g.setClip(x, y, width, lineHeight);
        // The y metric is read as unsigned, so a stored byte of -16 means row 240 of the sheet.
        g.drawImage(image, x - glyphMetrics[index][0], y - ((glyphMetrics[index][1] < 0) ? 256+glyphMetrics[index][1] : glyphMetrics[index][1]), Graphics.TOP | Graphics.LEFT);

        return (proportional) ? width + 1 : charWidth;
    }
     
    /**
     * The returned y is one pixel below this line's height, ready for the next line.
     */
    public final int drawText(Graphics g, int x, int y, String text)
    {
        int i;
        for (i=0; i<text.length(); i++)
        {
            x += drawGlyph(g, x, y, text.charAt(i));
        }
        
        return y + this.getLineHeight() + 1;
    }

    /**
     * x is the centre: the text of width 40 drawn at x 120 starts at 100. The returned y has no
     * extra pixel, unlike drawText.
     */
    public final int drawTextCentered(Graphics g, int x, int y, String text)
    {
        this.drawText(g, x - this.getTextWidth(text)/2, y, text);
        return y + lineHeight;
    }

    public final int drawBanner(Graphics g, int x, int y, String text)
    {
        // Text of width 40 gives halfWidth 20: a rule from centerX-20 to centerX+20 at y-1, the
        // text at y+1, and a second rule at y+lineHeight+1, which is returned.
        int halfWidth = this.getTextWidth(text)/2;

        Game.setClipToScreen(g);

        g.setColor(0x00ffffff);

        g.drawLine(Game.centerX - halfWidth, y-1, Game.centerX + halfWidth, y-1);

        this.drawText(g, x-halfWidth+1, y+1, text);
        
        // The last glyph left the clip on its own box, so it is reset again, or the lower rule
        // would be clipped away.
        Game.setClipToScreen(g);

        y += this.getLineHeight() + 1;

        g.drawLine(Game.centerX - halfWidth, y, Game.centerX + halfWidth, y);

        return y;
    }

    //////////////////////////////////////////////////////////////////////////////////

    public final int drawWrapped(Graphics g, int x, int y, String text, int width)
    {
        int spacesWide = 0;
        int startPos   = 0;
        int endPos     = 0;
        char tmpChar;

        String strLine;

        int lineCount = 0;
        int currentLine = y;

        // Width 40 with charWidth 8 allows 5 characters per line.
        spacesWide = width/this.charWidth;

        if (text.length() <= spacesWide)
        {
            this.drawTextCentered(g, x, y, text);
        }
        else
        {
            while (startPos < text.length())
            {
                // Breaks at the last space inside the window of spacesWide characters. A window
                // with no space is cut at its full length, splitting the word.
                endPos = startPos + spacesWide;

                for (int scan = startPos; scan < startPos + spacesWide; scan++)
                {
                    // Positions past the end count as spaces, so the final window breaks at its
                    // last position and takes all the text left.
                    if (scan >= text.length())
                        tmpChar = ' ';
                    else
                        tmpChar = text.charAt(scan);

                    if (tmpChar == ' ')
                        endPos = scan;
                }

                strLine = "";

                for (int index=startPos; index<endPos; index++)
                {
                    strLine = (index<text.length()) ? strLine + text.charAt(index) : strLine;
                }

                startPos = endPos;

                // The space the line broke at is skipped so the next line does not start with it.
                // For "ab cd ef" with 5 per line the lines are "ab", "cd" and "ef".
                if ((endPos<text.length()) && (text.charAt(endPos)) == ' ')
                    startPos++;

                currentLine = y + (lineHeight * lineCount);

                this.drawTextCentered(g, x, currentLine, strLine);

                lineCount++;
            }
        }

        // Gives the y just below the last line drawn; for the single-line case that is y +
        // lineHeight.
        return currentLine + lineHeight;
    }
}
