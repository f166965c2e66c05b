import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayer extends AbstractController implements Runnable {

  private static boolean isNokia66 = false;
    private static Player[] players;
    private static Player currentPlayer = null;
    public static String platform = "";
    private static String[][] mimeTypes = {{"audio/amr", ".amr"}, {"audio/midi", ".mid"}};
    private static boolean preferAmr = false;
    int trackIndex;

    public AudioPlayer() {
        platform = System.getProperty("microedition.platform");
        // The property may be null, so the check guards against it.
        isNokia66 = platform != null && platform.startsWith("Nokia66");

    }

    public final void release() {
        if (currentPlayer != null) {
            try {
                currentPlayer.deallocate();
            } catch (Exception e) {
            }
            return;
        }
    }

    public final void run() {
        if (!Game.soundOn) {
            return;
        }
        Player player;
        // Out-of-range indexes and tracks whose player could not be built are skipped silently;
        // players must already be filled by loadSounds.
        if (trackIndex < 0 || trackIndex >= Level.soundNames.length || (player = players[trackIndex]) == null) {
            return;
        }
        // One request at a time changes the current player.
        synchronized (AudioPlayer.class) {
            try {
                // Replaying the track already current stops and rewinds it before starting
                // again; any other track first releases the current player through release.
                if (currentPlayer != null && currentPlayer == player) {
                    currentPlayer.stop();
                    currentPlayer.setMediaTime(0);
                } else {
                    release();
                }
            } catch (Exception ex) {
            }
            try {
                player.setLoopCount(1);
                player.start();
                currentPlayer = player;
            } catch (Exception e) {
            }
        }
    }

    public final void play(final int i) { /* Plays the given track on a separate thread */
        // Each call starts a new thread with its own request, so a quick second call leaves the
        // track of the first as it was.
        AudioPlayer request = new AudioPlayer();
        request.trackIndex = i;
        new Thread(request).start();
    }

    public final void loadSounds() {
        ByteArrayInputStream bais;
        byte soundBytes[] = null;
        int n = Level.soundNames.length;
        players = new Player[n];
        for (int i = 0; i < n; ++i) {
	/* The first three tracks are always MIDI */
	String extension = mimeTypes[1][1];
	String mimeType = mimeTypes[1][0];
	// Tracks from index 3 on use AMR only when preferAmr is set; otherwise every track loads the
	// ".mid" resource as MIDI.
	if (i >= 3) {
	    if (preferAmr) {
		extension = mimeTypes[0][1];
		mimeType = mimeTypes[0][0];
	    } else {
		extension = mimeTypes[1][1];
		mimeType = mimeTypes[1][0];
	    }
	}
            soundBytes = Level.getBytes(Level.soundNames[i] + extension);
            // A missing resource or a failed create/realize leaves players[i] null, so run ignores
            // that track.
            if (soundBytes != null) {
                bais = new ByteArrayInputStream(soundBytes);
                try {
                    Player player = Manager.createPlayer(bais, mimeType);
                    player.realize();
                    if (isNokia66) { /* On Nokia 66xx, make sure you prefetch */
                        player.prefetch();
                    }
                    players[i] = player;
                } catch (Exception e) {
                }
            }
        }
    }
}
