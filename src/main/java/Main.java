/*
 * Entry-point MIDlet that runs the game on one GameCanvas. startApp builds the canvas, makes it
 * the current display and starts its intro thread. destroyApp stops the music player, stores the
 * settings if they were marked changed, and then ends the MIDlet. currentMidlet is assigned before
 * the canvas is constructed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class Main
        extends MIDlet
{
    /** текущий мидлет */
    public static Main currentMidlet = null;

    /** игровой экран */
    private GameCanvas gameCanvas = null;

    public void startApp()
    {
        // startApp is called again after every pause; returning once the canvas exists keeps a
        // single canvas and a single intro thread.
        if(gameCanvas != null)
            return;
        currentMidlet = this;
        gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);
        gameCanvas.startIntroThread();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        if(GameCanvas.musicPlayer != null)
            try
            {
                GameCanvas.musicPlayer.stop();
            }
            catch(MediaException exception)
            {
                exception.printStackTrace();
            }
        // Settings are written only when flagged as changed, so quitting without changes leaves
        // the stored record as it was.
        if(GameCanvas.settingsChanged)
            GameCanvas.saveSettings();
        notifyDestroyed();
    }
}
