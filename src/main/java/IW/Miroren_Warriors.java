package IW;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Classe principale */
public class Miroren_Warriors extends MIDlet
{
    /** Instancie le jeu */
    private GameCanvas game = null; 	

    /** Appelé au lancement du programme ou après Pause */
    public void startApp()
    {
		// Only the first launch creates the canvas and starts its thread; a later call after a
		// pause reuses them and just shows the canvas again.
		if (game == null)
	    {
	    	// Instancie le Jeu
    		game = new GameCanvas(this);

		    if (game != null)
	    	{
		    	// Exécution du Thread
	    		game.startThread();
	    		
	    		// défini le display
	    		Display.getDisplay(this).setCurrent(game);
	    	}
	    }
	    else
	    {
	    	// Relance le jeu
	    	Display.getDisplay(this).setCurrent(game);
	    }
	}

    /** Appelé lors de la Pause */
    public void pauseApp()
    {
	    if (game != null)
	    {
	    	// Notifier le jeu
	    	game.pauseGame();
	    }

	    notifyPaused();
	}

    /** Appelé lors de la destruction */
    public void destroyApp(boolean unconditional)
    {
	    if (game != null)
	    {
	    	// Stop le thread du jeu
	    	game.stopThread();

	    	// détruit le jeu
			game = null;

			// Force le grabage collector
			System.gc();
	    }
	}

    /** Demande de Quitte le jeu */
    void quit()
    {
		// notifyDestroyed does not call destroyApp, so the thread is stopped here first.
		destroyApp(false);

		notifyDestroyed();
 	}
}
