/*
 * Draws animation frames from images loaded in one of three ways, and the loader must match how
 * paint will be used. Type 1 sprites paint through paintGrid, which needs the uniform grid set by
 * loadSheet. Other types use paintFrame, which needs the short metadata read by loadSingle or
 * loadFrames. In that metadata, entry 0 is the frame count and entries 3 and 4 are an origin
 * subtracted from the draw point. From entry 5, each frame takes four shorts: x, y, width and
 * height within its image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Null until a load method runs, so release must not be called before a load.
     */
    private Image[] frames = null;
    public byte type = 0;
    public short[] meta;
    public int columns;
    public int frameWidth;
    public int frameHeight;

    public Sprite(byte type) {
        this.type = type;
    }

    public final void release() {
        for(int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        meta = null;
        System.gc();
    }

    public final boolean loadSingle(String filename) {
        this.frames = new Image[1];
        this.frames[0] = Level.loadImage(filename);
        if(this.frames[0] == null)
        	return false;
        // Replaces the last four characters with .met, so t.png reads t.met.
        this.meta = Level.getShorts(filename.substring(0, filename.length() - 4) + ".met");
        if(this.meta == null)
        	return false;
        return true;
    }

    public final boolean loadSheet(String filename, int width, int height) {
        try {
            this.frames = new Image[1];
            this.frames[0] = Level.loadImage(filename);
        } catch (Exception ex) {
            return false;
        }
        // A width of 0 treats the whole image as a single frame.
        if (width == 0) {
            width = this.frames[0].getWidth();
            height = this.frames[0].getHeight();
        }
        this.frameWidth = width;
        this.frameHeight = height;
        // Counts whole columns only: a 100-pixel-wide image with 32-pixel frames gives 3 columns
        // and leaves 4 pixels unused.
        this.columns = this.frames[0].getWidth() / this.frameWidth;
        return true;
    }

    public final boolean loadFrames(String filename, int count) {
        this.meta = Level.getShorts(filename + ".met");
        if(this.meta == null)
        	return false;
        this.frames = new Image[count];
        for (int i = 0; i < count; i++) {
            // Images are numbered from 0: name x with count 3 loads x0.png, x1.png and x2.png.
            this.frames[i] = Level.loadImage(filename + i + ".png");
        }
        return true;
    }

    public final int getFrameCount() {
        return this.meta[0];
    }

    public final void paint(Graphics g, int x, int y, int frame) {
        if (this.type == 1) {
            this.paintGrid(g, x, y, frame);
        } else {
            this.paintFrame(g, x, y, frame, (byte)0);
        }
    }

    public final void paintFrame(Graphics g, int x, int y, int frame, byte imageIndex) {
        x -= this.meta[3];  // shift by the frame's origin taken from the metadata
        y -= this.meta[4];
        // Frame 2 reads entries 13 to 16.
        int index = 5 + 4 * frame;
        int regionX = this.meta[index++];
        int regionY = this.meta[index++];
        int frameWidthLocal = this.meta[index++];
        int frameHeightLocal = this.meta[index];
        if (x > -frameWidthLocal && x < Game.screenWidth + frameWidthLocal 
                && y > -frameHeightLocal && y < Game.screenHeight + frameHeightLocal) {
            g.setClip(x, y, frameWidthLocal, frameHeightLocal);
            g.drawImage(this.frames[imageIndex], x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paintGrid(Graphics g, int x, int y, int frame) {
        // With 3 columns, frame 4 sits in column 1 of row 1.
        int regionX = this.frameWidth * (frame % this.columns);
        int regionY = this.frameHeight * (frame / this.columns);
        if (x > -this.frameWidth && x < Game.screenWidth + this.frameWidth 
                && y > -this.frameHeight && y < Game.screenHeight + this.frameHeight) {
            g.setClip(x, y, this.frameWidth, this.frameHeight);
            g.drawImage(this.frames[0], x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
