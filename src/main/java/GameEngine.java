import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.Randomizer;
import game.util.TextWrapper;
import game.util.Tokenizer;

/**
 * Game engine.
 * Loads in level data used to parse and render level maps, sprites, collision, etc...
 *
 */

public final class GameEngine  implements Runnable  {
	/**
	 * False lets run() call tick(), true stops gameplay while a message or menu
	 * is up.
	 */
	public static boolean halted = true;
	public static boolean loading = true;
	/**
	 * Starts true so run() blocks in awaitUpdate() until the loader calls signalUpdate().
	 */
	public static boolean paused = true;
	public static int spriteCount = 1;
	public static Randomizer random;

	/** game screen reference */
	public static MainCanvas screen = null;


	/**
	 * Slots 0-39 hold code objects, 40-49 enemies and 50 the player, so the array needs at least
	 * 51 entries.
	 */
	public static AnimatedSprite[] sprites;

	public static GameStorage levels = new GameStorage();

	//wrapped lines of the current message
	public static Vector messages = null;

	//direction you are moving
	//0 = not moving
	//1 = up
	//2 = left
	//5 = right
	//6 = down
	public static int moveDir = 0;

	/**
	 * The raw code of a key with no game action, negative on release. The value -6 makes tick()
	 * toggle halted and open the in-game menu.
	 */
	public static int keyCode = 0;

	//current message index, capped at 500
	public static int messageIndex = 0;

	//current level area
	public static int currentLevel = 0;

	//delay between frames
	public static int sleepMs = 85;

	//number read from the first line of the last message
	public static int messageImage = 0;

	//when true the play field is blacked out instead of drawn
	public static boolean blackout = true;

	//skips the player movement for one tick
	public static boolean justMoved = false;

	//the code 3 bonus has been collected
	public static boolean bonusSeen = false;

	//set while a level is loading
	public static boolean busy = false;

	//hits the player can still take
	public static int health = 0;

	//health value last drawn
	public static int lastHealth = 0;

	//maximum of health
	public static int maxHealth = 0;


	//player cool down period from hitting a enemy
	public static int cooldown = 0;

	//hold for intersection testing
	public static int tempX = 0;
	public static int tempY = 0;

	//direction player is facing
	public static int facing = 0;
	public static int lastFacing = 0;

	//steps
	public static int step = 0;
	public static int lastStep = 0;


	//set by code 2, hides every enemy for one tick
	public static boolean flash = false;

	//enemy objects
	public static int[] kinds = new int[10];
	public static int[] states = new int[10];
	public static boolean[] hitWall = new boolean[10];

	//code objects
	public static int[] codes = new int[40];
	
	
	/**
	 * Shared by movePlayer and moveEnemies; only valid right after the findCollision call that set
	 * it.
	 */
	public static int hitIndex = 0;
	public static int hitCode = 0;
	

	//flag for redrawing the side panel
	public static boolean needRedraw = false;

	
	/**
	 * Initialize all of the classes we want to use then set Display state
	 * set up the sprite managers
	 */
	public final void setup()
	{

		random = new Randomizer();

		 //sets up the canvas drawing classes
		 screen.selectedIndex = 20;

		 
		 // Image slots used elsewhere: 7-12 panel art, 36 and up step digits, 65 the built floor
		 // buffer, 66 the floor tile.
		 AnimatedSprite.imageSet = new ImageSet( 77, "imgSet0" );

		 screen.selectedIndex += 20;

		//init the level data
		if ( levels.initData( screen ) == false )
			screen.quit();

		//set up the sprite array
		for( int i = 0; i < spriteCount; i++ )
		{
			// Every slot must be non-null because paint() draws each one and loadLevel hides each
			// one.
			sprites[ i ] = new AnimatedSprite( 0, 0, 0, 0);
		}

		screen.selectedIndex += 20;

		//sets the player offsets
		sprites[ 50 ].offsetX = 0;
		// Shifts the player sprite up 2 pixels; restartLevel also adds this to the player height.
		sprites[ 50 ].offsetY = -2;



		//cursor sprite
		screen.cursor =
			new AnimatedSprite( 0, 0,
								0, 0);

		screen.cursor.loopStart = 1;
		screen.cursor.lastFrame = 2;
		screen.cursor.frame = 1;
		screen.cursor.frameStep = 20;
		screen.cursor.height = AnimatedSprite.imageSet.images[
			screen.cursor.frame ].getHeight();
		screen.cursor.hidden = false;

		//scroll arrow sprite
		screen.scrollArrow =
			new AnimatedSprite( 92, 58,
								0, 0 );

		screen.scrollArrow.loopStart = 4;
		screen.scrollArrow.lastFrame = screen.scrollArrow.loopStart + 2;
		screen.scrollArrow.frame = screen.scrollArrow.loopStart;
		screen.scrollArrow.frameStep = 33;
		screen.scrollArrow.hidden = false;

		//create the sound player
		new SoundPlayer( 3, levels.getSavedVolume() );


	   //sets the frame delay
	   sleepMs = levels.getSavedSetting();



		screen.selectedIndex += 10;

		//set the state to the main menu
		screen.screenState = 0;
		screen.itemCount = 4;

		if ( screen.saveExists == true )
		{
			screen.selectedIndex = 1;
		}
		else
			screen.selectedIndex = 0;

		screen.repaint();
		screen.serviceRepaints();
		
		// Cleared only after the menu is painted and the sound player exists.
		loading = false;

		//get rid of the logo
		screen.logo = null;

		//play the opening music
		SoundPlayer.playSound( 2 );



	}

	/**
	 * Used for setting up restarting the current level after death
	 */
	public final void restartLevel()
	{
		if ( SoundPlayer.sounds[2] != null )
			SoundPlayer.sounds[2].stop();

		health = 3;
		maxHealth = 3;
		step = 0;
		cooldown = 0;

		// Places the player at 933,933.
		sprites[ 50 ].x = 933;
		sprites[ 50 ].y = 933;

		sprites[ 50 ].loopStart = 13;
		sprites[ 50 ].lastFrame = 14;
		sprites[ 50 ].frame = 13;

		sprites[ 50 ].width =
				AnimatedSprite.imageSet.images[  sprites[ 50 ].frame ].getWidth();

		sprites[ 50 ].height =
				AnimatedSprite.imageSet.images[ sprites[ 50 ].frame ].getHeight() +
				sprites[ 50 ].offsetY;

		facing = 3;
		lastFacing = 3;
		// Turns the frame range from facing 0 to facing 3.
		slideSprite( sprites[ 50 ], 0, 3);

		currentLevel = 0;

	}

	public final static void slideSprite( AnimatedSprite temp, int lastFacing, int facing )
	{
		int sliding = 0;

		//sets the correct sliding magnitude
		sliding = ( temp.lastFrame - temp.loopStart + 1 ) * ( facing - lastFacing );

		temp.loopStart += sliding;
		temp.lastFrame += sliding;
		temp.frame = temp.loopStart;

	}


	/**
	 * Used to see if you have next level to go to
	 */
	public final boolean advanceLevel()
	{
		int newLevel = 0;

		//pause the key handler
		screen.paused = true;

		//tries to load in the next area
		newLevel = levels.restoreProgress();

		// restoreProgress returns 0 when there is nothing to resume; otherwise currentLevel is set
		// one lower because loadLevel(1) adds one.
		if ( newLevel == 0 )
			return false;
		else
		{
			currentLevel = newLevel - 1;
			health = maxHealth;
		}

		//load the level built in the levels
		loadLevel( 1 );
		return true;

	}


	/**
	 * Loads a level
	 *
	 * @param idx - index to the level code
	 */
	public final void loadLevel( int idx )
	{

		int enemyIdx = 0;
		int codeIdx = 0;
		int spriteIdx = 0;

		//new area to load
		String area = null;

		//temp objects
		Tokenizer toke1 = null;
		String dataPoint = null;
		Tokenizer toke2 = null;

		//used to end the gameplay
		loading = true;
		busy = true;


		//clear any optimizations
		for( int i = 0; i < spriteCount; i++ )
			sprites[ i ].hidden = true;

		screen.wakeUp();

		// Index 1 starts a new level: it moves to the next image set and floor, resets hits and
		// the step count, and saves progress. Other indexes only load a sub-area of the current
		// level.
		if ( idx == 1 )
		{
			blackout = true;

			//increment the level index
			currentLevel++;

			//loads the next level
			AnimatedSprite.imageSet.load( "imgSet" + Integer.toString( currentLevel ));
			//draws the new background tiles
			drawTiles();


			health = maxHealth;
			step = 0;
			bonusSeen = false;

			facing = 3;
			slideSprite( sprites[ 50 ], lastFacing, 3 );
			lastFacing = 3;

			//loads the new background areas
			levels.loadArea( currentLevel );

			//save the current number of available levels
			if ( currentLevel > 1 )
				levels.saveGame( this, currentLevel );

		}
		else
			blackout = false;


			try
			{
				// Each record line is "type kind-or-code x y loopStart frameCount frameStep
				// offsetX offsetY w h". Any bad or short line throws and ends parsing, so later
				// lines are dropped without notice.
				area = new String( levels.areaStore.getRecord( idx ));

			//gives each line out in a tokenizer
			toke1 = new Tokenizer( area, "\n" );
				while ( toke1.hasMoreTokens() == true )
				{
					//get out the code data point
					dataPoint = toke1.nextToken().trim();

					//produce a second tokenizer to take apart the
					//specific item
					toke2 = new Tokenizer( dataPoint, " " );


						// Type 0 is an enemy; any other type is a code object.
						switch ( Integer.parseInt ( toke2.nextToken().trim() ) )
						{
							//if it is a enemy
							case 0:
								// More than 10 enemies overruns kinds[] and ends parsing in the
								// catch.
								kinds[ enemyIdx ] = Integer.parseInt( toke2.nextToken().trim() );
								//enemies use sprites 40 and up
								spriteIdx = enemyIdx + 40;

								enemyIdx++;
								break;


							//anything else is code
							default:
								//get the next code element
								codes[ codeIdx ] = Integer.parseInt( toke2.nextToken().trim() );


								// Codes of the form N*10000+c exist only while step is below N;
								// once kept, they act as plain code c.
								if ( codes[ codeIdx ] >= 10000 && codes[ codeIdx ] < 1000000 )
								{
									//skipped once the step count reaches code / 10000
									if ( codes[ codeIdx ] / 10000 <= step )
										continue;
									else
										codes[ codeIdx ] %= 10000;

								}
								//only one bonus
								else if ( codes[ codeIdx ] == 3 && bonusSeen == true )
									continue;


								spriteIdx = codeIdx;
								codeIdx++;
								break;


						}
						sprites[ spriteIdx ].x = Integer.parseInt( toke2.nextToken().trim() );
						sprites[ spriteIdx ].y = Integer.parseInt( toke2.nextToken().trim() );

						sprites[ spriteIdx ].loopStart = Integer.parseInt( toke2.nextToken().trim() );
						sprites[ spriteIdx ].lastFrame = sprites[ spriteIdx ].loopStart +
														Integer.parseInt( toke2.nextToken().trim() );

						sprites[ spriteIdx ].frame = sprites[ spriteIdx ].loopStart;

						sprites[ spriteIdx ].frameStep = Integer.parseInt( toke2.nextToken().trim() );
						sprites[ spriteIdx ].offsetX = Integer.parseInt( toke2.nextToken().trim() );
						sprites[ spriteIdx ].offsetY = Integer.parseInt( toke2.nextToken().trim() );


						// A negative start frame means no image, so the width and height fields
						// are taken as absolute sizes instead of adjustments to the image size.
						if ( sprites[ spriteIdx ].frame >= 0 )
						{
							sprites[ spriteIdx ].width =
									AnimatedSprite.imageSet.images[  sprites[ spriteIdx ].loopStart ].getWidth() +
									Integer.parseInt( toke2.nextToken().trim() );

							if (  sprites[ spriteIdx ].width < 0 )
								sprites[ spriteIdx ].width = 0;

							sprites[ spriteIdx ].height =
									AnimatedSprite.imageSet.images[ sprites[ spriteIdx ].loopStart ].getHeight() +
									Integer.parseInt( toke2.nextToken().trim() );

							if (  sprites[ spriteIdx ].height < 0 )
								sprites[ spriteIdx ].height = 0;
						}
						else
						{
							sprites[ spriteIdx ].width = Integer.parseInt( toke2.nextToken().trim() );
							sprites[ spriteIdx ].height = Integer.parseInt( toke2.nextToken().trim() );
						}


					}

				}
				catch( Exception e  )
				{
				}


				// Resets the player to the facing-0 frames so the slide below can place them for
				// the current facing.
				sprites[ 50 ].loopStart = 13;
				sprites[ 50 ].lastFrame = 14;
				sprites[ 50 ].frame = 13;




				//sliding the sprite
				slideSprite( sprites[ 50 ], 0, facing );

				sprites[ 50 ].hidden = false;


				for( int i = 0; i < enemyIdx; i++ )
				{
					sprites[ i + 40 ].collidable = true;
					sprites[ i + 40 ].hidden = false;

					states[ i ] = 0;
					hitWall[ i ] = false;
				}

				// Only the slots filled this load are shown; the rest stay hidden from the loop at
				// the top.
				for( int i = 0; i < codeIdx; i++ )
					sprites[ i ].hidden = false;


				keyCode = 0;
				moveDir = 0;

		justMoved = true;



		MainCanvas.gameHidden = false;

		//reset the frame count
		loading = false;
		// false starts tick() again after the load.
		halted = false;
		AnimatedSprite.animating = true;

		//return to game running
		busy = false;

		//update the game engine
		signalUpdate();


	}

	public final void drawTiles()
	{
		//draw buffer
		Graphics buffGraphics = null;


		//draw the background
		AnimatedSprite.imageSet.images[ 65 ] = null;

		// The buffer is square, width on each side, and is tiled with image 66.
		AnimatedSprite.imageSet.images[ 65 ] =
				Image.createImage(  screen.width,
									screen.width );

		buffGraphics = AnimatedSprite.imageSet.images[ 65 ].getGraphics();


		//sets the floor pattern
		for( int i = 0; i < screen.width; i += AnimatedSprite.imageSet.images[ 66 ].getWidth() )
		{
			for( int j = 0; j < screen.width; j += AnimatedSprite.imageSet.images[ 66 ].getHeight() )
			{
				buffGraphics.drawImage( AnimatedSprite.imageSet.images[ 66 ],
										i,
										j,
										Graphics.TOP | Graphics.LEFT  );
			}
		}

	}

    /**
     * Draws the side panel and the play field background.
     * @param c  The screen canvas.
     */
	public final void paintFrame( Graphics c )
	{
			if ( needRedraw == true )
				{
					c.setColor( 0, 0, 0 );
					c.fillRect( 0, 0, screen.width, screen.height );
					needRedraw = false;

					// Forces the hit bar and step icon to redraw over the fresh black fill.
					lastHealth = -1;
					lastStep = -1;


					c.drawImage( AnimatedSprite.imageSet.images[ 9 ], 1, 1, Graphics.TOP | Graphics.LEFT);
					c.drawImage( AnimatedSprite.imageSet.images[ 8 ], 1, 20, Graphics.TOP | Graphics.LEFT);
					c.drawImage( AnimatedSprite.imageSet.images[ 7 ], 4, 27, Graphics.TOP | Graphics.LEFT);


				}


				if ( health != lastHealth )
				{
					int loop = 0;

					for( loop = 0; loop < health; loop++ )
					{
						// Each hit icon is 4 pixels apart: filled ones up to health, empty ones
						// up to maxHealth.
						c.drawImage( AnimatedSprite.imageSet.images[ 11 ],
									 loop << 2, 8,
									 Graphics.TOP | Graphics.LEFT);
					}
					for( ; loop < maxHealth; loop++ )
					{
						c.drawImage( AnimatedSprite.imageSet.images[ 12 ],
									 loop << 2, 8,
									 Graphics.TOP | Graphics.LEFT);
					}
					//done!
					lastHealth = health;

				}

				//cover up the previous step count
				if ( step != lastStep )
				{
					//sets the step to the new number
					if ( step % 2 == 0 )
					{
						// Even steps black out the icon; odd step s shows image 36 + s/2, so step
						// 5 draws image 38.
						c.setColor( 0, 0, 0  );
						c.fillRect( 9, 30, 6, 6 );
					}
					else
						c.drawImage( AnimatedSprite.imageSet.images[ 36 + ( step >> 1 ) ], 9, 30,
										Graphics.TOP | Graphics.LEFT);

					lastStep = step;
				}

		//sets the clip to the playing area
		c.setClip( 31, 0, screen.width - 31, screen.height );
		c.clipRect( 31, 0, screen.width - 31, screen.height );

		if( blackout == false )
		{
			//draw the background
			c.drawImage( AnimatedSprite.imageSet.images[ 65 ], 32, 0, Graphics.TOP | Graphics.LEFT );
		}
		else
		{
			//fill in the background
			c.setColor( 0, 0, 0 );
			c.fillRect( 0, 0, screen.width, screen.height );

		}




	}

	/**
	 * Draws the overlay in the lower left corner and the white flash.
	 * @param c  The screen canvas.
	 */
	public final void paintOverlay( Graphics c )
	{
		// Overlay is drawn only while the map is shown and no menu is up.
		if ( blackout == false &&  screen.menuVisible == false  )
		{
			c.setClip( 0, screen.height - 10, 32, 10 );
			c.clipRect( 0, screen.height - 10, 32, 10 );
			c.drawImage( AnimatedSprite.imageSet.images[ 10 ], 0,
						 screen.height - 1,
						 Graphics.BOTTOM | Graphics.LEFT );
		}

		if ( flash == true )
		{
			c.setColor( 255, 255, 255 );
			c.fillRect( 0, 0, screen.width, screen.height );
		}


	}

	/**
	 * Generic collision function, called by the player or the enemies
	 *
	 * @param sprite - the sprite in question
	 * @param lowestIdx - used to not count collisions with self
	 * @param startIdx - start tracking collisions with
	 * @param endIdx - end tracking collisions with
	 *
	 * @returns index of the object you collided with, -1 if none
	 */
	public final int findCollision( AnimatedSprite sprite, int lowestIdx, int startIdx, int endIdx )
	{
		//tracks all of the enemies
		for ( int loop = startIdx; loop < endIdx; loop++ )
			if ( loop != lowestIdx &&
				 sprite.collidesWith( sprites[ loop ] ) &&
				 sprite.collidable == true )
			{
				return loop;
			}
		return -1;

	}

	public final void tick()
	{
		// With no hits left, waits one second, then shows message 7 instead of a game tick.
		if ( health == 0 )
		{
			try {
				Thread.sleep( 1000 );
				} catch ( Exception e ) { }

				// showMessage sets halted, so ticks stop until the message closes.
				this.showMessage( 7 );
			return;
		}
		
		//move the enemies
		this.moveEnemies();
		
		//flash is a one turn event right now, turn it off
			flash = false;
				
			//move the player
			this.movePlayer();
			
			
			switch( keyCode )
			{

				case -6:
					//put up the in-game menu
					halted = !halted;
					moveDir = 0;
					keyCode = 0;

					screen.screenState = 6;
					screen.itemCount = 4;
					screen.selectedIndex = 0;
					screen.menuVisible = true;

				break;
				
				
			}
			
			
	}
	
	/**
	 * Moves the player
	 *
	 */

	 public final void movePlayer()
	 {
		//Moves the sprites
		tempX = sprites[ 50 ].x;
		tempY = sprites[ 50 ].y;

		// justMoved skips one tick of input after a load or message so a held key does not move
		// the player at once.
		if ( justMoved == false )
		{
			needRedraw = true;

			// Each step is 3 pixels and advances the frame timer by 50.
			switch( moveDir )
			{
				case Canvas.UP:
					sprites[ 50 ].y -= 3;
					sprites[ 50 ].frameTimer += 50;
					facing = 0;
				break;

				case Canvas.LEFT:
					sprites[ 50 ].x -= 3;
					sprites[ 50 ].frameTimer += 50;
					facing = 2;
				break;


				case Canvas.RIGHT:
					sprites[ 50 ].x += 3;
					sprites[ 50 ].frameTimer += 50;
					facing = 1;
				break;

				case Canvas.DOWN:
					sprites[ 50 ].y += 3;
					sprites[ 50 ].frameTimer += 50;
					facing = 3;
				break;

			}

			//sliding the sprite
			if ( facing != lastFacing )
			{
				slideSprite( sprites[ 50 ], lastFacing, facing );
				lastFacing = facing;
			}
		}

		//enable the user movement
		justMoved = false;

		//the player blinks while the cooldown runs
		if ( cooldown > 0 )
		{
			// Toggling hidden each tick makes the player blink for the 12-tick cooldown.
			sprites[ 50 ].hidden = !sprites[ 50 ].hidden;
			cooldown--;
		}
		else
			sprites[ 50 ].hidden = false;

		//collide with the enemies
		if ( ( hitIndex = this.findCollision( sprites[ 50 ], -1, 40, 50 ) ) >= 0 && cooldown == 0 )
		{
			SoundPlayer.playSound( 1 );
			health--;
			cooldown = 12;

			if ( hitIndex > 50 )
				sprites[ hitIndex ].hidden = true;
			else
			{
				// Kinds 3 and 4 push the player 33 pixels down or left after a hit.
				switch ( kinds[ hitIndex - 40 ] )
				{
						case 3:
							sprites[ 50 ].y += 33;
							break;

						case 4:
							sprites[ 50 ].x -= 33;
							break;

				}
			}

		}

		//interact with the codes
		if ( ( hitIndex = this.findCollision( sprites[ 50 ], -1, 0, 40 ) ) >= 0 )
		{

			// The player is moved back to tempX/tempY after any code hit, so each branch sets
			// where it ends.
			hitCode = codes[ hitIndex ];

			//codes to load levels, the rest gives the new position
			if ( hitCode > 1000000 )
			{
				// Codes above 1000000 hold area*1000000 + x*1000 + y, so 2045120 loads area 2 and
				// puts the player at 45,120.
				this.loadLevel( hitCode / 1000000 );
				tempX = ( hitCode % 1000000 ) / 1000;
				tempY = ( hitCode % 1000 );
			}
			else if ( hitCode > 1000 )
			{
				SoundPlayer.playSound( 0 );

				// Codes 1001-1000000 set step to code%1000; odd steps show message 2 and even
				// steps message 3.
				step = hitCode % 1000;
				showMessage( 3 - step % 2 );

				sprites[ hitIndex ].hidden = true;

				tempX = sprites[ 50 ].x;
				tempY = sprites[ 50 ].y;
			}
			else if ( hitCode <= 100 && hitCode != 5 )
			{
				//codes for functions that don't display text
				switch( hitCode )
				{
					//only gets touched once while player is in one position
					case 0:
						tempX = sprites[ 50 ].x;
						tempY = sprites[ 50 ].y;
						break;

					//flash
					case 2:
						SoundPlayer.playSound( 0 );


						flash = true;
						sprites[ hitIndex ].hidden = true;
						needRedraw = true;


						tempX = sprites[ 50 ].x;
						tempY = sprites[ 50 ].y;

						break;

					//bonus
					case 3:
						SoundPlayer.playSound( 0 );

						bonusSeen = true;

						maxHealth++;
						health = maxHealth;

						sprites[ hitIndex ].hidden = true;
						tempX = sprites[ 50 ].x;
						tempY = sprites[ 50 ].y;
						break;

					case 4:
						blackout = true;
						sprites[ hitIndex].hidden = true;

						break;

				}

			}
			else
			{
				//codes for messages
				this.showMessage( hitCode );
				sprites[ hitIndex ].hidden = true;

				tempX = sprites[ 50 ].x;
				tempY = sprites[ 50 ].y;

			}

			sprites[ 50 ].x = tempX;
			sprites[ 50 ].y = tempY;

		}

	 }

	 /**
	 * Moves an enemy and does it's animation.
	 *
	 */
	public final void moveEnemy( int idx )
	{
			int enemyNum = -1;
			int newFacing = 0;

			enemyNum = idx - 40;

			//every enemy is hidden during a flash
			if ( flash == true )
			{
				sprites[ idx ].hidden = true;
				return;
			}

			switch( kinds[ enemyNum ] )
			{
				//random walk
				case 0:
					// Kind 0 walks 1 pixel in a random direction each tick, with no wall check
					// here.
					switch( random.nextBounded( 4 ) )
					{
						case 0:
							sprites[ idx ].y--;
							break;
						case 1:
							sprites[ idx ].x++;
							break;
						case 2:
							sprites[ idx ].x--;
							break;
						case 3:
							sprites[ idx ].y++;
							break;
					}
					break;

				//horizontal patrol
				case 1:

					switch ( states[ enemyNum ] )
						{
							//initialization
							case 0:
								states[ enemyNum ] = 1;
								break;

							case 1:
								// hitWall is set by moveEnemies when a wall was hit; patrols then
								// reverse.
								if ( hitWall[ enemyNum ] == true )
								{
									states[ enemyNum ] = 2;
									hitWall[ enemyNum ] = false;

								}
								else
									sprites[ idx ].x += 2;
								//right
								break;
							case 2:
								if ( hitWall[ enemyNum ] == true )
								{
									states[ enemyNum ] = 1;
									hitWall[ enemyNum ] = false;
								}
								else
									sprites[ idx ].x -= 2;
								//left
								break;

						}
					break;

				//vertical patrol
				case 2:
					switch ( states[ enemyNum ] )
						{
							//initialization
							case 0:
								states[ enemyNum ] = 1;
								break;

							case 1:
								if ( hitWall[ enemyNum ] == true )
								{
									states[ enemyNum ] = 2;
									hitWall[ enemyNum ] = false;
								}
								else
									sprites[ idx ].y += 2;
								//down
								break;
							case 2:
								if ( hitWall[ enemyNum ] == true )
								{
									states[ enemyNum ] = 1;
									hitWall[ enemyNum ] = false;
								}
								else
									sprites[ idx ].y -= 2;
								//up
								break;


						}

					break;

				//follows the player, horizontal first
				case 3:
					switch ( states[ enemyNum ] )
						{
							//initialization
							case 0:
								// Moving enemies store facing+1 in states, so 0 means not started;
								// 4 stands for facing 3.
								states[ enemyNum ] = 4;
								break;

							default:
								if ( sprites[ idx ].x > sprites[ 50 ].x )
								{
									sprites[ idx ].x--;
									newFacing = 2;
								}
								else if ( sprites[ idx ].x < sprites[ 50 ].x )
								{
									sprites[ idx ].x++;
									newFacing = 1;
								}
								else
								{
									if ( sprites[ idx ].y > sprites[ 50 ].y )
										newFacing = 0;
									else
										newFacing = 3;
								}

								if ( newFacing != states[ enemyNum ] - 1 )
								{
									slideSprite( sprites[ idx ], states[ enemyNum ] - 1, newFacing );
								}

								states[ enemyNum ] = newFacing + 1;

								break;

						}

					break;

				//follows the player, vertical first
				case 4:
					switch ( states[ enemyNum ] )
						{
							//initialization
							case 0:
								states[ enemyNum ] = 4;
								break;

							default:
								if ( sprites[ idx ].y > sprites[ 50 ].y )
								{
									sprites[ idx ].y--;
									newFacing = 0;
								}
								else if ( sprites[ idx ].y < sprites[ 50 ].y )
								{
									sprites[ idx ].y++;
									newFacing = 3;
								}
								else
								{
									if ( sprites[ idx ].x > sprites[ 50 ].x )
										newFacing = 2;
									else if ( sprites[ idx ].x < sprites[ 50 ].x )
										newFacing = 1;
									else
										newFacing = 3;

								}

								if ( newFacing != states[ enemyNum ] - 1 )
								{
									slideSprite( sprites[ idx ], states[ enemyNum ] - 1, newFacing );
								}

								states[ enemyNum ] = newFacing + 1;

								break;

						}

					break;

				//tracks the player diagonally, not collidable after the countdown
				case 5:
					// States count down from 10: above 4 the enemy follows the player on both
					// axes, from 4 to 1 it stands still, and at 0 it restarts and becomes
					// non-collidable.
					if ( states[ enemyNum ] > 4 )
					{
						//track
						if ( sprites[ idx ].x > sprites[ 50 ].x )
							sprites[ idx ].x--;
						else if ( sprites[ idx ].x < sprites[ 50 ].x )
							sprites[ idx ].x++;

						if ( sprites[ idx ].y > sprites[ 50 ].y )
							sprites[ idx ].y--;
						else if ( sprites[ idx ].y < sprites[ 50 ].y )
							sprites[ idx ].y++;

					}
					else if ( states[ enemyNum ] == 0 )
					{
						states[ enemyNum ] = 10;

						sprites[ idx ].collidable = false;
					}

					//countdown
					states[ enemyNum ]--;
					break;

				//drop back to the base kind
				case 9:
				case 13:
					// Kinds 9 and 13 fall through to the chase code as kinds 7 and 11.
					kinds[ enemyNum ] -= 2;
				//chases the player, horizontal first; kinds above 9 are faster
				case 6 :
				case 10 :
					int enemySpeed = 1;

					// Kinds above 9 move 3 pixels per tick, others 1.
					if ( kinds[ enemyNum ] > 9 )
						enemySpeed = 3;

					switch( states[ enemyNum ] )
						{
							//initialization
							case 0:
								states[ enemyNum ] = 4;
								break;

							default:
								if ( sprites[ idx ].x > sprites[ 50 ].x )
								{
									sprites[ idx ].x -= enemySpeed;
									newFacing = 2;
								}
								else if ( sprites[ idx ].x < sprites[ 50 ].x )
								{
									sprites[ idx ].x += enemySpeed;
									newFacing = 1;
								}
								else
								{
									if ( sprites[ idx ].y > sprites[ 50 ].y )
									{
										sprites[ idx ].y -= enemySpeed;
										newFacing = 0;
									}
									else
									{
										sprites[ idx ].y += enemySpeed;
										newFacing = 3;
									}
								}

								if ( kinds[ enemyNum ] == 6 || kinds[ enemyNum ] == 10 )
								{
									if ( newFacing != states[ enemyNum ] - 1 )
									{
										slideSprite( sprites[ idx ], states[ enemyNum ] - 1, newFacing );
										states[ enemyNum ] = newFacing + 1;
										break;
									}
								}
								break;

						}
					break;

				//drop back to the base kind
				case 8:
				case 12:
					// Kinds 8 and 12 drop back to 6 and 10, then fall through to the vertical
					// chase.
					kinds[ enemyNum ] -= 2;
				//chases the player, vertical first
				case 7 :
				case 11 :
					enemySpeed = 1;

					if ( kinds[ enemyNum ] > 9 )
						enemySpeed = 3;

					switch( states[ enemyNum ] )
						{
							//initialization
							case 0:
								states[ enemyNum ] = 4;
								break;

							default:
								if ( sprites[ idx ].y > sprites[ 50 ].y )
								{
									sprites[ idx ].y -= enemySpeed;
									newFacing = 0;
								}
								else if ( sprites[ idx ].y < sprites[ 50 ].y )
								{
									sprites[ idx ].y += enemySpeed;
									newFacing = 3;
								}
								else
								{
									if ( sprites[ idx ].x > sprites[ 50 ].x )
									{
										sprites[ idx ].x -= enemySpeed;
										newFacing = 2;
									}
									else
									{
										sprites[ idx ].x += enemySpeed;
										newFacing = 1;
									}

								}

								if ( kinds[ enemyNum ] == 7 || kinds[ enemyNum ] == 11 )
								{
									if ( newFacing != states[ enemyNum ] - 1 )
									{
										slideSprite( sprites[ idx ], states[ enemyNum ] - 1, newFacing );
										states[ enemyNum ] = newFacing + 1;
										break;
									}
								}

								break;

						}
						break;

				}


	}

	public final void moveEnemies()
	{
		//moving the enemies is easy
		for( int i = 40; i < 50; i++ )
		{

			//only move visible enemies
			if ( sprites[ i ].hidden == true )
				continue;

			//get the old enemy location
			tempX = sprites[ i ].x;
			tempY = sprites[ i ].y;

			moveEnemy( i );


			//collision testing
			if ( ( hitIndex = this.findCollision( sprites[ i ], -1, 0, 40 ) ) >= 0 )
			{
				hitCode = codes[ hitIndex ];

				// Step codes and area codes above 1000, and codes 1-3, stop enemies and raise
				// their wall flag.
				if ( hitCode > 1000 )
				{
					sprites[ i ].x = tempX;
					sprites[ i ].y = tempY;

					hitWall[ i - 40 ] = true;

				}
				else
				{
					//collision testing with codes
					switch( hitCode )
					{
						case 1:
						case 2:
						case 3:
							sprites[ i ].x = tempX;
							sprites[ i ].y = tempY;

							hitWall[ i - 40 ] = true;
							break;

					}
				}

				//these kinds switch to kind + 2 and move again
				if ( hitWall[ i - 40 ] == true )
				{
					switch( kinds[ i - 40 ] )
						{
						case 6 :
						case 7 :
						case 10 :
						case 11 :

							// Kinds 6, 7, 10 and 11 switch to the other axis order on a wall and
							// move once more from the original spot.
							kinds[ i - 40 ] += 2;

							this.moveEnemy( i );

							//again collision testing
							if ( ( hitIndex = this.findCollision( sprites[ i ], -1, 0, 40 ) ) >= 0 )
							{
								hitCode = codes[ hitIndex ];

								if ( hitCode > 1000 )
								{
									sprites[ i ].x = tempX;
									sprites[ i ].y = tempY;

									hitWall[ i - 40 ] = true;

								}
								else
								{
									//collision testing with codes
									switch( hitCode )
									{
										case 1:
										case 2:
										case 3:
											sprites[ i ].x = tempX;
											sprites[ i ].y = tempY;

											hitWall[ i - 40 ] = true;
											break;

									}
								}

							}
							break;

						}
				}

			}
		}

	}

	/**
	 * Shows a message
	 *
	 * @param msgIndex - code used to load the message
	 */
	public final void showMessage( int msgIndex )
	{
		Tokenizer loader = null;
		String line = null;


		// messageIndex stays at 500 or below.
		if ( msgIndex > 500 )
			messageIndex = 500;
		else
			messageIndex = msgIndex;


		loading = true;
		halted = true;
		justMoved = true;
		keyCode = 0;
		moveDir = 0;

		//grabs the message line
		line = levels.getText( msgIndex );

		//reads the number in front of the message
		int end = line.indexOf( "\n" ) - 1;
		// The first line holds a number that is saved to messageImage; end takes one character off
		// before the newline.
		messageImage = Integer.parseInt( line.substring( 0 , end ) );
		line = line.substring( line.indexOf( "\n" ) + 1 );

		//adds in the line for the current step to messages 2 and 3
		if ( messageIndex == 2 || messageIndex == 3 )
        {
			loader = new Tokenizer( levels.getText( 4 ), "\n" );

			// Picks line (step+1)/2 of text 4, so step 5 uses its third line.
			for( int loop = 1; loop < ( step + 1 ) >> 1; loop++ )
				loader.nextToken();

                line = line + " " + loader.nextToken().trim();

        }

		//replaces every @ with the key names
		int indexStart = line.indexOf( "@" );
		while ( indexStart > -1 )
		{
			// Each @ becomes the names of the up, down, left and right keys; the loop ends because
			// the new text has no @.
			line = line.substring( 0, indexStart) +
							screen.keyToName( Canvas.UP ) + ", " +
							screen.keyToName( Canvas.DOWN ) + ", " +
							screen.keyToName( Canvas.LEFT ) + ", " +
							screen.keyToName( Canvas.RIGHT ) +
							line.substring( indexStart + 1 );

			indexStart = line.indexOf( "@" );


		}
		//wrap the lines
		TextWrapper wrap =
				new TextWrapper( line,
						screen.width - 5,
						screen.font );

		messages = wrap.wrapLines();

		moveDir = 0;
		keyCode = 0;


		//display the messages
		screen.itemCount = messages.size();
		// State 3 shows the wrapped message lines as menu items.
		screen.screenState = 3;
		screen.selectedIndex = 0;
		screen.menuVisible = true;

		loading = false;


	}



	/**
	 * Constructs the game engine.
	 *
	 * @param numSprites - number of sprites used in the game engine
	 */
	public GameEngine( int numSprites )
	{
		//the full array for sprites
		if ( numSprites > 0 )
			spriteCount = numSprites;

		//create the sprite array
		sprites = new AnimatedSprite[ spriteCount ];
		for( int i = 0; i < spriteCount; i++ )
			sprites[ i ] = null;


	}

	/**
	 * sets the current canvas for the game engine to use
	 */
	public final void setScreen( MainCanvas c )
	{
		screen = c;
	}

	public final void paint( Graphics c )
	{
		//draw game engine stuff
		paintFrame( c );

		//draw sprites
		for( int i = 0; i < spriteCount; i++ )
			sprites[ i ].draw( c );

		//draw more game engine stuff
		paintOverlay( c );
		

	}

	//is called when the game must exit
	public final static void shutdown()
	{

		//first it ends all of its own internal threads
		screen.running = false;
		// The one-second wait gives the canvas loop time to stop before stores and images are
		// released.
		try { Thread.sleep( 1000 ); }
		catch ( Exception e ) {
		}

		levels.closeStores();

		AnimatedSprite.imageSet.unload();
		AnimatedSprite.imageSet = null;

	}

	/**
	 * Engine loop, runs until the canvas stops running.
	 */
	public final void run()
	{
		while( screen.running == true )
	   {
	   		//wait here until signalUpdate() is called
			if( paused == true )
				this.awaitUpdate();

			
			
			//game is running
			if( halted == false )
				this.tick();


			//displays in game menu
			if ( screen.menuVisible == true )
				screen.update();

			
			
			// sleepMs sets the frame rate; the saved setting replaces the 85 ms default in setup.
			try { Thread.sleep( sleepMs ); }
			catch( Exception e ) { }

		}

	}

	public final synchronized void awaitUpdate() {
		try {
			// Waits on the engine object until signalUpdate() clears paused.
			while( paused == true )
				wait();
		} catch (Exception e) {
		}
	}

	public final synchronized void signalUpdate() {
		try {
			// paused is set inside the lock so run() cannot miss the wakeup.
			paused = false;
			needRedraw = true;
			notify();
		} catch (Exception e) {
		}
	}




}
