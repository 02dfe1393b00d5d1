/**
 * Loads the game in a background thread.
 *
 */
final class GameLoader implements Runnable
{
	DVDMidlet owner;

	GameLoader( DVDMidlet ownerObject )
	{
		owner = ownerObject;
	}

	public final void run()
	{
		// 51 sprites cover code slots 0-39, enemies 40-49 and the player at 50.
		owner.engine = new GameEngine( 51 );
		owner.gameCanvas = new MainCanvas( owner, owner.engine );

		owner.display.setCurrent( owner.gameCanvas );
		owner.loadingScreen = null;

			//start the canvas thread
			owner.canvasThread = new Thread( owner.gameCanvas );
			// The canvas thread starts before setup() so it can show the loading progress kept in
			// selectedIndex.
			owner.canvasThread.start();

			//calls the engine initialization code
			owner.engine.setup();

			//starts the engine thread
			owner.engineThread = new Thread( owner.engine );
			owner.engineThread.start();

	// Wakes the canvas and engine only after both threads have started.
	owner.gameCanvas.wakeUp();
    owner.engine.signalUpdate();

	}


}
