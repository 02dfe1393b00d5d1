/*
 * Draws the menu, text-page, options and logo screens over the game picture and turns phone keys
 * into shared GameEngine.moveDir and GameEngine.keyCode values. keyPressed and keyReleased only
 * record input; update() later reads those values, moves selectedIndex and calls activate(), which
 * dispatches on the current screen and item. run() is a repaint loop that sleeps
 * GameEngine.sleepMs between frames and blocks in waitForSignal() while paused. wakeUp() restarts
 * that loop and is called after each menu change. GameEngine.busy is set during activate() so key
 * events that arrive meanwhile are dropped.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the menus over the game and turns key events into
 * GameEngine.moveDir and keyCode values. Those values are then consumed in update().
 */
public final class MainCanvas extends FullCanvas implements Runnable {
    // State
    public int width = 0;
    public int height = 0;
    /**
     * Highlighted row of the current screen; on the text pages (screenState 3) it is instead the
     * index of the first visible message line.
     */
    public int selectedIndex = 0;
    /**
     * Set when leaving a menu: selectedIndex + 1 when a game starts, the old selection when
     * Options opens, and 1 when returning to the main menu from a message.
     */
    public int savedIndex = 0;
    /**
     * Row count used to wrap selectedIndex and to find the last item for the back key.
     */
    public int itemCount = 0;
    /**
     * Screen shown by drawScreen and encoded as the hundreds in activate's action code: 0 main
     * menu, 1 logo, 2 options, 3 text pages, 6 pause menu, 7 continue prompt.
     */
    public int screenState = 1;
    /**
     * Counts down once per update() on the text pages so a held direction scrolls one line every
     * few updates rather than every update.
     */
    public int repeatDelay = 0;
    public boolean menuVisible = true;
    public static boolean gameHidden = true;
    /**
     * Starts true, so run() blocks until the first wakeUp().
     */
    public boolean paused = true;
    public static boolean running = false;
    public boolean saveExists = false;
    
    // Engine and Graphics
    public DVDMidlet midlet = null;
    public GameEngine engine = null;
    public static Font font = Font.getDefaultFont();
    public Image logo = null;
    /**
     * Scratch holder for the message line being drawn on the text pages.
     */
    public String lineText = "";
    public static AnimatedSprite cursor = null;
    public static AnimatedSprite scrollArrow = null;

    /**
     * Paints only the overlay for screenState; screen values without a case (4, 5) draw nothing
     * here.
     */
    public final void drawScreen(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.clipRect(0, 0, this.width, this.height);

        switch (this.screenState) {
            case 0: // Main Menu
                g.drawImage(AnimatedSprite.imageSet.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                String item = "< ";
                // Main menu shows only the selected item between arrows; values outside 0 to 3
                // leave just "<  >".
                switch (this.selectedIndex) {
                    case 0: item += "New Game"; break;
                    case 1: item += "Continue"; break;
                    case 2: item += "Options"; break;
                    case 3: item += "Exit"; break;
                }
                g.drawString(item + " >", this.width >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                break;

            case 1: // Logo Screen
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.width, this.height);
                // Centres the logo: with a 128x128 screen and a 100x60 logo, x = 14 and y = 34.
                g.drawImage(this.logo, this.width - this.logo.getWidth() >> 1, this.height - this.logo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                break;

            case 2: // Options Menu
                g.drawImage(AnimatedSprite.imageSet.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                cursor.x = 4;
                // Centres the cursor on its text row: font height 14, cursor height 8 and
                // selectedIndex 1 give y = 2 + 3 + 14 = 19.
                this.cursor.y = 2 + (font.getHeight() - this.cursor.height >> 1) + font.getHeight() * this.selectedIndex;
                cursor.draw(g);
                g.setColor(0xFFFFFF);
                g.drawString("Volume: " + Integer.toString(SoundPlayer.volume) + "%", 16, 4, Graphics.TOP | Graphics.LEFT);
                // Shows speed relative to an 85 ms frame: sleepMs 85 displays 100% and 170
                // displays 50%.
                g.drawString("Speed: " + Integer.toString(8500 / GameEngine.sleepMs) + "%", 16, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("Done", 16, 4 + (font.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                break;

            case 3: // Scrolling text pages
                g.drawImage(AnimatedSprite.imageSet.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                if (GameEngine.messageImage >= 0) {
                    // messageImage is used directly as an image index, so it must be a valid slot in
                    // imageSet.images.
                    g.drawImage(AnimatedSprite.imageSet.images[GameEngine.messageImage], this.width - 1, 1, Graphics.TOP | Graphics.RIGHT);
                }
                g.setColor(0xFFFFFF);
                // Draws messages from selectedIndex downward, stopping once a row would start
                // below the screen.
                for (int i = this.selectedIndex; i < GameEngine.messages.size(); i++) {
                    int y = (i - this.selectedIndex) * font.getHeight();
                    if (y > this.height) break;
                    this.lineText = ((String) GameEngine.messages.elementAt(i)).trim();
                    if (!this.lineText.equals("\n")) {
                        g.drawString(this.lineText, 1, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;

            case 6: // Pause Menu
                g.drawImage(AnimatedSprite.imageSet.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                cursor.x = 4;
                this.cursor.y = 2 + (font.getHeight() - this.cursor.height >> 1) + font.getHeight() * this.selectedIndex;
                cursor.draw(g);
                g.setColor(0xFFFFFF);
                g.drawString("Continue", 16, 4, Graphics.TOP | Graphics.LEFT);
                g.drawString("Volume: " + Integer.toString(SoundPlayer.volume) + "%", 16, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("Speed: " + Integer.toString(8500 / GameEngine.sleepMs) + "%", 16, 4 + (font.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                g.drawString("Quit", 16, 4 + (font.getHeight() * 3), Graphics.TOP | Graphics.LEFT);
                break;

            case 7: // Continue prompt
                g.drawImage(AnimatedSprite.imageSet.images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                cursor.x = 4;
                // Offset by one row because row 0 holds the "Continue?" title, so selectedIndex 0
                // points at "Yes".
                this.cursor.y = 2 + (font.getHeight() - this.cursor.height >> 1) + font.getHeight() * (this.selectedIndex + 1);
                cursor.draw(g);
                g.setColor(0xFFFFFF);
                g.drawString("Continue?", 16, 4, Graphics.TOP | Graphics.LEFT);
                g.drawString("Yes", 16, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawString("No", 16, 4 + (font.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                break;
        }

        switch (screenState) {
            case 3: // Scroll Arrow
                // The arrow shows while more can be scrolled; update() stops DOWN at itemCount -
                // 4, so the arrow disappears when the last four lines are at the top.
                if (this.selectedIndex < itemCount - 4) {
                   scrollArrow.draw(g);
                }
                break;
        }
    }

    /**
     * Runs the action for an item; the screen number times 100 plus the item picks the case, so
     * the same item index means different actions on different screens.
     */
    public final void activate(int itemIndex, int currentScreen) {
        // Set first so keyPressed and keyReleased ignore input until the action finishes and busy
        // is cleared at the end or in a default branch.
        GameEngine.busy = true;
        // Example: Pause menu (6), item 2 gives 602, the speed toggle.
        int actionCode = itemIndex + currentScreen * 100;
        
        switch (actionCode) {
            case 0: // New game
                this.engine.restartLevel();
                this.engine.loadLevel(1);
                this.savedIndex = this.selectedIndex + 1;
                this.menuVisible = false;
                GameEngine.needRedraw = true;
                break;
                
            case 1: // Continue game
            case 700: // Continue prompt: Yes
                this.engine.restartLevel();
                if (this.engine.advanceLevel()) {
                   this.savedIndex = this.selectedIndex + 1;
                   this.menuVisible = false;
                   GameEngine.needRedraw = true;
                } else {
                   this.engine.showMessage(6);
                }
                break;
                
            case 2: // Options (from Main Menu)
                if (SoundPlayer.sounds[2] != null) {
                    SoundPlayer.sounds[2].stop();
                }
                this.savedIndex = this.selectedIndex;
                this.screenState = 2;
                this.itemCount = 3;
                this.selectedIndex = 0;
                break;
                
            case 3: // Exit
                this.engine.showMessage(1);
                break;
                
            case 200: // Options: Volume
            case 601: // Pause: Volume
                // Steps volume by 50 and wraps: 200 goes to 250, then 250 goes to 0.
                SoundPlayer.setVolume(((SoundPlayer.volume + 50) % 300));
                break;
                
            case 201: // Options: Speed
            case 602: // Pause: Speed
                // Toggles between two speeds: 85 becomes 170 and 170 becomes 85.
                GameEngine.sleepMs = (GameEngine.sleepMs % 170) + 85;
                break;

            // Falls through into the Options Done case after hiding the game, so quitting also
            // saves and returns to the main menu.
            case 603: // Pause: Quit
            case 701: // Continue prompt: No
                gameHidden = true;
            case 202: // Options: Done
                GameEngine.levels.saveGame(this.engine, 0);
                this.screenState = 0; // Return to main menu
                this.itemCount = 4;
                // Coming back from Options highlights Options (2); leaving a game highlights
                // Continue (1).
                this.selectedIndex = actionCode == 202 ? 2 : 1;
                SoundPlayer.playSound(2);
                break;
                
            case 600: // Pause: Continue
                AnimatedSprite.animating = true;
                this.menuVisible = false;
                GameEngine.needRedraw = true;
                GameEngine.halted = false;
                this.engine.signalUpdate();
                break;
                
            // Any code not listed, such as Select on the text pages, is handled according to the
            // engine's current messageIndex. Each branch clears busy itself before returning early.
            default:
                // Text pages and any other unmatched code arrive here, so Select on a message acts
                // on which message is showing; messageIndex 1 exits the application.
                switch (GameEngine.messageIndex) {
                    case 1:
                        this.quit();
                        this.wakeUp();
                        GameEngine.busy = false;
                        return;
                    case 6:
                    case 500:
                        this.savedIndex = 1;
                        this.screenState = 0;
                        this.itemCount = 4;
                        this.selectedIndex = this.savedIndex;
                        gameHidden = true;
                        SoundPlayer.playSound(2);
                        this.wakeUp();
                        GameEngine.busy = false;
                        return;
                    case 7:
                        this.screenState = 7;
                        this.itemCount = 2;
                        this.selectedIndex = 0;
                        this.wakeUp();
                        GameEngine.busy = false;
                        return;
                    default:
                        this.menuVisible = false;
                        GameEngine.halted = false;
                        this.wakeUp();
                        GameEngine.busy = false;
                        return;
                }
        }
        this.wakeUp();
        GameEngine.busy = false;
    }

    /**
     * Consumes the input recorded by the key handlers: soft keys first, then the direction or fire
     * in GameEngine.moveDir. Values are cleared after use so each press acts once, except
     * scrolling on the text pages.
     */
    public final void update() {
        switch (this.screenState) {
            case 3: // Scrolling text pages
                // Runs before the movement switch so the countdown reaches zero and allows the
                // next scroll step.
                if (this.repeatDelay > 0) this.repeatDelay--;
                break;
        }

        // On key press keyCode holds the raw key code, so the negative soft-key codes -6 and -7
        // are handled here.
        switch (GameEngine.keyCode) {
            case -6: // Soft key: select
                // The left soft key acts exactly like fire; the movement switch below then
                // activates the selected item.
                GameEngine.moveDir = FIRE;
                GameEngine.keyCode = 0;
                break;
                
            case -7: // Soft key: back
                switch (this.screenState) {
                    case 2: // Options
                    case 7: // Continue prompt
                        // Back on Options or the prompt picks the last row (Done or No) and runs
                        // it at once.
                        this.selectedIndex = this.itemCount - 1;
                        this.activate(this.selectedIndex, this.screenState);
                        break;
                    case 3: // Scrolling text pages
                    case 6: // Pause Menu
                        this.activate(0, this.screenState);
                        break;
                    default:
                        // On other screens back only moves the highlight to the last row (Exit on
                        // the main menu) without activating it.
                        this.selectedIndex = this.itemCount - 1;
                        this.wakeUp();
                }
                GameEngine.moveDir = 0;
                GameEngine.keyCode = 0;
                break;
        }

        switch (GameEngine.moveDir) {
            case UP:
            case LEFT:
                // On the text pages the top line is a hard stop rather than a wrap.
                if ((this.screenState != 3 || this.selectedIndex != 0) && this.repeatDelay == 0) {
                    // Wraps upward: with 4 items, index 0 becomes 3.
                    this.selectedIndex = (this.selectedIndex + this.itemCount - 1) % this.itemCount;
                    this.wakeUp();
                    if (this.screenState == 3) this.repeatDelay = 2;
                }
                // Menus clear the direction so one press moves one row; the text pages keep it so
                // a held key keeps scrolling until keyReleased replaces it with a negative value
                // that matches no case.
                if (this.screenState != 3) {
                    GameEngine.moveDir = 0;
                    GameEngine.keyCode = 0;
                    return;
                }
                break;
            case RIGHT:
            case DOWN:
                // On the text pages scrolling stops with four lines left, matching the scroll
                // arrow test in drawScreen.
                if ((this.screenState != 3 || this.selectedIndex < this.itemCount - 4) && this.repeatDelay == 0) {
                    this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
                    this.wakeUp();
                    if (this.screenState == 3) this.repeatDelay = 2;
                }
                if (this.screenState != 3) {
                    GameEngine.moveDir = 0;
                    GameEngine.keyCode = 0;
                    return;
                }
                break;
            case FIRE:
                this.activate(this.selectedIndex, this.screenState);
                GameEngine.moveDir = 0;
                GameEngine.keyCode = 0;
                return;
        }
    }

    /**
     * Registers this canvas with the engine; if Logo.png can't be loaded, logo stays null.
     */
    public MainCanvas(DVDMidlet midlet, GameEngine engine) {
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.midlet = midlet;
        this.engine = engine;
        this.engine.setScreen(this);
        try {
            this.logo = Image.createImage("/Logo.png");
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Layers the picture: game first, menu overlay on top, and the loading screen over everything.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.clipRect(0, 0, this.width, this.height);
        g.setFont(font);
        
        if (!gameHidden) {
            this.engine.paint(g);
        }
        
        if (this.menuVisible) {
            drawScreen(g);
        }
        
        if (GameEngine.loading) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.width, this.height);
            g.setColor(255, 255, 255);
            g.drawString("Loading...", this.width, this.height - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Records a press for update(); directions go to moveDir, fire and GAME_A to GAME_D all count
     * as FIRE, and other keys are stored raw in keyCode with moveDir cleared.
     */
    public final void keyPressed(int keyCode) {
        if (GameEngine.busy) return;
        switch (this.getGameAction(keyCode)) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
                GameEngine.moveDir = this.getGameAction(keyCode);
                GameEngine.keyCode = 0;
                break;
            case FIRE:
            case GAME_A:
            case GAME_B:
            case GAME_C:
            case GAME_D:
                GameEngine.moveDir = FIRE;
                GameEngine.keyCode = 0;
                break;
            default:
                GameEngine.moveDir = 0;
                // Raw codes include the negative soft-key codes that update() checks for.
                GameEngine.keyCode = keyCode;
        }
    }

    /**
     * Resetting repeatDelay lets the next press scroll immediately.
     */
    public final void keyReleased(int keyCode) {
        if (GameEngine.busy) return;
        this.repeatDelay = 0;
        switch (this.getGameAction(keyCode)) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
            case FIRE:
            case GAME_A:
            case GAME_B:
            case GAME_C:
            case GAME_D:
                // A release is recorded as the negated game action, which matches no case in
                // update(), so held scrolling stops.
                GameEngine.moveDir = -this.getGameAction(keyCode);
                GameEngine.keyCode = 0;
                break;
            default:
                GameEngine.moveDir = 0;
                // Negating keeps a released soft key from matching -6 or -7 in update().
                GameEngine.keyCode = -keyCode;
        }
    }

    public final void quit() {
        this.midlet.destroyApp(true);
    }

    /**
     * Repaint loop for the canvas thread; it repaints every GameEngine.sleepMs milliseconds and
     * parks in waitForSignal() whenever paused is set.
     */
    public final void run() {
        running = true;
        while (running) {
            if (this.paused) {
                waitForSignal();
            }
            this.repaint();
            try {
                Thread.sleep(GameEngine.sleepMs);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Called when the canvas is hidden; the loop blocks on its next pass until showNotify or
     * another wakeUp().
     */
    public final void hideNotify() {
        this.paused = true;
        GameEngine.paused = true;
    }

    public final void showNotify() {
        this.wakeUp();
        this.engine.signalUpdate();
    }

    /**
     * Loops on the flag so the thread goes back to waiting if it wakes while paused is still true;
     * wait() needs the lock held, which synchronized provides.
     */
    public final synchronized void waitForSignal() {
        try {
            while (this.paused) {
                this.wait();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Clears paused under the same lock and wakes the waiting repaint thread.
     */
    public final synchronized void wakeUp() {
        try {
            this.paused = false;
            this.notify();
        } catch (Exception ex) {
            // ignore
        }
    }
    
    /**
     * Names the key for a game action; it returns an empty string for other actions with no digit,
     * star or pound key.
     */
    public final String keyToName(int gameAction) {
        String s = "";
        // A digit, * or # key mapped to the game action is named by its character. Other keys fall
        // back to game-action names.
        switch (this.getKeyCode(gameAction)) {
            case KEY_NUM0: s = "0"; break;
            case KEY_NUM1: s = "1"; break;
            case KEY_NUM2: s = "2"; break;
            case KEY_NUM3: s = "3"; break;
            case KEY_NUM4: s = "4"; break;
            case KEY_NUM5: s = "5"; break;
            case KEY_NUM6: s = "6"; break;
            case KEY_NUM7: s = "7"; break;
            case KEY_NUM8: s = "8"; break;
            case KEY_NUM9: s = "9"; break;
            case KEY_STAR: s = "*"; break;
            case KEY_POUND: s = "#"; break;
            default:
                switch (gameAction) {
                    case LEFT: s = "left"; break;
                    case RIGHT: s = "right"; break;
                    case UP: s = "up"; break;
                    case DOWN: s = "down"; break;
                    case FIRE: s = "selection"; break;
                }
        }
        return s;
    }
}
