package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The controller: shows one screen at a time, runs its update and painting at its frame
 * interval, and on a hand-over shows the screen that GameData.nextScreen names.
 */
public class Game implements Runnable {
    public MIDlet midlet;
    public Utils screen;
    /**
     * Written by the lifecycle calls and read by the loop, on different threads.
     */
    private volatile boolean paused;
    private volatile Thread thread;

    public Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    public final void start() {
        show(new GameCanvas());
        thread = new Thread(this);
        thread.start();
    }

    public final void show(Utils next) {
        screen = next;
        // The screen knows its controller before it is shown and entered.
        next.game = this;
        Display.getDisplay(midlet).setCurrent(next);
        next.enter(new Event());
    }

    public final void run() {
        // The loop ends once stop clears thread, after the frame under way.
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (!paused) {
                step();
            }
            // With an interval of 50 ms and a frame of 30 ms the loop sleeps 20 ms; a frame over
            // its interval still sleeps 1 ms.
            long wait = screen.getFrameInterval() - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame of the current screen, then the hand-over it asked for. */
    public final void step() {
        // The screen that ran this frame is the one whose hand-over is checked, even though show
        // replaces screen.
        Utils current = screen;
        if (current.tick()) {
            current.repaint();
            current.serviceRepaints();
        }
        if (!current.sceneChangeRequested) {
            return;
        }
        // Each hand-over builds a new screen, whose request flag starts false.
        switch (GameData.nextScreen) {
            case 0:
                show(new GameCanvas());
                break;
            case 1:
                show(new MapScene(""));
                break;
            // Any other value ends the loop and the MIDlet.
            default:
                stop();
                midlet.notifyDestroyed();
                break;
        }
    }

    /** Ends the loop and the music. */
    public final void stop() {
        thread = null;
        Utils.stopMusic();
    }

    public final void pause() {
        paused = true;
        screen.onPause();
    }

    public final void resume() {
        screen.onResume();
        paused = false;
    }
}
