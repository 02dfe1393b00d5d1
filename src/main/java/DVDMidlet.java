import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet main class.
 *
 * Loads the game code and sets up threads for the game and display engines.
 * Also intercepts to start, pause and destroy game activities.
 *
 */

public class DVDMidlet extends MIDlet {


    /** display of this midlet */
    public Display display;


	public LoadingScreen loadingScreen;
    public MainCanvas gameCanvas;

    /** GameEngine instance */
    public GameEngine engine;

    /** canvas thread reference */
    public Thread canvasThread;

    /** Engine thread reference */
    public Thread engineThread;
    public Thread loaderThread;

    public GameLoader loader;


        /**
         * Sets up threads for the game and GameEngine display.
         */
        public final void startApp(){

        // quit when the protect property is missing
        if (getAppProperty("protect") == null)
            destroyApp(true);
        
            // set display container
            display = Display.getDisplay( this );


			//set the code download to a background thread
			if ( display.getCurrent() == null )
			{
				// Set the screen to the loadingScreen.
				loadingScreen = new LoadingScreen();
				// The loading screen shows while GameLoader builds the engine and canvas on its
				// own thread, so startApp returns without blocking.
				display.setCurrent( loadingScreen );

				loader = new GameLoader( this );
				loaderThread = new Thread( loader );

				//loads the game in a background thread
				loaderThread.start();
				

			}
			else if ( gameCanvas != null )
			{

				// A non-null current display means this is a resume after pauseApp; once the loader
				// has built the canvas, only the sleeping threads need waking.
				gameCanvas.wakeUp();
				engine.signalUpdate();

			}

		}

        /**
         * Overrides standard method to pause canvas display and game engine threads.
         */

        public final void pauseApp(){
			//pause the key handler
		 	if ( gameCanvas != null )
		 		gameCanvas.paused = true;
			//pause the engine
			GameEngine.paused = true;
		}

        /**
         * Overriden method for closing midlet and cleaning up threads.
         */

        public final void destroyApp(boolean unconditional){
        
			// Static call that stops the canvas loop, waits a second, then closes the stores and
			// unloads the image set before the midlet reports itself destroyed.
			GameEngine.shutdown();

            // clean up display
   	        notifyDestroyed();


        }


}
