/**
 * Sound controller base: load sounds, play a track by index, then release them.
 */
public abstract class AbstractController {

    protected static final byte[] delays = { 5, 35, 35, 25, 20, 30, 25, 25, 25 };

    public abstract void loadSounds();

    public abstract void play(int trackIndex);

    public abstract void release();
}
