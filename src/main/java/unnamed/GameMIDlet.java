package unnamed;

import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the controller, and passes the phone's pause and resume to it. */
public class GameMIDlet extends MIDlet {
    Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            game.start();
        } else {
            game.resume();
        }
    }

    protected void pauseApp() {
        game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
