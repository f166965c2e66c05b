/*
 * Starts the game as a MIDlet: it creates the Game, initialises it, and runs a loop on its own
 * thread that updates and repaints about every 40 ms until destroyApp sets the exit flag. Platform
 * lifecycle calls map onto the game: startApp shows it and pauseApp opens its pause menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CannonFodder extends MIDlet implements Runnable
{
    public static Game game  = null;
    private static Display display = null;

    /**
     * Set by destroyApp on the lifecycle thread and read by the loop thread, hence volatile.
     */
    private volatile boolean exitCommanded;
    public CannonFodder()
    {
        Runtime.getRuntime().freeMemory();
        System.gc();

        CannonFodder.display = Display.getDisplay(this);
        CannonFodder.game    = new Game(this);

        // Must follow creating game, since initGame calls game.startGame.
        this.initGame();

        System.gc();

        // Started last, so the loop only ever sees a game that is already set up.
        new Thread(this).start();
    }

    public final void startApp()
    {
        display.setCurrent(game);
    }

    public final void pauseApp()
    {
        game.openPauseMenu();
    }

    public final void exitGame()
    {
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional)
    {
        exitCommanded = true;
        Display.getDisplay(this).setCurrent(null);
    }

    public final void initGame()
    {
        Game.initialise();
        Level.loadStartup();

        game.startGame();
    }

    public final void run()
    {
        long endTime;

        while (!exitCommanded)
        {
            long startTime = System.currentTimeMillis();

            // Any exception thrown by a frame is swallowed, so the loop goes on to the next frame.
            try
            {
                game.update();
                Game.repaintScreen();
            }
            catch(Exception e) {}

            int elapsed = (int)((endTime = System.currentTimeMillis()) - startTime);

            int waited = 0;
            int sleepTime;

            // Aim for a 40 ms frame
            if ((sleepTime = 40 - elapsed) > 0)
            {
                try
                {
                    Thread.yield();
                    Thread.sleep(sleepTime);
                }
                catch(Exception e) {}
            }
        }
    }
}
