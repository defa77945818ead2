/*
 * Runs a side-scrolling skateboard-style game on a full-screen canvas. Each paint call advances
 * one step of a state machine: startup and posters, a data-driven menu, a level loaded in stages
 * behind a progress bar, the play loop, and end-of-round saving. Key callbacks only set bits in
 * keyState, which the state handlers poll and clear. During play, collectVisible, updateObjects
 * and movePlayer share the drawOrder list, the probe fields and blockingObject/blockingType. The
 * frame is then drawn as a parallax background, a ring-buffered tile layer, depth-sorted objects,
 * the HUD and the dialog chosen by menuState. Settings and six name/score/level slots live in a
 * 63-byte array that is read from and written to a record store.
 */
package THUG;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Helper methods hand results back through fields instead of return values, so a caller must read
 * them right after the call: screenX/screenY from the projection helpers, the hit* box from
 * computeBounds, imageWidth/imageHeight from loadImagePixels, and textX/textY/textWidth/textHeight
 * from drawCenteredText.
 */
public class Screen extends FullCanvas {
    // ---------------------------------------------------------------- game states
    public static final int RUN = 40;
    /**
     * Values of state that paint switches on; TIMEOVER, DEFEAT and WIN each free the level and
     * return to the menu or to loading within one call.
     */
    public static final int TIMEOVER = 60;
    public static final int DEFEAT = 70;
    public static final int WIN = 50; // next level
    /**
     * Loading starts here; paint raises state by one per call through 31 to 35, loading one
     * resource per step, then jumps to RUN.
     */
    public static final int NEXTLEVEL = 30;
    /**
     * The menu occupies INTRO, INTRO + 1 and INTRO + 2; states 0 to 3 below it are the one-time
     * setup and the two posters.
     */
    public static final int INTRO = 10; // main menu

    // ---------------------------------------------------------------- main
    public Main app; // parent Midlet obj
    /**
     * Changed only inside paint and handleGameKeys; setting it back to 0 from the menu replays
     * setup and the posters.
     */
    public int state = 0; // state of game
    public int frameCounter = 0; // counting frames
    public Random random; // random generator

    // ---------------------------------------------------------------- game values
    public int menuState = 0; // 0=game, 1=pause, 2=quit dialog, 4=time over, 8=round won, 16=game won
    public static final int RUNMENU = 0;
    public static final int PAUSEMENU = 1;
    public static final int QUITMENU = 2;
    public static final int ENDGAME = 4;
    /**
     * The game-won dialog has no named constant and is compared as the literal 16 in paint and
     * handleGameKeys.
     */
    public static final int WINROUND = 8;

    /**
     * Save image of 63 bytes: bytes 0 to 3 hold sound, music, vibration and light settings, then
     * six 8-byte slots start at byte 4, each with a 3-letter name at +0, a 24-bit little-endian
     * score at +3 and a level byte at +7; slot 0 holds the current game.
     */
    public byte[] saveData;
    /**
     * Settings read from saveData in the constructor; getMenuValue returns them and setMenuValue
     * writes them back to the save bytes.
     */
    public int soundLevel;
    public int musicVolume;

    public int lightLevel;
    public int vibraLevel;
    public int soundOn;
    public int maxLevel;

    /**
     * Decremented by collectCoin; movePlayer reports the round won once it is zero or below while
     * the player rides on free ground.
     */
    public int coinsLeft; // counts coins when the level loads
    /**
     * Frame numbers compared with frameCounter in drawHud; a message stays visible while its
     * expiry is larger than the current frame, 40 frames after it is set.
     */
    public int messageExpire; // frame when coins message disappears
    public int hintExpire;

    // ---------------------------------------------------------------- texts
    public String labelPlayer;
    public String labelLevel;
    public String labelScore;
    public String textHeader;
    public String pauseTitle;
    public String quitTitle;
    public String quitYes;
    public String quitNo;
    public String timeOverText;
    public String roundWonTitle;
    public String gameWonLine1;
    public String gameWonLine2;
    public String gameWonLine3;
    public String gameWonLine4;
    public String coinsLeftText;
    public String hintSource;
    /**
     * Reused buffers for the coin count message and the trick hint, cleared and refilled instead
     * of reallocated each time.
     */
    public StringBuffer messageText;
    public StringBuffer hintText;

    // ---------------------------------------------------------------- time
    public long deadlineMillis; // millis when time runs out
    /**
     * deadlineMillis is the wall-clock end of the round, or of a poster; remainingMillis is
     * captured when a dialog opens, and the dialog draw methods set deadlineMillis to now plus
     * this value each frame so the countdown stands still while the dialog shows.
     */
    public long remainingMillis;

    // ---------------------------------------------------------------- graphics
    public DirectGraphics directGraphics;
    /**
     * Output of projectToMap, mapToScreen, projectToScreen, objectToScreen and objectToMap;
     * callers read both fields right after the call.
     */
    public int screenX; // object coords on screen
    public int screenY;
    /**
     * Axis-aligned box written by computeBounds and tested by insideBounds; hitFront is the larger
     * z and hitBack the smaller, because the depth extent is subtracted from the front.
     */
    public int hitLeft;
    public int hitRight;
    public int hitTop;
    public int hitBottom;
    public int hitFront;
    public int hitBack;
    /**
     * Geometry of the last string drawn by drawCenteredText; buildMenu stores it as the rectangle
     * of a menu item.
     */
    public int textX;
    public int textY;
    public int textHeight;
    public int textWidth;

    public int canvasWidth;
    public int canvasHeight; // device screen dimensions
    public int colorCount; // number of colors
    // ---------------------------------------------------------------- viewport params.
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public int viewLeft; // position of screen viewport
    public int viewWidth;
    public int viewHeight; // dimensions of screen viewport
    public int centerX;
    public int centerY; // the center of device screen
    public int imageWidth;
    public int imageHeight; // dimensions of loaded image
    /**
     * Top-left of the viewport in map pixels, kept inside the map by initScroll and scrollTo.
     */
    public int scrollX;
    public int scrollY; // the position of scrolling
    public int tileColumns;
    public int tileRows; // no of columns and rows
    /**
     * The tile buffer is a ring: map pixel (x, y) lives at buffer position (x mod bufferWidth, y
     * mod bufferHeight).
     */
    public int bufferWidth;
    public int bufferHeight; // tiles buffer dimensions
    /**
     * With 17 tile columns these are 136 and 1088, the steps copyTileBlock uses to move down one
     * pixel row and one tile row.
     */
    public int pixelRowStride; // pixels in one row of the screen buffer
    public int tileRowStride; // pixels in one row of tiles of the screen buffer
    public int mapWidth;
    public int mapHeight; // map measured in pixels

    /**
     * Culling rectangle in map pixels, wider than the view so objects just off screen still get
     * scripts and collisions; set at the end of scrollTo.
     */
    public int cullLeft;
    public int cullRight;
    public int cullTop;
    public int cullBottom; // visible coords
    public int tileMapColumns;
    public int tileMapRows; // map measured in blocks(32x16)
    public int tileMapCount;
    /**
     * Block definitions: 8 tile numbers per block, a 4-wide by 2-high arrangement stored row by
     * row.
     */
    public byte[] tileMap;
    /**
     * Block number of each map cell, row-major with tileMapColumns cells per row.
     */
    public byte[] tileIndex;
    /**
     * Horizontal camera lead added by followCamera; movePlayer sets it to 32 or -32 in the
     * direction of travel.
     */
    public int scrollStep;
    /**
     * Lowest depth (most negative z) the player may reach; set per level parity in loadTiles and
     * applied in movePlayer.
     */
    public int minHeight;
    /**
     * Tile library rearranged so each 8x8 tile is 64 consecutive shorts, row by row.
     */
    public short[] tilePixels; // array loaded and decompressed tile library
    /**
     * Ring buffer of ARGB 4444 pixels that drawTiles copies to the screen.
     */
    public short[] screenPixels; // array of visible screen tiles(8x8 pixels)
    public short[] tileSource;
    // ---------------------------------------------------------------- background parameters
    public int bgWidth;
    /**
     * Background size and scroll position; bgScrollY may be negative, which places the image lower
     * in the view.
     */
    public int bgHeight; // size of parallax background image
    public int bgScrollX;
    public int bgScrollY; // screen position on background image
    /**
     * Colours taken from the first and last background pixel, used to fill the view above and
     * below the image.
     */
    public int bgTopColor;
    public int bgBottomColor;
    public int bgOffsetY;
    public short[] parallaxPixels; // array with background image

    /**
     * Holds the sprite table, the script table and script frames in one array; the offsets below
     * index into it.
     */
    public byte[] spriteData; // sprites and scripts data
    /**
     * Start of the sprite records, 7 bytes each: source x, source y, width, height, x anchor, y
     * anchor and image type.
     */
    public int spriteOffset;
    /**
     * Start of the script address table, two little-endian bytes per script number, read by
     * setScript.
     */
    public int scriptOffset;
    public int flagOffset;
    public short[] backgroundPixels;
    public int backgroundWidth;
    public short[] levelImage;
    public int levelImageWidth;
    public int levelImageHeight; // level loaded images & size
    public short[] levelImage3;
    public int levelImage3Width;
    /**
     * Palette index data for sprites whose type byte is 128 or more; drawSprite maps each byte
     * through spritePalette.
     */
    public byte[] spriteIndex;
    public short[] spritePalette; // sprites loaded indexes
    // ---------------------------------------------------------------- sprites

    public byte[] objectType; // table of objects attributes
    /**
     * Per-slot object attributes in parallel arrays of 108 entries; slots 0 to 4 are reused each
     * frame as shadows, level objects start at slot 5, and type -1 with flags 1 marks a free slot.
     */
    public byte[] objectFlags;
    public int[] objectX;
    public int[] objectY;
    public int[] objectZ;
    /**
     * Offset into spriteData of the 4-byte script frame that runScript executes next.
     */
    public int[] scriptPos;
    /**
     * Script number currently running; -1 forces setScript to load the script even if the number
     * is unchanged.
     */
    public byte[] objectState;
    public byte[] objectAnim;
    /**
     * Reused per type: a coin's blink counter, the player's wreck slot, or a box width for types
     * 33 and 35.
     */
    public byte[] objectHits;
    /**
     * For types 33 and 35 the box size along y; for pipes, nonzero selects the outer steer
     * direction in movePlayer.
     */
    public byte[] objectFacing;
    /**
     * For types 33 and 35 the box depth; for objects with a shadow, the ground height under them,
     * stored by loadObjects.
     */
    public byte[] objectLink;

    /**
     * Entries below fixedObjectCount are the type-35 objects; collectVisible refills the rest each
     * frame, drawObjects appends shadows and the player, and probeHeight scans the whole list.
     */
    public byte[] drawOrder; // drawing order of level objects

    /**
     * Held in a byte, so the visible list, including shadows and the player, must stay below 128
     * entries.
     */
    public byte visibleCount; // number of visible objects
    public byte fixedObjectCount; // number of objects that are always drawn
    public int objectCount;
    // ---------------------------------------------------------------- object tables
    public byte[] objectTable;
    /**
     * Raw height profiles indexed by the probe's x offset inside a car (54 entries) or a pipe (38
     * entries); probeHeight subtracts them from the box bottom.
     */
    public byte[] carTable; // values for collision detection with car
    public byte[] pipeTable; // values for collision detection with pipe
    /**
     * Slot of the player object, which is the file position of the type-0 object plus 5.
     */
    public int playerIndex;
    public int previousX;
    public int previousY;
    public int previousZ; // position of the player before moving
    /**
     * Saved by movePlayer whenever script 0 runs on free ground, and restored when wreck script 32
     * comes to rest.
     */
    public int resetX;
    public int resetY; // last safe position, used to respawn after a crash
    public int resetZ;
    public int spawnIndex;
    /**
     * Result of the last probeHeight call: the slot and type of the surface under the probe, or -1
     * for free ground, types 33 and 35 included.
     */
    public int blockingObject;
    public int blockingType;
    /**
     * Level being played, 1 to 5; its parity picks the beach or street tiles and the background
     * image.
     */
    public int playerLevel;
    public int playerScore;
    // ---------------------------------------------------------------- player dynamics
    public StringBuffer nameBuffer;
    /**
     * Speeds in 8.8 fixed point, so 256 means one pixel per frame; movePlayer clamps speedX to
     * ±1731 and speedY to ±2560.
     */
    public int speedX;
    public int speedY;
    public int speedZ;
    public int velocityX;
    public int velocityY;
    /**
     * Set by probeHeight for collectCoin; probeY is the probed object's current y, not the height
     * being tested.
     */
    public int probeIndex;
    public int probeX;
    public int probeY;
    public int probeZ; // player's x,y,z position used in collision testing
    /**
     * steerState is 2 by default, 0 low in a pipe and 1 near its lip while rising; steerDirection
     * is ±1 or ±2 depending on pipe side and facing, and selects scripts 35 and 36.
     */
    public int steerState;
    public int steerDirection;
    /**
     * Lip position (12 pixels inside the pipe edge, 60 above its base) where a lip trick starts.
     */
    public int jumpTarget;
    public int jumpLimit;
    /**
     * 0 with no balance wheel, 1 while a balance trick shows it, 2 once the wheel tips past ±4,
     * which makes checkCrash always crash.
     */
    public int balanceMode;
    public int wheelTurn;
    // ---------------------------------------------------------------- hit combo and rotating wheel
    public int comboCount;
    /**
     * Trick tracking in drawHud: pendingHit is the trick script being held or -1, lastHit the
     * previous one, and the two frame fields time held awards and the 60-frame combo window.
     */
    public int pendingHit;
    public int lastHit;
    public int hitStartFrame;
    public int hitFrame;
    /**
     * Size and fill colour of the current poster, set by loadBanner.
     */
    public int bannerWidth;
    public int bannerHeight;
    public int bannerColor; // background color
    public short[] bannerPixels; // banner image loaded to full screen
    public Font boldFont;
    public Font smallFont;
    // ---------------------------------------------------------------- menu vars
    public int menuX;
    /**
     * Menu area below the title image and the title line; items are drawn into menuBuffer and
     * shown through this window.
     */
    public int menuTop;
    public int menuWidth;
    public int menuHeight;
    /**
     * Menu resource: starts with a table of 2-byte little-endian offsets, indexed by menu number
     * in buildMenu and by text number in getText.
     */
    public byte[] menuData;
    /**
     * Per-item rectangles in menuBuffer coordinates and actions for up to 10 items; action codes
     * 235 to 239 are handled in runMenu and 120 to 139 change settings.
     */
    public int[] itemX;
    public int[] itemY;
    public int[] itemWidth;
    public int[] itemHeight;
    public int[] itemActionCode;
    public int[] itemActionArg;
    /**
     * Only 0xf7 items fill these; runMenu uses them as the action taken every frame while such an
     * item is selected.
     */
    public int[] itemValue;
    public int[] itemValue2;
    public int[] itemType; // tables of menu actions values
    /**
     * Stack of menus and selected options pushed by action 238 and popped by action 237 with
     * argument 255.
     */
    public int[] menuStackItems;
    public int[] menuStackLevels; // stack of last selected options
    public int menuStackDepth;
    /**
     * Choice remembered before opening confirmation menu 2, which returns it to paint when
     * confirmed.
     */
    public int lastMenuItem;
    public int itemCount; // number of menu items
    /**
     * Index of the highlighted menu item; the in-game quit dialog reuses it as 0 for yes and 1 for
     * no.
     */
    public int selectedOption;
    public int backActionCode;
    public int backActionArg;
    public int currentMenu;
    /**
     * Vertical scroll of menuBuffer inside the menu window; menuCenterY centres content shorter
     * than the window.
     */
    public int menuPosition;
    public int menuCenterY;
    /**
     * Cursor position (0 to 2) in the name editor of editField.
     */
    public int menuScroll;
    public int hintDeadline;
    /**
     * Counts changes since the last writeSave; menu navigation writes the save when it is nonzero.
     */
    public int saveDirty;
    public Image menuTitleImage;
    /**
     * Off-screen image, 250 pixels high, that holds the rendered items of the current menu.
     */
    public Image menuBuffer;
    /**
     * Save slot chosen in the game list; 0 is the current game and 1 to 5 are the saved ones.
     */
    public int selectedLevel;


    // ---------------------------------------------------------------- keys
    public int keyState = 0;
    /**
     * Raw code of the last pressed key, or 0 after a release; editField reads it for letter entry.
     */
    public int lastKey = 0;
    // ---------------------------------------------------------------- sounds
    public Sound introSound;

    /**
     * app must be set before setViewport, which reads app.display, and loadSave must run before
     * getSetting reads the setting bytes.
     */
    public Screen(Main app) {
        this.app = app;
        loadSave("KAO");
        soundLevel = getSetting(0);
        musicVolume = getSetting(1);
        lightLevel = getSetting(3);
        vibraLevel = getSetting(2);
        soundOn = 0;
        nameBuffer = new StringBuffer();
        messageText = new StringBuffer();
        hintText = new StringBuffer();
        // A 128x112 viewport, reduced to the canvas size on smaller screens and centred on the
        // canvas.
        setViewport(128, 112);
    }

    /**
     * Key callbacks only change keyState and lastKey; paint polls them on its next call, and
     * repeats set the same bits again.
     */
    protected void keyPressed(int i) {
        pressKey(i);
    }


    protected void keyRepeated(int i) {
        pressKey(i);
    }


    protected void keyReleased(int i) {
        releaseKey(i);
    }


    /**
     * Each call performs exactly one step of the current state, so one repaint is one frame of
     * play or one loading stage.
     */
    public void paint(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Applied every frame so a changed light setting takes effect at once.
        setLights(lightLevel);
        switch (state) {
            // One-time setup, also reached again when the menu returns -99; Random is created here
            // and reseeded when a level starts.
            case 0: // state 0
                clearKeys();
                clearLastKey();
                random = new Random();
                playerLevel = 1;
                playMusic();
                state++;
                break;
            case 1: // state = 1
                freeBanner();
                loadBanner("s2.png", 0); // poster loaded
                // Each poster stays for 3 seconds unless showBanner sees a skip key first.
                deadlineMillis = System.currentTimeMillis() + 3000;
                state++;
                break;
            case 2: // state = 2
                if (showBanner(g, directGraphics, deadlineMillis)) {
                    freeBanner();
                    loadBanner("s3.png", 0); // second poster
                    deadlineMillis = System.currentTimeMillis() + 3000;
                    state++;
                }
                break;
            case 3: // state = 3
                if (showBanner(g, directGraphics, deadlineMillis)) {
                    freeBanner();
                    state = INTRO;
                }
                break;

            // loadMenu must come first, because buildMenu needs menuData, the fonts and the title
            // image it prepares.
            case INTRO + 0: // state = 10
                clearKeys();
                loadMenu(g, "text.dat", "banner.png");
                buildMenu(g, 0); // main menu drawn
                state++;
                break;
            case INTRO + 1: // state = 11
                // runMenu returns -1 while the menu is still in use; no case matches it, so state
                // stays at 11 for the next frame.
                switch (runMenu(g)) {
                    case -99: // restart
                        freeMenu();
                        state = 0;
                        break;
                    // Continue keeps playerLevel as last set, for example by the level field in
                    // editField, and takes score, best level and name from the chosen slot.
                    case 1: // continue game
                        playerScore = getScore(selectedLevel);
                        maxLevel = getLevel(selectedLevel);
                        nameBuffer.delete(0, nameBuffer.length());
                        nameBuffer.append(getName(selectedLevel));
                        state++;
                        break;
                    // A new game takes its name from slot 0, which the name editor in editField
                    // writes letter by letter.
                    case 8: // newgame
                        playerScore = 0;
                        maxLevel = 1;
                        playerLevel = 1;
                        nameBuffer.delete(0, nameBuffer.length());
                        nameBuffer.append(getName(0));
                        state++;
                        break;
                    case 9: // select game
                        selectedLevel = 0;
                        playerLevel = getLevel(selectedLevel);
                        playerScore = getScore(selectedLevel);
                        maxLevel = getLevel(selectedLevel);
                        nameBuffer.delete(0, nameBuffer.length());
                        nameBuffer.append(getName(selectedLevel));
                        state++;
                        break;
                    // The save is written before app.stop so settings changed in the menu are
                    // kept.
                    case 7: // exit
                        stopMusic();
                        writeSave("KAO");
                        app.stop();
                        break;
                }
                // Counts menu frames as well, since blinking text and the menu 13 vibration test
                // its bits.
                frameCounter++;
                break;
            case INTRO + 2: // state = 12
                // Menu arrays and images are dropped before the level is loaded.
                freeMenu();
                state = NEXTLEVEL;
                break;
            // Level loading
            case NEXTLEVEL: // state = 30
                // Stages 30 to 35 each load one resource and redraw the progress bar, so the bar
                // advances between the slow loads.
                stopMusic();
                clearKeys();
                drawLevelIntro(g, directGraphics, playerLevel);
                drawProgress(g, 5);
                state++;
                break;
            case 31:
                // Only the object data, sheet, index and palette names are read by loadSprites.
                loadSprites("anim.anm", "", "anim1.png", "", "anim0.spr", "anim0.pal");
                drawProgress(g, 20);
                state++;
                break;
            case 32:
                // Odd levels use bg1.png and even levels bg0.png; 120 is the vertical offset that
                // scrollBackground subtracts.
                loadBackground(playerLevel & 1, 120);
                drawProgress(g, 40);
                state++;
                break;
            case 33:
                // Objects are loaded before the tiles; the map size from loadTiles is needed only
                // from stage 35, when the player is projected.
                loadObjects("objects.obj", playerLevel - 1, "objects.dat"); // level data loading
                drawProgress(g, 60);
                state++;
                break;
            case 34:
                // Odd levels load the beach tiles and even levels the street tiles, matching the
                // minHeight chosen in loadTiles by the parity of playerLevel - 1.
                if ((playerLevel & 1) == 1)
                    loadTiles("beach.png", "beach.mod", "levels.lvl", playerLevel - 1);
                else
                    loadTiles("street.png", "street.mod", "levels.lvl", playerLevel - 1);
                drawProgress(g, 80);
                state++;
                break;
            case 35:
                // The camera starts centred 12 pixels above the player's map position and
                // initScroll fills the whole tile buffer.
                objectToMap(playerIndex);
                initScroll(screenX, screenY - 12);
                followCamera(screenX, screenY - 12);
                speedZ = 0;
                speedY = 0;
                speedX = 0;
                drawProgress(g, 100);
                state = RUN;
                frameCounter = 0;
                // A round lasts 7 minutes of wall-clock time; the same value seeds the generator
                // used for the balance wheel drift.
                deadlineMillis = System.currentTimeMillis() + 7 * 60 * 1000;
                // 7 minutes
                random.setSeed(deadlineMillis);
                break;

            // Playing state
            case RUN: // state = 40
                // Order matters: keys first so a newly opened dialog freezes this same frame;
                // collectVisible before updateObjects, since scripts and probeHeight walk
                // drawOrder; the camera follows the moved player; background, tiles, objects, HUD
                // and dialog are painted back to front.
                handleGameKeys();
                collectVisible();
                if (menuState == RUNMENU)
                    updateObjects();
                objectToMap(playerIndex);
                followCamera(screenX, screenY - 12);
                scrollBackground(scrollX, scrollY);
                drawBackground(g, directGraphics);
                drawTiles(directGraphics);
                drawObjects(directGraphics);
                drawHud(g, directGraphics);
                if (menuState == PAUSEMENU)
                    drawPauseDialog(g, directGraphics);
                if (menuState == QUITMENU)
                    drawQuitDialog(g, directGraphics);
                if (menuState == ENDGAME)
                    drawTimeOverDialog(g, directGraphics);
                if (menuState == WINROUND)
                    drawRoundWonDialog(g, directGraphics);
                if (menuState == 16)
                    drawGameWonDialog(g, directGraphics);
                frameCounter++;
                break;
            // Level resources are freed before the next level loads; after level 5 the game goes
            // back to the menu and is entered into the high scores.
            case WIN: // state = 50
                freeTiles();
                freeSprites();
                freeObjects();
                freeBackground();
                if (playerLevel >= 5) {
                    playerLevel = 5;
                    state = INTRO;
                } else {
                    playerLevel++;
                    state = NEXTLEVEL;
                }
                if (playerLevel > maxLevel)
                    maxLevel = playerLevel;
                // Slot 0 always receives the running game, so Continue in the menu resumes from
                // here.
                setScore(0, playerScore);
                setLevel(0, playerLevel);
                setName(0, nameBuffer.toString());
                writeSave("KAO");
                if (state == INTRO)
                    updateHighScores();
                break;
            // A timed-out game keeps its score and is entered into the high scores before the
            // menu.
            case TIMEOVER: // state = 60
                freeTiles();
                freeSprites();
                freeObjects();
                freeBackground();
                setScore(0, playerScore);
                setLevel(0, playerLevel);
                setName(0, nameBuffer.toString());
                updateHighScores();
                writeSave("KAO");
                state = INTRO;
                break;
            // Quitting from the dialog stores level and name in slot 0 but not the score, and the
            // high scores are left unchanged.
            case DEFEAT: // state = 70
                freeTiles();
                freeSprites();
                freeObjects();
                freeBackground();
                setLevel(0, playerLevel);
                setName(0, nameBuffer.toString());
                writeSave("KAO");
                state = INTRO;
                break;
        }
        // Cleared after every paint, whatever the state.
        app.repainting = false;
    }


    /**
     * Oblique projection: each unit of depth moves the point one pixel left and one pixel down,
     * and mapHeight shifts y into map space; x 100, y -20, z -10 with mapHeight 256 give (110,
     * 226).
     */
    public void projectToMap(int x, int y, int z) {
        screenX = x - z;
        screenY = y + z + mapHeight;
    }


    /**
     * Converts map pixels to canvas pixels by removing the scroll and adding the viewport corner.
     */
    public void mapToScreen(int x, int y) {
        screenX = x - scrollX + viewLeft;
        screenY = y - scrollY + viewTop;
    }


    public void projectToScreen(int x, int y, int z) {
        projectToMap(x, y, z);
        mapToScreen(screenX, screenY);
    }


    /**
     * Same projection as projectToScreen, plus the per-type vertical draw offset at
     * objectTable[type * 8 + 1].
     */
    public void objectToScreen(int i) {
        screenX = objectX[i] - objectZ[i] - scrollX + viewLeft;
        screenY = (objectY[i] + objectZ[i]) - scrollY + viewTop + mapHeight + objectTable[(objectType[i] << 3) + 1];
    }


    /**
     * Map-space position without the draw offset; used for culling, the camera and initial
     * scrolling.
     */
    public void objectToMap(int i) {
        screenX = objectX[i] - objectZ[i];
        screenY = (objectY[i] + objectZ[i]) + mapHeight;
    }


    /**
     * Types 33 and 35 carry their box size in their own hits, facing and link bytes (35 in units
     * of 8 pixels, so hits 4 is 32 wide); every other type reads six signed values from
     * objectTable at type * 8 + 2: x inset, width, y inset, height, z offset and depth.
     */
    public void computeBounds(int i) {
        byte temp = objectType[i];
        switch (temp) {
            case 33:
                hitLeft = objectX[i];
                hitRight = hitLeft + unsigned(objectHits[i]);
                hitTop = objectY[i];
                hitBottom = hitTop + unsigned(objectFacing[i]);
                hitFront = objectZ[i];
                hitBack = hitFront - unsigned(objectLink[i]);
                break;
            case 35:
                hitLeft = objectX[i];
                hitRight = hitLeft + (unsigned(objectHits[i]) << 3);
                hitTop = objectY[i];
                hitBottom = hitTop + (unsigned(objectFacing[i]) << 3);
                hitFront = objectZ[i];
                hitBack = hitFront - (unsigned(objectLink[i]) << 3);
                break;
            default:
                int index = (temp << 3);
                index += 2;
                hitLeft = objectX[i] - objectTable[index++];
                hitRight = hitLeft + objectTable[index++];
                hitTop = objectY[i] - objectTable[index++];
                hitBottom = hitTop + objectTable[index++];
                hitFront = objectZ[i] + objectTable[index++];
                hitBack = hitFront - objectTable[index++];
                break;
        }
    }


    /**
     * All six faces are inclusive, and z counts as inside from hitBack up to hitFront.
     */
    public boolean insideBounds(int x, int y, int z) {
        if (x < hitLeft)
            return false;
        if (x > hitRight)
            return false;
        if (y < hitTop)
            return false;
        if (y > hitBottom)
            return false;
        if (z < hitBack)
            return false;
        if (z > hitFront)
            return false;
        return true;
    }


    /**
     * Identical to insideBounds except for the lower y limit.
     */
    public boolean insideBoundsTall(int x, int y, int z) {
        if (x < hitLeft)
            return false;
        if (x > hitRight)
            return false;
        if (y < hitTop)
            return false;
        // The tall check lets the probe reach 25 pixels below the bottom bound, so the player
        // passes through coins that are lower.
        if (y - 25 > hitBottom)
            return false;
        if (z < hitBack)
            return false;
        if (z > hitFront)
            return false;
        return true;
    }


    /**
     * distance is a percentage; with a 128x112 view the bar is 115 by 11 pixels, 20 pixels above
     * the view bottom, and 40 fills (112 * 40) / 100 = 44 pixels.
     */
    public void drawProgress(Graphics g, int distance) {
        int width = (90 * viewWidth) / 100;
        int height = (10 * viewHeight) / 100;
        int x = viewLeft + (5 * viewWidth) / 100;
        int y = viewTop + viewHeight - 10 - 10;
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(0x000000);
        g.drawRect(x, y, width, height);
        g.setColor(0xff);
        g.fillRect(x + 2, y + 2, ((width - 3) * distance) / 100, height - 3);
    }


    /**
     * Always clears the top-left 128x128 canvas area, whatever the viewport.
     */
    public void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }


    /**
     * Reads a signed byte as 0 to 255, so -1 becomes 255.
     */
    public int unsigned(byte temp) {
        if (temp < 0)
            return temp + 256;
        else
            return temp;
    }


    /**
     * Inverse of unsigned for 0 to 255: 200 becomes -56.
     */
    public byte toByte(int temp) {
        if (temp < 128)
            return (byte) temp;
        else // for temp >= 128
            return (byte) (temp - 256);
    }


    /**
     * x is the centre of the text and y its top; textHeight is fixed at 9 rather than taken from
     * the font.
     */
    public void drawCenteredText(Graphics g, String text, int x, int y, int color, Font font) {
        g.setFont(font);
        g.setColor(color);
        textWidth = font.stringWidth(text);
        int xpos = (x - (textWidth / 2));
        textX = xpos;
        g.drawString(text, xpos, y, Graphics.LEFT | Graphics.TOP);
        textY = y;
        textHeight = 9;
    }


    /**
     * Turns a 12-bit 4-4-4 colour into 24-bit RGB by putting each nibble in the high half of its
     * byte and adding 0x0F0F0F; 0xF80 becomes 0xFF8F0F.
     */
    public int toRgb(short color) {
        return (((color >> 8) & 0xf) << 20) + (((color >> 4) & 0xf) << 12) + (((color) & 0xf) << 4) + 986895;
    }


    /**
     * A name without a leading slash resolves inside this class's package, so "text.dat" is read
     * from /THUG/text.dat; a missing resource gives null.
     */
    public InputStream openResource(String filePath) {
        return getClass().getResourceAsStream(filePath);
    }


    /**
     * Any exception, including a null stream, is ignored.
     */
    public void closeStream(InputStream file) {
        try {
            file.close();
        } catch (Exception e) {
        }
    }


    /**
     * End of stream and read errors both come back as -1, which is the same value as a real 0xFF
     * byte.
     */
    public byte readByte(InputStream file) {
        try {
            return (byte) file.read();
        } catch (Exception ex) {
            return -1;
        } // error value(-1=error);
    }


    /**
     * Little-endian word; the low byte is unsigned and the high byte signed, so bytes 0x34 0x12
     * give 0x1234 while a high byte of 0x80 or more gives a negative result.
     */
    public int readWord(InputStream file) {
        return unsigned(readByte(file)) + 256 * readByte(file);
    }


    /**
     * len is the destination offset; the result is the number of bytes read, fewer than length if
     * the stream ends early, or -1 on an exception.
     */
    public int readBytes(InputStream file, byte[] inTo, int len, int length) {
        try {
            // read() may hand over fewer bytes than asked, so read on until all came or none comes
            int total = 0;
            int count;
            // read may return fewer bytes than requested, so the loop continues until length bytes
            // arrived or read returns 0 or -1.
            while ((total < length) && ((count = file.read(inTo, len + total, length - total)) > 0))
                total += count;
            return total;
        } catch (Exception ex) {
            return -1;
        } // error value(-1=error);
    }


    /**
     * Fills inTo from index 0 with length / 2 little-endian words; len is not read, so length 6
     * fills three shorts and returns 6.
     */
    public int readShorts(InputStream file, short[] inTo, int len, int length) {
        int maxWords = length >> 1;
        try {
            for (int i = 0; i < maxWords; i++) {
                inTo[i] = (short) unsigned(readByte(file));
                inTo[i] += (short) (unsigned(readByte(file)) << 8);
            }
            return maxWords << 1; // * 2
        } catch (Exception ex) {
            return -1;
        } // error value(-1=error);
    }


    /**
     * Copies count bytes one at a time into inTo starting at index len; cStep is not read.
     */
    public int readBlock(InputStream file, byte[] inTo, int len, int count, int cStep) {
        try {
            for (int i = 0; i < count; i++) {
                inTo[i + len] = readByte(file);
            }
            return count;
        } catch (Exception ex) {
            return -1;
        } // error value(-1=error);
    }


    /**
     * Consumes count bytes; the length argument is not read.
     */
    public int skipBlock(InputStream file, int count, int length) {
        try {
            for (int i = 0; i < count; i++) {
                readByte(file);
            }
            return count;
        } catch (Exception ex) {
            return -1;
        } // error value(-1=error);
    }


    /**
     * Reads nothing; callers call it after each level record.
     */
    public int skipPadding(InputStream file) {
        return 0;
    }


    public int skipBytes(InputStream file, int bytesToSkip) {
        try {
            // skip() too may pass over fewer bytes than asked
            int total = 0;
            int count;
            // skip may also pass over fewer bytes than asked; the loop stops once it returns 0.
            while ((total < bytesToSkip) && ((count = (int) file.skip(bytesToSkip - total)) > 0))
                total += count;
            return total;
        } catch (Exception ex) {
            return -1;
        } // error value(-1=error);
    }


    /**
     * Centres a width x height view on the canvas; on a 128x128 canvas a 128x112 view gets
     * viewLeft 0, viewTop 8 and viewBottom 119.
     */
    public void setViewport(int width, int height) {
        colorCount = app.display.numColors();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        if (width > canvasWidth)
            width = canvasWidth;
        if (height > canvasHeight)
            height = canvasHeight;
        viewLeft = (canvasWidth - width) / 2;
        viewRight = viewLeft + width - 1;
        viewTop = (canvasHeight - height) / 2;
        viewBottom = viewTop + height - 1;
        viewWidth = width;
        viewHeight = height;
        centerX = canvasWidth / 2;
        centerY = canvasHeight / 2;
    }


    /**
     * Returns the image as 4-4-4 shorts and reports its final size in imageWidth and imageHeight;
     * w == 0 keeps the size, negative w and h fit the image inside |w| x |h| keeping proportions,
     * and on any exception the array built so far (or null) is returned.
     */
    public short[] loadImagePixels(String filePath, short hide, int w, int h) {
        Image image;
        Graphics buffer;
        short[] pixels = null;
        try {
            image = Image.createImage("/THUG/" + filePath);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // Every caller shown passes 0, so images are used at their natural size.
            if (w == 0) { // if image don't need a resize
                w = imageWidth;
                h = imageHeight;
            }
            if (w < 0) {
                w = -w; // image will be scaled keeping its proportions
                h = -h;
                // A 200x100 image with w = h = -128 gives scalingW 64 and scalingH 128, so h
                // becomes 64 and the result is 128x64.
                int scalingW = (w * 100) / imageWidth;
                int scalingH = (h * 100) / imageHeight;
                if (scalingW > scalingH)
                    w = (scalingH * imageWidth) / 100;
                else
                    h = (scalingW * imageHeight) / 100;
            }
            // creating a buffer
            Image bufferImage = Image.createImage(imageWidth, imageHeight);
            // Drawing into a mutable image is what lets DirectGraphics read the pixels back.
            buffer = bufferImage.getGraphics();
            buffer.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
            image = null;
            bufferImage = null;
            System.gc();
            // Grab the pixels and copy them into an array
            DirectGraphics dg = DirectUtils.getDirectGraphics(buffer);
            // The array has the source size; a scaled image is written into its first w * h
            // entries.
            pixels = new short[imageWidth * imageHeight]; // shrunk in place below
            dg.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, DirectGraphics.TYPE_USHORT_444_RGB);
            dg = null;
            System.gc();
            // every color except the hidden one becomes opaque
            if (hide != -1) {
                // Pixels not equal to hide get alpha 0xF so 4444 drawing shows them; pixels equal
                // to hide keep alpha 0. Passing 0xffff as a short gives -1, which skips this pass.
                int temp = (imageWidth * imageHeight);
                for (int i = 0; i < temp; i++) {
                    if (pixels[i] != hide) {
                        pixels[i] |= 0xf000;
                    }
                }
            }
            if ((w != imageWidth) || (h != imageHeight)) { // if image need to be scaled
                int xScale = (imageWidth * 100) / w;
                int yScale = (imageHeight * 100) / h;
                // Works backwards from the last pixel of both images; accumulators i and j add the
                // scale percentage per destination row or pixel and move the source back one step
                // when they exceed 100.
                int sourcePosition = (imageHeight * imageWidth) - 1;
                int destinationPosition = (w * h) - 1;
                // start at the end
                int i = yScale;
                int maxHeight = h - 1;
                while (maxHeight >= 0) {
                    int pixelPosition = sourcePosition;
                    int j = xScale;
                    int maxWidth = w - 1;
                    while (maxWidth >= 0) {
                        pixels[destinationPosition--] = pixels[pixelPosition];
                        j += xScale;
                        if (j > 100) {
                            j -= 100;
                            pixelPosition--;
                        }
                        maxWidth--;
                    }
                    i += yScale;
                    if (i > 100) {
                        i -= 100;
                        sourcePosition -= imageWidth;
                    }
                    maxHeight--;
                }
            }
            // Set the new width and height of the image
            imageWidth = w;
            // Callers read these right after the call as the size of the returned pixels.
            imageHeight = h;
        } catch (Exception e) {
        }
        return pixels;
    }


    public void drawDialogFrame(Graphics g, DirectGraphics dg) {
        // Half-transparent black panel with a white border, inset 9 pixels from each viewport
        // edge.
        dg.setARGBColor(0x80000000);

        // Translucent window positioning
        g.fillRect(viewLeft + 9, viewTop + 9, viewWidth - 9 - 9, viewHeight - 9 - 9);
        // White frame
        g.setColor(0xffffff);
        g.drawRect(viewLeft + 9, viewTop + 9, viewWidth - 9 - 9, viewHeight - 9 - 9);
    }


    /**
     * Four lines spaced a quarter of the panel height apart: with viewHeight 112 the spacing is 23
     * and the first line is at viewTop + 14.
     */
    public void drawPauseDialog(Graphics g, DirectGraphics dg) {
        drawDialogFrame(g, dg);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        int ySpace = (viewHeight - 9 - 9) / 4;
        int yOffset = viewTop + 9 + (ySpace / 4);
        int xOffset = viewLeft + viewWidth / 2;

        // Rysowanie informacji
        drawCenteredText(g, pauseTitle, xOffset, yOffset, 0xff8000, smallFont);
        yOffset += ySpace;
        drawCenteredText(g, new StringBuffer().append(labelPlayer).append(" : ").append(nameBuffer).toString(), xOffset, yOffset, 0xffffff, smallFont);
        yOffset += ySpace;
        drawCenteredText(g, new StringBuffer().append(labelLevel).append(" : ").append(String.valueOf(playerLevel)).toString(), xOffset, yOffset, 0xffffff, smallFont);
        yOffset += ySpace;
        drawCenteredText(g, new StringBuffer().append(labelScore).append(" : ").append(String.valueOf(playerScore)).toString(), xOffset, yOffset, 0xffffff, smallFont);
        smallFont = null;
        System.gc();
        // Pushes the deadline forward every frame so the remaining time stays as it was when the
        // dialog opened.
        deadlineMillis = System.currentTimeMillis() + remainingMillis;
    }


    /**
     * The highlighted answer is wrapped in markers; handleGameKeys opens the dialog with 1
     * selected, so the default is no.
     */
    public void drawQuitDialog(Graphics g, DirectGraphics dg) {
        String txt2;
        drawDialogFrame(g, dg);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        int ySpace = (viewHeight - 9 - 9) / 4;
        int yOffset = viewTop + 9 + (ySpace / 4);
        int xOffset = viewLeft + viewWidth / 2;

        // Rysowanie tekstu
        drawCenteredText(g, quitTitle, xOffset, yOffset, 0xff8000, smallFont);
        yOffset += ySpace;
        if (selectedOption == 0)
            txt2 = "> " + quitYes + " <";
        else txt2 = quitYes;
        drawCenteredText(g, txt2, xOffset, yOffset, 0xffffff, smallFont);
        yOffset += ySpace;
        if (selectedOption == 1)
            txt2 = "> " + quitNo + " <";
        else txt2 = quitNo;
        drawCenteredText(g, txt2, xOffset, yOffset, 0xffffff, smallFont);
        smallFont = null;
        System.gc();
        // Either up or down flips between the two answers; clearing the keys makes one press flip
        // once.
        if ((getKeyState() & 5) != 0) { // up or down switches the option
            selectedOption = selectedOption ^ 1;
            clearKeys();
        }
        deadlineMillis = System.currentTimeMillis() + remainingMillis;
    }


    /**
     * The message shows for 4 frames and hides for 4; the deadline is not refreshed, since time
     * has already run out.
     */
    public void drawTimeOverDialog(Graphics g, DirectGraphics dg) {
        drawDialogFrame(g, dg);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        int yOffset = viewTop + viewHeight / 2 - 5;
        int xOffset = viewLeft + viewWidth / 2;
        if ((frameCounter & 4) == 0)
            drawCenteredText(g, timeOverText, xOffset, yOffset, 0xff8000, smallFont);
    }


    /**
     * Same layout as the pause dialog, shown after movePlayer detects that all coins are
     * collected.
     */
    public void drawRoundWonDialog(Graphics g, DirectGraphics dg) {
        drawDialogFrame(g, dg);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        int ySpace = (viewHeight - 9 - 9) / 4;
        int yOffset = viewTop + 9 + (ySpace / 4);
        int xOffset = viewLeft + viewWidth / 2;

        // Tworzenie napisu na samej górze
        drawCenteredText(g, roundWonTitle, xOffset, yOffset, 0xff8000, smallFont);
        yOffset += ySpace;

        drawCenteredText(g, new StringBuffer().append(labelPlayer).append(" : ").append(nameBuffer).toString(), xOffset, yOffset, 0xffffff, smallFont);
        yOffset += ySpace;

        drawCenteredText(g, new StringBuffer().append(labelLevel).append(" : ").append(String.valueOf(playerLevel)).toString(), xOffset, yOffset, 0xffffff, smallFont);
        yOffset += ySpace;

        // Rysowanie punktów
        drawCenteredText(g, new StringBuffer().append(labelScore).append(" : ").append(String.valueOf(playerScore)).toString(), xOffset, yOffset, 0xffffff, smallFont);
        smallFont = null;
        System.gc();
        deadlineMillis = System.currentTimeMillis() + remainingMillis;
    }


    /**
     * Shown when the fifth round is won; confirming it leads to the WIN state, which returns to
     * the menu.
     */
    public void drawGameWonDialog(Graphics g, DirectGraphics dg) {
        drawDialogFrame(g, dg);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        int ySpace = (viewHeight - 9 - 9) / 4;
        int yOffset = viewTop + 9 + (ySpace / 4);
        int xOffset = viewLeft + viewWidth / 2;

        // Rysowanie tekstu
        drawCenteredText(g, gameWonLine1, xOffset, yOffset, 0xff8000, smallFont);
        yOffset += ySpace;
        drawCenteredText(g, gameWonLine2, xOffset, yOffset, 0xff8000, smallFont);
        yOffset += ySpace;
        drawCenteredText(g, gameWonLine3, xOffset, yOffset, 0xff8000, smallFont);
        yOffset += ySpace;
        drawCenteredText(g, gameWonLine4, xOffset, yOffset, 0xff8000, smallFont);
        smallFont = null;
        System.gc();
        deadlineMillis = System.currentTimeMillis() + remainingMillis;
    }


    /**
     * Builds the tile layer for one level: tile library, block definitions, this level's block
     * map, then the ring buffer sized from the viewport; scrollX and scrollY are reset, so
     * initScroll must follow.
     */
    public void loadTiles(String tilesName, String mapsName, String levelMapsName, int levelNo) {
        // levelNo is playerLevel - 1, so odd levelNo (even playerLevel) is the street set.
        if ((levelNo & 1) != 0) // street level
            minHeight = -92;
        else
            minHeight = -77; // beach level

        tileSource = loadImagePixels(tilesName, (short) 0xF0F, 0, 0);
        // A sheet 128 pixels wide holds 16 tiles per row.
        int tilesPerRow = imageWidth / 8;
        int tileImageRows = imageHeight / 8;

        // Tiles rearranged into consecutive 8x8 blocks
        tilePixels = new short[tileSource.length];

        // The third loop index counts the 8 pixel rows of a tile; with 16 tiles per row, tile row
        // 1, column 2 starts in the sheet at 1 * 1024 + 16 = 1040 and lands at (1 * 16 + 2) * 64 =
        // 1152.
        for (int ycord = 0; ycord < tileImageRows; ycord++) {
            for (int xcord = 0; xcord < tilesPerRow; xcord++) {
                for (int currentTile = 0; currentTile < 8; currentTile++) {
                    System.arraycopy(tileSource, ycord * tilesPerRow * 8 * 8 + xcord * 8 + currentTile * tilesPerRow * 8, tilePixels, (ycord * tilesPerRow + xcord) * 8 * 8 + currentTile * 8, 8);
                }
            }
        }
        tileSource = null;
        System.gc();

        // loading arrangement of blocks of tiles
        int no; // number of blocks in tile font
        int byteFromFile;
        InputStream blockFile = openResource(mapsName);
        // First byte of the block file is the number of block definitions, each 8 bytes in
        // tileMap.
        no = readByte(blockFile); // (how many blocks)
        tileMap = new byte[no * 4 * 2]; // map of blocks

        int arrayPosition = 0;
        for (int i = 0; i < no; i++) {
            // Each block record has two leading bytes, one byte passed as the unused cStep of
            // readBlock, then the 8 tile numbers.
            skipBytes(blockFile, 2); // skip useless bytes
            byteFromFile = readByte(blockFile);
            readBlock(blockFile, tileMap, arrayPosition, 8, byteFromFile); // filling buffer
            arrayPosition += 4 * 2;
        }
        closeStream(blockFile);

        // loading arrangement of blocks on levels
        InputStream tileMapList = openResource(levelMapsName);
        // Each level record has an id byte, columns, rows, one byte passed to readBlock or
        // skipBlock, then columns * rows block numbers; earlier levels are read and discarded.
        for (int i = 0; i <= levelNo; i++) {
            skipBytes(tileMapList, 1); // level id
            tileMapColumns = unsigned(readByte(tileMapList)); // number of blocks in the row
            tileMapRows = unsigned(readByte(tileMapList)); // number of blocks in the column
            tileMapCount = tileMapColumns * tileMapRows;
            byteFromFile = readByte(tileMapList);
            if (i < levelNo) {
                skipBlock(tileMapList, tileMapCount, byteFromFile);
                // skip preceding levels
                skipPadding(tileMapList);
            } else { // only current level choice
                tileIndex = new byte[tileMapCount]; // map of screen blocks
                readBlock(tileMapList, tileIndex, 0, tileMapCount, byteFromFile);
                skipPadding(tileMapList);
            }
        }
        closeStream(tileMapList);
        // One tile more than the view holds, plus one more when the view is not a multiple of 8,
        // leaves room for the row and column being revealed; a 128x112 view gives 17 x 15 tiles, a
        // 136x120 buffer.
        tileColumns = (viewWidth / 8) + 1; // width of screen buffer
        if (viewWidth % 8 != 0) // checking if the width is a multiple of 8
            tileColumns++;
        bufferWidth = tileColumns * 8; // width in pixels
        tileRows = (viewHeight / 8) + 1;
        if (viewHeight % 8 != 0)
            tileRows++;
        bufferHeight = tileRows * 8;
        screenPixels = new short[tileColumns * 8 * tileRows * 8];
        // A block is 4 tiles wide and 2 high, so each map cell covers 32x16 pixels.
        mapWidth = tileMapColumns * 4 * 8; //  in pixels
        mapHeight = tileMapRows * 2 * 8;
        scrollX = 0;
        scrollY = 0;
        tileRowStride = tileColumns << 6; //  columns * 64
        pixelRowStride = tileColumns << 3; //  columns * 8
    }


    /**
     * Copies the ring buffer to the view in up to four pieces, because the scroll position splits
     * the buffer into wrapped parts: with bufferWidth 136 and scrollX 150 the first piece starts
     * at column 14, is 122 wide, and the last 6 columns come from buffer column 0.
     */
    public void drawTiles(DirectGraphics dg) {
        int scrollXpos = scrollX % bufferWidth;
        int scrollYpos = scrollY % bufferHeight;
        int width = bufferWidth;
        int widthA = 0;
        int height = bufferHeight;
        int xOffset = scrollXpos;
        // yOffset is already an index into the array, the scroll row times the buffer width.
        int yOffset = scrollYpos * bufferWidth;
        width -= scrollXpos;
        // Trims the first piece to the view when the wrap point is beyond the view's right edge.
        if (width > viewWidth)
            width -= width - viewWidth;
        height -= scrollYpos;
        if (height > viewHeight)
            height -= height - viewHeight;
        dg.drawPixels(screenPixels, true, xOffset + yOffset, bufferWidth, viewLeft, viewTop, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        if (width < viewWidth) {
            widthA = viewWidth - width;
            dg.drawPixels(screenPixels, true, yOffset, bufferWidth, viewLeft + width, viewTop, widthA, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        // The bottom pieces come from buffer row 0 when the wrap falls inside the view vertically.
        if (height < viewHeight) { // if there is an empty space left from the bottom of the screen
            int heightA = viewHeight - height;
            dg.drawPixels(screenPixels, true, xOffset, bufferWidth, viewLeft, viewTop + height, width, heightA, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            if (width < viewWidth) { // bottom right corner
                dg.drawPixels(screenPixels, true, 0, bufferWidth, viewLeft + width, viewTop + height, widthA, heightA, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }


    public void freeTiles() {
        tileMap = null;
        tileIndex = null;
        tilePixels = null;
        screenPixels = null;
        System.gc();
    }


    /**
     * Centres the camera on (x, y) within the map edges, drops the camera lead, and redraws every
     * buffer row, since nothing in the buffer is valid yet.
     */
    public void initScroll(int x, int y) {
        scrollStep = 0;
        scrollX = x - centerX + viewLeft; // camera position is changed
        scrollY = y - centerY + viewTop; // to player position
        if (scrollX < 0) // if position is < 0
            scrollX = 0;
        if (scrollY < 0)
            scrollY = 0;
        if (scrollX > mapWidth - viewWidth) // if position is beyond the map
            scrollX = mapWidth - viewWidth;
        if (scrollY > mapHeight - viewHeight)
            scrollY = mapHeight - viewHeight;
        fillTileBuffer();
    }


    /**
     * The target includes scrollStep, so the camera leads the player by 32 pixels in the direction
     * it moves.
     */
    public void followCamera(int x, int y) {
        scrollTo(x - centerX + viewLeft + scrollStep, y - centerY + viewTop);
    }


    /**
     * Moves the scroll at most 8 pixels per axis per call; each call redraws only one tile column
     * and one tile row at the leading edges, so a larger step would leave stale tiles in the
     * buffer.
     */
    public void scrollTo(int x, int y) {
        if (x < 0)
            x = 0; // if position is < 0 => 0
        if (y < 0)
            y = 0;
        if (x > mapWidth - viewWidth) // if position is beyond the map
            x = mapWidth - viewWidth;
        if (y > mapHeight - viewHeight)
            y = mapHeight - viewHeight;
        boolean increaseX;
        boolean increaseY;
        if (x >= scrollX) { // scrolling right
            increaseX = true;
            if ((scrollX + 8) < x) {
                x = scrollX + 8; // scrolling step
            }
        } else { // scrolling left
            increaseX = false;
            if ((scrollX - 8) > x) { // scrolling step
                x = scrollX - 8;
            }
        }
        scrollX = x;
        if (y >= scrollY) { // scrolling down
            increaseY = true;
            if ((scrollY + 8) < y) { // scrolling step
                y = scrollY + 8;
            }
        } else { // scrolling up
            increaseY = false;
            if ((scrollY - 8) > y) { // scrolling step
                y = scrollY - 8;
            }
        }
        scrollY = y;

        // Newly visible cells filling
        if (increaseX == false)
            drawTileColumn(scrollX, scrollY);
        else
            drawTileColumn(scrollX + viewWidth, scrollY);
        if (increaseY == false)
            drawTileRow(scrollX, scrollY);
        else
            drawTileRow(scrollX, scrollY + viewHeight);
        // Culling margins: 48 pixels left and right, 32 above and 64 below the view.
        cullLeft = scrollX - (6 * 8);
        cullTop = scrollY - (4 * 8);
        cullRight = scrollX + viewWidth + (6 * 8);
        cullBottom = scrollY + viewHeight + (8 * 8);
    }


    /**
     * Draws tileRows rows 8 pixels apart starting at the scroll position.
     */
    public void fillTileBuffer() { // row-by-row drawing using drawTileRow()
        for (int i = 0; i < tileRows; i++)
            drawTileRow(scrollX, scrollY + (i << 3));
    }


    /**
     * Negative positions are mirrored and x is capped at the last map pixel, so the block lookup
     * stays inside the map; pixel (100, 40) is tile (12, 5), block (3, 2) and entry 4 within the
     * block.
     */
    public void drawTileColumn(int scrollXpos, int scrollYpos) { // redraw newly visible column
        if (scrollXpos < 0) scrollXpos = -scrollXpos;
        if (scrollYpos < 0) scrollYpos = -scrollYpos;
        if (scrollXpos >= mapWidth) scrollXpos = mapWidth - 1;
        int tileXPosition = scrollXpos >> 3;
        int xPos = tileXPosition % tileColumns;
        int tileYPosition = scrollYpos >> 3;
        int yPos = tileYPosition % tileRows; // position in screen buffer
        int mapXPosition = tileXPosition & 3; // tile inside a 4x2 block
        int mapYPosition = tileYPosition & 1;
        // The block number comes from tileIndex and the tile from tileMap at block * 8 + column +
        // 4 * row inside the block.
        int mapIndex = (tileXPosition >> 2) + (tileYPosition >> 1) * tileMapColumns;
        int tileIndexValue = tileIndex[mapIndex];
        if (tileIndexValue < 0) {
            tileIndexValue += 256;
        }
        int blockIndex = (tileIndexValue << 3) + mapXPosition + (mapYPosition << 2);
        // Shift binds looser than subtraction, so this is (mapHeight - 1 - y) >> 3: with mapHeight
        // 256 and y 200 it gives 6 tiles, never more than the buffer holds.
        int count = mapHeight - 1 - scrollYpos >> 3;
        if (count >= tileRows)
            count = tileRows;
        for (int i = 0; i < count; i++) {
            copyTileBlock(xPos, yPos, tileMap[blockIndex]);
            // The buffer row wraps at tileRows, and every second tile moves to the next block row
            // of the map.
            if (++yPos == tileRows)
                yPos = 0;
            if (++mapYPosition == 2) {
                mapIndex += tileMapColumns;
                mapYPosition = 0;
                tileIndexValue = tileIndex[mapIndex];
                if (tileIndexValue < 0) {
                    tileIndexValue += 256;
                }
                blockIndex = (tileIndexValue << 3) + mapXPosition + (mapYPosition << 2);
            } else {
                blockIndex += 4; // next row of the block
            }
        }
    }


    /**
     * Mirror of drawTileColumn for one row: the map x is limited by count, y is capped at the last
     * map pixel, and the block changes every 4 tiles.
     */
    public void drawTileRow(int scrollXpos, int scrollYpos) { // redraw newly visible row
        if (scrollXpos < 0) scrollXpos = -scrollXpos;
        if (scrollYpos < 0) scrollYpos = -scrollYpos;
        if (scrollYpos >= mapHeight) scrollYpos = mapHeight - 1;
        int tileXPosition = scrollXpos >> 3;
        int xPos = tileXPosition % tileColumns;
        int tileYPosition = scrollYpos >> 3;
        int yPos = tileYPosition % tileRows; // position in screen buffer
        int mapXPosition = tileXPosition & 3; // tile inside a 4x2 block
        int mapYPosition = tileYPosition & 1;
        int mapIndex = (tileXPosition >> 2) + (tileYPosition >> 1) * tileMapColumns;
        int tileIndexValue = tileIndex[mapIndex];
        if (tileIndexValue < 0) {
            tileIndexValue += 256;
        }
        int blockIndex = (tileIndexValue << 3) + mapXPosition + (mapYPosition << 2);
        int count = mapWidth - 1 - scrollXpos >> 3;
        if (count >= tileColumns)
            count = tileColumns;
        for (int i = 0; i < count; i++) {
            copyTileBlock(xPos, yPos, tileMap[blockIndex]);
            if (++xPos == tileColumns)
                xPos = 0; // next block to draw
            if (++mapXPosition == 4) {
                mapIndex++;
                mapXPosition = 0;
                tileIndexValue = tileIndex[mapIndex];
                if (tileIndexValue < 0) {
                    tileIndexValue += 256;
                }
                blockIndex = (tileIndexValue << 3) + mapXPosition + (mapYPosition << 2);
            } else
                blockIndex++;
        }
    }


    /**
     * Block bytes above 127 arrive negative and are read as 128 to 255; the tile's 64 shorts are
     * copied as 8 rows of 8, moving one buffer pixel row per copy.
     */
    public void copyTileBlock(int tileXPosition, int tileYPosition, int tileBlock) {
        if (tileBlock < 0) {
            tileBlock += 256;
        }
        int index = tileBlock << 6;
        int offset = (tileXPosition << 3) + tileYPosition * tileRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
        index += 8;
        offset += pixelRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
        index += 8;
        offset += pixelRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
        index += 8;
        offset += pixelRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
        index += 8;
        offset += pixelRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
        index += 8;
        offset += pixelRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
        index += 8;
        offset += pixelRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
        index += 8;
        offset += pixelRowStride;
        System.arraycopy(tilePixels, index, screenPixels, offset, 8);
    }


    /**
     * The first and last pixel give the colours used to fill the view above and below the image in
     * drawBackground.
     */
    public void loadBackground(int levelType, int vPosOffset) {
        String fileName = "bg" + levelType + ".png";
        parallaxPixels = loadImagePixels(fileName, (short) 0xffff, 0, 0);
        bgWidth = imageWidth; // Background size
        bgHeight = imageHeight;
        bgTopColor = toRgb(parallaxPixels[0]);
        bgBottomColor = toRgb(parallaxPixels[parallaxPixels.length - 1]);
        bgScrollY = 0;
        bgScrollX = 0;
        bgOffsetY = vPosOffset; // vertical adjust of starting point
    }


    /**
     * Draws the parallax image with horizontal wrap, then fills with the top colour where the
     * image starts below the view top and with the bottom colour below its end; bgScrollX -30 with
     * bgWidth 200 becomes 170.
     */
    public void drawBackground(Graphics g, DirectGraphics dg) {
        if (bgScrollX < 0)
            bgScrollX += bgWidth;
        bgScrollX %= bgWidth;
        int y = bgScrollY;
        int visibleHeight = bgHeight; // visible height of the image
        int yp = 0; // offset of the first visible image row
        // A positive scroll skips the first y image rows; a negative one leaves y negative so the
        // image is drawn -y pixels lower.
        if (y > 0) {
            visibleHeight -= y;
            yp = y * bgWidth;
            y = 0;
        }
        // With bgScrollY -20 and a 112 view, only 92 rows fit below the 20-row offset.
        if ((visibleHeight - y) > viewHeight) { // range has reached bottom edge
            visibleHeight = viewHeight + y;
        }
        if (visibleHeight > 0) { // partial or full visibility
            int x = bgScrollX;
            int xp = bgWidth - bgScrollX;
            if (xp > viewWidth)
                xp = viewWidth;
            dg.drawPixels(parallaxPixels, false, yp + x, bgWidth, viewLeft, viewTop - y, xp, visibleHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            // When the image's right end is reached before the view's, the rest of the width is
            // drawn from image column 0.
            if (xp < viewWidth) { // wrapped part of the image
                dg.drawPixels(parallaxPixels, false, yp, bgWidth, xp + viewLeft, viewTop - y, viewWidth - xp, visibleHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }
        if (bgScrollY < 0) { // background starts below the screen top edge
            // top part of screen(background colour)
            g.setColor(bgTopColor);
            if ((-bgScrollY) < viewHeight)
                g.fillRect(viewLeft, viewTop, viewWidth, -bgScrollY);
            else
                g.fillRect(viewLeft, viewTop, viewWidth, viewHeight);
        }
        // Where the image ends before the view bottom, the remaining rows get the bottom colour.
        visibleHeight = bgHeight - bgScrollY; // bottom edge of the background
        if (visibleHeight < viewHeight) {
            int bottom = visibleHeight;
            if (bottom < 0) {
                bottom = 0;
            }
            g.setColor(bgBottomColor);
            g.fillRect(viewLeft, viewTop + bottom, viewWidth, viewHeight - bottom);
        }
    }


    /**
     * The background moves at a quarter of the map scroll: scrollY 200 with offset 120 gives 20,
     * and scrollY 40 gives -20, placing the image 20 pixels lower.
     */
    public void scrollBackground(int scrollX, int scrollY) {
        bgScrollX = scrollX >> 2; // background moves more slowly
        bgScrollY = (scrollY - bgOffsetY) >> 2; // vertical offset
    }


    public void freeBackground() {
        parallaxPixels = null;
        System.gc();
    }


    /**
     * The object data file starts with four words: data size, sprite table offset, script table
     * offset and flag offset, followed by the data itself; the index and palette files each start
     * with a byte count.
     */
    public void loadSprites(String objectDataFile, String demoFile, String sheetFile, String textsFile, String spriteIndexFile, String paletteFile) {
        InputStream objectData = openResource(objectDataFile);
        int size = readWord(objectData);
        spriteOffset = readWord(objectData);
        scriptOffset = readWord(objectData);
        flagOffset = readWord(objectData);
        spriteData = new byte[size];
        readBytes(objectData, spriteData, 0, size);
        closeStream(objectData);
        InputStream indexFile = openResource(spriteIndexFile);
        size = readWord(indexFile);
        spriteIndex = new byte[size];
        readBytes(indexFile, spriteIndex, 0, size);
        closeStream(indexFile);
        // paletted sprites get their offsets into the index data
        int count = 0;
        // Paletted sprites (type byte 128 or more) get their first two bytes replaced by a
        // little-endian running offset into spriteIndex: a first 10x12 sprite gets 0, the next
        // gets 120.
        for (int i = 0; i < 85; i++) {
            if (unsigned(spriteData[spriteOffset + (i * 7) + 6]) >= 128) {
                spriteData[spriteOffset + (i * 7) + 0] = toByte(count % 256);
                spriteData[spriteOffset + (i * 7) + 1] = toByte(count / 256);
                count += unsigned(spriteData[spriteOffset + (i * 7) + 2]) * unsigned(spriteData[spriteOffset + (i * 7) + 3]);
            }
        }
        // The palette file's count is in bytes, and readShorts stores count / 2 colours.
        InputStream paletteFileArray = openResource(paletteFile);
        size = readWord(paletteFileArray);
        spritePalette = new short[size];
        readShorts(paletteFileArray, spritePalette, 0, size);
        closeStream(paletteFileArray);
        // Pixels equal to 0xF0F stay transparent in the sprite sheet.
        levelImage = loadImagePixels(sheetFile, (short) 0xF0F, 0, 0);
        levelImageWidth = imageWidth;
        levelImageHeight = imageHeight;
    }


    /**
     * Draws sprite record index anchored at (x, y), clipped to the viewport; type 0, 1 or 2
     * selects a pixel array and 128 or more a paletted sprite; mode bit 4 mirrors it horizontally.
     */
    public void drawSprite(DirectGraphics dg, int index, int x, int y, int mode) {
        int dataIndex = spriteOffset + index * 7;
        int srcXPos = unsigned(spriteData[dataIndex++]);
        int srcYPos = unsigned(spriteData[dataIndex++]);
        // Width and height are read signed, so only records up to 127 pixels draw.
        int widthA = spriteData[dataIndex++];
        int heightA = spriteData[dataIndex++];
        byte xRef = spriteData[dataIndex++];
        byte yRef = spriteData[dataIndex++];
        int type = unsigned(spriteData[dataIndex]); // image the sprite is taken from
        int pixelOffset = 0;
        int width = 0;
        int height = 0;
        int spriteIndexAddress = 0;
        if (type >= 128) { // paletted sprite: reference to the index data
            // For paletted sprites the first two bytes hold the offset set in loadSprites, and the
            // source rectangle starts at 0, 0.
            spriteIndexAddress = srcXPos + (srcYPos << 8);
            srcXPos = srcYPos = 0;
            width = widthA;
            height = heightA;
        }
        int flip = 0;
        // Mirroring keeps the anchor on the opposite side: with xRef 5, width 20 and x 60 the left
        // edge is 55 normally and 45 mirrored.
        if ((mode & 4) != 0 && type != 0) { // mirrored object
            flip = DirectGraphics.FLIP_HORIZONTAL;
            x = x + (xRef - widthA);
        } else {
            x -= xRef;
        }
        // Despite its name, xOffset holds the top screen y of the sprite.
        int xOffset = y - yRef;
        // A mirrored image's left screen edge comes from the right end of the source, so left
        // clipping narrows a mirrored sprite without moving the source start; right clipping does
        // the opposite.
        if (x < viewLeft) { // clipping borders
            int clip = viewLeft - x;
            if ((flip & DirectGraphics.FLIP_HORIZONTAL) == 0) {
                srcXPos += clip;
                widthA -= clip;
                x = viewLeft;
            } else {
                widthA -= clip;
                x = viewLeft;
            }
        }
        if ((x + widthA - 1) > viewRight) {
            int clip = (x + widthA - 1) - viewRight;
            if ((flip & DirectGraphics.FLIP_HORIZONTAL) == 0) {
                widthA -= clip;
            } else {
                srcXPos += clip;
                widthA -= clip;
            }
        }
        // Here clip is negative: the source start moves down and the height shrinks by the rows
        // above the view.
        if (xOffset < viewTop) {
            int clip = xOffset - viewTop;
            srcYPos -= clip;
            heightA += clip;
            xOffset = viewTop;
        }
        if ((xOffset + heightA - 1) > viewBottom) {
            heightA = (viewBottom - xOffset) + 1;
        }
        // Anything fully clipped is skipped; only one of the type branches can match.
        if ((widthA > 0) && (heightA > 0)) { // draw tile
            if (type == 0) {
                dg.drawPixels(backgroundPixels, true, srcXPos + srcYPos * backgroundWidth, backgroundWidth, x, xOffset, widthA, heightA, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            if (type == 1) {
                dg.drawPixels(levelImage, true, srcXPos + srcYPos * levelImageWidth, levelImageWidth, x, xOffset, widthA, heightA, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            if (type == 2) {
                dg.drawPixels(levelImage3, true, srcXPos + srcYPos * levelImage3Width, levelImage3Width, x, xOffset, widthA, heightA, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            // The whole sprite is expanded into a new array each call, then only the clipped
            // rectangle is drawn from it.
            if (type >= 128) { // paletted sprite is expanded before drawing
                pixelOffset = width * height;
                short[] back = new short[pixelOffset];
                for (int i = 0; i < pixelOffset; i++) {
                    back[i] = spritePalette[spriteIndex[spriteIndexAddress++]];
                }
                dg.drawPixels(back, true, srcXPos + srcYPos * width, width, x, xOffset, widthA, heightA, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }


    /**
     * Runs one step of the object's 4-byte frame list: an optional flag change (0xFB), then a jump
     * (0xFF), a script change (0xFE), removal (0xFD) or a hold (0xFC), otherwise a normal frame;
     * the checks follow each other in one call, so a jump may land on a script change.
     */
    public void runScript(int i) {
        int pos = scriptPos[i];
        // Flags change
        if (unsigned(spriteData[pos + 0]) == 0xFB) {
            // The three bytes are applied in order as AND, OR and XOR masks on the object's flags.
            objectFlags[i] &= unsigned(spriteData[pos + 1]);
            objectFlags[i] |= unsigned(spriteData[pos + 2]);
            objectFlags[i] ^= unsigned(spriteData[pos + 3]);
            pos += 4;
        }
        // Jump
        if (unsigned(spriteData[pos + 0]) == 0xFF) {
            // Absolute little-endian address into spriteData.
            pos = unsigned(spriteData[pos + 1]) + unsigned(spriteData[pos + 2]) * 256;
        }
        // Script change
        if (unsigned(spriteData[pos + 0]) == 0xFE) {
            // setScript loads the new script's start, then the third byte skips that many 4-byte
            // frames into it.
            setScript(i, spriteData[pos + 1]);
            scriptPos[i] += unsigned(spriteData[pos + 2]) * 4;
            pos = scriptPos[i];
        }
        // Destruction frame
        if (unsigned(spriteData[pos + 0]) == 0xFD) {
            removeObject(i);
            return; // return from object update
        }
        // Frame without movement
        if (unsigned(spriteData[pos + 0]) == 0xFC) {
            // A hold frame advances past itself without changing the sprite or the position.
            scriptPos[i] = pos + 4;
            return; // return from object update
        }
        // A normal frame: byte 0 is the sprite, bytes 1 and 2 are signed x and y steps, and x is
        // reversed when flag 4 (mirrored) is set.
        objectAnim[i] = spriteData[pos + 0];
        if ((objectFlags[i] & 4) == 0)
            objectX[i] += spriteData[pos + 1];
        else
            objectX[i] -= spriteData[pos + 1];
        objectY[i] += spriteData[pos + 2];
        scriptPos[i] = pos + 4;
    }


    /**
     * Returns the signed fourth byte of the frame scriptPos points at, which after runScript is
     * the frame to run next; drawHud tests its 0x20 bit.
     */
    public int getScriptByte(int i) {
        int pos = scriptPos[i] + 3;
        return spriteData[pos];
    }


    /**
     * Drops every array that drawSprite reads.
     */
    public void freeSprites() {
        spriteData = null;
        backgroundPixels = null;
        levelImage = null;
        levelImage3 = null;
        spriteIndex = null;
        spritePalette = null;
        System.gc();
    }


    /**
     * The attribute table is opened by its literal name and objectDataFile is not read; tables and
     * all 108 slots are reset before the level's objects are created from slot 5 on.
     */
    public void loadObjects(String objectFile, int levelIndex, String objectDataFile) {
        InputStream objectTableFile = openResource("objects.dat");
        int count = readWord(objectTableFile);
        objectTable = new byte[count];
        readBytes(objectTableFile, objectTable, 0, count);
        closeStream(objectTableFile);
        InputStream carPhysics = openResource("voiture.dat");
        // Fixed sizes: 54 car heights and 38 pipe heights, indexed by x offset in probeHeight.
        carTable = new byte[54];
        readBytes(carPhysics, carTable, 0, 54);
        closeStream(carPhysics);
        InputStream pipePhysics = openResource("piperight.dat");
        pipeTable = new byte[38];
        readBytes(pipePhysics, pipeTable, 0, 38);
        closeStream(pipePhysics);
        objectType = new byte[108];
        objectFlags = new byte[108];
        objectX = new int[108];
        objectY = new int[108];
        objectZ = new int[108];
        scriptPos = new int[108];
        objectState = new byte[108];
        objectAnim = new byte[108];
        objectHits = new byte[108];
        objectFacing = new byte[108];
        objectLink = new byte[108];
        drawOrder = new byte[108];
        // Every slot starts free (type -1, flags 1) so findFreeObject and the type tests see no
        // leftovers from the previous level.
        for (int i = 0; i < 108; i++) {
            removeObject(i);
        }
        playerIndex = 0;
        fixedObjectCount = 0;
        coinsLeft = 0;

        // level objects setting
        InputStream objectList = openResource(objectFile);
        // The object file has, per level, a count byte followed by 11-byte records: type, flags,
        // x, y and z words, then hits, facing and link bytes.
        for (int i = 0; i <= levelIndex; i++) {
            objectCount = readByte(objectList);
            if (i >= levelIndex) { // obj loading
                for (int o = 0; o < objectCount; o++) {
                    byte type = readByte(objectList);
                    int scriptState = 1;
                    byte flags = readByte(objectList);
                    int posX = readWord(objectList);
                    int posY = readWord(objectList);
                    int posZ = readWord(objectList);
                    byte hits = readByte(objectList);
                    byte facing = readByte(objectList);
                    byte link = readByte(objectList);
                    switch (type) {
                        // The player starts with script 0 and flag 0x80, which keeps it in
                        // collectVisible wherever the camera is.
                        case 0: // set player in level
                            scriptState = 0;
                            flags |= 0x80;
                            playerIndex = o + 5;
                            previousX = posX;
                            previousY = posY;
                            break;
                        // coins to collect
                        case 22:
                        // Each coin type adds to coinsLeft; types 27 to 31 also start their own
                        // scripts 37 to 41.
                        case 23:
                        case 24:
                        case 25:
                            coinsLeft++;
                            break;
                        case 27:
                            scriptState = 37;
                            coinsLeft++;
                            break;
                        case 28:
                            scriptState = 38;
                            coinsLeft++;
                            break;
                        case 29:
                            scriptState = 39;
                            coinsLeft++;
                            break;
                        case 30:
                            scriptState = 40;
                            coinsLeft++;
                            break;
                        case 31:
                            scriptState = 41;
                            coinsLeft++;
                            break;
                        case 33:
                            // Flag 2 keeps types 33 and 35 out of runScript and drawing, leaving
                            // them as collision boxes only.
                            flags |= 2;
                            break;
                        case 35:
                            flags |= 2;
                            // Type-35 objects go into the fixed part of drawOrder, which
                            // probeHeight scans every frame.
                            drawOrder[fixedObjectCount++] = (byte) (o + 5); // always drawn
                            break;
                    }
                    createObject(o + 5, type, flags, posX, posY, posZ, scriptState, hits, facing, link);
                }
            } else { // this level isn't required - skip
                // 11 bytes per object record of an earlier level.
                skipBlock(objectList, objectCount * 11, 8);
                skipPadding(objectList);
            }
        }
        closeStream(objectList);

        // objectCount held this level's object count; slots 5 to count + 4 hold the objects, so
        // loops from 5 to objectCount also cover the next slot.
        objectCount += 6;
        spawnIndex = 0;
        blockingObject = -1;
        // A first visible list with all objects of types 0 to 33, regardless of the camera, so
        // probeHeight can find the ground under each one.
        visibleCount = fixedObjectCount;
        for (int i = 5; i < objectCount; i++) {
            byte objectClass = objectType[i];
            if ((objectClass > -1) && (objectClass < 34)) {
                drawOrder[visibleCount++] = (byte) i;
            }
        }
        for (int i = fixedObjectCount; i < visibleCount; i++) {
            byte objectIndex = drawOrder[i];
            // objects with a shadow remember the ground height under them
            if (objectType[objectIndex] != 0 && (objectFlags[objectIndex] & 0x13) == 0x10) {
                // Flags with 0x10 set and bits 0, 1 and 4 clear mark objects with a shadow; their
                // ground height is stored in the link byte, where drawObjects takes the shadow's
                // y.
                objectLink[objectIndex] = (byte) probeHeight(objectIndex, objectX[objectIndex], objectY[objectIndex], objectZ[objectIndex]);
            }
        }
        velocityY = 0;
        velocityX = 0;
        speedZ = 0;
        speedY = 0;
        speedX = 0;
        wheelTurn = 0;
        balanceMode = 0;
        // hitFrame -999 keeps the first trick of a level out of the 60-frame combo window.
        comboCount = 1;
        lastHit = -1;
        pendingHit = -1;
        hitStartFrame = -1;
        hitFrame = -999;
        menuState = RUNMENU;
        messageExpire = 0;
        hintExpire = 0;
    }


    /**
     * A script that is already running is not restarted, so movePlayer can call this every frame;
     * createObject sets the state to -1 first so a new object always loads its script.
     */
    public void setScript(int index, int scriptIndex) {
        // Setting active script
        if (objectState[index] == (byte) scriptIndex) {
            return;
        }
        objectState[index] = (byte) scriptIndex;
        // The script's start address is a little-endian word at scriptOffset + 2 * script.
        int scriptAddress = scriptOffset + scriptIndex * 2;
        scriptPos[index] = unsigned(spriteData[scriptAddress
                + 0]) + unsigned(spriteData[scriptAddress + 1]) * 256;
    }


    /**
     * Fills one slot; index -1, which findFreeObject returns when no slot is free, creates nothing
     * and returns -1.
     */
    public int createObject(int index, byte objectClass, byte flagsArg, int xArg, int yArg, int zArg, int scriptIndex, byte hits, byte facing, byte link) {
        if (index < 0) return -1;
        objectType[index] = objectClass;
        objectFlags[index] = flagsArg;
        objectX[index] = xArg;
        objectY[index] = yArg;
        objectZ[index] = zArg;
        objectHits[index] = hits;
        objectFacing[index] = facing;
        objectLink[index] = link;
        objectState[index] = -1;

        setScript(index, scriptIndex);
        // Script 1 objects show their own type number as sprite.
        if (scriptIndex == 1)
            objectAnim[index] = objectClass;
        // Types with a nonzero draw offset at +1 of their table entry get their y shifted by the
        // value at +7.
        if (objectTable[(objectType[index] << 3) + 1] != 0) {
            objectY[index] += objectTable[(objectType[index] << 3) + 7];
        }
        return index;
    }


    public void freeObjects() {
        // remove all references to auxiliary data arrays
        carTable = null;
        pipeTable = null;
        objectTable = null;
        objectType = null;
        objectFlags = null;
        objectX = null;
        objectY = null;
        objectZ = null;
        scriptPos = null;
        objectState = null;
        objectAnim = null;
        objectHits = null;
        objectFacing = null;
        objectLink = null;
        drawOrder = null;
        System.gc();
    }


    /**
     * Type -1 together with flags 1 marks the slot free for findFreeObject; flag bit 1 also keeps
     * it out of collectVisible.
     */
    public void removeObject(int index) {
        if (index < 0) return;
        objectType[index] = -1;
        objectFlags[index] = 1;
    }


    /**
     * First free slot from startIndex on, or -1 when all slots up to 107 are used.
     */
    public int findFreeObject(int startIndex) { // free index searching
        for (int i = startIndex; i < 108; i++) {
            if ((objectType[i] == -1) && (objectFlags[i] == 1)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Rebuilds the visible part of drawOrder from its fixed part: objects of types 0 to 33 inside
     * the culling rectangle without flag 1, plus any with flag 0x80; the player is left out
     * because drawObjects inserts it itself.
     */
    public void collectVisible() {
        // Updating visible objects
        visibleCount = fixedObjectCount; // fixed objects number
        for (int i = 5; i < objectCount; i++) {
            byte temp = objectType[i];
            if ((temp > -1) && (temp < 34)) {
                objectToMap(i);
                if ((((((screenX > cullLeft) && (screenX < cullRight)) && (screenY > cullTop)) && (screenY < cullBottom)) && ((objectFlags[i] & 1) == 0)) || ((objectFlags[i] & 0x80) != 0)) {
                    if (temp != 0) // except player
                        drawOrder[visibleCount++] = (byte) i;
                }
            }
        }
    }


    public void updateObjects() { // updating script animation frames
        // Only objects in the visible list run, so off-screen objects keep still.
        for (int i = fixedObjectCount; i < visibleCount; i++) { // number of visible objects
            byte index = drawOrder[i];
            switch (objectType[index]) {
                case 22:
                case 23:
                case 24:
                case 25:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31: // coins
                    // A collected coin has hits 1 from collectCoin; it counts up each frame, flag
                    // 2 toggles it hidden and visible, and it is removed when the count passes 15.
                    if (objectHits[index] > 0) { // collected coin blinks
                        objectHits[index]++;
                        objectFlags[index] ^= 2;
                        if (objectHits[index] > 15) { // if hits reaches limit object removed
                            removeObject(index);
                        }
                    }
                    break;
                case 32: // wreck moves along with the player
                    followPlayer(index);
                    break;
            }
            // Hidden (flag 2) or free (flag 1) objects skip their script, so a blinking coin's
            // animation pauses on alternate frames.
            if ((objectFlags[index] & 3) == 0) {
                runScript(index);
            }
        }
        // The player moves after the other objects and then runs its own script.
        movePlayer(playerIndex);
        runScript(playerIndex);
    }


    public void drawObjects(DirectGraphics dg) {
        int i;
        byte b;
        byte x;
        // Shadows cycle through the five reserved slots; with more than five shadowed objects,
        // later shadows reuse the earliest slots.
        int p = 0; // shadows use the first 5 object slots
        byte vc = visibleCount; // visible objects number(camera)
        for (int i2 = fixedObjectCount; i2 < vc; i2++) {
            byte n = drawOrder[i2];
            // A shadow is drawn with sprite 1 at the object's x, one unit behind it, at the ground
            // height stored in the object's link byte.
            if ((objectFlags[n] & 0x13) == 0x10) { // object with a shadow
                objectX[p] = objectX[n];
                objectZ[p] = objectZ[n] - 1;
                objectAnim[p] = 1; // shadow sprite
                objectType[p] = 1;
                objectFlags[p] = 0;
                objectY[p] = objectLink[n];
                drawOrder[visibleCount++] = (byte) p++;
                if (p >= 5) {
                    p = 0;
                }
            }
        }
        int last = visibleCount - 1;
        int j = visibleCount - 1;
        int o;
        // Bubble sort by z, then x: o records where the last swap happened, so the next pass stops
        // there, and the loop ends after a pass without swaps.
        do { // SORTING objects Z->X
            o = fixedObjectCount; // prevents redundant sorting cycles
            for (i = fixedObjectCount; i < j; i++) {
                b = drawOrder[i];
                int as = objectX[b];
                int ap = objectZ[b];
                x = drawOrder[i + 1];
                int xs = objectX[x];
                int xp = objectZ[x];
                if (ap > xp || ap == xp && as > xs) {
                    o = i + 1;
                    drawOrder[i] = x;
                    drawOrder[i + 1] = b;
                }
            }
            j = o;
        } while (o > fixedObjectCount);

        int playerX = objectX[playerIndex]; // player position
        int playerZ = objectZ[playerIndex];

        // inserting the player into the draw order
        for (i = visibleCount - 1; i >= fixedObjectCount; i--) {
            b = drawOrder[i];
            int x2 = objectX[b];
            int zp = objectZ[b];
            byte t = objectType[b]; // object type
            if (t != -1) {
                int base = t << 3; //  t * 8
                // Each type's depth is shifted by its table value at +6 and, depending on which
                // side of the object the player is, reduced by the value at +7, so the player can
                // pass behind or in front of wide objects.
                zp += objectTable[base + 6];
                switch (t) {
                    // These types always take the reduced depth.
                    case 1:
                    case 4:
                    case 5:
                    case 16:
                    case 17:
                        zp -= objectTable[base + 7];
                        break;
                    // These use it once the player is right of the object's left box edge.
                    case 3:
                    case 6:
                    case 12:
                    case 15:
                    case 18:
                        if (playerX > (x2 - objectTable[base + 2]))
                            zp -= objectTable[base + 7];
                        break;
                    // These types keep their shifted depth.
                    case 7:
                    case 8:
                    case 9:
                        break;
                    // These use it once the player is right of the object's right box edge.
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                        if (playerX > (x2 - objectTable[base + 2] + objectTable[base + 3]))
                            zp -= objectTable[base + 7];
                        break;
                    // Other types use it once the player is right of the object's x.
                    default:
                        if (playerX > x2) {
                            zp -= objectTable[base + 7];
                        }
                        break;
                }
            }
            if (playerZ < zp) {
                drawOrder[i + 1] = b;
            } else {
                // add the player at the current index
                drawOrder[i + 1] = (byte) playerIndex;
                // -99 breaks the loop and tells the code below the player is already inserted.
                i = -99;
            }
        }

        // The loop ran out without placing the player, so it goes first after the fixed entries.
        if (i > -99) {
            drawOrder[fixedObjectCount] = (byte) playerIndex;
        }
        // visibleCount now includes the player; collectVisible rebuilds the list next frame.
        visibleCount++;
        // waitIndex and the position remember a pipe front sprite that must be drawn again over
        // the player.
        int waitIndex = -1;
        int blockingPosX = -1;
        int blockingPosY = -1;
        // painting objects
        for (int i2 = fixedObjectCount; i2 < visibleCount; i2++) {
            byte objectIndex = drawOrder[i2];
            // Objects with flag 1 or 2 are skipped.
            if ((objectFlags[objectIndex] & 3) == 0) { // onscreen
                if (objectIndex == blockingObject) {
                    objectToScreen(objectIndex);
                    // A type 4/5 pipe under the player is drawn as sprite 35 and its front part,
                    // sprite 36 or 38, is queued for after the player.
                    if (objectAnim[objectIndex] == 4) {
                        drawSprite(dg, 35, screenX, screenY, objectFlags[objectIndex]);
                        waitIndex = 36;
                        blockingPosX = screenX;
                        blockingPosY = screenY;
                    } else if (objectAnim[objectIndex] == 5) {
                        drawSprite(dg, 35, screenX, screenY, objectFlags[objectIndex]);
                        waitIndex = 38;
                        blockingPosX = screenX;
                        blockingPosY = screenY;
                    } else {
                        drawSprite(dg, objectAnim[objectIndex], screenX, screenY, objectFlags[objectIndex]);
                    }
                } else {
                    if (objectIndex == playerIndex) { // player graphics
                        // No ground shadow is drawn while the player stands on a pipe.
                        if (blockingType != 6 && blockingType != 4 && blockingType != 5) {
                            // player shadow
                            projectToScreen(objectX[objectIndex], probeHeight(objectIndex, objectX[objectIndex], objectY[objectIndex], objectZ[objectIndex]),
                                    objectZ[objectIndex]);
                            drawSprite(dg, 1, screenX, screenY, 0);

                        }
                        objectToScreen(objectIndex); // translation from 3D to 2D.
                        drawSprite(dg, objectAnim[objectIndex], screenX, screenY, objectFlags[objectIndex]);
                        // When the player stands in a type 4/5 pipe, the pipe's front part
                        // (sprite 36 or 38) is drawn again over the player.
                        if (waitIndex != -1) // part of the blocking object drawn over the player
                            drawSprite(dg, waitIndex, blockingPosX, blockingPosY, 0);
                        // Cleared so later objects in the list are not treated as the surface
                        // under the player.
                        blockingObject = -1;
                    } else {
                        objectToScreen(objectIndex); // translation from 3D to 2D.
                        drawSprite(dg, objectAnim[objectIndex], screenX, screenY, objectFlags[objectIndex]);
                    }
                }
            }
        }
    }


    /**
     * Only the player's probe collects; an active coin (hits 0) whose tall box contains the probe
     * turns to hits 1 and starts blinking in updateObjects.
     */
    public void collectCoin(int i, int points) { // point collection
        if (probeIndex == playerIndex) {
            if (objectHits[i] == 0) { //  coin is active
                computeBounds(i);

                if (insideBoundsTall(probeX, probeY, probeZ)) {
                    objectHits[i] = 1;

                    // Updating score and coins+message
                    playerScore += points;
                    coinsLeft--;
                    // The count replaces the placeholder: with the placeholder at index 0 and 7
                    // coins left, the message starts with "7 ". No message follows the last coin.
                    if (coinsLeft > 0) { // message with the number of coins left
                        messageText.delete(0, messageText.length());
                        messageText.append(coinsLeftText);
                        int indexOf = coinsLeftText.indexOf(0xa4);
                        messageText.setCharAt(indexOf, ' ');
                        messageText.insert(indexOf, coinsLeft);
                        messageExpire = frameCounter + 40;
                    }
                    // Feedback vibrations (if level allows)
                    vibrate(100, 10, 1);
                }
            }
        }
    }


    /**
     * Returns the height of the highest surface under (posX, posZ), starting from ground 0 where
     * smaller y is higher; a box only counts if it contains the current best height, so objects
     * resting on others are found in turn. posY is not read, and coins touched by the player are
     * collected along the way.
     */
    public int probeHeight(int i, int posX, int posY, int posZ) { // collision detection
        blockingObject = -1; // object collided
        blockingType = -1;
        probeIndex = i; // creating probe for collision detection
        probeX = posX;
        probeY = objectY[probeIndex];
        probeZ = posZ;
        int hitY = 0;
        for (int i2 = 0; i2 < visibleCount; i2++) {
            byte n = drawOrder[i2];
            if (n != probeIndex) { // skip the probing object itself
                switch (objectType[n]) {
                    // Flat-topped objects give their box top.
                    case 3:
                    case 8:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 21:
                    case 26:
                    case 33:
                        computeBounds(n);
                        if (insideBounds(posX, hitY, posZ) && hitY > hitTop) {
                            hitY = hitTop;
                            blockingObject = n;
                        }
                        break;
                    // Pipe types 4 and 5 take their profile from pipeTable by distance from the
                    // right edge: 10 pixels left of it reads entry 10, and the height is never
                    // above the box top.
                    case 4:
                    case 5:
                        computeBounds(n);
                        if (insideBounds(posX, hitY, posZ)) {
                            int temp = hitBottom - pipeTable[-(posX - hitRight)];
                            if (temp < hitTop)
                                temp = hitTop;
                            if (hitY > temp) {
                                hitY = temp;
                                blockingObject = n;
                            }
                        }
                        break;
                    // Type 6 reads the same profile measured from the left edge, a mirrored pipe.
                    case 6:
                        computeBounds(n);
                        if (insideBounds(posX, hitY, posZ)) {
                            int temp = hitBottom - pipeTable[posX - hitLeft];
                            if (temp < hitTop)
                                temp = hitTop;
                            if (hitY > temp) {
                                hitY = temp;
                                blockingObject = n;
                            }
                        }
                        break;
                    // Up ramps rise one pixel per pixel from the left: with left 100, bottom 0 and
                    // x 110 the surface is at -10.
                    case 7:
                    case 10:
                    case 11: // up ramp
                    case 13:
                    case 14:
                        computeBounds(n);
                        if (insideBounds(posX, hitY, posZ)) {
                            int temp = hitBottom - (posX - hitLeft);
                            if (temp < hitTop)
                                temp = hitTop;
                            if (hitY > temp) {
                                hitY = temp;
                                blockingObject = n;
                            }
                        }
                        break;
                    // Down ramps rise toward the left, one pixel per pixel from the right edge.
                    case 9:
                    case 12:
                    case 15: // down ramp
                        computeBounds(n);
                        if (insideBounds(posX, hitY, posZ)) {
                            int temp = hitBottom - (hitRight - posX);
                            if (temp < hitTop)
                                temp = hitTop;
                            if (hitY > temp) {
                                hitY = temp;
                                blockingObject = n;
                            }
                        }
                        break;
                    // The car's height profile is read from carTable by offset from its left edge.
                    case 18:
                        computeBounds(n);
                        if (insideBounds(posX, hitY, posZ)) {
                            int temp = hitBottom - carTable[posX - hitLeft];
                            if (temp < hitTop)
                                temp = hitTop;
                            if (hitY > temp) {
                                hitY = temp;
                                blockingObject = n;
                            }
                        }
                        break;
                    case 22: //coins
                    case 23:
                    case 24:
                    case 25:
                        collectCoin(n, 10);
                        break;
                    case 27:
                        collectCoin(n, 100);
                        break;
                    case 28:
                        collectCoin(n, 400);
                        break;
                    case 29:
                        collectCoin(n, 200);
                        break;
                    case 30:
                        collectCoin(n, 500);
                        break;
                    case 31:
                        collectCoin(n, 300);
                        break;
                    // Type 35 also supports the probed object while it is up to 7 pixels above the
                    // box, so the player stays on its top surface.
                    case 35:
                        computeBounds(n);
                        if (insideBounds(posX, hitY, posZ)) {
                            if (hitY > hitTop) {
                                hitY = hitTop;
                                blockingObject = n;
                            }
                            break;
                        }
                        // A type 35 object also supports the player when the player is up to 7
                        // pixels above it, so the player sticks to its top surface.
                        if (insideBounds(posX, objectY[probeIndex] + 7, posZ) && hitY > hitTop) {
                            hitY = hitTop;
                            blockingObject = n;
                        }
                        break;
                }
            }
        }
        if (blockingObject != -1) {
            blockingType = objectType[blockingObject];
            // Types 33 and 35 set the height but are reported as free ground, so movePlayer treats
            // them as plain floor.
            if (blockingType == 35 || blockingType == 33) {
                blockingType = -1;
                blockingObject = -1;
            }
        }
        return hitY;
    }


    /**
     * Returns scriptIndex when the current script and what the player stands on can coexist;
     * otherwise it creates a wreck object, resets the trick state and returns crash script 13.
     * Scripts 13 and 32 are never crashed again.
     */
    public int checkCrash(int index, int scriptIndex, int velocity) {
        // returns the script to keep, or crashes the player
        if ((scriptIndex != 13) && (scriptIndex != 32)) {
            // With the balance lost (balanceMode 2) every allowance below is skipped and the
            // player crashes.
            if (balanceMode != 2) {
                // Away from tables 16, 17 and 8, ramps allow more scripts than flat ground does.
                if (blockingType != 16 && blockingType != 17 && blockingType != 8) {
                    if (blockingType != 7 && blockingType != 10 && blockingType != 11 && blockingType != 13 && blockingType != 14
                            && blockingType != 9 && blockingType != 12 && blockingType != 15) {
                        // Scripts allowed on flat ground or free ground; 17 and 18 also pass while
                        // climb is positive.
                        if (scriptIndex == 0 || scriptIndex == 2 || scriptIndex == 3 || scriptIndex == 4 || scriptIndex == 9
                                || scriptIndex == 8 || scriptIndex == 10 || scriptIndex == 12 || scriptIndex == 11
                                || scriptIndex == 6 || scriptIndex == 7 || scriptIndex == 30 || scriptIndex == 31 || scriptIndex == 24) {
                            return scriptIndex;
                        }
                        if ((scriptIndex == 17 || scriptIndex == 18) && velocity > 0) {
                            return scriptIndex;
                        }
                    } else {
                        // On ramps any positive climb passes, as do the listed riding scripts.
                        if (velocity > 0) {
                            return scriptIndex;
                        }
                        if (scriptIndex == 0 || scriptIndex == 2 || scriptIndex == 10 || scriptIndex == 12 || scriptIndex == 14
                                || scriptIndex == 30 || scriptIndex == 31) {
                            return scriptIndex;
                        }
                    }
                } else if (scriptIndex == 15 || scriptIndex == 16 || scriptIndex == 14 || scriptIndex == 0 || scriptIndex == 11
                        || scriptIndex == 10 || scriptIndex == 30 || scriptIndex == 31) {
                    // Scripts allowed on tables 16, 17 and 8.
                    return scriptIndex;
                }
            }
            // wreck object remembered in the player's hits slot
            objectHits[index] = (byte) findFreeObject(5);
            // The wreck goes into the first free slot from 5 on and its slot is kept in the
            // player's hits byte; with no slot free the index is -1 and nothing is created.
            createObject(objectHits[index], (byte) 32, (byte) 0x10, objectX[index], objectY[index], objectZ[index], 1, (byte) 0, (byte) 0, (byte) 0);
            // The crash clears trick tracking and the balance wheel.
            lastHit = -1;
            pendingHit = -1;
            hitStartFrame = -1;
            hitFrame = -999;
            balanceMode = 0;
            vibrate(100, 300, 1); // for feedback
            return 13;
        }
        // Scripts 13 and 32 are passed through unchanged.
        return scriptIndex;
    }


    /**
     * The wreck slides at speedX / 384 pixels per frame (1536 gives 4) and keeps the player's y.
     */
    public void followPlayer(int i) {
        objectX[i] += (speedX / 384);
        objectY[i] = objectY[playerIndex];
    }


    /**
     * Advances the player one frame: clamps speed, moves by the fixed-point steps, probes the
     * surface, handles pipes, walls, steps, landings and lip tricks, reads keys, applies ramps,
     * then stores the position and the chosen script. Speeds set here take effect in the next
     * call.
     */
    public void movePlayer(int i) // player movement
    {
        // 2 unless the pipe code below finds the player low in a pipe (0) or near its lip (1).
        steerState = 2;
        int script = objectState[i]; // running script
        int startScript = script;

        // Speed limits
        if (speedY > 2560) speedY = 2560;
        // Rising speed is limited to 10 pixels per frame and forward speed to 1731.
        if (speedY < -2560) speedY = -2560;
        if (speedX > 1731) speedX = 1731;
        if (speedX < -1731) speedX = -1731;
        // upMax is the highest step the player can climb in one frame; it grows with speed and is
        // capped at 7. Example: speedX 1024 and speedY 512 give 1 + 4 + 2 = 7.
        int upMax = 1 + Math.abs(speedX >> 8) + Math.abs(speedY >> 8);
        // Example: speedX 1024 and speedY 512 give 1 + 4 + 2 = 7.
        if (upMax > 7)
            upMax = 7;
        previousX = objectX[i];
        previousY = objectY[i];
        previousZ = objectZ[i];

        int step;
        // Each frame moves at most 6 pixels per axis, even though speedX may reach 1731.
        if (speedX > 0) {
            step = speedX;
            if (speedX > 1536) step = 1536;
        } else {
            step = speedX;
            if (speedX < -1536) step = -1536;
        }
        // velocityX and velocityY hold 8.8 fixed-point sub-pixel remainders; the whole-pixel part
        // moves the player and the fraction is kept at the end of the method.
        velocityX += step;
        // Integer division keeps the sign of the remainder, so a fraction carried from earlier
        // frames is added before the whole pixels are taken.
        int newX = previousX + velocityX / 256;
        if (speedY > 0) {
            step = speedY;
            if (speedY > 1536) step = 1536;
        } else {
            step = speedY;
            if (speedY < -1536) step = -1536;
        }
        velocityY += step;
        int newY = previousY + velocityY / 256;
        // Depth uses speedZ set by keys in the previous call; z is kept between minHeight and -3.
        int newZ = previousZ + speedZ / 256;
        if (newZ > -3) newZ = -3;
        if (newZ < minHeight) newZ = minHeight;
        // climb is the surface height minus the player's Y: negative means the surface is above the
        // player, zero means resting on it, positive means the player is above it and will fall.
        int climb = probeHeight(i, newX, newY, newZ) - newY; // height change under the player

        // Player on free ground: remember the respawn position
        if (script == 0 && blockingType == -1) {
            resetX = previousX;
            resetY = previousY;
            resetZ = previousZ;
            // Winning is checked here rather than at the moment the last coin is taken, so the
            // round ends only once the player is back on open ground.
            if (coinsLeft <= 0) { // all coins collected: round won
                // The round ends only while the player rides on free ground, after the last coin
                // has been collected.
                remainingMillis = deadlineMillis - System.currentTimeMillis();
                menuState = WINROUND;
                clearKeys();
            }
        }
        // A jump that would put the player under a higher surface cancels the depth move and probes
        // again at the old depth.
        if (climb < -upMax && speedZ != 0) {
            // The depth move is cancelled and the probe repeated at the old depth.
            speedZ = 0;
            newZ = previousZ;
            climb = probeHeight(i, newX, newY, newZ) - newY;
        }
        // Scripts 20, 21 and 22 are lip tricks and skip the ground handling, which the else branch
        // replaces.
        if (script != 21 && script != 20 && script != 22) {
            // && binds tighter than ||: a type-6 pipe counts when its x is less than 19 pixels
            // beyond the player, type 4 or 5 when less than 19 pixels behind.
            if (blockingType == 6 && objectX[blockingObject] - previousX < 19
                    || (blockingType == 4 || blockingType == 5) && previousX - objectX[blockingObject] < 19) {
                // Pipe handling
                int depth;
                // depth is how far the player is past the pipe's x toward its wall; edgeX is 12
                // pixels from that x.
                int edgeX;
                if (blockingType == 6) {
                    depth = objectX[blockingObject] - newX;
                    edgeX = objectX[blockingObject] - 12;
                    if (objectFacing[blockingObject] != 0) {
                        steerDirection = 2;
                    } else {
                        steerDirection = 1;
                    }
                } else {
                    depth = -(objectX[blockingObject] - newX);
                    edgeX = objectX[blockingObject] + 12;
                    if (objectFacing[blockingObject] != 0) {
                        steerDirection = -2;
                    } else {
                        steerDirection = -1;
                    }
                }
                // The lip where a trick starts: the pipe's inner edge, 60 pixels above its base.
                jumpTarget = edgeX;
                jumpLimit = objectY[blockingObject] - 60;
                int height = objectY[blockingObject] - newY;
                // Below 80 pixels above the base the player is low in the pipe and state 0 is set;
                // the lip band below overrides it.
                if (height < 80) {
                    steerState = 0;
                }
                // steerState 1 marks the player near the top of the pipe while rising, where a
                // diagonal key sets up the lip trick.
                if (depth > 11 && height > 56 && height < 64 && speedY < 0) {
                    steerState = 1;
                }
                // On or under the curve: riding scripts choose between vertical riding (26 or 28),
                // the curve (25 or 27) and entry (24), by depth, pipe side and facing.
                if (climb <= 0) {
                    // Air tricks are handled in the else below; wreck scripts are left alone.
                    if (script != 19 && script != 23 && script != 12 && script != 10 && script != 6 && script != 7) {
                        if (script != 13 && script != 32) {
                            // Deep in the pipe the player is held at the edge.
                            if (depth > 11) {
                                newX = edgeX;
                                if (script != 0 && script != 2) {
                                    if (blockingType != 6) {
                                        if ((objectFlags[i] & 4) == 0) {
                                            script = 26;
                                        } else {
                                            script = 28;
                                        }
                                    } else if ((objectFlags[i] & 4) == 0) {
                                        script = 28;
                                    } else {
                                        script = 26;
                                    }
                                }
                            } else if (depth > -8) {
                                // Moving down faster than 1000 turns the player to face out of the
                                // pipe before the curve script is picked.
                                if (blockingType != 6) {
                                    if (speedY > 1000) {
                                        objectFlags[i] |= 4;
                                    }
                                    if ((objectFlags[i] & 4) == 0) {
                                        script = 25;
                                    } else {
                                        script = 27;
                                    }
                                } else {
                                    if (speedY > 1000) {
                                        objectFlags[i] &= 0xfb;
                                    }
                                    if ((objectFlags[i] & 4) == 0) {
                                        script = 27;
                                    } else {
                                        script = 25;
                                    }
                                }
                            } else {
                                script = 24;
                            }
                        }
                    } else if (height < 59) {
                        // Landing an air trick low in the pipe, under 59 pixels, crashes.
                        script = checkCrash(i, -1, climb);
                    }
                }
                // At 13 or more pixels into the pipe while rising, the player is held at the lip
                // and its forward speed is turned into upward speed.
                if (depth >= 13 && speedY < 0 && script != 35 && script != 36 && height < 59) {
                    // Forward speed is added to upward speed: speedX 600 and speedY -200 become 0
                    // and -800.
                    newX = edgeX;
                    speedY -= Math.abs(speedX);
                    speedX = 0;
                    velocityX = 0;
                    climb = 0;
                } else {
                    // Rising up the wall, forward speed turns into lift: climb -3 gives push -384,
                    // making speedY 384 more upward and cutting |speedX| by 384.
                    if (climb < 0) {
                        if (speedY <= 0) {
                            newY += climb;
                            int push = climb << 7;
                            speedY += push;
                            if (speedX > 0) {
                                speedX += push;
                            } else if (speedX < 0) {
                                speedX -= push;
                            }
                        }
                        // Coming down the wall, gravity adds 128, a quarter of the fall speed goes
                        // into horizontal speed away from the wall, and an eighth is removed from
                        // the fall speed.
                        if (speedY > 0) {
                            newY += climb;
                            speedY += 128;
                            if (blockingType == 6) {
                                speedX += speedY >> 2;
                            } else {
                                speedX -= speedY >> 2;
                            }
                            speedY -= speedY >> 3;
                        }
                    }
                    // Above the curve the player falls with half the normal gravity.
                    if (climb > 0) {
                        speedY += 64;
                    }
                    // Resting on the curve, the player keeps sliding as in the descent case.
                    if (climb == 0 && speedY >= 0) {
                        speedY += 128;
                        if (blockingType == 6) {
                            speedX += speedY >> 2;
                        } else {
                            speedX -= speedY >> 2;
                        }
                        speedY -= speedY >> 3;
                    }
                }
            } else if (climb < -upMax) { // obstacle too high -> bounce back
                // A wall higher than upMax reverses the horizontal speed and its fraction,
                // recomputes x from the old position and restores y and z.
                speedX = -speedX;
                velocityX = -velocityX;
                newX = previousX + velocityX / 256;
                newY = previousY;
                newZ = previousZ;
                blockingType = -1;
                blockingObject = -1;
                if (script != 13 && script != 32) {
                    // Slow impacts only turn the player around; at 1536 or more, or during
                    // scripts 6 and 7, the player crashes.
                    if (Math.abs(speedX) <= 1535 && script != 6 && script != 7) {
                        // Slow impacts only turn the player around at half speed: 1400 bounces to
                        // -1400 and then -700.
                        speedX >>= 1;
                        script = 9;
                        objectFlags[i] ^= 4; // turning around
                        vibrate(1, 50, 1); // for feedback
                    } else {
                        script = checkCrash(i, -1, climb);
                    }
                }
            } else if (climb >= -upMax && climb < 0) { // small step up
                // A small step is climbed at once; while falling the vertical motion stops,
                // otherwise forward speed becomes an upward kick and plain riding becomes script
                // 10.
                if (velocityY > 0) {
                    newY += climb;
                    speedY = 0;
                    velocityY = 0;
                } else {
                    newY += climb;
                    speedY = -Math.abs(speedX);
                    velocityY = 0;
                    if (script == 0) {
                        script = 10;
                    }
                }
            } else if (climb == 0) { // player rides straight
                // Landing or riding scripts return to 0, or to 11 from 12; on tables 16, 17 and 8
                // they become grind script 14 unless 15 or 16 is already running.
                if (script == 10 || script == 12 || script == 0 || script == 24) {
                    if (blockingType != 16 && blockingType != 17 && blockingType != 8) {
                        if (script == 12) {
                            script = 11;
                        } else {
                            script = 0;
                        }
                    } else if (script != 15 && script != 16) {
                        script = 14;
                    }
                }
                // Touching the surface while moving down stops the fall.
                if (velocityY > 0) {
                    speedY = 0;
                    velocityY = 0;
                }
                script = checkCrash(i, script, climb);
            } else if (climb > 0 && climb <= upMax) { // small step down
                // Dropping off a small step during a jump turns script 10 or 12 into 11.
                if ((script == 10 || script == 12) && velocityY > 0) {
                    script = 11;
                }
                script = checkCrash(i, script, climb);
                // Outside pipes, a small drop pulls the player down by one pixel per frame of
                // speed.
                if (blockingType != 6 && blockingType != 4 && blockingType != 5) {
                    speedY += 256;
                }
            } else if (climb > upMax) { // falling
                // Riding scripts turn into jump scripts: 12 while falling, 10 while still rising.
                if (script == 10 || script == 0 || script == 14 || script == 30) {
                    if (speedY > 0) {
                        script = 12;
                    } else {
                        script = 10;
                    }
                }
                // Gravity is 256 per frame in free fall.
                speedY += 256;
            }
        } else {
            // A lost balance during a lip trick ends in a crash with a fall speed of 1536.
            if (balanceMode == 2) {
                speedY = 1536;
                script = checkCrash(i, -1, 0);
            }
            // Script 22 ends once the player has left the pipe or no depth key was pressed in the
            // last frame: the player drops back with speed 1536, script 28 and facing reversed.
            if (script == 22 && (blockingType != 6 && blockingType != 4 && blockingType != 5 || speedZ == 0)) {
                newX = previousX;
                newY = previousY;
                newZ = previousZ;
                velocityY = 0;
                speedZ = 0;
                velocityX = 0;
                speedX = 0;
                speedY = 1536;
                script = 28;
                objectFlags[i] ^= 4;
            }
        }
        // speedZ is rebuilt from this frame's keys below and applied in the next call.
        speedZ = 0;
        // The switch compares the whole mask, so combinations other than the listed values, such
        // as up with jump (17), do nothing.
        int keys = getKeyState(); // keyboard check
        // Wrecked player slows down and respawns
        if (script == 13 || script == 32) {
            // A wreck loses 128 of speed per frame until it stops.
            if (speedX > 0) {
                if (speedX > 128) {
                    speedX -= 128;
                } else {
                    speedX = 0;
                }
            }
            if (speedX < 0) {
                if (speedX < -128) {
                    speedX += 128;
                } else {
                    speedX = 0;
                }
            }
            // Once script 32 has come to rest, the wreck object is removed and the player respawns
            // at the last position saved on free ground.
            if (script == 32 && speedX == 0 && speedY == 0) {
                removeObject(objectHits[i]);
                script = 0;
                newX = resetX;
                newY = resetY;
                newZ = resetZ;
                velocityY = 0;
                speedY = 0;
                velocityX = 0;
                speedX = 0;
            }
            // Keys are ignored while wrecked.
            keys = 0;
        }
        switch (keys) {
            case 1: // up
                // Depth speed grows with forward speed: speedX 1024 gives 256 + 2 = 258.
                if (script == 0 || script == 3) {
                    // Depth movement gets faster with forward speed: 256 plus one unit per 512 of
                    // speedX.
                    speedZ -= 256 + Math.abs(speedX) / 512;
                    script = 3;
                    // Setting the state to 0 makes the setScript call at the end load script 3
                    // from its first frame, even when 3 was already running.
                    objectState[i] = 0;
                }
                // Up at the lip without the balance wheel starts lip trick 22 at the stored lip
                // position, with all motion stopped.
                if (balanceMode == 0 && script == 26 && steerState == 1) {
                    velocityY = 0;
                    speedY = 0;
                    velocityX = 0;
                    speedX = 0;
                    newX = jumpTarget;
                    newY = jumpLimit;
                    script = 22;
                }
                // During script 22 up keeps moving along the lip, which keeps the trick going.
                if (script == 22) {
                    speedZ -= 256;
                }
                break;
            case 2: // right
                // On free ground, type 3 or the car: facing the other way stops with script 8,
                // otherwise each press adds 577, so three presses reach the 1731 cap.
                if (script == 0 && (blockingType == -1 || blockingType == 3 || blockingType == 18)) {
                    if ((objectFlags[i] & 4) != 0) {
                        script = 8;
                        velocityX = 0;
                        speedX = 0;
                    } else if (speedX < 1731) {
                        speedX += 577;
                        script = 2;
                    }
                }
                // Riding vertically with steerState 2, the key toward the pipe's outer side picks
                // script 35 or 36.
                if (script == 26 && steerState == 2) {
                    if (steerDirection == -2) {
                        script = 35;
                    } else if (steerDirection == -1) {
                        script = 36;
                        speedX = 577;
                        velocityX = 0;
                    }
                }
                // While the wheel is shown, right shifts it one step against the drift; clearing
                // the keys counts each press once.
                if (balanceMode == 1) {
                    wheelTurn++;
                    clearKeys();
                }
                break;
            case 3: // up and right
                // Pressing up-right during script 6 crashes.
                if (script == 6) {
                    script = checkCrash(i, -1, 0);
                }
                // Up-right toggles 0 and 7 and toggles grinds 14 and 15; in the air (10 or 12) it
                // starts grab 18, and riding a pipe wall with steerState 2 starts 23.
                if (script == 0) {
                    script = 7;
                    clearKeys();
                } else if (script == 7) {
                    script = 0;
                    clearKeys();
                }
                if (script == 14) {
                    script = 15;
                    clearKeys();
                } else if (script == 15) {
                    script = 14;
                    clearKeys();
                }
                if (script == 10 || script == 12) {
                    script = 18;
                }
                if (script == 26 && steerState == 2) {
                    script = 23;
                }
                // This check comes before the lip start below, so a trick started this frame is
                // not ended in the same call.
                if (script == 21) {
                    script = 34;
                    speedY = 1536;
                    clearKeys();
                }
                // At the lip (steerState 1) up-right starts lip trick 21.
                if (script == 26 && steerState == 1) {
                    velocityY = 0;
                    speedY = 0;
                    velocityX = 0;
                    speedX = 0;
                    newX = jumpTarget;
                    newY = jumpLimit;
                    script = 21;
                    clearKeys();
                }
                break;
            case 4: // down
                // Down moves toward positive depth with the same speed rule as up.
                if (script == 0 || script == 4) {
                    speedZ += 256 + Math.abs(speedX) / 512;
                    script = 4;
                    objectState[i] = 0;
                }
                if (balanceMode == 0 && script == 26 && steerState == 1) {
                    velocityY = 0;
                    speedY = 0;
                    velocityX = 0;
                    speedX = 0;
                    newX = jumpTarget;
                    newY = jumpLimit;
                    script = 22;
                }
                if (script == 22) {
                    speedZ += 256;
                }
                break;
            case 8: // left
                // Left mirrors right: facing right stops, facing left accelerates by 577 per
                // press.
                if (script == 0 && (blockingType == -1 || blockingType == 3 || blockingType == 18)) {
                    if ((objectFlags[i] & 4) == 0) {
                        script = 8;
                        velocityX = 0;
                        speedX = 0;
                    } else if (speedX > -1731) {
                        speedX -= 577;
                        script = 2;
                    }
                }
                if (script == 26 && steerState == 2) {
                    if (steerDirection == 2) {
                        script = 35;
                    } else if (steerDirection == 1) {
                        script = 36;
                        speedX = -577;
                        velocityX = 0;
                    }
                }
                if (balanceMode == 1) {
                    wheelTurn--;
                    clearKeys();
                }
                break;
            case 9: // up and left
                // Up-left mirrors up-right with scripts 6, 16, 17, 19, 33 and 20; script 7
                // crashes.
                if (script == 7) {
                    script = checkCrash(i, -1, 0);
                }
                if (script == 0) {
                    script = 6;
                    clearKeys();
                } else if (script == 6) {
                    script = 0;
                    clearKeys();
                }
                if (script == 14) {
                    script = 16;
                    clearKeys();
                } else if (script == 16) {
                    script = 14;
                    clearKeys();
                }
                if (script == 10 || script == 12) {
                    script = 17;
                }
                if (script == 26 && steerState == 2) {
                    script = 19;
                }
                if (script == 20) {
                    script = 33;
                    speedY = 1536;
                    clearKeys();
                }
                if (script == 26 && steerState == 1) {
                    velocityY = 0;
                    speedY = 0;
                    velocityX = 0;
                    speedX = 0;
                    newX = jumpTarget;
                    newY = jumpLimit;
                    script = 20;
                    clearKeys();
                }
                break;
            case 16: // jump
                // && binds tighter than ||: a jump needs a start script of 0, 14, 15 or 16, or a
                // current script of 6 or 7, and never works on a pipe.
                if (startScript != 0 && startScript != 14 && startScript != 15 && startScript != 16 && script != 6 && script != 7
                        || blockingType == 6 || blockingType == 4 || blockingType == 5) {
                    break;
                }
                // A jump starts 6 pixels per frame upward.
                speedY -= 1536;
                script = 10;
                break;
            case 64: // brake
                // Braking stops at once, but only while riding on free ground or type 3.
                if (script == 0 && (blockingType == -1 || blockingType == 3)) {
                    velocityX = 0;
                    speedX = 0;
                }
                break;
            default:
                break;
        }

        // Ramps
        if (blockingType == 7 || blockingType == 10 || blockingType == 11 || blockingType == 13 || blockingType == 14) {
            // On an up ramp the ramp script overrides the key choice: 30 or 31 by facing, vertical
            // speed cleared on type 7, and 16 of speed lost per frame.
            script = checkCrash(i, script, climb);
            if (script != 13 && script != 32) {
                // Type-7 ramps clear the vertical speed.
                if (blockingType == 7)
                    speedY = 0;
                if ((objectFlags[i] & 4) == 0) {
                    script = 30;
                } else {
                    script = 31;
                }
                objectState[i] = 0;
                // Climbing costs 16 of forward speed per frame.
                speedX -= 16;
            }
        }
        // Down ramps use the opposite scripts and add 16 per frame.
        if (blockingType == 9 || blockingType == 12 || blockingType == 15) {
            script = checkCrash(i, script, climb);
            if (script != 13 && script != 32) {
                if (blockingType == 9)
                    speedY = 0;
                if ((objectFlags[i] & 4) == 0) {
                    script = 31;
                } else {
                    script = 30;
                }
                objectState[i] = 0;
                speedX += 16;
            }
        }

        // Setting new position
        objectX[i] = newX;
        // Only the fractional byte is kept, with its sign, so the next step adds to it: velocityX
        // 600 becomes 88 after moving 2 pixels.
        objectY[i] = newY;
        objectZ[i] = newZ;
        // Only the fractional byte is kept, with the sign preserved, so the next frame adds the
        // new step to the leftover fraction. Example: velocityX 600 becomes 88 after the player
        // moved 2 pixels.
        if (velocityX >= 0) velocityX = (velocityX & 0xFF);
        else velocityX = (velocityX | 0xFFFFFF00);
        if (velocityY >= 0) velocityY = (velocityY & 0xFF);
        else velocityY = (velocityY | 0xFFFFFF00);
        // Loads the chosen script unless it is already running.
        setScript(i, script);
        // The camera lead follows the direction of the leftover fraction and is kept when it is
        // zero.
        if (velocityX > 0) scrollStep = 32;
        if (velocityX < 0) scrollStep = -32;
    }


    /**
     * Adds pointsPerObject * multiplier to the score and sets the hint to the trick name, a colon,
     * the points, "x" and the multiplier; index 2, 10 points and combo 3 add 30 and show
     * "<name>:10x3" for 40 frames.
     */
    public void awardTrick(int index, int pointsPerObject, int multiplier) {
        int i;
        // Counting awarded points
        playerScore += (pointsPerObject * multiplier);
        // Generating hint
        i = index * 10; // trick names are stored in 10-character slots
        hintText.delete(0, hintText.length());
        while (hintSource.charAt(i) != '\u00a4') {
            hintText.append(hintSource.charAt(i++));
        }
        hintText.append(":");
        hintText.append(pointsPerObject);
        hintText.append("x");
        hintText.append(multiplier);
        hintExpire = frameCounter + 40;
    }


    public void drawHud(Graphics g, DirectGraphics dg) {
        // Draws coin message, trick hint and timer, then handles trick recognition, scoring, the
        // balance wheel and vibration while no dialog is open; it also ends the round when time
        // runs out.
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        int xOffset = viewLeft + viewWidth / 2;
        int yOffset2 = viewTop + viewHeight / 2;
        // Message about collected coins
        if (messageExpire > frameCounter) {
            // Half-transparent backgrounds; the text blinks 4 frames on, 4 off.
            dg.setARGBColor(0x80000000);
            g.fillRect(xOffset - 45, yOffset2 - 1, 90, 11);
            if ((frameCounter & 4) == 0)
                drawCenteredText(g, messageText.toString(), xOffset, yOffset2, 0xffffff, smallFont);
        }
        // Trick hints
        yOffset2 = viewTop + viewHeight - 11;
        if (hintExpire > frameCounter) {
            dg.setARGBColor(0x80000000);
            g.fillRect(xOffset - 40, yOffset2 - 1, 80, 11);
            if ((frameCounter & 4) == 0)
                drawCenteredText(g, hintText.toString(), xOffset, yOffset2, 0xffffff, smallFont);
        }
        // Timer (format: m:ss)
        yOffset2 = viewTop;
        dg.setARGBColor(0xa0000000);
        g.fillRect(xOffset - 15, yOffset2, 30, 10);
        // Time running out switches menuState to the time-over dialog, which handleGameKeys turns
        // into TIMEOVER.
        long millis = deadlineMillis - System.currentTimeMillis();
        if (millis < 0) {
            millis = 0;
            menuState = ENDGAME;
            clearKeys();
        }
        // Format is minutes, a colon and two-digit seconds: 65432 milliseconds show as "1:05".
        StringBuffer buf = new StringBuffer();

        // Full minutes
        buf.append(millis / (1000 * 60));

        // Last 30 seconds are shown in orange
        int color;
        // In the last 30 seconds the timer turns orange and blinks every 2 frames.
        if (millis > 30000)
            color = 0xffffff;
        else
            color = 0xeb9b32;

        // Seconds & coding leading zero
        long temp2 = (millis % (1000 * 60)) / 1000;
        if (temp2 < 10)
            buf.append(":0");
        else
            buf.append(":");
        buf.append(temp2);

        if (((frameCounter & 0x2) == 0) || (color == 0xffffff))
            drawCenteredText(g, buf.toString(), xOffset, yOffset2 + 1, color, smallFont);
        smallFont = null;
        System.gc();

        // While a dialog is open both trick frame counters advance with frameCounter, so
        // differences against it stay the same and held tricks and combos resume as they were.
        if (menuState != RUNMENU) { // a dialog is shown
            hitStartFrame++;
            hitFrame++;
            return;
        }

        // Trick recognition
        byte trick = objectState[playerIndex];
        // Trick scripts are 6, 7, 14 to 23; any other script ends a pending trick and starts the
        // combo window from this frame.
        if (trick != 14 && trick != 15 && trick != 16 && trick != 6 && trick != 7 && trick != 20 && trick != 21
                && trick != 22 && trick != 17 && trick != 18 && trick != 19 && trick != 23) {
            if (pendingHit != -1) { // trick finished
                lastHit = pendingHit;
                pendingHit = -1;
                hitFrame = frameCounter;
                balanceMode = 0;
            }
        } else if (pendingHit != trick) { // new trick started
            // A new trick starts timing now; balance tricks 6, 7, 14, 15, 16, 20 and 21 show the
            // wheel.
            pendingHit = trick;
            hitStartFrame = frameCounter;
            if (trick != 22 && trick != 17 && trick != 18 && trick != 19 && trick != 23) {
                balanceMode = 1; // balance wheel shown
            }
            wheelTurn = 0;
            // tricks following shortly after each other make a combo
            if ((hitStartFrame - hitFrame) < 60) {
                // Starting a different trick less than 60 frames after the last one ended raises
                // the combo, up to 5; later it falls back to 1.
                if (lastHit != trick && lastHit != -1) {
                    comboCount++;
                }
                if (comboCount > 5)
                    comboCount = 5;
            } else {
                comboCount = 1;
                lastHit = -1;
            }
        }
        // Points for tricks that are held
        if (pendingHit != -1 && (frameCounter - hitStartFrame) > 20) {
            // Held tricks score every 21 frames: (frame - start) must exceed 20, then the start
            // moves to the current frame.
            switch (pendingHit) {
                case 6:
                    awardTrick(0, 5, comboCount);
                    break;
                case 7:
                    awardTrick(1, 5, comboCount);
                    break;
                case 14:
                    awardTrick(2, 10, comboCount);
                    break;
                case 15:
                    awardTrick(3, 10, comboCount);
                    break;
                case 16:
                    awardTrick(4, 10, comboCount);
                    break;
                case 20:
                    awardTrick(5, 10, comboCount);
                    break;
                case 21:
                    awardTrick(6, 10, comboCount);
                    break;
                case 22:
                    awardTrick(7, 10, comboCount);
                    break;
            }
            hitStartFrame = frameCounter;
        }
        // Points for tricks marked in the script frame
        if ((getScriptByte(playerIndex) & 0x20) != 0) {
            // Air tricks score when the next script frame has bit 0x20 set.
            switch (pendingHit) {
                case 17:
                    awardTrick(8, 20, comboCount);
                    break;
                case 18:
                    awardTrick(9, 20, comboCount);
                    break;
                case 19:
                    awardTrick(10, 20, comboCount);
                    break;
                case 23:
                    awardTrick(11, 20, comboCount);
                    break;
            }
        }
        // Balance wheel
        if (wheelTurn > 4) {
            // Tipping past ±4 loses the balance; movePlayer then crashes the player through
            // checkCrash.
            balanceMode = 2;
            wheelTurn = 4;
        }
        if (wheelTurn < -4) {
            balanceMode = 2;
            wheelTurn = -4;
        }
        if (balanceMode != 0) {
            // Sprite 33 is the wheel and sprite 34 the marker, moved 4 pixels sideways and 1 down
            // per step; a lost balance blinks.
            int wheelX = 64 + viewLeft;
            int wheelY = 56 + viewTop - 20;
            if ((balanceMode == 1) || ((frameCounter & 2) == 0)) {
                drawSprite(dg, 33, wheelX, wheelY, 0);
                drawSprite(dg, 34, wheelX + (wheelTurn << 2), wheelY + Math.abs(wheelTurn), 0);
            }
            // random drift of the balance
            if ((frameCounter & 1) == 0 && balanceMode == 1 && (random.nextInt() & 1) == 0) {
                // On even frames, with a one-in-two chance, the wheel drifts one step in a
                // direction that switches every 64 frames.
                if ((frameCounter & 0x40) == 0)
                    wheelTurn++;
                else
                    wheelTurn--;
            }
        }
        // Feedback
        switch (trick) {
            case 14:
            case 15:
            case 16:
            case 22:
                vibrate(1, 100, 1);
                break;
            case 20:
            case 21:
                // Lip tricks vibrate harder the further the wheel tips.
                if (Math.abs(wheelTurn) > 1) {
                    vibrate(100, 10 * Math.abs(wheelTurn), 1);
                }
                break;
        }
        // Capped so the score fits the 24-bit save field.
        if (playerScore > 999999) { // if range exceed
            playerScore = 999999;
        }
    }


    /**
     * sizeFactor 0 keeps the image's own size; the last pixel gives the colour that fills the rest
     * of the view.
     */
    public void loadBanner(String imageName, int sizeFactor) {
        bannerPixels = loadImagePixels(imageName, (short) 0xffff, viewWidth * sizeFactor, viewHeight * sizeFactor);
        bannerWidth = imageWidth;
        bannerHeight = imageHeight;
        bannerColor = toRgb(bannerPixels[bannerPixels.length - 1]);
    }


    /**
     * Returns true when a key with bit 16 or 256 is held or the deadline has passed, otherwise
     * draws the banner and returns false.
     */
    public boolean showBanner(Graphics g, DirectGraphics dg, long deadline) {
        // key skips the banner
        if ((getKeyState() & 0x110) != 0) {
            clearKeys();
            return true;
        }
        // If time elapsed
        if ((System.currentTimeMillis() > deadline)) {
            return (true);
        }
        drawBanner(g, dg);
        return (false);
    }


    /**
     * Fills the view with the banner colour and centres the image in it.
     */
    public void drawBanner(Graphics g, DirectGraphics dg) {
        int xStart = viewLeft + (viewWidth - bannerWidth) / 2;
        int yStart = viewTop + (viewHeight - bannerHeight) / 2;
        g.setColor(bannerColor);
        g.fillRect(viewLeft, viewTop, viewWidth, viewHeight);
        dg.drawPixels(bannerPixels, false, 0, bannerWidth, xStart, yStart, bannerWidth, bannerHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
    }


    public void freeBanner() {
        bannerPixels = null;
        System.gc();
    }


    /**
     * Shows the level's background image centred, with the level number in a box at the top; a
     * failed image load leaves only the black screen and label.
     */
    public void drawLevelIntro(Graphics g, DirectGraphics dg, int level) {
        // Creating black back frame
        clearScreen(g, 0);
        g.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        int i = 0;
        Image img2 = null;
        try {
            img2 = Image.createImage("/THUG/bg" + (level & 1) + ".png");
            i = viewTop + (viewHeight - img2.getHeight()) / 2;
            g.drawImage(img2, viewLeft + (viewWidth - img2.getWidth()) / 2, i, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
        }
        i = viewTop + 5;
        int xOffset = viewLeft + viewWidth / 2;
        int yOffset2 = i;
        dg.setARGBColor(0xa0000000);
        g.fillRect(xOffset - 25, yOffset2, 50, 12);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        drawCenteredText(g, new StringBuffer().append(labelLevel).append(" ").append(level).toString(), xOffset, yOffset2 + 2, 0xffffff, smallFont);
        smallFont = null;
        img2 = null;
        System.gc();
    }


    /**
     * Loads the menu texts and fonts, sizes the menu window below the title image and one bold
     * line, and fills the label strings; buildMenu must be called afterwards to render a menu.
     */
    public void loadMenu(Graphics g, String textIndex, String imageIndex) {
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        menuX = viewLeft + 6;
        menuTop = viewTop + 0;
        menuWidth = viewWidth - 6 - 6;
        menuHeight = viewHeight - 0 - 1;
        // Everything a menu shows must fit in this 250-pixel-high buffer.
        menuBuffer = Image.createImage(menuWidth, 250);
        InputStream file = openResource(textIndex);
        int size = readWord(file);
        menuData = new byte[size];
        readBytes(file, menuData, 0, size);
        closeStream(file);
        try {
            menuTitleImage = Image.createImage("/THUG/" + imageIndex);
        } catch (Exception e) {
        }
        // The window starts below the title image and the bold menu title, with 2 pixels of gap
        // after each.
        menuTop += menuTitleImage.getHeight() + 2;
        menuHeight -= menuTitleImage.getHeight() + 2;
        menuTop += boldFont.getHeight() + 2;
        menuHeight -= boldFont.getHeight() + 2;
        itemX = new int[10];
        itemY = new int[10];
        itemWidth = new int[10];
        itemHeight = new int[10];
        itemActionCode = new int[10];
        itemActionArg = new int[10];
        itemValue = new int[10];
        itemValue2 = new int[10];
        itemType = new int[10];
        menuStackItems = new int[10];
        menuStackLevels = new int[10];
        menuStackDepth = 0;
        lastMenuItem = -1;
        // Text numbers 15 to 30 hold the in-game labels, dialog texts, the coin message and the
        // trick names.
        labelPlayer = new String(getText(15));
        labelLevel = new String(getText(16));
        labelScore = new String(getText(17));
        textHeader = new String(getText(19));
        pauseTitle = new String(getText(18));
        quitTitle = new String(getText(20));
        quitYes = new String(getText(21));
        quitNo = new String(getText(22));
        timeOverText = new String(getText(23));
        roundWonTitle = new String(getText(24));
        gameWonLine1 = new String(getText(25));
        gameWonLine2 = new String(getText(26));
        gameWonLine3 = new String(getText(27));
        gameWonLine4 = new String(getText(28));
        coinsLeftText = new String(getText(29));
        hintSource = new String(getText(30));
        hintDeadline = frameCounter + 400;
    }


    public void buildMenu(Graphics g, int menuIndex) {
        // Creating black back frame and menu title image
        clearScreen(g, 0);
        // Draws the title image and renders the items of menu menuIndex into menuBuffer, filling
        // the item tables; entries are tag bytes 0xf7 to 0xfd with their data, and any other tag
        // ends the menu.
        g.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        g.drawImage(menuTitleImage, (viewWidth - menuTitleImage.getWidth()) / 2 + viewLeft, viewTop, Graphics.LEFT | Graphics.TOP);

        // Clearing buffer for menu rendering
        Graphics gBuffer = menuBuffer.getGraphics();
        // The whole buffer is cleared so no text from the previous menu remains.
        gBuffer.setClip(0, 0, menuBuffer.getWidth(), menuBuffer.getHeight());
        gBuffer.setColor(0);
        gBuffer.fillRect(0, 0, menuBuffer.getWidth(), menuBuffer.getHeight());
        currentMenu = menuIndex;
        // lookup of menu in array of references
        int index = menuIndex << 1;
        // The menu's record is found through the 2-byte little-endian offset at menuIndex * 2.
        int offset = unsigned(menuData[index++]) + (unsigned(menuData[index]) << 8);
        selectedOption = 0;
        // 255 means the back keys do nothing unless a 0xfc entry sets them.
        backActionCode = 255; // no action
        backActionArg = 0;
        byte entryCount = menuData[offset++];
        itemCount = 0;
        int yOffset = 2;
        for (int menuItem = 0; menuItem < entryCount; menuItem++) {
            switch (unsigned(menuData[offset++])) {
                // An invisible line holding two values that runMenu uses every frame while it is
                // selected, plus the usual action pair.
                case 0xf7: // empty line with own actions
                    itemX[itemCount] = 0;
                    itemY[itemCount] = yOffset;
                    itemWidth[itemCount] = menuWidth;
                    itemHeight[itemCount] = smallFont.getHeight();
                    yOffset += smallFont.getHeight() + 2 + 2;
                    itemValue[itemCount] = unsigned(menuData[offset++]);
                    itemValue2[itemCount] = unsigned(menuData[offset++]);
                    itemActionCode[itemCount] = unsigned(menuData[offset++]);
                    itemActionArg[itemCount] = unsigned(menuData[offset++]);
                    itemType[itemCount] = 0xf7;
                    itemCount++;
                    break;
                // Zero-terminated text drawn centred; its drawn rectangle becomes the item's
                // selection frame.
                case 0xf8: // selectable text
                {
                    StringBuffer buffer = new StringBuffer();
                    while (menuData[offset] != 0) {
                        buffer.append((char) unsigned(menuData[offset++]));
                    }
                    offset++;
                    drawCenteredText(gBuffer, buffer.toString(), menuWidth / 2, yOffset, 0xffffff, smallFont);
                    itemX[itemCount] = textX;
                    itemY[itemCount] = textY;
                    itemWidth[itemCount] = textWidth;
                    itemHeight[itemCount] = textHeight;
                    yOffset += textHeight + 2 + 2;
                    System.gc();
                    itemActionCode[itemCount] = unsigned(menuData[offset++]);
                    itemActionArg[itemCount] = unsigned(menuData[offset++]);
                    itemType[itemCount] = 0xf8;
                    itemCount++;
                    break;
                }
                case 0xf9: // initially selected option
                    // Sets the initial selection from a setting or a literal value through
                    // getMenuValue.
                    selectedOption = getMenuValue(unsigned(menuData[offset++]), unsigned(menuData[offset++]));
                    break;
                case 0xfa: // menu title
                {
                    StringBuffer buffer = new StringBuffer();
                    while (menuData[offset] != 0) {
                        buffer.append((char) unsigned(menuData[offset++]));
                    }
                    offset++;
                    // The title is drawn straight onto the screen in the bold line above the menu
                    // window.
                    drawCenteredText(g, buffer.toString(), viewLeft + viewWidth / 2, viewTop + menuTitleImage.getHeight() + 2, 0xeb9b32, boldFont);
                    System.gc();
                    break;
                }
                case 0xfb: // paragraph wrapped to the menu width
                {
                    // Wraps the zero-terminated text into centred lines narrower than the menu;
                    // the item rectangle grows to the widest line and the sum of line heights.
                    itemX[itemCount] = 0;
                    itemWidth[itemCount] = 0;
                    itemY[itemCount] = yOffset;
                    itemHeight[itemCount] = 0;
                    StringBuffer buffer = new StringBuffer();
                    int startOffs = offset;
                    // startOffs scans ahead of offset, which marks the start of the line being
                    // built.
                    int currentOffs = 0; // length up to the last word break that fits
                    char c;
                    do {
                        c = (char) unsigned(menuData[startOffs]);
                        switch (c) {
                            // The end of the text or a forced break moves offset past the line and
                            // the mark, then falls through to draw the line.
                            case '\0': // text is over
                            case '\u00a4': // or a forced line break
                                offset += buffer.length();
                                offset++;
                            case ' ':
                            case '!':
                            case ',':
                            case '.':
                            case ':':
                            case ';':
                            case '?': // word end
                                if (c != '\0' && c != '\u00a4') {
                                    buffer.append(c);
                                    startOffs++;
                                    // While the line still fits, remember its length at this break
                                    // and keep scanning.
                                    if (smallFont.stringWidth(buffer.toString()) < menuWidth) {
                                        currentOffs = buffer.length();
                                        break;
                                    }
                                    // remove the last word, it goes to the next line
                                    buffer.delete(currentOffs, buffer.length());
                                    // The line is cut back to the last break that fitted, offset
                                    // moves past it, and a trailing space is dropped before
                                    // drawing.
                                    offset += buffer.length();
                                    if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == ' ') {
                                        buffer.deleteCharAt(buffer.length() - 1);
                                    }
                                }
                                // Scanning restarts from the first character of the next line.
                                startOffs = offset;
                                drawCenteredText(gBuffer, buffer.toString(), menuWidth / 2, yOffset, 0xffffff, smallFont);
                                if (textWidth > itemWidth[itemCount]) {
                                    itemX[itemCount] = textX;
                                    itemWidth[itemCount] = textWidth;
                                }
                                itemHeight[itemCount] += textHeight + 2;
                                yOffset += textHeight + 2;
                                buffer.delete(0, buffer.length());
                                currentOffs = 0;
                                break;
                            default:
                                buffer.append(c);
                                startOffs++;
                                break;
                        }
                    } while (c != '\0');
                    System.gc();
                    yOffset += 2;
                    // The action pair follows the text's terminating zero.
                    itemActionCode[itemCount] = unsigned(menuData[offset++]);
                    itemActionArg[itemCount] = unsigned(menuData[offset++]);
                    itemType[itemCount] = 0xfb;
                    itemCount++;
                    break;
                }
                // Sets the action taken by the back keys in runMenu.
                case 0xfc: // action of the back keys
                    backActionCode = unsigned(menuData[offset++]);
                    backActionArg = unsigned(menuData[offset++]);
                    break;
                case 0xfd: // saved games list
                    offset++;
                    // The first data byte is passed over; the second selects the kind of save
                    // list.
                    yOffset = buildSaveList(unsigned(menuData[offset++]), yOffset);
                    break;
                default:
                    // An unknown tag ends the menu.
                    menuItem = entryCount;
                    break;
            }
        }
        menuPosition = 0;
        // Content shorter than the window is shifted down to the middle.
        menuCenterY = (menuHeight - yOffset) / 2;
        if (menuCenterY < 0) {
            menuCenterY = 0;
        }
        menuScroll = 0;
        // Keys pressed before the menu appeared are dropped.
        clearKeys(); // keys buffer reset
        clearLastKey();
    }


    /**
     * Adds five items, one per save slot 1 to 5, each with name, score and level lines; with
     * textHeight 9 each item is 31 pixels high and takes 42 pixels of space. An unknown type
     * returns 0, which restarts the layout at the top.
     */
    public int buildSaveList(int dialogType, int yOffset) {
        switch (dialogType) {
            case 5: // game selection
            case 10: // level choice
            {
                Graphics gBuffer = menuBuffer.getGraphics();
                StringBuffer buffer = new StringBuffer();
                // The first slot item is selected when the list appears.
                selectedOption = itemCount; // first element
                for (int j = 1; j < 6; j++) {
                    if (dialogType == 10) {
                        // In the level choice every slot opens menu 1 and pushes the current menu
                        // on the stack.
                        itemActionCode[itemCount] = 238;
                        itemActionArg[itemCount] = 1;
                        itemType[itemCount] = 248;
                    }
                    if (dialogType == 5) {
                        // In the game list every slot goes back to the previous menu.
                        itemActionCode[itemCount] = 237;
                        itemActionArg[itemCount] = 255;
                        itemType[itemCount] = 251;
                    }
                    itemX[itemCount] = 3;
                    itemY[itemCount] = yOffset;
                    itemWidth[itemCount] = menuWidth - 6; // frame width
                    itemHeight[itemCount] = 0;
                    // Adding nick
                    buffer.delete(0, buffer.length());
                    buffer.append(new StringBuffer().append(j).append(") ").append(labelPlayer).append(" : ").toString());
                    buffer.append(getName(j));
                    drawCenteredText(gBuffer, buffer.toString(), menuWidth / 2, yOffset, 0xffffff, smallFont);
                    itemHeight[itemCount] += textHeight + 2;
                    yOffset += textHeight + 2;
                    // Adding score
                    buffer.delete(0, buffer.length());
                    buffer.append(new StringBuffer().append(labelScore).append(" : ").toString());
                    buffer.append(getScore(j));
                    drawCenteredText(gBuffer, buffer.toString(), menuWidth / 2, yOffset, 0xffffff, smallFont);
                    itemHeight[itemCount] += textHeight + 2;
                    yOffset += textHeight + 2;
                    // Adding level
                    buffer.delete(0, buffer.length());
                    buffer.append(new StringBuffer().append(labelLevel).append(" : ").toString());
                    buffer.append(getLevel(j));
                    drawCenteredText(gBuffer, buffer.toString(), menuWidth / 2, yOffset, 0xffffff, smallFont);
                    itemHeight[itemCount] += textHeight;
                    yOffset = yOffset + textHeight + 2 + textHeight;
                    itemCount++;
                }
                return yOffset;
            }
            default:
                return 0;
        }
    }


    /**
     * Numbers 100 to 103 return sound, music, light and vibration settings; 234 returns index
     * itself as a literal; anything else gives 0.
     */
    public int getMenuValue(int number, int index) {
        switch (number) {
            case 100:
            case 101:
            case 102:
            case 103:
                index = number - 100;
                switch (index) {
                    case 0:
                        return soundLevel;
                    case 1:
                        return musicVolume;
                    case 2:
                        return lightLevel;
                    case 3:
                        return vibraLevel;
                    default:
                        return 0; // impossible
                }
            case 234:
                return index;
        }
        return 0;
    }


    /**
     * Numbers 120 to 123 set sound, music, light and vibration in turn, also storing them in the
     * save bytes; 124 to 139 are accepted but change nothing.
     */
    public void setMenuValue(int number, int value) {
        // only numbers 120-139 are settings
        if ((number >= 120) && (number < 120 + 20)) {
            int index = number - 120;
            switch (index) {
                case 0:
                    soundLevel = value;
                    setSetting(0, soundLevel);
                    break;
                case 1:
                    musicVolume = value;
                    setSetting(1, musicVolume);
                    // Restarting the music applies the new volume at once.
                    playMusic();
                    break;
                case 2:
                    lightLevel = value;
                    setSetting(3, lightLevel);
                    break;
                case 3:
                    vibraLevel = value;
                    setSetting(2, vibraLevel);
                    // A vibration shows the new setting.
                    vibrate(100, 300, 1);
                    break;
            }
        }
    }


    /**
     * Cycles through the letters of one key: a character below min starts at min, otherwise the
     * next letter, wrapping after max; with D to F, 'A' becomes 'D' and 'F' becomes 'D'.
     */
    public char nextLetter(char chosen, int min, int max) {
        char ch;
        if (chosen < min) ch = (char) min;
        else ch = (char) (chosen + 1);
        if (ch > max) ch = (char) min;
        // Clearing lastKey stops the same press from advancing the letter again next frame.
        clearLastKey();
        return ch;
    }


    /**
     * Runs each frame while an editable field is selected: field 1 picks a level within the chosen
     * game, field 8 edits the three-letter name in slot 0.
     */
    public void editField(int x) {
        int keys = getKeyState();
        int newKey = readKey();

        switch (x) {
            case 1: { // level selection
                // The save slot is the option chosen in the previous menu plus one.
                selectedLevel = menuStackItems[menuStackDepth - 1] + 1;
                Graphics gBuffer = menuBuffer.getGraphics();
                gBuffer.setClip(0, 0, menuBuffer.getWidth(), menuBuffer.getHeight());
                gBuffer.setColor(0);
                gBuffer.fillRect(itemX[selectedOption], itemY[selectedOption], itemWidth[selectedOption], itemHeight[selectedOption]);
                gBuffer.setFont(boldFont);
                gBuffer.setColor(0xeb9b32);
                StringBuffer buffer = new StringBuffer();
                buffer.append(playerLevel);

                // Up and down change the level only on every fourth frame, and each press is
                // counted once.
                if ((keys & 1) != 0 && (frameCounter & 0x3) == 0) {
                    playerLevel++;
                    clearKeys();
                }
                if ((keys & 4) != 0 && (frameCounter & 0x3) == 0) {
                    playerLevel--;
                    clearKeys();
                }
                // The level is kept between 1 and the highest level reached in the selected slot.
                int levelsCount = getLevel(selectedLevel);
                // only levels reached in the selected game
                if (playerLevel < 1)
                    playerLevel = 1;
                if (playerLevel > levelsCount) playerLevel = levelsCount;
                int offset = itemY[selectedOption];
                int index = itemWidth[selectedOption] / 2;
                // The number is drawn at half the item's width in buffer coordinates and blinks
                // every 2 frames.
                if ((frameCounter & 0x2) == 0)
                    gBuffer.drawString(Integer.toString(playerLevel), index, offset, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 8: { // name entry for a new game
                Graphics offsB = menuBuffer.getGraphics();
                offsB.setClip(0, 0, menuBuffer.getWidth(), menuBuffer.getHeight());
                offsB.setColor(0);
                offsB.fillRect(itemX[selectedOption], itemY[selectedOption], itemWidth[selectedOption], itemHeight[selectedOption]);
                offsB.setFont(boldFont);
                offsB.setColor(0xeb9b32);
                int blinkIndex = menuScroll;
                // The cursor letter blinks only while no key is pending.
                if (((frameCounter & 0x2) == 0) && (newKey == 0)) {
                    blinkIndex = -1; // blinking cursor
                }
                // Key codes -1 and -2 move the cursor back and forward within the three letters.
                if (newKey == -1) {
                    if (menuScroll > 0)
                        menuScroll--;
                    clearLastKey();
                }
                if (newKey == -2) {
                    if (menuScroll < 2)
                        menuScroll++;
                    clearLastKey();
                }
                StringBuffer textType = new StringBuffer();
                textType.append(getName(0));
                char letter = textType.charAt(menuScroll);
                // Digit keys pick letters multi-tap style and '0' puts a space.
                switch (readKey()) {
                    case '0':
                        letter = ' ';
                        break;
                    case '2':
                        letter = nextLetter(letter, 'A', 'C');
                        break;
                    case '3':
                        letter = nextLetter(letter, 'D', 'F');
                        break;
                    case '4':
                        letter = nextLetter(letter, 'G', 'I');
                        break;
                    case '5':
                        letter = nextLetter(letter, 'J', 'L');
                        break;
                    case '6':
                        letter = nextLetter(letter, 'M', 'O');
                        break;
                    case '7':
                        letter = nextLetter(letter, 'P', 'S');
                        break;
                    case '8':
                        letter = nextLetter(letter, 'T', 'V');
                        break;
                    case '9':
                        letter = nextLetter(letter, 'W', 'Z');
                        break;
                }
                textType.setCharAt(menuScroll, letter);
                // The name is written to slot 0 on every frame, so the new game reads it from
                // there.
                setName(0, textType.toString());
                int offset = itemY[selectedOption];
                // Three characters 10 pixels apart, starting 15 pixels left of the item's middle.
                int offsetX = (itemWidth[selectedOption] / 2) - 5 * 3;
                for (int i = 0; i < 3; i++) {
                    if (blinkIndex != i) // skip the blinking character
                    {
                        offsB.drawChar(textType.charAt(i), offsetX, offset, Graphics.LEFT | Graphics.TOP);
                    }
                    offsetX += 10; // next character at 10 pixels right
                }
                break;
            }
        }
    }


    /**
     * Runs one frame of the current menu: draws the visible part of menuBuffer, moves the
     * selection, resolves the action from the selected item or the keys, and returns -1 until an
     * action of type 235 produces a result for paint.
     */
    public int runMenu(Graphics g) {
        g.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        g.setColor(0);
        // Clears the strip right of the menu where the scroll arrows go.
        g.fillRect(menuX + menuWidth, menuTop, 6, menuHeight);
        g.setColor(0x888888);
        g.setStrokeStyle(Graphics.SOLID);
        // Selection frame around the current item
        int border = 1;
        int screenPosX = itemX[selectedOption] - (border + 1);
        int screenPosY = itemY[selectedOption] - (border + 1);
        int itemSizeX = itemWidth[selectedOption] + border * 2 + 1;
        int itemSizeY = itemHeight[selectedOption] + border * 2 + 1;
        int mPointParam = 255; // no command selected
        int mMenuParam = 0;
        int listFlag = 0;

        int newKey = getKeyState();
        // hintDeadline is moved forward on each frame with a key held.
        if (newKey != 0)
            hintDeadline = frameCounter + 400;
        g.setClip(menuX, menuTop, menuWidth, menuHeight);
        // The buffer is drawn shifted by the scroll and by the centring offset.
        g.drawImage(menuBuffer, menuX, menuTop - menuPosition + menuCenterY, Graphics.LEFT
                | Graphics.TOP);
        // Only plain selectable text (0xf8) gets a frame and moves the selection with up and down,
        // wrapping at both ends.
        if (itemType[selectedOption] == 0xF8) {
            g.drawRoundRect(screenPosX + menuX, screenPosY + menuTop - menuPosition + menuCenterY, itemSizeX, itemSizeY, 2, 2);
            if ((newKey & 1) != 0) { // up
                selectedOption--;
                if (selectedOption < 0)
                    selectedOption = itemCount - 1;
                clearKeys();
            }
            if ((newKey & 4) != 0) { // down
                selectedOption++;
                if (selectedOption > itemCount - 1)
                    selectedOption = 0;
                clearKeys();
            }
            // keep the selection visible
            int yAdjust = menuPosition - (screenPosY - 2);
            // The scroll eases toward the selection by half the distance per frame: an item 20
            // pixels below the window moves the view 10, then 5, and so on.
            if (yAdjust > 0)
                menuPosition -= yAdjust / 2;
            if (menuPosition < 0)
                menuPosition = 0;
            yAdjust = (screenPosY + itemSizeY + 2 + 2) - (menuPosition + menuHeight);
            if (yAdjust > 0)
                menuPosition += yAdjust / 2;
            // The scroll never goes past the end of the 250-pixel buffer.
            if (menuPosition + 1 > menuBuffer.getHeight() - menuHeight)
                menuPosition = menuBuffer.getHeight() - menuHeight;
        }

        // Checking if first and last item are in range
        if (itemY[0] < menuPosition) {
            // Bit 1 marks items above the window and bit 2 items below it; they control the arrows
            // and text scrolling.
            listFlag |= 1;
        } // top overflow
        if ((itemY[itemCount - 1] + itemHeight[itemCount - 1]) > (menuHeight + menuPosition)) {
            listFlag |= 2;
        } // bottom overflow

        // When a wrapped paragraph is selected, up and down scroll it one pixel per frame while
        // more of it lies outside the window.
        if (itemType[selectedOption] == 0xFB) { // text is scrolled with the keys
            if ((listFlag & 1) != 0 && (newKey & 1) != 0) {
                menuPosition--;
            }
            if ((listFlag & 2) != 0 && (newKey & 4) != 0) {
                menuPosition++;
            }
        }
        // Scroll arrows
        g.setClip(viewLeft, viewTop, viewWidth, viewHeight);
        g.setColor(0xeb9b32);
        g.setStrokeStyle(Graphics.SOLID);
        // The arrows blink 4 frames on, 4 off.
        if ((frameCounter & 4) == 0) {
            if ((listFlag & 1) != 0) { // for top
                g.drawLine(menuX + menuWidth + 2, menuTop + 0, menuX + menuWidth + 2, menuTop + 0);
                g.drawLine(menuX + menuWidth + 1, menuTop + 1, menuX + menuWidth + 3, menuTop + 1);
                g.drawLine(menuX + menuWidth + 0, menuTop + 2, menuX + menuWidth + 4, menuTop + 2);
            }
            if ((listFlag & 2) != 0) { // for bottom
                g.drawLine(menuX + menuWidth + 2, menuTop + menuHeight - 2, menuX + menuWidth + 2, menuTop + menuHeight - 2);
                g.drawLine(menuX + menuWidth + 1, menuTop + menuHeight - 3, menuX + menuWidth + 3, menuTop + menuHeight - 3);
                g.drawLine(menuX + menuWidth + 0, menuTop + menuHeight - 4, menuX + menuWidth + 4, menuTop + menuHeight - 4);
            }
        }
        // A selected 0xf7 item supplies its action every frame without a key press, which is how
        // edit fields run editField continuously.
        if (itemType[selectedOption] == 0xF7) {
            mPointParam = itemValue[selectedOption];
            mMenuParam = itemValue2[selectedOption];
        }
        // Confirm keys
        if ((newKey & 0x130) != 0 && (mPointParam != 236 || (newKey & 0x10) == 0)) {
            // Confirm bits are 16, 32 and 256; on an edit field bit 16 does not confirm, because
            // that key ('5') also types letters.
            mPointParam = itemActionCode[selectedOption];
            mMenuParam = itemActionArg[selectedOption];
            clearKeys();
        }
        // Back keys
        if ((newKey & 0x280) != 0) {
            // The back bits (128 and 512) override any confirm in the same frame.
            mPointParam = backActionCode;
            mMenuParam = backActionArg;
            clearKeys();
        }
        // Setting changes are applied and the menu then goes back one level.
        if ((mPointParam >= 120) && (mPointParam < 140)) {
            setMenuValue(mPointParam, mMenuParam);
            mPointParam = 237; // return to the previous menu
            mMenuParam = 255;
        }

        switch (mPointParam) {
            case 235: // menu result
                // Menu 7 returns its argument, menu 2 confirms the choice remembered before it;
                // any other menu remembers the argument and opens menu 2.
                if (currentMenu == 7) {
                    return (mMenuParam);
                }
                if (currentMenu == 2) {
                    return (lastMenuItem);
                }
                if (saveDirty != 0)
                    writeSave("KAO");
                lastMenuItem = mMenuParam;
                buildMenu(g, 2);
                break;
            case 236: // field editing
                editField(mMenuParam);
                break;
            case 237: // go back (255) or to the given menu
                // Argument 255 pops the stack and restores the selection; any other value opens
                // that menu and drops one stack level.
                if (currentMenu != mMenuParam) {
                    if (saveDirty != 0)
                        writeSave("KAO");
                    if (mMenuParam == 255) {
                        menuStackDepth--;
                        buildMenu(g, menuStackLevels[menuStackDepth]);
                        selectedOption = menuStackItems[menuStackDepth];
                        break;
                    }
                    buildMenu(g, mMenuParam);
                    menuStackDepth--;
                }
                break;
            case 238: // open sub menu, the current one is pushed on the stack
                if (currentMenu != mMenuParam) {
                    if (saveDirty != 0)
                        writeSave("KAO");
                    // The current menu and its selection are pushed before the sub menu opens.
                    menuStackItems[menuStackDepth] = selectedOption;
                    menuStackLevels[menuStackDepth++] = currentMenu;
                    buildMenu(g, mMenuParam);
                }
                break;
            case 239: // open menu without using the stack
                if (currentMenu != mMenuParam) {
                    if (saveDirty != 0)
                        writeSave("KAO");
                    // The stack is emptied, so back from the new menu cannot return through the
                    // earlier ones.
                    menuStackDepth = 0; // the menus stacked on the way here are left for good
                    buildMenu(g, mMenuParam);
                }
                break;
        }
        // Menu 13 vibrates every 64 frames.
        if ((currentMenu == 13) && ((frameCounter & 0x3f) == 0)) {
            vibrate(100, 300, 1);
        }
        return (-1); // menu still running
    }


    public void freeMenu() // cleaning memory on menu
    {
        menuData = null;
        menuTitleImage = null;
        boldFont = null;
        smallFont = null;
        menuBuffer = null;
        itemX = null;
        itemY = null;
        itemWidth = null;
        itemHeight = null;
        itemActionCode = null;
        itemActionArg = null;
        itemValue = null;
        itemValue2 = null;
        itemType = null;
        menuStackItems = null;
        menuStackLevels = null;
        System.gc();
    }


    /**
     * Reads the string at the 2-byte offset for text index up to the next zero byte; the first
     * character is appended before the check.
     */
    public StringBuffer getText(int index) {
        index <<= 1; // two bytes per reference
        int offset = unsigned(menuData[index++]);
        offset += (unsigned(menuData[index]) << 8);
        StringBuffer buf = new StringBuffer();
        do {
            buf.append((char) unsigned(menuData[offset++]));
        }
        while (menuData[offset] != 0);
        return (buf);
    }


    /**
     * Clears every bit, held keys included, so a held key counts again only after it is pressed or
     * repeated.
     */
    public void clearKeys() // drop key buffer
    {
        keyState = 0;
    }


    public void clearLastKey() {
        lastKey = 0;
    }


    /**
     * Records the raw code for editField and sets the key's bits.
     */
    public int pressKey(int newKey) {
        lastKey = newKey;
        keyState |= keyBit(newKey);
        return keyState;
    }


    /**
     * Clears all bits of the key, so releasing a diagonal such as '1' also clears up and left
     * while another key holding one of them is still down.
     */
    public int releaseKey(int key) {
        lastKey = 0;
        keyState &= (0xFFFF - keyBit(key));
        return keyState;
    }


    /**
     * Each key code sets one bit; keys 1/7 and 3/9 give diagonal masks (9, 3) that match the
     * diagonal cases in movePlayer's switch.
     */
    public int keyBit(int key) {
        int bit = 0;
        switch (key) {
            // 56 and 50 are the characters '8' and '2'; '4' and '6' give left and right below.
            case -2:
            case 56:
                bit = 4; // down
                break;
            case -1:
            case 50:
                bit = 1; // up
                break;
            case -4:
            case 54:
                bit = 2; // right
                break;
            case -3:
            case 52:
                bit = 8; // left
                break;
            // '0' gives 64, which movePlayer treats as the brake.
            case 48:
                bit = 64;
                break;
            // The digit keys '1', '7', '3' and '9' give the two-bit masks 9 and 3 that
            // movePlayer's diagonal cases match.
            case 49:
            case 55:
                bit = 9; // up and left
                break;
            case 51:
            case 57:
                bit = 3; // up and right
                break;
            // 256 confirms in menus and skips posters; 512 below goes back in menus and closes the
            // pause and quit dialogs.
            case -6:
            case -10:
                bit = 256;
                break;
            case -7:
                bit = 512;
                break;
            // '#' gives 128, which pauses the game and goes back in menus.
            case 35:
                bit = 128;
                break;
            // Code 8 and '5' give 16: jump in play, confirm in menus and dialogs, and poster skip.
            case 8:
            case 53:
                bit = 16;
                break;
            // '*' gives 32, which opens the quit dialog in play and confirms in menus; unlisted
            // codes give 0.
            case 42:
                bit = 32;
                break;
        }
        return bit;
    }


    public int getKeyState() // collect key state
    {
        return keyState;
    }


    public int readKey() // collect last key pressed
    {
        return lastKey;
    }

    // in-game dialogs
    public void handleGameKeys() {
        // Opens pause or quit from play and resolves confirm and back keys for whichever dialog is
        // open.
        int k = getKeyState();

        // Opening a dialog stores the remaining time and clears k, so the same press cannot
        // confirm the new dialog.
        if (((k & 0x80) != 0) && (menuState == RUNMENU)) { // '#' pauses the game
            menuState = PAUSEMENU;
            clearKeys();
            remainingMillis = (deadlineMillis - System.currentTimeMillis());
            k = 0;
        }
        if (((k & 0x20) != 0) && (menuState == RUNMENU)) { // '*' opens the quit dialog
            menuState = QUITMENU;
            clearKeys();
            remainingMillis = (deadlineMillis - System.currentTimeMillis());
            selectedOption = 1;
            k = 0;
        }

        // Confirm bits (16, 32, 256) close pause, answer quit, end a timed-out round, or leave a
        // won round.
        if ((k & 0x130) != 0) {
            switch (menuState) {
                case PAUSEMENU: // pause(go back to game)
                    menuState = RUNMENU;
                    clearKeys();
                    break;
                case QUITMENU: // quit dialog
                    if (selectedOption == 0) {
                        state = DEFEAT;
                    } else // or go back to the game
                    {
                        menuState = RUNMENU;
                    }
                    clearKeys();
                    break;
                case ENDGAME: // time over
                    state = TIMEOVER;
                    clearKeys();
                    break;
                case WINROUND: // round won
                    // After the fifth round the game-won dialog comes before the WIN state.
                    if (playerLevel >= 5) {
                        menuState = 16;
                    } else {
                        state = WIN;
                    }
                    clearKeys();
                    break;
                case 16: // game won
                    state = WIN;
                    clearKeys();
                    break;
            }
        }
        // Bit 512 closes pause and quit but not the end-of-round dialogs.
        if (((k & 0x200) != 0) && (menuState != ENDGAME) && (menuState != WINROUND) && (menuState != 16)) {
            menuState = RUNMENU;
            clearKeys();
        }
    }

    // sound
    public void playMusic() {
        // Reads up to 1000 bytes of tone data, creates the Sound object on the first call only,
        // reloads the data, applies the volume and plays it once.
        System.gc();
        byte[] introBuffer = new byte[1000];
        InputStream introFile = openResource("intro.ott");
        readBytes(introFile, introBuffer, 0, 1000);
        closeStream(introFile);
        if (soundOn == 0) {
            introSound = new Sound(introBuffer, Sound.FORMAT_TONE);
        }
        soundOn = 1;
        introSound.stop();
        introSound.init(introBuffer, Sound.FORMAT_TONE);
        // Gain is the music setting times 85, so setting 3 gives 255.
        setVolume(musicVolume);
        introSound.play(1);
    }


    public void stopMusic() {
        if (soundOn != 0)
            introSound.stop();
    }


    public void setVolume(int gain) {
        if (soundOn != 0)
            introSound.setGain(gain * 85);
    }


    /**
     * Any nonzero setting turns the backlight fully on; zero turns it off.
     */
    public void setLights(int value) { // backlight
        if (value != 0)
            value = 100;
        DeviceControl.setLights(0, value);
    }


    /**
     * Vibrates only when the vibration setting is at least minLevel, which every caller here sets
     * to 1, so setting 0 disables it; a running vibration is stopped first and an
     * IllegalStateException is ignored.
     */
    public void vibrate(int mSec, int rate, int minLevel) {
        if (minLevel <= vibraLevel) { // vibrating only if accepted level
            try {
                DeviceControl.stopVibra(); // first the device must stop vibrating
                DeviceControl.startVibra(mSec, rate); // feedback vibrations
            } catch (IllegalStateException e) {
            }
        }
    }


    /**
     * Reads the 63-byte save from record 1 of the named store; when the store does not exist,
     * defaults are written: settings 1, 2, 1, 1 and every slot named "AAA" with score 0 and level
     * 1.
     */
    public void loadSave(String gameIndex) {
        RecordStore saves;
        saveData = null;
        System.gc();
        saveData = new byte[63];
        // four setting bytes followed by six 8-byte slots (name, score, level)

        try {
            // false means a missing store raises an exception instead of being created.
            saves = RecordStore.openRecordStore(gameIndex, false);
        } catch (RecordStoreException e) {
            saves = null;
        }
        if (saves == null) { // First run: default values
            saveData[0] = 1;
            saveData[1] = 2;
            saveData[2] = 1;
            saveData[3] = 1;
            // Slots are 8 bytes starting at byte 4: name at +0, score at +3, level at +7.
            for (int i = 0; i < 6; i += 1) {
                saveData[1 + 3 + 0 + i * 8 + 0] = 'A';
                // player name
                saveData[1 + 3 + 0 + i * 8 + 1] = 'A';
                saveData[1 + 3 + 0 + i * 8 + 2] = 'A';
                saveData[1 + 3 + 3 + i * 8 + 0] = 0;
                // game points
                saveData[1 + 3 + 3 + i * 8 + 1] = 0;
                saveData[1 + 3 + 7 + i * 8 + 0] = 1;
                // player level
            }
            writeSave(gameIndex);
        } else {
            try {
                // A failed read leaves the zeros of the fresh array.
                saves.getRecord(1, saveData, 0);
            } catch (RecordStoreException e) {
            }
        }
        if (saves != null) { // closing record store
            try {
                saves.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        saves = null;
        System.gc();
    }

    // writing to RMS


    public void writeSave(String gameIndex) {
        // Replaces record 1 with the 63 save bytes; a new store first gets an empty record so that
        // record 1 exists, since record ids start at 1.
        RecordStore saves;
        try {
            saves = RecordStore.openRecordStore(gameIndex, false);
        } catch (RecordStoreException e) {
            saves = null;
        }
        if (saves == null) { // no record store yet: create one
            try {
                saves = RecordStore.openRecordStore(gameIndex, true);
                saves.addRecord(null, 0, 0);
            } catch (RecordStoreException e) {
                saves = null;
            }
        }
        if (saves != null) {
            try {
                saves.setRecord(1, saveData, 0, 63);
                saves.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        // The change counter is reset even when writing failed.
        saveDirty = 0;
    }


    /**
     * Setting bytes 0 to 3 read as 0 to 255.
     */
    public int getSetting(int valueIndex) {
        return unsigned(saveData[valueIndex]);
    }


    public void setSetting(int valueIndex, int value) {
        saveData[valueIndex] = (byte) value;
        saveDirty++;
    }


    /**
     * Three characters from the slot's name bytes at 8 * save + 4.
     */
    public String getName(int save) // saved character name
    {
        StringBuffer buf = new StringBuffer();
        int i1 = 1 + 3 + 0 + 8 * save + 0;
        buf.append((char) unsigned(saveData[i1 + 0]));
        buf.append((char) unsigned(saveData[i1 + 1]));
        buf.append((char) unsigned(saveData[i1 + 2]));
        return buf.toString();
    }


    /**
     * Only the first three characters are stored, each cut to its low byte.
     */
    public void setName(int save, String text) // saved character name
    {
        int index = 1 + 3 + 0 + 8 * save + 0;
        saveData[index + 0] = (byte) text.charAt(0);
        saveData[index + 1] = (byte) text.charAt(1);
        saveData[index + 2] = (byte) text.charAt(2);
        saveDirty++;
    }


    /**
     * Level byte at 8 * save + 11, read signed.
     */
    public int getLevel(int save) // get player level
    {
        return (saveData[1 + 3 + 7 + 8 * save + 0]);
    }


    public void setLevel(int save, int level) {
        saveData[1 + 3 + 7 + 8 * save + 0] = (byte) level;
        saveDirty++;
    }


    /**
     * Three little-endian bytes: 0x10, 0x27, 0x00 give 10000.
     */
    public int getScore(int save) {
        int index = 1 + 3 + 3 + 8 * save + 0;
        return (unsigned(saveData[index + 0]) + 256 * unsigned(saveData[index + 1]) + 65536 * unsigned(saveData[index + 2]));
    }


    /**
     * Stores the low 24 bits; the HUD cap of 999999 keeps scores within this.
     */
    public void setScore(int save, int points) {
        int index = 1 + 3 + 3 + 8 * save + 0;
        saveData[index + 0] = (byte) (points & 0x000000FF);
        saveData[index + 1] = (byte) ((points / 256) & 0x000000FF);
        saveData[index + 2] = (byte) ((points / 65536) & 0x000000FF);
        saveDirty++;
    }


    /**
     * Inserts slot 0 into slots 1 to 5 from the top and carries each displaced entry one place
     * down; with 500, 300, 100, 50, 10 a score of 200 takes slot 3, pushes 100 and 50 down and
     * drops 10. On a tie the new score goes above the old one.
     */
    public void updateHighScores() {
        // slot 0 is inserted into the sorted slots 1-5
        StringBuffer buffer = new StringBuffer();
        StringBuffer buffer1 = new StringBuffer();
        int score = getScore(0);
        int level = getLevel(0);
        buffer.append(getName(0));
        for (int i = 1; i < 6; i++) {
            if (score >= getScore(i)) {
                int nextScore = getScore(i);
                int nextLevel = getLevel(i);
                buffer1.append(getName(i));
                setScore(i, score);
                setLevel(i, level);
                setName(i, buffer.toString());
                score = nextScore;
                level = nextLevel;
                buffer.delete(0, buffer.length());
                buffer.append(buffer1);
                buffer1.delete(0, buffer1.length());
            }
        }
        writeSave("KAO");
    }

}
