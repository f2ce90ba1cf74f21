/*
 * Runs the game: startApp builds the GameView once and starts a thread that calls update and
 * render under this object's lock. The thread then flushes the screen and sleeps out the rest of
 * each 100 ms. Pausing, resuming and anything that changes scenes from another thread take the
 * same lock, so they wait for the current frame to finish. Sound and loader state are static and
 * shared by the whole MIDlet.
 */
package com.meantime.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;
import unnamed.GameView;

/**
 * The MIDlet: creates the canvas, shows it, requests the splash scene and runs the game loop at
 * ten updates a second, which is the rate the race clock counts in.
 */
public class MIDletController extends MIDlet implements Runnable
{
    /**
     * Set by the constructor, so getInstance returns the most recently created MIDlet and is null
     * before one exists.
     */
    private static MIDletController instance;
    private static final SoundPlayer soundPlayer = new SoundPlayer();
    private static final Loader loader = new Loader();
    public GameView canvas;
    /**
     * Volatile because destroyApp clears it from other threads while the loop thread reads it at
     * the top of each pass.
     */
    private volatile boolean running;
    private boolean paused;
    /**
     * Becomes true after the first update; until then pauseGame and resumeGame do nothing.
     */
    private boolean sceneReady;
    /**
     * Frames rendered during the last measured window of at least one second.
     */
    private int fps;

    public MIDletController()
    {
        instance = this;
    }

    public static MIDletController getInstance()
    {
        return instance;
    }

    public static SoundPlayer getSoundPlayer()
    {
        return soundPlayer;
    }

    public static Loader getLoader()
    {
        return loader;
    }

    protected void startApp()
    {
        // A later startApp, after pauseApp, resumes the existing canvas instead of building a
        // second one.
        if (canvas != null)
        {
            resumeGame();
            return;
        }
        // Set before the GameView is constructed so that a quit() during construction clears it
        // and the check below stops the start.
        running = true;
        canvas = new GameView();
        // GameView quits the MIDlet when the language file cannot be read.
        if (!running)
            return;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.requestScene(0, 0, -1);
        new Thread(this).start();
    }

    protected void pauseApp()
    {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        soundPlayer.stopAll();
    }

    public void run()
    {
        long second = System.currentTimeMillis();
        int frames = 0;
        while (running)
        {
            long start = System.currentTimeMillis();
            // Same monitor as pauseGame, resumeGame and ReportClient's scene change, so none of
            // them lands in the middle of update and render.
            synchronized (this)
            {
                if (!paused)
                {
                    canvas.update();
                    sceneReady = true;
                    canvas.render();
                    frames++;
                }
            }
            // Runs outside the lock and also while paused, so the last rendered frame is still
            // flushed.
            canvas.flushGraphics();
            if (start - second >= 1000)
            {
                fps = frames;
                frames = 0;
                second = start;
            }
            // Keeps a 100 ms period: an update and render that take 30 ms sleep 70 ms, and one
            // that takes 120 ms sleeps only 1 ms. Late frames are not made up.
            long wait = 100 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public int getFps()
    {
        return fps;
    }

    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public synchronized void pauseGame()
    {
        // Before the first frame there is no scene to pause, so the call is ignored.
        if (sceneReady)
        {
            paused = true;
            canvas.pauseScene();
        }
    }

    public synchronized void resumeGame()
    {
        if (sceneReady)
        {
            canvas.resumeScene();
            paused = false;
        }
    }

    /**
     * Plays the sound resources /sound<id>.wav while sound is on.
     */
    public static final class SoundPlayer
    {
        /**
         * One cached Player per sound id, so ids run from 0 to 3; any other id throws inside the
         * try and is only printed.
         */
        private final Player[] players = new Player[4];

        public void play(int id)
        {
            if (!GameUtil.isSoundOn())
                return;
            try
            {
                if (players[id] == null)
                    players[id] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
                players[id].start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public void stopAll()
        {
            for (int i = 0; i < players.length; i++)
            {
                // Each stop is caught separately so a failing player does not keep the rest
                // playing.
                try
                {
                    if (players[i] != null)
                        players[i].stop();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records the loading state that the intro reports once it has loaded.
     */
    public static final class Loader
    {
        public int state;

        public void setState(int state)
        {
            this.state = state;
        }
    }
}
