/*
 * Runs a side-scrolling platform game with a gun and a swinging rope, plus a scripted intro
 * cutscene, drawing everything through the shared graphics2 context. Level text from the midlet is
 * parsed into a grid of 5x5 tile chunks, a list of level objects, a list of cows and an optional
 * boss. Each tick, updateGame moves the hero, shots, cows and boss, and drawGame paints the scene
 * back to front; some draw calls (rope, crumbling objects, effects) also change state. Hero
 * movement goes through moveHero, whose probe points also trigger pickups, signs, the exit and
 * damage. The intro is a state machine on screenState, stepped once per frame by drawSplash, with
 * fadeColor walking the text colour through a fixed palette.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CowGameCanvas extends GameScreen {

	/**
	 * Side length of a map chunk in tiles. levelMap is indexed
	 * [chunkRow][chunkCol][tileRow][tileCol], so tile row r lives in chunk row r / 5 at row r % 5.
	 */
	private static final int CHUNK_SIZE = 5;
	/**
	 * Pixels applyGravity tries to drop the hero on a tick when he is not jumping and has no rope
	 * out.
	 */
	private static final int GRAVITY = 5;
	/**
	 * OBJ_W, OBJ_H and OBJ_OFFSET size the level-object sprites: the frame is the object type
	 * times OBJ_W in itemsImage, and the sprite is drawn OBJ_OFFSET pixels higher so its 27-pixel
	 * height stands on the tile.
	 */
	private static final int OBJ_W = 20;
	private static final int OBJ_H = 27;
	private static final int OBJ_OFFSET = 13;
	/**
	 * Cow frame size in cowImage. COW_OFFSET lifts both the drawn sprite and the hit box in
	 * findEnemyAt above enemy.y, so the two stay aligned.
	 */
	private static final int COW_W = 32;
	private static final int COW_H = 41;
	private static final int COW_OFFSET = 21;
	/**
	 * Reload is full at RELOAD_BAR_MAX * gunLevel, so gun 3 needs 63 against 21 for gun 1. The bar
	 * draws reloadProgress / gunLevel, so its full width stays near 21 pixels at every gun level:
	 * gun 1 stops at 22, gun 3 at 64 / 3 = 21.
	 */
	private static final int RELOAD_BAR_MAX = 21;
	/**
	 * Edge used by updateGunIcon to decide when the sliding icon is far enough in: it stops once x
	 * is below width - 26.
	 */
	private static final byte GUN_ICON_SIZE = 20;
	/**
	 * phaseTick counts 0 to HERO_ANIM_SPEED and wraps, so the hero's frame changes on every third
	 * call. updateEnemyState and drawEffects act on particular phaseTick values too.
	 */
	private static final int HERO_ANIM_SPEED = 2;
	/**
	 * phaseTick value on which drawEffects steps an explosion from frame 0 to frame 1, or removes
	 * it once it is on frame 1.
	 */
	private static final int LOOP_DELAY_TICKS = 2;
	/**
	 * Pixels per tick for camera follow in updateGame and for the look-down shift of heroOffsetY.
	 */
	private static final byte SCROLL_SPEED = 15;
	/**
	 * Cutscene steps for screenState, dispatched by drawSplash. Several steps move on with
	 * screenState++, or through advanceColor and retreatColor, so the numeric order is the play
	 * order and the values must stay contiguous.
	 */
	private static final int STATE_INTRO = 0;
	private static final int STATE_COW_WALK = 1;
	private static final int STATE_COW_ENTER = 2;
	private static final int STATE_WAIT = 3;
	private static final int STATE_COW_HAPPY = 4;
	private static final int STATE_COW_DIE = 5;
	private static final int STATE_COW_FLY = 6;
	private static final int STATE_COW_HIT = 7;
	private static final int STATE_WAIT_LONG = 8;
	private static final int STATE_COW_PAN = 9;
	private static final int STATE_TOWN_SCROLL = 10;
	private static final int STATE_TOWN_PAN = 11;
	private static final int STATE_VIBRATE = 12;
	private static final int STATE_GUN_FALL = 13;
	private static final int STATE_TOWN_WAIT = 14;
	private static final int STATE_FINALE_SHOT = 15;
	private static final int STATE_NIGHT_SCROLL = 16;
	private static final int STATE_NIGHT_RISE = 17;
	private static final int STATE_NIGHT_IDLE = 18;

	/**
	 * Drawing context fetched once at construction. drawClipped and the sprite draws leave a small
	 * clip set, so every drawing routine sets its own clip before it draws.
	 */
	public Graphics graphics2 = getGraphics();
	public String backgroundPath2 = "/bg.png";
	/**
	 * Each element is an int[3] of {tile column, tile row, type} from parseObjectList. The type
	 * selects the items sprite frame and the reaction in checkTileCollision, and crumbling objects
	 * have the type changed in place.
	 */
	public Vector levelObjects = new Vector();
	/**
	 * Shots from both sides. Hostile ones test the hero, the others test cows and the boss.
	 * updateProjectiles removes an element by index and steps the index back so the next one is
	 * not skipped.
	 */
	public Vector projectiles = new Vector();
	/**
	 * Short explosions drawn by drawEffects, which removes each after two frames.
	 */
	public Vector effects = new Vector();
	public boolean hasBoss = false;
	/**
	 * Picks one of two 59-pixel columns of endPicImage and flips every 10 end-screen draws.
	 */
	public int endFrame = 0;
	/**
	 * Reset to 100 by initGame. Each hero hit subtracts gunLevel and the win fires once it is
	 * below 0. The bar is 460 * bossHealth / 1000 pixels wide: 46 at 100, 23 at 50.
	 */
	public int bossHealth = 100;
	/**
	 * Boss frame sequences of 12 steps each. A is used while bossMovingRight and B otherwise, and
	 * each value is a 62-pixel column in evilCowImage.
	 */
	public int[] bossFramesA = {
		1, 1, 1, 1, 1, 1,
		0, 0, 0, 0, 0, 0 };
	public int[] bossFramesB = {
		2, 2, 2, 2, 2, 2,
		3, 3, 3, 3, 3, 3 };
	public boolean bossMovingRight = true;
	public Image[] fireFrames = new Image[2];
	/**
	 * Intro positions: moonY moves down 1 per frame to moonTargetY, 20 pixels lower than its
	 * start, and fireY moves up 2 per frame from 40 below its target until it reaches it.
	 */
	public short fireY, moonY, fireTargetY, moonTargetY;
	public Image splashImage, moonImage, ufoImage, canImage, starImage,
		dogImage, hotdogImage, silhouetteImage, heroShadeImage,
		cactusImage, smallCactusImage, hillImage,
		cowShadeImage, cowGunImage, heroBigImage, heroMadImage;
	/**
	 * Two-frame toggle for the fire sprite, reused by later intro steps as a 0..1 or 0..3 frame
	 * index for the ufo, dog, cow shade and hero shade.
	 */
	public byte fireFrame = 0;
	/**
	 * Boss position in level pixels, its walking state (0 or 1, also picking plain or mirrored
	 * drawing) and its index into the frame tables.
	 */
	public int bossX, bossY, bossState, bossFrameIndex;
	/**
	 * Frame counter for the current cutscene step, reset on most screenState changes. Several
	 * scrolling steps also zero it on each frame that is still scrolling, so their 50-frame pause
	 * starts only once the scroll stops.
	 */
	public short stateTimer = 0;
	/**
	 * Can and star sprites of the chase step, which fly up-left and restart from the right edge.
	 */
	public short canX, canY, canFrame, starX, starY = 0;
	/**
	 * Cutscene text colour, kept to four palette values (0x1D363D, 0x306478, 0x7FABBC, 0xFFFFFF).
	 * advanceColor and retreatColor step along this list, and reaching either end also advances
	 * screenState.
	 */
	public int fadeColor = 0x1D363D;
	public byte screenState = STATE_INTRO;
	/**
	 * Maps the 0..3 frame counter of the night steps to a 26-pixel column of heroShadeImage,
	 * giving a 0,1,0,2 walk cycle.
	 */
	public byte[] heroShadeFrames = { 0, 1, 0, 2 };
	/**
	 * Night-scene parallax positions. Each layer moves left at its own speed (cactus 15, small
	 * cactus 10, hill 5 per frame) and jumps to 350 after passing -50. cowShadeX is the walking
	 * cow of STATE_COW_PAN, starting off screen at -40.
	 */
	public short cactusX = 350, smallCactusX = 400, hillX = 100, cowShadeX = -40;
	/**
	 * Lines scrolled in the open dialog; each step lifts the text 16 pixels.
	 */
	public int dialogScroll = 0;
	/**
	 * Shared animation counter: the intro steps, the end screen, advanceCrumbling and
	 * drawProjectiles all read or reset it, so their timings affect each other.
	 */
	public int frameCounter = 0;
	/**
	 * Banked score. Points from the current level gather in scoreGain and are added only at the
	 * exit or on boss defeat, while the HUD shows the sum of both.
	 */
	public int score = 100;
	/**
	 * The exit opens once killCount, raised by removeLevelObject, reaches targetCount, which
	 * loadLevel counts from the object list.
	 */
	public int killCount = 0;
	public int targetCount = 0;
	/**
	 * Top-left of the sliding gun-level icon. It parks at the bottom-right corner, off screen, and
	 * updateGunIcon slides it diagonally in and back out.
	 */
	public int gunIconX = 0;
	public int gunIconY = 0;
	public Image itemsImage;
	public int skyColor = 0x39B0E1;
	/**
	 * Camera top-left in level pixels. World sprites are drawn at position minus camera, with
	 * heroOffsetY also subtracted vertically, and tileSize is the pixel size of a tile. The intro
	 * steps reuse cameraX and cameraY as plain scroll offsets.
	 */
	public int cameraX, cameraY, tileSize = 20;
	/**
	 * Held-key flags set in handleGameKey and cleared in keyReleased; updateGame polls them each
	 * tick.
	 */
	public boolean moveLeftHeld, moveRightHeld, moveUpHeld, moveDownHeld,
		fireHeld, descendHeld = false;
	/**
	 * 0 means facing right and 1 left. Shot direction, sprite mirroring and camera follow all use
	 * this convention.
	 */
	public byte facing = 0;
	/**
	 * gunLevel is the selected gun (1..3) and maxGunLevel the highest unlocked. upgradeTimer
	 * drives the icon: positive counts up while shown, -1 slides it out, 0 is idle.
	 */
	public int heroSpeedX = 5, heroSpeedY = 5, reloadProgress = 0, gunLevel = 1, maxGunLevel = 1, upgradeTimer = 1;
	public boolean jumping = false;
	/**
	 * Starting vertical velocity of a jump; negative is upward.
	 */
	public int jumpVelocity = 0, jumpPower = -14, lives = 3;
	/**
	 * heroWidth is one fifth of heroImage, which holds 5 frames side by side. heroOffsetY is an
	 * extra downward view shift that only affects drawing.
	 */
	public int heroX, heroY, heroWidth, heroHeight, heroOffsetY, heroFrame, phaseTick;
	/**
	 * Walk and idle cycles. Each entry holds for one phaseTick cycle, and repeated entries slow
	 * the cycle further.
	 */
	public int[] walkFrames = {1, 1, 2, 2, 3, 3, 2, 2};
	public int[] idleFrames = {0, 0, 0, 0, 1, 1, 1, 1};
	/**
	 * jumpStep is the per-tick velocity gain in applyJump. scoreGain holds points not yet banked.
	 */
	public int walkIndex, idleIndex = 0, jumpStep = 1, scoreGain = 0;
	public Image tilesImage, heroImage, cowImage,
		bulletImage1, bulletImage2, bulletImage3, explosionImage, questionImage,
		livesImage, mechImage, interfaceImage, gunsImage, gunIconsImage,
		evilCowImage, bossStatImage, endPicImage;
	public Vector enemies = new Vector();
	public String dialogText = "";
	/**
	 * Dialog box corner: dialogX is its left edge and dialogY its height, both animated by
	 * drawDialog.
	 */
	public int dialogX, dialogY = 0;
	/**
	 * Highest sign type (14 and up) already shown. A sign whose type is not above it is removed
	 * without a message.
	 */
	public byte maxSeenSign = 0;
	public boolean dialogOpen = false;
	/**
	 * Each [chunkRow][chunkCol] entry refers to one of the shared chunk templates below rather
	 * than a copy, so writing into a tile would change every chunk of that type.
	 */
	public byte[][][][] levelMap;
	/**
	 * Chunk templates of 5 rows by 5 tile codes. 0 is empty, codes 1..9 block movement, and codes
	 * above 9 are drawn but can be passed through (see isBlocked and checkTileCollision).
	 */
	public byte[][] blankChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 }
	};
	public byte[][] groundChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 12, 0, 0, 12 },
		{ 1, 2, 3, 2, 2 }
	};
	public byte[][] ridgeChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 11, 0 },
		{ 3, 2, 3, 3, 4 }
	};
	public byte[][] cliffChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 10, 11, 0 },
		{ 2, 3, 2, 2, 3 }
	};
	public byte[][] treeChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 5, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 12, 0, 0, 0, 0 },
		{ 4, 0, 0, 0, 0 }
	};
	public byte[][] roadChunk = {
		{ 1, 2, 4, 0, 0 },
		{ 7, 7, 6, 0, 0 },
		{ 6, 6, 6, 0, 0 },
		{ 7, 7, 6, 0, 0 },
		{ 6, 6, 6, 2, 2 }
	};
	public byte[][] grassChunk = {
		{ 0, 1, 3, 2, 4 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 2, 2, 3, 2, 3 }
	};
	public byte[][] dirtChunk = {
		{ 6, 7, 6, 7, 6 },
		{ 6, 7, 6, 7, 6 },
		{ 6, 7, 6, 7, 6 },
		{ 7, 6, 6, 6, 6 },
		{ 6, 7, 6, 7, 6 },
	};
	public byte[][] rockChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 1, 2, 3, 2, 4 },
	};
	public byte[][] mesaChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 1, 3, 2, 3, 4 },
		{ 6, 6, 7, 6, 7 },
		{ 6, 6, 6, 6, 7 }
	};
	public byte[][] wallChunk = {
		{ 1, 2, 3, 2, 3 },
		{ 0, 0, 0, 0, 6 },
		{ 0, 0, 0, 0, 6 },
		{ 0, 0, 0, 0, 6 },
		{ 3, 2, 3, 2, 6 }
	};
	public byte[][] slopeChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 1, 2 },
		{ 0, 0, 1, 6, 6 },
		{ 0, 1, 6, 6, 7 },
		{ 1, 6, 6, 7, 6 }
	};
	public byte[][] towerChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 2, 2, 3, 2, 3 },
		{ 6, 7, 6, 7, 6 },
		{ 6, 6, 7, 6, 7 },
		{ 6, 6, 6, 7, 6 }
	};
	public byte[][] bridgeChunk = {
		{ 2, 3, 3, 2, 4 },
		{ 6, 7, 6, 6, 7 },
		{ 6, 6, 6, 6, 6 },
		{ 7, 7, 6, 6, 7 },
		{ 6, 7, 6, 7, 6 }
	};
	public byte[][] pitChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 1, 2, 4, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 }
	};
	public byte[][] hillChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 11, 0, 0 },
		{ 0, 1, 2, 4, 0 },
		{ 0, 0, 0, 0, 0 }
	};
	public byte[][] edgeChunk = {
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 5, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 1 }
	};
	/**
	 * A chunk index in the level text selects a template here by position, so reordering this
	 * table changes every level. It holds 17 entries, indices 0..16.
	 */
	public byte[][][] chunkTable = {
		blankChunk,
		groundChunk,
		ridgeChunk,
		cliffChunk,
		treeChunk,
		roadChunk,
		grassChunk,
		dirtChunk,
		rockChunk,
		mesaChunk,
		wallChunk,
		slopeChunk,
		towerChunk,
		bridgeChunk,
		pitChunk,
		hillChunk,
		edgeChunk
	};
	/**
	 * Swing table of 31 entries, scaled by 1000. updateSwingBack places the hero end ropeLength *
	 * x / 1000 left of the tip and ropeLength * y / 1000 below it (y from arcYOffsets). Index 15
	 * is straight below and index 0 is to the left. Example: ropeLength 100 at index 0 puts the
	 * hero 68 left and 72 below the tip.
	 */
	public short[] arcXOffsets = { 684, 647, 608, 567, 526, 482, 438, 393, 346, 299, 251, 202, 153, 103, 53, 1, -53, -103, -153, -202, -251, -299, -346, -393, -438, -482, -526, -567, -608, -647, -684 };
	public short[] arcYOffsets = { 728, 762, 793, 823, 850, 875, 898, 919, 939, 954, 967, 979, 988, 994, 998, 999, 998, 994, 988, 979, 967, 954, 939, 919, 898, 875, 850, 823, 793, 762, 728 };
	/**
	 * lassoState: 0 no rope, 1 rope flying out, 2 hanging and swinging, 3 rope collapsing. ropeTip
	 * is the end that flies out and latches, ropeAnchor is the hero end, and launchX/launchY keep
	 * last tick's hero end so each tick moves by the difference.
	 */
	public int launchX, launchY, ropeTipX, ropeTipY, ropeLength, ropeDeltaX, ropeDeltaY, ropeDistSq,
		arcIndex, swingDirection, lassoState, arcStep, loopCounter, ropeAnchorX, ropeAnchorY, dxSq, dySq,
		arcStepSize = 0, swingSpeed = 20;
	public boolean swingingRight = false;
	public Image lassoImage;

	public CowGameCanvas(Midlet midlet, int state) {
		super(midlet, state);
		menuSize = 4;
		// Adds one menu entry only when the system property wireless.messaging.sms.smsc is present
		// and non-empty; the property is read once for null and again for its value.
		if(System.getProperty("wireless.messaging.sms.smsc") != null
				&& !System.getProperty("wireless.messaging.sms.smsc").equals(""))
			menuSize++;
		// Offsets into midlet.tokens. Dialog text is read at dialogueBase - 12 + n throughout.
		stringBase = 5;
		dialogueBase = 19;
	}
	public final void initGame()
	{   
		backgroundPath2 = "/bg1.png"; 
		// The order matters: loadLevelData fills levelMap before loadGameImages sizes the hero,
		// and moveHero(0,0) then clamps the camera and runs the collision probes at the start
		// spot. Every game method indexes levelMap, which is null until loadLevel fills it.
		loadBackground();
		loadLevelData();
		loadGameImages();
		bossHealth = 100;
		// Parks the gun icon at the bottom-right corner so updateGunIcon can slide it in from
		// there.
		gunIconX = getWidth();
		gunIconY = getHeight();
		moveHero(0,0);
	}
	public final void loadSplash()
	{
		// The intro runs with frameDelay 60; releaseSplash sets it back to 30.
		frameDelay = 60L;
		backgroundPath2 = "/bg.png";
		screenState = STATE_INTRO;
		buildBackground();
		fireFrames[0] = loadImage("/fire1.png");
		fireFrames[1] = loadImage("/fire2.png");
		ufoImage = loadImage("/ufo.png");
		moonImage = loadImage("/moon.png");
		canImage = loadImage("/can.png");
		starImage = loadImage("/star.png");
		dogImage = loadImage("/dog.png");
		hotdogImage = loadImage("/hotdog.png");
		silhouetteImage = loadImage("/silhoutte.png");
		heroShadeImage = loadImage("/heroShade.png");
		cactusImage = loadImage("/cactus.png");
		hillImage = loadImage("/hill.png");
		smallCactusImage = loadImage("/sm_cactus.png");
		cowShadeImage = loadImage("/cowShade.png");
		cowGunImage = loadImage("/cow_gun.png");
		heroBigImage = loadImage("/hero_big.png");
		heroMadImage = loadImage("/hero_mad.png");
		splashImage = loadImage("/splash.png");
		// Start positions for drawIntroScroll: the moon and fire begin low and ease toward their
		// targets, and the can and star start at the right edge.
		moonY = (short) getHeight();
		fireY = (short) (getHeight() + 40); 
		moonTargetY = (short) (getHeight() + 20);
		fireTargetY = (short) getHeight();
		canY = 160;
		canX = (short) getWidth();
		starX = (short) getWidth();
		starY = 75;
	}

	private void loadLevel(String data) { //parses data for a complete level
		String dataS;
		byte mapRows, mapCols;
		dataS = data.substring(0, data.indexOf(";"));
		mapRows = (byte) Integer.parseInt(dataS);
		data = data.substring(data.indexOf(";")+1, data.length());
		dataS = data.substring(0, data.indexOf(";"));
		mapCols = (byte) Integer.parseInt(dataS);
		data = data.substring(data.indexOf(";")+1, data.length());
		// The old map and lists are dropped and collected before the new ones are built.
		levelMap = null;
		System.gc();
		levelMap = parseChunks(
			mapRows, mapCols, data.substring(0, data.indexOf("\u00a4")));
		System.gc();
		data = data.substring(data.indexOf("\u00a4")+1, data.length());
		levelObjects.removeAllElements();
		levelObjects = null;
		System.gc();
		levelObjects = parseObjectList(data.substring(0, data.indexOf("\u00a4")+1));
		System.gc();
		// Counts objects of types 1..6 and 8..11; types 0, 7 and 12 and above are not counted.
		targetCount = 0;
		for(int i=0;i<levelObjects.size();i++) {
			int[] lo = (int[]) levelObjects.elementAt(i);
			if((lo[2] > 0 && lo[2] < 7) || (lo[2] > 7 && lo[2] < 12))
				targetCount++;
		}
		System.gc();
		data = data.substring(data.indexOf("\u00a4")+1, data.length());
		enemies.removeAllElements();
		enemies = null;
		System.gc();
		enemies = parseObjectList(data.substring(0, data.indexOf("\u00a4")+1));
		System.gc();
		// Only entries of type 0 become cows. Each is placed at the listed tile column and two
		// tiles below the listed row; with tileSize 20, "3,4,0;" gives a cow at (60, 120). The
		// backward loop leaves the cows in reverse order.
		Vector cows = new Vector(); 
		for(int i=enemies.size()-1; i>=0; i--) {
			int[] enemyInfo = (int[]) enemies.elementAt(i);
			if(enemyInfo[2] == 0)
				cows.addElement(new Enemy(enemyInfo[0] * tileSize, (enemyInfo[1] + 2) * tileSize, (byte) COW_W, (byte) COW_H));
		}
		enemies.removeAllElements();
		enemies = cows;
		data = data.substring(data.indexOf("\u00a4"), data.length());
		hasBoss = false;
		if(data.length() > 4) {
			hasBoss = true;
			data = data.substring(1, data.length()); 
			dataS = data.substring(0,data.indexOf(","));
			bossX = Integer.parseInt(dataS) * tileSize;
			data = data.substring(data.indexOf(",")+1, data.length());
			dataS = data.substring(0,data.indexOf(","));
			bossY = Integer.parseInt(dataS) * tileSize;
			data = data.substring(data.indexOf(",")+1, data.length());
			dataS = data.substring(0,data.indexOf(";"));
			bossState = Integer.parseInt(dataS);
		}
		System.gc();
	}

	public final void enterState(int s) {
		switch(s) {
			// State 9 loads the end picture on entry, and leaveState frees it on exit.
			case 9:
				loadEndPic();
				break;
			default:
				break;
		}
	}

	public final void drawState(int s) {
		switch(s) {
			case 8:
				drawDialog();
				break;
			case 9:
				drawEndScreen();
				return;
			default:
				break;
		}
	}

	public final void leaveState(int s) {
		switch(s) {
			case 9:
				releaseEndPic();
				break;
			default:
				break;
		}
	}

	private void loadEndPic() {
		endPicImage = loadImage("/endpic.png");
	}
	private void drawEndScreen() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		graphics2.setColor(0);
		graphics2.fillRect(0,0,getWidth(), getHeight());
		// Centres a 59x78 frame; endFrame picks the left or right half of endPicImage.
		drawClipped(endPicImage, getWidth()/2 - 29, getHeight()/2 - 39, 59,78, endFrame * 59,0,0);		
		// The check sees frameCounter values 0..8 as false and 9 as true, so the frame flips every
		// 10 draws.
		if(frameCounter++>8) {
			frameCounter = 0;
			endFrame = (endFrame == 0 ? 1 : 0);
		}
		graphics2.setClip(0,0,getWidth(), getHeight());		
		graphics2.setColor(0xffffff);
		// The caption is token dialogueBase + 20, drawn 4 pixels under the picture.
		graphics2.drawString(midlet.tokens[dialogueBase - 12 + 32], getWidth()/2, getHeight()/2 + 39 + 4, Graphics.TOP|Graphics.HCENTER);
	}
	private void releaseEndPic() {
		endPicImage = null;
		System.gc();
	}

	private void onFireKey(int k) {  
		// Only a fire key leaves the end screen, by requesting state 1.
		if(isFireKey(k)) requestState((byte) 1);
	}

	private byte[][][][] parseChunks(byte mapRows, byte mapCols, String data) { //parses chunks in a level
		byte[][][][] levelData;
		// Each row is a list of chunk indices, each followed by a comma, ending in ";". An entry
		// is read only while a comma remains, so the last index also needs its comma. Example:
		// with mapCols 3, "1,1,4,;" gives ground, ground, tree.
		levelData = new byte[mapRows][mapCols][CHUNK_SIZE][CHUNK_SIZE];
		for(byte chunkY=0; chunkY<mapRows; chunkY++) {
			byte temp[][][] = new byte[mapCols][CHUNK_SIZE][CHUNK_SIZE];
			String rowData = data.substring(0, data.indexOf(";"));
			byte chunkX = 0;
			while (chunkX < mapCols) {				
				if(rowData.indexOf(",") != -1) {
					temp[chunkX]
						= chunkTable[Integer.parseInt(
							rowData.substring(0,rowData.indexOf(","))
						)];
					// Echoes each chunk index to standard output as it is read.
					System.out.print(
						Integer.parseInt(
							rowData.substring(0,rowData.indexOf(","))
						) + ","
					);
					rowData = rowData.substring(
						rowData.indexOf(",")+1, rowData.length());
				}
				chunkX++;
			}
			levelData[chunkY] = temp;
			data = data.substring(
				data.indexOf(";")+1, data.length());
		} 
		return levelData;
	}

	/**
	 * One boss step per updateGame tick. Overlapping its 62x73 box, drawn 10 pixels lower, costs
	 * the hero a life. While walking, in state 0 it steps 3 left while open, then state 1 steps 3
	 * right until blocked and stops. While stopped, it may fire or start walking again at random.
	 */
	private void updateBoss() {
		if(hasBoss) {
			if(heroX < bossX + 62 && heroX + heroWidth > bossX && heroY < bossY + 73 + 10 && heroY + heroHeight > bossY + 10) {
				loseLife();
			}
			// isBlocked is true on open tiles, so the boss sinks 5 pixels per tick while the tile
			// just under the middle of its feet is empty.
			if(isBlocked(bossX + 31, bossY + 73 + 5)) {
				bossY += 5;
			}
			if(bossMovingRight) {
				if(bossState != 1) {
					if(isBlocked(bossX - 3, 0)) bossX -= 3;
					else bossState = 1;
				} else if(isBlocked(bossX + 62 + 3, 0)) {
					bossX += 3;
				} else {
					bossState = 0;
					bossMovingRight = false;
				}
			} else if(randomInt(0, 50) == 5) {
				projectiles.addElement(new Projectile(bossX - 10, bossY + 50, (byte) 1, (byte) 45, (byte) 20, true, 2));
			} else if(randomInt(0, 50) == 5) {
				bossMovingRight = true;
			}
			// Wraps after the 12-entry frame tables.
			bossFrameIndex = bossFrameIndex < bossFramesA.length - 1 ? bossFrameIndex + 1 : 0;
		}
	}

	private static Vector parseObjectList(String data) {
		Vector objectList = new Vector();
		while(!data.equals("\u00a4")) {
			int objInfo[] = new int[3];
			objInfo[0] = Integer.parseInt(
				data.substring(0,data.indexOf(",")));
			data = data.substring(
				data.indexOf(",")+1, data.length());
			objInfo[1] = Integer.parseInt(
				data.substring(0,data.indexOf(",")));
			data = data.substring(
				data.indexOf(",")+1, data.length());
			objInfo[2] = Integer.parseInt(
				data.substring(0,data.indexOf(";")));
			data = data.substring(
				data.indexOf(";")+1, data.length());
			objectList.addElement(objInfo);					
		}
		return objectList;
	}	
	/**
	 * While dialogOpen, the box grows from the top right: dialogX falls and dialogY rises by 20
	 * each frame until drawDialogBox pins them and the text appears. After closing, it shrinks
	 * back over a redrawn game frame, and at the right edge it frees the question mark and sets
	 * state 2.
	 */
	private void drawDialog() {
		graphics2.setClip(0, 0, getWidth(), getHeight());
		if(dialogOpen) {
			dialogX -= 20;
			dialogY += 20;
		} else {
			dialogX += 20;
			dialogY -= 20;
			// The shrinking phase paints the whole scene under the box, including one rope step.
			drawBackground();
			updateRope();
			drawTiles();
			drawHero();
			drawGame();
			drawProjectiles();
			drawEffects();
			drawHud();
			graphics2.setClip(0, 0, getWidth(), getHeight());
			if(dialogX >= getWidth() - 10 || dialogY <= 18) {
				releaseQuestionMark();
				state = 2;
				System.gc();
				return;
			}
		}
		// The box is not yet full size, so only its outline is drawn. Example on a 176x208 screen:
		// opening starts at dialogX 166 and dialogY 18, and the eighth frame (dialogX 6) switches
		// to the full box.
		if(dialogX > 10 && dialogY < getHeight() - 28) {
			graphics2.setColor(0xFFDD66);
			graphics2.fillRoundRect(dialogX, 18, getWidth() - dialogX - 20, dialogY, 7, 7);
			graphics2.setColor(0x403108);
			graphics2.drawRoundRect(dialogX, 18, getWidth() - dialogX - 20, dialogY, 7, 7);
		} else {
			drawDialogBox();
			graphics2.setClip(20, 28, getWidth() - 20, 90);
			// The clip keeps text inside a 90-pixel window below the header; each scroll step
			// lifts it 16 pixels.
			drawWrappedText(dialogText, 0, 20, 28 - dialogScroll * 16, 20);
		}
		drawClipped(questionImage,getWidth() - 25,13,25,25,0,0,0);
	}
	/**
	 * Snaps the box to full size, then paints the frame, the stripes and the inner panel, with the
	 * icon anchored at the right edge.
	 */
	private void drawDialogBox() {
		graphics2.setClip(0, 0, getWidth(), getHeight());
		dialogX = 10;
		dialogY = getHeight() - 28;
		graphics2.setColor(0xFFDD66);
		graphics2.fillRoundRect(dialogX, 18, getWidth() - 20, dialogY, 7, 7);
		graphics2.setColor(0x403108);
		graphics2.drawRoundRect(dialogX, 18, getWidth() - 20, dialogY, 7, 7);
		graphics2.setColor(0xFFFFFF);
		graphics2.fillRect(dialogX + 1, 30, getWidth() - 21, 10);
		graphics2.fillRect(dialogX + 1, 45, getWidth() - 21, 3);
		graphics2.setColor(0xEEAD33);
		graphics2.fillRect(dialogX + 1, 70, getWidth() - 21, 10);
		graphics2.setColor(0xF3EEE2);
		graphics2.fillRoundRect(dialogX + 3, 18, getWidth() - 27, dialogY, 7, 7);
		graphics2.setColor(0x403108);
		graphics2.drawRoundRect(dialogX + 3, 18, getWidth() - 27, dialogY, 4, 4);
		graphics2.drawImage(questionImage,getWidth(),13,Graphics.TOP|Graphics.RIGHT);
	}
	private void loadLevelData() {
		backgroundPath2 = "/bg.png";
		skyColor = 0x39B0E1;
		itemsImage = loadImage("/items.png");
		levelMap = null;
		// Fetches the current level's text by the inherited level index and parses it. itemsImage
		// is loaded here and again in loadGameImages.
		loadLevel(midlet.getLevel(level));
	}
	/**
	 * Draws only the visible tile range plus a one-tile margin, clamped to the map. Tiles are 39
	 * pixels tall in the sheet and drawn 14 above their 20-pixel cell, so each reaches 5 pixels
	 * into the row below. The loops run bottom-right to top-left so upper rows paint over that
	 * overlap.
	 */
	private void drawTiles() {
		int startCol = cameraX / tileSize - 1;
		int endCol = startCol + getWidth() / tileSize + 2;
		int startRow = (cameraY + heroOffsetY) / tileSize - 1;
		int endRow = startRow + getHeight() / tileSize + 2;
		// groundChunk.length is the chunk size, 5, and the bounds are last tile indices, so endRow
		// is at most rows * 5 - 1.
		if(endRow > levelMap.length * groundChunk.length - 1)
			endRow = levelMap.length * groundChunk.length - 1;
		if(startRow < 0)
			startRow = 0;
		if(endCol > levelMap[0].length * groundChunk[0].length - 1)
			endCol = levelMap[0].length * groundChunk[0].length - 1;
		if(startCol < 0)
			startCol = 0;
		graphics2.setColor(0);
		for(int row = endRow; row >= startRow; row--) {
			for(int col = endCol; col >= startCol; col--) {
				int chunkRow = row / groundChunk.length;
				int chunkCol = col / groundChunk[0].length;
				int tileRow = row % groundChunk.length;
				int tileCol = col % groundChunk[0].length;
				if(levelMap[chunkRow][chunkCol][tileRow][tileCol] != 0) {
					int drawX = col * tileSize - cameraX;
					int drawY = row * tileSize - cameraY - heroOffsetY;
					// The cull test matches the 39-pixel height drawn from drawY - 14, which
					// covers drawY - 14 to drawY + 25.
					if(drawX + 20 > 0 && drawX < getWidth() && drawY + 25 > 0
							&& drawY - 14 < getHeight()) {
						// tiles sheet: 6 tiles of 20x39 per row
						int srcX = tileSize * ((levelMap[chunkRow][chunkCol][tileRow][tileCol] - 1) % 6);
						int srcY = 39 * ((levelMap[chunkRow][chunkCol][tileRow][tileCol] - 1) / 6);
						drawClipped(tilesImage, drawX, drawY - 14, 20, 39, srcX, srcY, 0);
					}
				}
			}
		}
	}
	private void loadHudImages() {
		numberImage = loadImage("/numbers.png");
		livesImage = loadImage("/l_1.png");
		mechImage = loadImage("/mech.png");
		interfaceImage = loadImage("/interface.png");
	}
	/**
	 * lives picks a 12-pixel frame: 3 lives shows the third frame, at source x 24.
	 */
	private void drawLivesIcon() {
		drawClipped(livesImage,
			getWidth() - 84,
			-1,
			12,
			15,
			12  * (lives - 1),
			0,
			0);
	}

	private void drawHud() {
		drawReloadBar();
		graphics2.setClip(0, 0, getWidth(), getHeight());
		graphics2.drawImage(mechImage, getWidth()-128, 0,Graphics.TOP|Graphics.RIGHT);
		graphics2.drawImage(interfaceImage, getWidth()-interfaceImage.getWidth(), 0, 0);
		// Shows banked score plus the unbanked gain of this level.
		drawNumber(score + scoreGain, getWidth()-48, 3,1000);
		drawLivesIcon();
	}
	private void drawReloadBar() {
		// Both this method and updateGame add 2 to reloadProgress, so reload speed depends on how
		// often each runs. The bar is green when full and yellow while loading.
		if(reloadProgress < RELOAD_BAR_MAX * gunLevel) reloadProgress += 2;
		graphics2.setClip(0, 0, getWidth(), getHeight());
		graphics2.setColor(reloadProgress >= RELOAD_BAR_MAX * gunLevel ? 0x8BE64E : 0xFFE400);
		graphics2.fillRect(getWidth() - 122, 2, reloadProgress/gunLevel, 8);
		graphics2.setColor(reloadProgress >= RELOAD_BAR_MAX * gunLevel ? 0x51A31B : 0xCD940A);
		graphics2.fillRect(getWidth() - 122, 9, reloadProgress/gunLevel, 2);
		graphics2.setColor(0xffffff);
		graphics2.drawRect(getWidth() - 121, 1, 23, 12);
		graphics2.drawLine(getWidth() - 121, 4, getWidth() - 105, 4);
	}
	
	/**
	 * Tick order: shots, reload, firing, walking, rope length, look-down, gravity and jump, camera
	 * follow, cows, boss. A shot needs a full reload and spawns 17 pixels below the hero's top.
	 * With gun 3, the hero is first pushed one tile opposite to his facing.
	 */
	public final void updateGame() {
		updateProjectiles();
		if(reloadProgress < RELOAD_BAR_MAX * gunLevel) reloadProgress += 2;
		if (fireHeld) {
			if(reloadProgress >= RELOAD_BAR_MAX * gunLevel) {	
				if(gunLevel==3) {
					if(facing == 0)
						moveHero(-tileSize, 0);
					else
						moveHero(tileSize, 0);
				}
				projectiles.addElement(new Projectile(
					heroX, heroY + 17, 
					facing, (byte) 45, (byte) 20, false, gunLevel));	
				reloadProgress = 0;	
			}	
			// The firing pose is set while fire is held, whether or not a shot left;
			// updateHeroFrame replaces it on its next active tick.
			heroFrame = 4;
		} 
		// Walking works only with no rope out. Up shortens the rope when hanging and otherwise
		// moves the hero up by heroSpeedY; down changes the rope only when hanging.
		if (lassoState == 0 && moveLeftHeld) moveHero(-heroSpeedX, 0);
		if (lassoState == 0 && moveRightHeld) moveHero(heroSpeedX, 0);
		if (moveUpHeld) {
			if(lassoState==2)
				adjustRope(2);
			else
				moveHero(0, -heroSpeedY);
		}
		if (moveDownHeld && lassoState==2) {
			adjustRope(-2);
		}
		// Look-down: heroOffsetY grows 15 per tick while down is held on the ground, as long as
		// the view stays inside the map rows and the hero stays on screen. After release it
		// shrinks in 15-pixel steps while more than 15 remains.
		if (descendHeld && !jumping && (cameraY + heroOffsetY + getHeight())/tileSize < levelMap.length * CHUNK_SIZE && heroOffsetY < getHeight() - heroHeight - SCROLL_SPEED) {
			heroOffsetY += SCROLL_SPEED;
		}
		if (!descendHeld && heroOffsetY - SCROLL_SPEED > 0) {
			heroOffsetY -= SCROLL_SPEED;
		}

		applyGravity();
		if(jumping) applyJump();

		// With no rope, the camera moves 15 pixels a tick in the facing direction as long as the
		// hero stays fully on screen, opening more view ahead. When hanging, it moves to bring the
		// hero's centre toward mid-screen.
		if ((facing==1 && lassoState == 0 && heroX + heroWidth - (cameraX - SCROLL_SPEED) < getWidth()) || (lassoState == 2 && heroX + heroWidth/2 + SCROLL_SPEED - cameraX < getWidth()/2))
			cameraX -= SCROLL_SPEED;
		if ((facing==0 && lassoState == 0 && heroX - SCROLL_SPEED - cameraX > 0) || (lassoState == 2 && heroX + heroWidth/2 - SCROLL_SPEED - cameraX > getWidth()/2))
			cameraX += SCROLL_SPEED;	
		updateEnemies();
		updateBoss();
	}
	
	public final void handleStateKey(int s, int k) {
		switch(s) {
			case 8:
				handleDialogKey(k);
				return;
			case 9:
				onFireKey(k);
				break;
			default:
				break;
		}
	}

	/**
	 * With upgradeTimer above 0, the icon slides in 5 pixels diagonally per call until x is below
	 * width - 26 (6 steps from the corner), then holds for 15 calls and switches to -1. At -1 it
	 * slides out until past the right edge, then parks at the corner with 0.
	 */
	private void updateGunIcon() {
		if(upgradeTimer > 0) {
			drawGunIcon();
			if(gunIconX >= getWidth() - GUN_ICON_SIZE - 6) {
				gunIconX -= 5;
				gunIconY -= 5;
				return;
			}
			upgradeTimer++;
			if(upgradeTimer > 15) {
				upgradeTimer = -1;
				return;
			}
		} else if (upgradeTimer==-1) {
			if(gunIconX > getWidth()) {
				gunIconX = getWidth();
				gunIconY = getHeight();
				upgradeTimer = 0;
				return;
			}
			gunIconX += 5;
			gunIconY += 5;
			drawGunIcon();
		}
	}
	private void drawGunIcon() {
		// The icon sheet is loaded on every call and dropped right after, so it is held only
		// during this draw.
		loadGunIcons();
		graphics2.setClip(gunIconX,gunIconY,gunIconsImage.getWidth()/3, gunIconsImage.getHeight());
		// The sheet holds three icons side by side; shifting it left by (gunLevel - 1) thirds puts
		// the current gun's icon under the clip.
		graphics2.drawImage(gunIconsImage, gunIconX - (gunLevel - 1) * (gunIconsImage.getWidth()/3), gunIconY, 0);
		releaseGunIcons();
	}
	private void loadGunIcons() {
		gunIconsImage = loadImage("/gun_icons.png");
	}
	private void releaseGunIcons() {
		gunIconsImage = null;
	}

	private void handleDialogKey(int k) {
		// Codes -5, KEY_NUM5, 8 and 10 start the closing animation and reset the scroll. The down
		// codes scroll on without an upper limit, and the up codes scroll back but never below 0.
		if(k==-5||k==KEY_NUM5||k==8||k==10) {
			dialogOpen = false;
			dialogScroll = 0;
		}
		if(k==-2||k==KEY_NUM8||k==6||k==40)
			dialogScroll++;
		if((k==-1||k==KEY_NUM2||k==1||k==38) && dialogScroll > 0)
			dialogScroll--;
	}

	/**
	 * Moves hero and camera together, clamps the camera, then probes eight points 2 pixels inside
	 * the hero box (corners and edge midpoints). If all are free it keeps the move and returns
	 * true. Otherwise it pushes the hero back along each moved axis to the tile boundary and
	 * returns false; any blocked vertical move also ends the jump.
	 */
	private boolean moveHero(int xMod, int yMod) {
		cameraX += xMod;
		cameraY += yMod;
		heroX += xMod;
		heroY += yMod;
		// cameraY is capped at map height minus screen height, and may go negative at the top.
		// cameraX stays between 0 and map width minus screen width. The hero's own position is not
		// clamped.
		if(cameraY >= levelMap.length * CHUNK_SIZE * tileSize - getHeight())
			cameraY = levelMap.length * CHUNK_SIZE * tileSize - getHeight();
		if(cameraX < 0)
			cameraX = 0;
		else if(cameraX >= levelMap[0].length * CHUNK_SIZE * tileSize - getWidth())
			cameraX = levelMap[0].length * CHUNK_SIZE * tileSize - getWidth();
		// The && chain stops at the first failing probe, and checkTileCollision has side effects
		// (pickups, dialogs, lost lives), so only the probes up to the first wall run them and the
		// probe order matters.
		if (checkTileCollision(heroX+2	, heroY+2 ) 
				&& checkTileCollision(heroX+2	, heroY+heroHeight-2) 
				&& checkTileCollision(heroX+heroWidth-2, heroY+2 ) 
				&& checkTileCollision(heroX+heroWidth-2, heroY+heroHeight-2) 
				&& checkTileCollision(heroX+heroWidth/2, heroY+2 )
				&& checkTileCollision(heroX+heroWidth/2, heroY+heroHeight-2) 
				&& checkTileCollision(heroX+heroWidth-2, heroY+heroHeight/2)
				&& checkTileCollision(heroX+2    , heroY+heroHeight/2)) 
			return true;
		// Push-back with tileSize 20: moving right so that heroX + heroWidth is 105 and blocked
		// pushes left by 105 % 20 + 1 = 6; moving left to heroX 43 pushes right by 20 - 3 + 1 =
		// 18. The camera moves by the same amount to stay in step.
		if(xMod != 0) {
			if(xMod > 0) {
				cameraX -= (heroX + heroWidth) % tileSize + 1;
				heroX -= ((heroX + heroWidth) % tileSize + 1); 
			}
			else {
				cameraX += (tileSize - (heroX % tileSize) + 1);
				heroX += tileSize - (heroX % tileSize) + 1;
			}
		}
		if(yMod != 0) {
			if(yMod > 0) {
				cameraY -= (heroY + heroHeight) % tileSize + 1;
				heroY -= ((heroY + heroHeight) % tileSize + 1); 
			}
			else {
				cameraY += tileSize - (heroY % tileSize) + 1;
				heroY += tileSize - (heroY % tileSize) + 1;
			}
			// Any blocked vertical move, including hitting a ceiling, clears jumping.
			jumping = false;
		}	
		return false;
	}				
	
	/**
	 * Paint order is back to front, with the gun icon last. updateRope and drawLevelObjects also
	 * change state, so this draw pass is what drives the rope and crumbling objects.
	 */
	public final void drawGame() {
		drawSky();
		drawTiles();
		updateRope();
		drawHero();
		drawLevelObjects();   
		drawEnemies();
		drawBoss();
		drawProjectiles();
		drawEffects();
		drawHud();
		updateGunIcon();
	}
	
	/**
	 * Each shot checks its leading point: the right edge when moving right, the left edge
	 * otherwise. On a solid tile or above the map it explodes and is removed. Otherwise a player
	 * shot tests cows and a hostile shot tests the hero; a player shot that misses cows may hit
	 * the boss box, and any shot still flying moves 6 pixels.
	 */
	private void updateProjectiles () {
		for (byte i = 0; i < projectiles.size(); i++) {
			boolean bulletHit;
			byte checkEnemy;
			Projectile currentBullet = (Projectile) projectiles.elementAt(i);
			int dir=0, currentX = currentBullet.x, currentY = currentBullet.y;

			if(currentBullet.direction == 0) {
				dir = 6;
				currentX = currentBullet.x + currentBullet.width;
			} else {
				dir = -6;
			}
			if(!isBlocked(currentX, currentY)) {
				effects.addElement(new Effect(
					currentX-10,
					currentBullet.y, 
					(byte) 37,
					(byte) 30));
				projectiles.removeElementAt(i--);
				continue;
			}
			bulletHit = false;
			checkEnemy = -1;
			if(!currentBullet.hostile)
			{
				checkEnemy = findEnemyAt(currentX, currentY);
				if(checkEnemy != -1) bulletHit = true;
			} else bulletHit = isInsideHero(currentX, currentY);
			if(!bulletHit) {
				if(!currentBullet.hostile && hasBoss
				&& currentBullet.x < bossX + 62 
				&& currentBullet.x + currentBullet.width > bossX 
				&& currentBullet.y < bossY + 73 + 10 
				&& currentBullet.y + currentBullet.height > bossY + 10) {
					effects.addElement(new Effect(
						currentBullet.x - 10,
						currentBullet.y, 
						(byte) 37,
						(byte) 30));
					projectiles.removeElementAt(i--);
					// Boss damage equals gunLevel. Below 0 health the score is banked and
					// submitted, then lives, guns and score reset; level is set to 1 and
					// incremented, so it ends at 2 before state 9 is requested.
					bossHealth -= gunLevel;
					scoreGain += 5;
					if(bossHealth<0) {
						lives = 3;
						score += scoreGain;
						midlet.score = "" + score; midlet.submitCount++;
						level = 1;
						gunLevel = 1;
						maxGunLevel = 1;
						upgradeTimer = 1;
						score = 0;
						scoreGain = 0;
						level++;
						requestState((byte) 9);
					}
					
				} else currentBullet.x += dir;						
			} else {
				effects.addElement(new Effect(
					currentX - 10,
					currentBullet.y, 
					(byte) 37,
					(byte) 30));			
				projectiles.removeElementAt(i--);
				// A hostile hit costs a life. A player hit earns 5, then gunType decides: 1
				// removes one health and kills at 0 or on a stunned cow, 2 stuns the cow (status
				// 0, timer reset), 3 kills outright.
				if(currentBullet.hostile) loseLife();
				else {
					scoreGain += 5;
				
					// checkEnemy is valid here because, for a player shot, bulletHit comes only
					// from findEnemyAt.
					Enemy enemy = (Enemy) enemies.elementAt(checkEnemy);
					if(currentBullet.gunType == 1) {
						enemy.health--;
						if(enemy.health <= 0 || enemy.status == 0) {
							enemy.dead = true;
							enemy.frame = 7;
							enemies.removeElementAt(checkEnemy);
						}
					} else if(currentBullet.gunType == 2) {
						enemy.status = 0;
						enemy.stunTimer = 0;
					} else if(currentBullet.gunType == 3) {
						enemy.dead = true;
						enemy.frame = 7;
						enemies.removeElementAt(checkEnemy);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the index of the first cow whose box, lifted by COW_OFFSET, contains the point with
	 * edges included, or -1 if none does.
	 */
	private byte findEnemyAt(int x, int y) {
		if(!enemies.isEmpty()) {
			for (byte i = 0; i < enemies.size(); i++) {
				Enemy enemy = (Enemy) enemies.elementAt(i);
				if(	enemy.x <= x && enemy.x + enemy.width >= x &&
					enemy.y - COW_OFFSET <= y && enemy.y - COW_OFFSET + enemy.height >= y) {
					return i;
				}
			}
		}
		return -1;
	}	
	
	public final void releaseGame() {
		// loadGameImages and loadBackground in initGame recreate the images nulled here.
		tilesImage = null;
		bulletImage2 = null;
		bulletImage1 = null;
		bulletImage3 = null;
		heroImage = null;
		gunsImage = null;
		itemsImage = null;
		lassoImage = null;
		cowImage = null;
		background = null;
		explosionImage = null;
		System.gc();
	}

	private void loadGameImages() {
		tilesImage = loadImage("/tiles.png");
		heroImage = loadImage("/hero.png");
		gunsImage = loadImage("/guns.png");
		itemsImage = loadImage("/items.png");
		lassoImage = loadImage("/lasso.png");
		cowImage = loadImage("/cow.png");
		bulletImage1 = loadImage("/bullet1.png");
		bulletImage2 = loadImage("/bullet2.png");
		bulletImage3 = loadImage("/bullet3.png");
		explosionImage = loadImage("/exp.png");
		// Besides loading images, resets hero animation and puts hero and camera one tile in from
		// the left. The camera starts half a screen above the map top, so the hero appears
		// mid-screen and falls in.
		bossFrameIndex = 0;
		heroX = 0;heroY = 0;
		// The hero sheet is 5 frames wide; drawHero cuts gunsImage 5 across and 3 down, one row
		// per gun level.
		heroWidth = heroImage.getWidth()/5;
		heroHeight = heroImage.getHeight();
		heroFrame = 0;
		phaseTick = 0;
		walkIndex = 0;
		idleIndex = 0;
		cameraX = tileSize;
		cameraY = -getHeight()/2;
		heroX = tileSize;
		loadHudImages();
	}
		
	/**
	 * Key 9 cycles guns 1..maxGunLevel, empties the reload and shows the icon. Keys 1 and 3 jump
	 * diagonally and set lassoState 3, which collapses any rope. Left and right while hanging jump
	 * off, and are ignored while the rope flies out. Up climbs when hanging or jumps from the
	 * ground. Down in the air fires the rope only if a 1-pixel drop is free; on the ground it
	 * starts look-down.
	 */
	public final void handleGameKey(int keyCode) {
		if(keyCode ==  KEY_NUM9) {
			gunLevel = (gunLevel < maxGunLevel ?
				gunLevel+1 : 1); reloadProgress = 0; upgradeTimer = 1;
		}
		if(keyCode ==  KEY_NUM1) {
			jumping = true;
			jumpVelocity = jumpPower;
			lassoState = 3;
			moveLeftHeld = true;
			facing = 1;
		}
		if(keyCode ==  KEY_NUM3) {
			jumping = true;
			jumpVelocity = jumpPower;
			lassoState = 3;
			moveRightHeld = true;
			facing = 0;
		}
		
		if (isLeftKey(keyCode)) {
			if (lassoState > 1) {
				jumping = true;
				jumpVelocity = jumpPower;
				lassoState = 3;
			}
			if (lassoState != 1) {
				moveLeftHeld = true;
				facing = 1;
			}
		}
		if (isRightKey(keyCode)) {
			if(lassoState > 1)	{			
				jumping = true;
				jumpVelocity = jumpPower;
				lassoState = 3;
			}
			if (lassoState != 1) {
				moveRightHeld = true;
				facing = 0;
			}
		}
		if (isUpKey(keyCode)) {
			if (lassoState==2) moveUpHeld = true;
			else if (lassoState == 0){ if(!jumping) {jumping = true; jumpVelocity = jumpPower;}}
		}
		if (isDownKey(keyCode)) {
			if (lassoState==2) moveDownHeld = true;
			else if (jumping) {if (lassoState == 0)	if (moveHero(0, 1)) launchRope();}
			else descendHeld = true;
		}
		if (isFireKey(keyCode)) fireHeld = true;
	}
	/**
	 * jumping is set after the probe whatever moveHero did, so applyJump also runs this same tick;
	 * while standing, it is applyJump's blocked move that clears jumping again.
	 */
	private void applyGravity() {
		if (!jumping && lassoState == 0) {
			moveHero(0, GRAVITY); 
			jumping = true;
		}
	}
	/**
	 * Velocity grows by jumpStep per tick, capped at heroSpeedY. From jumpPower -14 the moves are
	 * -13, -12, ..., -1, 0, then 1 up to 5, so an unobstructed jump rises 91 pixels before falling
	 * at 5 per tick.
	 */
	private void applyJump() {
		jumpVelocity += jumpStep;
		if(jumpVelocity > heroSpeedY) jumpVelocity = heroSpeedY;
		moveHero(0, jumpVelocity);
	}
	public final void keyReleased(int keyCode) {
		if (isLeftKey(keyCode)) moveLeftHeld = false;
		if (isRightKey(keyCode)) moveRightHeld = false;
		// The down key clears both the rope-lengthening and look-down flags; keys 1 and 3 stop the
		// walk they started.
		if (isDownKey(keyCode)) {moveDownHeld = false;  descendHeld = false;}
		if (isUpKey(keyCode)) moveUpHeld = false;
		if (isFireKey(keyCode)) fireHeld = false;
		if (keyCode == KEY_NUM3) moveRightHeld = false;
		if (keyCode == KEY_NUM1) moveLeftHeld = false;
	}
	/**
	 * Loads the boss sheet and stat frame on first draw. In state 0 the frame is drawn plain, in
	 * other states mirrored, and the health bar is drawn under the stat frame at the top right.
	 */
	private void drawBoss() {
		if(hasBoss) {
			int[] fa;
			int frame;
			fa = (bossMovingRight ? bossFramesA : bossFramesB);
			frame = fa[bossFrameIndex];
			if(evilCowImage == null) {
				evilCowImage = loadImage("/evilCow.png");
				bossStatImage = loadImage("/bossStat.png");
			}
			if(bossState == 0) {
				graphics2.setClip(bossX - cameraX, bossY - cameraY - heroOffsetY + 10, 62, 73);
				graphics2.drawImage(evilCowImage, bossX - cameraX - frame * 62, bossY - cameraY - heroOffsetY + 10, 0);
			} else
				drawMirrored(evilCowImage, bossX - cameraX, bossY - cameraY - heroOffsetY + 10, 62, 73, frame * 62, 0);
			graphics2.setClip(0, 0, getWidth(), getHeight());
			graphics2.setColor(0xff0000);
			graphics2.fillRect(getWidth() - 56, 15, 460 * bossHealth/1000, 9);
			graphics2.setColor(0xb40000);
			graphics2.fillRect(getWidth() - 56, 21, 460 * bossHealth/1000, 3);
			graphics2.drawImage(bossStatImage, getWidth(), 15, Graphics.TOP|Graphics.RIGHT);
		}
	}
	/**
	 * The gun is drawn over the hero 10 pixels below his top, using the same frame column and the
	 * row for gunLevel. heroFrame % 5 keeps the column inside the 5-frame sheet; facing 1 draws
	 * both mirrored.
	 */
	private void drawHero() {
		updateHeroFrame();
		int frame = heroFrame % 5;
		if(facing==0) {
		graphics2.setClip(heroX - cameraX, heroY - cameraY - heroOffsetY, heroWidth, heroHeight);
		graphics2.drawImage(heroImage, (heroX - cameraX) - frame * heroWidth, heroY - cameraY - heroOffsetY, 0);
		graphics2.setClip(heroX - cameraX, heroY - cameraY + 10 - heroOffsetY, gunsImage.getWidth()/5, gunsImage.getHeight()/3);
		graphics2.drawImage(gunsImage, (heroX - cameraX) - (frame) * (gunsImage.getWidth()/5), (heroY - cameraY + 10 - heroOffsetY) - (gunLevel - 1) * gunsImage.getHeight()/3, 0);
		} else {
			drawMirrored(heroImage, heroX - cameraX, heroY - cameraY - heroOffsetY, heroWidth, heroHeight, frame * heroWidth, 0);
			drawMirrored(gunsImage, heroX - cameraX, heroY - cameraY - heroOffsetY + 10, gunsImage.getWidth()/5, gunsImage.getHeight()/3, frame * (gunsImage.getWidth()/5), (gunLevel - 1) * gunsImage.getHeight()/3);
		}
	}
	/**
	 * Changes the frame only when phaseTick is 0, so on every third call: pose 3 in the air,
	 * otherwise the next walk or idle entry. The firing pose from updateGame lasts until then.
	 */
	private void updateHeroFrame() {
		if(phaseTick == 0) {
			if (jumping) heroFrame = 3;
			else {
				if (moveLeftHeld || moveRightHeld)
					heroFrame = walkFrames[walkIndex = walkIndex < walkFrames.length - 1 ? walkIndex + 1 : 0];
				else
					heroFrame = idleFrames[idleIndex = idleIndex < idleFrames.length - 1 ? idleIndex + 1 : 0];
			}
		}
		phaseTick++;
		if(phaseTick > HERO_ANIM_SPEED) phaseTick = 0;
	}


	/**
	 * True where the tile is empty (0) or a pass-through code above 9; false on codes 1..9, on the
	 * solid edges and beyond, and on -1 above the map. Callers use it as an open-space test.
	 */
	private boolean isBlocked(int x, int y) {
		int tile = tileAt(x, y);
		if(tile==0 || tile > 9) return true;
		else return false;
	}
	/**
	 * Probe for moveHero: returns true when the point may be occupied. On the way it handles a cow
	 * at the point (a stunned cow is removed with a burst, any other costs a life), treats tiles
	 * 1..9 as walls, and reacts to a level object on that tile by its type.
	 */
	private boolean checkTileCollision(int x, int y) {
		byte obj;
		int checkTile = 0; 
		if(state == 3) return true; // the level is being left already: no point acts twice
		if((obj=findEnemyAt(x, y)) != -1) {
			Enemy enemy = (Enemy) enemies.elementAt(obj);
			if(enemy.status==0) {
				effects.addElement(new Effect(
					enemy.x,
					enemy.y - 10, 
					(byte) 37,
					(byte) 30));
				enemies.removeElementAt(obj);
			} else loseLife();
		}		
		checkTile = tileAt(x, y);
		// -1 means above the map top, which counts as open.
		if(checkTile==-1) return true; 
		if(checkTile!=0 && checkTile <= 9) {
			// tileAt reports 1 below the last row, so falling out of the bottom hits a wall here
			// and also costs a life.
			if(y / tileSize >= levelMap.length * CHUNK_SIZE) {
				loseLife();
			}
			return false; 
		}
		short currentObject;
		int LOE[] = null;
		// Linear search for an object on this exact tile. LOE keeps the last element visited, so
		// only the index check after the loop tells whether one was found.
		for(currentObject=0; currentObject<levelObjects.size();
				currentObject++) {				
			LOE = (int[])levelObjects.elementAt(currentObject);
			if(LOE[0] == x / tileSize
					&& LOE[1] == y / tileSize)
				break;
		}
		if(currentObject >= levelObjects.size()) return true;
		// Types 14 and up are one-shot signs: a type higher than any seen so far opens the text at
		// token dialogueBase + type - 10, and the object is removed either way.
		if(LOE[2] >= 14) {
			if(LOE[2] > maxSeenSign) {
				maxSeenSign = (byte) LOE[2];
				state = 8;
				dialogText = midlet.tokens[dialogueBase - 12 +
					LOE[2]+ 2];
				dialogX = getWidth() - 10;
				dialogY = 18;
				dialogOpen = true;
				loadQuestionMark();
			}
			levelObjects.removeElementAt(currentObject);
		} else if(LOE[2] >= 12) {
			// Type 12 unlocks gun 2 and 13 unlocks gun 3, with a message only if that gun is not
			// yet unlocked; the pickup is removed either way.
			if((LOE[2]==12 && maxGunLevel < 2) || (LOE[2]==13 && maxGunLevel < 3)) {
				state = 8;
				dialogText = midlet.tokens[dialogueBase - 12 +
					LOE[2]+ 2];
				dialogX = getWidth() - 10;
				dialogY = 18;
				dialogOpen = true;
				loadQuestionMark();
				maxGunLevel = LOE[2] == 12 ? 2 : 3;
			}
			levelObjects.removeElementAt(currentObject);
		} else {
			// Type 0 is the exit: with all targets taken it banks scoreGain, submits the score,
			// raises level and requests state 2; otherwise it shows its message on each touch.
			// Types 1..3 are collected for 50 points. Type 7 turns into 8 and blocks, 8..11 block,
			// and types 4..6 pass through.
			switch(LOE[2]) {
				case 0:
					if(targetCount <= killCount) {
						level++;
						score += scoreGain;
						midlet.score = "" + score; midlet.submitCount++;
						scoreGain = 0;
						requestState((byte) 2);
						break;
					}
					maxSeenSign = (byte) LOE[2];
					state = 8;
					dialogText = midlet.tokens[dialogueBase - 12 +
						LOE[2]+ 2];
					dialogX = getWidth() - 10;
					dialogY = 18;
					dialogOpen = true;
					loadQuestionMark();
					break;
				case 1:
				case 2:
				case 3:
					removeLevelObject(currentObject);
					break;
				case 7:
					LOE[2]++;
					return false;
				case 8:
				case 9:
				case 10:
				case 11:
					return false;
				default:
					break;
			}
		}
		return true; 
	}
	/**
	 * Maps a pixel to its tile code: -1 above the map, and 1 below it or on the first and last
	 * columns and beyond. Example with tileSize 20: (130, 47) is column 6 and row 2, which reads
	 * levelMap[0][1][2][1].
	 */
	private int tileAt(int x, int y) {
		int row = y / tileSize;
		int col = x / tileSize;
		if(row < 0) return -1;
		if(row >= levelMap.length * CHUNK_SIZE) return 1;
		if(col > 0 && col < levelMap[0].length * CHUNK_SIZE - 1)  {   
			// locate the tile inside its chunk
			int chunkRow = row / CHUNK_SIZE;
			int chunkCol = col / CHUNK_SIZE;
			int tileRow = row % CHUNK_SIZE;
			int tileCol = col % CHUNK_SIZE;
			return levelMap[chunkRow][chunkCol][tileRow][tileCol];  
		}
		else return 1;
	}	
	/**
	 * Returns true when it removes the object, so the caller can step its index back. Types 8..10
	 * step up by one every 4 calls of the shared frameCounter, and 11 is removed; types 12 and up
	 * are left alone.
	 */
	private boolean advanceCrumbling(int[] levelObject) {
		if(levelObject[2] == 11) { 
			levelObjects.removeElement(levelObject);
			return true;
		} else { if(levelObject[2]<11) {
			if(frameCounter++ > 2) {
				levelObject[2]++;
				frameCounter = 0;
			}
		}
		}
		return false;
	}
	private void drawLevelObjects() {
		int mX;
		int mY;
		for(int currentObject=0; currentObject<levelObjects.size();
				currentObject++) {
			int LOE[] = (int[])levelObjects.elementAt(currentObject);
			// Touching a type 7 object turns it into 8, and from then on each draw advances it
			// until it disappears.
			if(LOE[2]>=8) {	if(advanceCrumbling(LOE)) currentObject--;}
			// Drawn 3 pixels right and down from the tile corner, then lifted by OBJ_OFFSET. The
			// sprite frame equals the type, so the crumble steps 8..11 animate as well.
			mX = (LOE[0] * tileSize - cameraX) + 3;
			mY = (LOE[1] * tileSize - cameraY - heroOffsetY) + 3;
			if(mX+OBJ_W > 0 && mX < getWidth()
					&& mY+OBJ_H > 0 && mY < getHeight()) {
				//draw level object
				int objFrame = OBJ_W * LOE[2];
				graphics2.setClip(mX, mY - OBJ_OFFSET, OBJ_W, OBJ_H);
				graphics2.drawImage(itemsImage, mX - objFrame, 
					mY - OBJ_OFFSET, 0);
			}
		} 
	}

	
	public final void releaseSplash() {
		frameDelay = 30L;
		fireFrames[0] = null;
		fireFrames[1] = null;
		ufoImage = null; background = null; moonImage = null; 
		canImage = null; starImage = null; dogImage = null;
		hotdogImage = null; silhouetteImage = null; heroShadeImage = null;
		cactusImage = null; hillImage = null; smallCactusImage = null;
		cowShadeImage = null; cowGunImage = null; heroBigImage = null;
		heroMadImage = null; splashImage = null;
		System.gc();
	}
	
	/**
	 * Clears to black, draws the prebuilt background along the bottom, then runs one cutscene
	 * step; each step both draws and advances its own timers.
	 */
	public final void drawSplash() {
		graphics2.setClip(0, 0, getWidth(), getHeight());
		graphics2.setColor(0);
		graphics2.fillRect(0, 0, getWidth(), getHeight());
		graphics2.drawImage(background, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
		switch(screenState) {
			case STATE_INTRO: drawIntroScroll(); return;
			case STATE_COW_WALK: drawCowWalk(); return;
			case STATE_COW_ENTER: drawCowEnter(); return;
			case STATE_WAIT: drawWait(); return;
			case STATE_COW_HAPPY: drawCowHappy(); return;
			case STATE_COW_DIE: drawCowDeath(); return;
			case STATE_COW_FLY: drawDogChase(); return;
			case STATE_COW_HIT: drawCowHit(); return;
			case STATE_WAIT_LONG: drawCowWaitLong(); return;
			case STATE_COW_PAN: drawCowPan(); return;
			case STATE_TOWN_SCROLL: drawTownScroll(); return;
			case STATE_TOWN_PAN: drawTownPan(); return;
			case STATE_VIBRATE: drawVibrate(); return;
			case STATE_GUN_FALL: drawGunFall(); return;
			case STATE_TOWN_WAIT: drawTownWait(); return;
			case STATE_FINALE_SHOT: drawFinale(); return;
			case STATE_NIGHT_SCROLL: drawNightScroll(); return;
			case STATE_NIGHT_RISE: drawNightRise(); return;
			case STATE_NIGHT_IDLE: drawNightIdle(); break;
			default: break;
		}
	}
	
	public final void updateSplash() {
		drawSplash();
	}

	/**
	 * Moves on to STATE_COW_WALK on the 51st call. The moon and fire positions add cameraY, which
	 * later steps scroll, and the fire sprite alternates every 5 frames.
	 */
	private void drawIntroScroll() {
		//draw moon
		if(moonY < moonTargetY) moonY++;
		//draw fire
		if(fireY > fireTargetY) fireY -= 2;
		if(stateTimer < 50) stateTimer++;
		else {
			screenState = STATE_COW_WALK;
			stateTimer = 0;
		}
		graphics2.drawImage(moonImage, 0, moonY + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		if(++frameCounter >= 5) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
		}
		graphics2.drawImage(fireFrames[fireFrame], 0, fireY + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
	} 
	private void drawCowWalk() {
		graphics2.drawImage(moonImage, 0, moonY + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		if(++frameCounter >= 5) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
		}
		graphics2.drawImage(fireFrames[fireFrame], 0, fireY + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		// Brightens the text one palette step every 3 frames; on reaching white, advanceColor
		// moves to STATE_COW_ENTER.
		stateTimer++;
		if(stateTimer > 2) {
			advanceColor();
			stateTimer = 0;
		}
		
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 21],
			fadeColor,
			10,
			cameraY - 50,
			charWidth);		
	}
	private void drawCowEnter() {
		graphics2.drawImage(moonImage, 0, moonY + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		if(++frameCounter >= 5) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
		}
		graphics2.drawImage(fireFrames[fireFrame], 0, fireY + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		stateTimer++;
		// Scrolls everything down 3 pixels a frame until cameraY reaches 80, then waits until
		// stateTimer, counted from the start of the step, reaches 50.
		if(cameraY < 80) {
			cameraY += 3;
		} else {
			if(stateTimer >= 50) {
				screenState = STATE_WAIT;
				stateTimer=0;
			}
		}
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 21],
			fadeColor,
			 10,
			 cameraY - 50,
			 charWidth);
	}
	private void drawWait() {
		// Dims the text one step every 3 frames; reaching the darkest colour moves on to
		// STATE_COW_HAPPY.
		stateTimer++;
		if(stateTimer > 2) {
			retreatColor();
			stateTimer = 0;
		}
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 21],
			fadeColor,
			10,
			cameraY - 50,
			charWidth);
	}
	private void drawCowHappy() {
		// Fades the next token in; at white, advanceColor moves on to STATE_COW_DIE.
		stateTimer++;
		if(stateTimer > 2) {
			advanceColor();
			stateTimer = 0;
		}	
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 22],
			fadeColor,
			 10,
			 cameraY - 50,
			 charWidth);
	}
	private void drawCowDeath() {
		stateTimer++;
		// After 50 frames the text dims one step per frame without the 3-frame gate. The darkest
		// step moves on, and cameraY is set to -170 so the next step scrolls in from above.
		if(stateTimer >= 50) {
			retreatColor();
			if(fadeColor == 0x1D363D) {
				cameraY = -170;				
			}
		}
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 22],
			fadeColor,
			 10,
			 cameraY - 50,
			 charWidth);
	}
	/**
	 * Scrolls in at 10 pixels a frame, switching between the two 131-pixel ufo frames every frame.
	 * The 4-frame can and the star fly up-left and restart at the right edge. After 50 frames it
	 * scrolls down 10 a frame, and past height + 30 moves to STATE_COW_HIT with cameraY 30.
	 */
	private void drawDogChase() {
		stateTimer++;
		if(cameraY < 0) {
			cameraY += 10;
		}
		// ++frameCounter >= 1 holds on every call, so the frame flips every frame.
		if(++frameCounter >= 1) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
		}
		canFrame = (short) (canFrame < 3 ? canFrame + 1 : 0);

		canX -= 20;
		canY -= 10;
		if(canX < 0) {
			canX = (short) getWidth();
			canY = 160;
		}
		starX -= 10;
		starY -= 5;
		if(starX < 0) {
			starX = (short) getWidth();
			starY = 75;
		}
		graphics2.drawImage(starImage, starX, starY + cameraY,0);       
		graphics2.setClip(0, 20 + cameraY, 160, 131);
		graphics2.drawImage(ufoImage, 0, 20 - (fireFrame) * 131 + cameraY,0);
		graphics2.setClip(canX, canY + cameraY, 60, 48);
		graphics2.drawImage(canImage,canX - (canFrame) * 60, canY + cameraY,0);
		if(stateTimer>50) {
			cameraY += 10;
			if(cameraY > getHeight() + 30) {
				screenState = STATE_COW_HIT;
				cameraY = 30;
			}
		}
	}
	private void drawCowHit() {
		// Fades the next token in; at white, advanceColor moves on to STATE_WAIT_LONG.
		stateTimer++;
		if(stateTimer > 2) {
			advanceColor();stateTimer = 0;
		}	
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 23],
			fadeColor,
			 10,
			 cameraY,
			 charWidth);
	}
	private void drawCowWaitLong() {
		stateTimer++;
		// Holds 75 frames, then dims one step per frame. The darkest step moves on to
		// STATE_COW_PAN and sets cameraY 100 for its scroll.
		if(stateTimer >= 75) {
			retreatColor();
			if(fadeColor == 0x1D363D) cameraY = 100;
		}
		graphics2.setClip(0, 0, getWidth(), getHeight());
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 23],
			fadeColor,
			10,
			cameraY,
			charWidth);		
	}
	private void drawCowPan() {
		// Scrolls up 10 pixels a frame to 0 while the cow shade walks right 2 pixels a frame
		// through four 32-pixel frames. Once it passes the right edge, the next step starts.
		if(cameraY > 0) {
			cameraY -= 10;
			stateTimer = 0;
		}
		else 
			cameraY = 0;
		graphics2.setClip(0,0,getWidth(), getHeight()); 
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight() + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw silhouette
		graphics2.drawImage(silhouetteImage, 0, getHeight() + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		cowShadeX+=2;
		//draw cow
		if(++frameCounter >= 3) {
			fireFrame = (byte) (fireFrame < 3 ? fireFrame + 1 : 0);
			frameCounter = 0;
		}
		graphics2.setClip(cowShadeX, getHeight() - 30 - cowShadeImage.getHeight(), 32, 42);
		graphics2.drawImage(cowShadeImage, cowShadeX - (fireFrame) * 32, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.setClip(0,0,getWidth(), getHeight()); 
		//draw message
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 24],
			0xffffff,
			 10,
			 cameraY,
			 charWidth);
		if(cowShadeX > getWidth()) {
			screenState++;
			stateTimer = 0;
		}
	}
	/**
	 * Places the scene in screen-width slots relative to cameraX: cow at one width, dog at two,
	 * hero at three. cameraX drops 50 pixels a frame and stops at -(width - 20), which brings the
	 * cow slot to 20 pixels from the left.
	 */
	private void drawTownScroll() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight() + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw silhouette
		graphics2.drawImage(silhouetteImage, 0, getHeight() + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		graphics2.drawImage(cactusImage, getWidth() + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(hillImage, 300 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(smallCactusImage, 400 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cow
		graphics2.drawImage(cowGunImage, cameraX + getWidth(), getHeight() - 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw hero
		graphics2.drawImage(heroBigImage, cameraX + getWidth()*3, getHeight() - 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		// The dog alternates between two 93-pixel frames every 3 frames by shifting the image
		// under a fixed clip.
		if(++frameCounter >= 3) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - dogImage.getHeight() - 10, 93, 85);
			graphics2.drawImage(dogImage, cameraX + getWidth()*2 - 93, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);			
		}
		else {
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - dogImage.getHeight() - 10, 93, 85);
			graphics2.drawImage(dogImage, cameraX + getWidth()*2, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);			
		}
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw message
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 25],
			0xffffff, 
			cameraX + getWidth(),
			 10,
			 charWidth);
		// Each frame still scrolling resets stateTimer, so the 50-frame pause starts once the
		// scroll stops.
		if((cameraX -= 50) < -(getWidth()-20)) cameraX = -(getWidth()-20);
		else
			stateTimer = 0;
		stateTimer++;
		if(stateTimer >= 50) {
			screenState++;
			stateTimer = 0;
		}
	} 
	private void drawTownPan() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight() + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw silhouette
		graphics2.drawImage(silhouetteImage, 0, getHeight() + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		graphics2.drawImage(cactusImage, getWidth() + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(hillImage, 300 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(smallCactusImage, 400 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cow
		graphics2.drawImage(cowGunImage, cameraX + getWidth(), getHeight() - 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw hero
		graphics2.drawImage(heroBigImage, cameraX + getWidth()*3, getHeight() - 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		if(++frameCounter >= 3) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - dogImage.getHeight() - 10, 93, 85);
			graphics2.drawImage(dogImage, cameraX + getWidth()*2 - 93, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);			
		}
		else {
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - dogImage.getHeight() - 10, 93, 85);
			graphics2.drawImage(dogImage, cameraX + getWidth()*2, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);			
		}
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw message
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 26],
			0xffffff, 
			cameraX + getWidth()*3,
			 10,
			 charWidth);
		// Stops at -(3 * width - 20), which brings the hero slot and this message into view.
		if((cameraX -= 50) < -(getWidth()*3-20)) cameraX = -(getWidth()*3-20);
		else
			stateTimer = 0;
		stateTimer++;
		if(stateTimer >= 50) {
			screenState++;
			stateTimer = 0;
		}
	} 	

	private void drawVibrate() {
		graphics2.setClip(0,0,getWidth(), getHeight()); 
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight() + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw silhouette
		graphics2.drawImage(silhouetteImage, 0, getHeight() + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		graphics2.drawImage(cactusImage, getWidth() + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(hillImage, 300 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(smallCactusImage, 400 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cow
		graphics2.drawImage(cowGunImage, cameraX + getWidth(), getHeight() - 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw hero
		graphics2.drawImage(heroBigImage, cameraX + getWidth()*3, getHeight() - 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		if(++frameCounter >= 3) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - dogImage.getHeight() - 10, 93, 85);
			graphics2.drawImage(dogImage, cameraX + getWidth()*2 - 93, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);			
		}
		else {
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - dogImage.getHeight() - 10, 93, 85);
			graphics2.drawImage(dogImage, cameraX + getWidth()*2, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);			
		}
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw message
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 27],
			0xffffff, 
			cameraX + getWidth()*2,
			 10,
			 charWidth);
		// Scrolls back right 50 pixels a frame until it passes -(2 * width - 20), the dog slot,
		// and is held there.
		if((cameraX += 50) > -(getWidth()*2-20)) cameraX = -(getWidth()*2-20);
		else
			stateTimer = 0;
		stateTimer++;
		// Frames 50 and 52 each flash the screen white and vibrate for 100 ms; the second also
		// moves on.
		if(stateTimer == 50) {
			graphics2.setClip(0,0,getWidth(), getHeight());
			graphics2.setColor(0xffffff);
			graphics2.fillRect(0,0,getWidth(), getHeight());
			Display.getDisplay(midlet).vibrate(100);
		} else
		if(stateTimer == 52) {
			screenState++;
			stateTimer = 0;
			graphics2.setClip(0,0,getWidth(), getHeight());
			graphics2.setColor(0xffffff);
			graphics2.fillRect(0,0,getWidth(), getHeight());
			Display.getDisplay(midlet).vibrate(100);
		}
	} 

	private void drawGunFall() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight() + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw silhouette
		graphics2.drawImage(silhouetteImage, 0, getHeight() + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		// Shows the two hotdog frames alternating at the dog slot and moves on after 50 frames.
		if(++frameCounter >= 3) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - hotdogImage.getHeight() - 10, 93, 121);
			graphics2.drawImage(hotdogImage, cameraX + getWidth()*2, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);	
		}
		else {
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - hotdogImage.getHeight() - 10, 93, 121);
			graphics2.drawImage(hotdogImage, cameraX + getWidth()*2 - 93, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);	
		}
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw message
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 28],
			0xffffff, 
			 10,
			 cameraY,
			 charWidth);
		stateTimer++;
		if(stateTimer >= 50) screenState++;
	} 
	private void drawTownWait() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight() + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw silhouette
		graphics2.drawImage(silhouetteImage, 0, getHeight() + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		graphics2.drawImage(cactusImage, getWidth() + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(hillImage, 300 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(smallCactusImage, 400 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cow
		graphics2.drawImage(cowGunImage, cameraX + getWidth(), getHeight() - 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw hero
		graphics2.drawImage(heroBigImage, cameraX + getWidth()*3, getHeight() + 10, 
			Graphics.BOTTOM|Graphics.LEFT);
		if(++frameCounter >= 3) {
			fireFrame = (byte) (fireFrame == 0 ? 1 : 0);
			frameCounter = 0;
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - hotdogImage.getHeight() - 10, 93, 110);
			graphics2.drawImage(hotdogImage, cameraX + getWidth()*2 - 93, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);	
		}
		else {
			graphics2.setClip(cameraX + getWidth()*2, getHeight() - hotdogImage.getHeight() - 10, 93, 110);
			graphics2.drawImage(hotdogImage, cameraX + getWidth()*2, getHeight() - 10, 
				Graphics.BOTTOM|Graphics.LEFT);	
		}
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw message
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 29],
			0xffffff, 
			cameraX + getWidth()*3,
			 10,
			 charWidth);
		// Scrolls left again to the hero slot, drawn 20 pixels lower than in the earlier steps,
		// and moves on 50 frames after the scroll stops.
		if((cameraX -= 50) < -(getWidth()*3-20)) cameraX = -(getWidth()*3-20);
		else
			stateTimer = 0;
		stateTimer++;
		if(stateTimer == 50) {
			screenState++;
			stateTimer = 0;
		}
	} 	
	private void drawFinale() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight() + cameraY, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw silhouette
		graphics2.drawImage(silhouetteImage, 0, getHeight() + cameraY,
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		graphics2.drawImage(cactusImage, getWidth() + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(hillImage, 300 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		graphics2.drawImage(smallCactusImage, 400 + cameraX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw hero
		graphics2.drawImage(heroMadImage, getWidth() - 108, getHeight() - 100,
			Graphics.TOP|Graphics.LEFT);
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw message
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 30],
			0xffffff, 
			cameraX + getWidth()*3,
			 10,
			 charWidth);
		stateTimer++;
		// On frame 50 it blacks the screen, moves on, and sets the text to white so the next step
		// can fade it out.
		if(stateTimer == 50) {
			graphics2.setClip(0,0,getWidth(), getHeight());
			graphics2.setColor(0);
			graphics2.fillRect(0,0,getWidth(), getHeight());
			screenState++;
			stateTimer = 0;
			fadeColor = 0xffffff;
		}
	} 
	private void drawNightScroll() {
		// After 50 frames the text dims one step a frame. The darkest step moves on and sets
		// cameraY to -46, so the splash image slides in from above.
		stateTimer++;
		if(stateTimer > 50) {
			retreatColor();
			if(fadeColor == 0x1D363D) {
				cameraY = -46;
			}
		}
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight(), 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		cactusX=(short) (cactusX>-50 ? cactusX-15 : 350);
		graphics2.drawImage(cactusImage, cactusX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		hillX=(short) (hillX>-50 ? hillX-5 : 350);
		graphics2.drawImage(hillImage, hillX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		smallCactusX=(short) (smallCactusX>-50 ? smallCactusX-10 : 350);
		graphics2.drawImage(smallCactusImage, smallCactusX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw floor
		graphics2.setColor(0);
		graphics2.setClip(0, 0, getWidth(), getHeight());
		graphics2.fillRect(0,getHeight() - 32, getWidth(), 33);		
		if(++frameCounter >= 2) {
			fireFrame = (byte) (fireFrame < 3 ? fireFrame + 1 : 0);
			frameCounter = 0;
		}
		graphics2.setClip(getWidth()/2, getHeight() - heroShadeImage.getHeight() - 30, 26, 36);
		graphics2.drawImage(heroShadeImage, getWidth()/2 - 26 * (heroShadeFrames[fireFrame]), getHeight() - heroShadeImage.getHeight() - 30, 0);
		graphics2.setClip(0,0,getWidth(), getHeight());
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 31],
			fadeColor, 
			cameraX + getWidth()*3,
			 10,
			 charWidth);				
	}
	private void drawNightRise() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight(), 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		cactusX=(short) (cactusX>-50 ? cactusX-15 : 350);
		graphics2.drawImage(cactusImage, cactusX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		hillX=(short) (hillX>-50 ? hillX-5 : 350);
		graphics2.drawImage(hillImage, hillX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		smallCactusX=(short) (smallCactusX>-50 ? smallCactusX-10 : 350);
		graphics2.drawImage(smallCactusImage, smallCactusX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw floor
		graphics2.setColor(0);
		graphics2.setClip(0, 0, getWidth(), getHeight());
		graphics2.fillRect(0,getHeight() - 32, getWidth(), 33);		
		if(++frameCounter >= 2) {
			fireFrame = (byte) (fireFrame < 3 ? fireFrame + 1 : 0);
			frameCounter = 0;
		}
		graphics2.setClip(getWidth()/2, getHeight() - heroShadeImage.getHeight() - 30, 26, 36);
		graphics2.drawImage(heroShadeImage, getWidth()/2 - 26 * (heroShadeFrames[fireFrame]), getHeight() - heroShadeImage.getHeight() - 30, 0);
		// The splash image slides down 10 pixels a frame, capped at 20, while the title text
		// brightens one step every frame. Once white, advanceColor leaves both the colour and
		// screenState as they are.
		cameraY += 10;
		if(cameraY > 20) cameraY = 20;
		advanceColor();
		graphics2.setClip(0,0,getWidth(), getHeight());
		graphics2.drawImage(splashImage, 0, cameraY, 0);
		graphics2.setClip(0,0,getWidth(), getHeight());
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 13],
			fadeColor,
			10,
			70,
			charWidth);		
	}
	/**
	 * Same drawing as drawNightRise: scrolling scenery, the walking shade, the splash capped at
	 * cameraY 20 and the title text.
	 */
	private void drawNightIdle() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		//draw moon
		graphics2.drawImage(moonImage, 0, getHeight(), 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw cacti
		cactusX=(short) (cactusX>-50 ? cactusX-15 : 350);
		graphics2.drawImage(cactusImage, cactusX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		hillX=(short) (hillX>-50 ? hillX-5 : 350);
		graphics2.drawImage(hillImage, hillX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		smallCactusX=(short) (smallCactusX>-50 ? smallCactusX-10 : 350);
		graphics2.drawImage(smallCactusImage, smallCactusX, getHeight() - 30, 
			Graphics.BOTTOM|Graphics.LEFT);
		//draw floor
		graphics2.setColor(0);
		graphics2.setClip(0, 0, getWidth(), getHeight());
		graphics2.fillRect(0,getHeight() - 32, getWidth(), 33);		
		if(++frameCounter >= 2) {
			fireFrame = (byte) (fireFrame < 3 ? fireFrame + 1 : 0);
			frameCounter = 0;
		}
		graphics2.setClip(getWidth()/2, getHeight() - heroShadeImage.getHeight() - 30, 26, 36);
		graphics2.drawImage(heroShadeImage, getWidth()/2 - 26 * (heroShadeFrames[fireFrame]), getHeight() - heroShadeImage.getHeight() - 30, 0);
		cameraY += 10;
		if(cameraY > 20) cameraY = 20;
		advanceColor();
		graphics2.setClip(0,0,getWidth(), getHeight());
		graphics2.drawImage(splashImage, 0, cameraY, 0);
		graphics2.setClip(0,0,getWidth(), getHeight());
		drawWrappedText(
			midlet.tokens[dialogueBase - 12 + 13],
			fadeColor,
			10,
			70,
			charWidth);		
	}
	/**
	 * One step brighter along 1D363D, 306478, 7FABBC, FFFFFF. The last step also advances
	 * screenState while it is below STATE_NIGHT_RISE and resets stateTimer; any other colour,
	 * white included, is left unchanged.
	 */
	private void advanceColor() {
		switch(fadeColor)
		{
			case 0x1D363D: fadeColor = 0x306478; return;
			case 0x306478: fadeColor = 0x7FABBC; return;
			case 0x7FABBC: {
				fadeColor = 0xFFFFFF; 
				if(screenState < STATE_NIGHT_RISE) screenState++; 
				stateTimer = 0;
				break;
			}
			default: break;
		}
	}
	/**
	 * One step darker; reaching 1D363D advances screenState and resets stateTimer. At the darkest
	 * colour it does nothing, so callers that test for 0x1D363D see it right after the step that
	 * advanced.
	 */
	private void retreatColor() {
		switch(fadeColor) {
			case 0x306478:	fadeColor = 0x1D363D;screenState++; stateTimer = 0; return;
			case 0x7FABBC: fadeColor = 0x306478; break;
			case 0xFFFFFF: fadeColor = 0x7FABBC; break;
			default: return;
		}
	}
	/**
	 * Draws each on-screen cow, direction 1 plain and 0 mirrored, and only then steps its
	 * animation, so off-screen cows keep their frame.
	 */
	private void drawEnemies() {
		for(int i=0;i<enemies.size();i++)  {
			Enemy currentEnemy = (Enemy)enemies.elementAt(i);
			int mX = currentEnemy.x - cameraX;
			int mY = currentEnemy.y - cameraY - heroOffsetY - COW_OFFSET;
			if(mX+COW_W > 0 && mX < getWidth() && mY+COW_H > 0 && mY < getHeight()) {
				//draw enemy
				int objFrame = COW_W * currentEnemy.frame;
				if(currentEnemy.direction==1) drawClipped(cowImage, mX, mY, COW_W, COW_H, objFrame, 0, 0);
				else
					drawMirrored(cowImage, mX, mY, COW_W, COW_H, objFrame, 0);
				updateEnemyState(currentEnemy);		
			}  	
		}	
	}
	private void updateEnemyState(Enemy enemy) {
		// Only on phaseTick 1: a dead cow shows frame 1, a stunned cow (status not -1) frame 4, a
		// cow that just fired (cooldown under 5) frame 1, and the rest cycle 0..3.
		if(phaseTick == 1) {
			enemy.frame = (byte)(enemy.dead ? 1 : (enemy.status != -1) ? 4 : (enemy.cooldown < 5) ? 1 : (enemy.frame < 3) ? enemy.frame+1 : 0);
		}
	}
	private void loadQuestionMark() {
		questionImage = loadImage("/qmark.png");
	}
	private void releaseQuestionMark() {
		questionImage = null;
		System.gc();
	}
	private void removeLevelObject(short loID) {
		// Collecting adds 50 to the unbanked gain and counts toward the exit's target.
		scoreGain+=50;
		killCount++;
		levelObjects.removeElementAt(loID);
	}
	private void drawSky() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		graphics2.setColor(skyColor);
		graphics2.fillRect(0, 0, getWidth(), getHeight());
		graphics2.drawImage(background, getWidth()/2, getHeight(), Graphics.BOTTOM|Graphics.HCENTER);
	}
	/**
	 * Draws a w x h cell from sheet offset (sX, sY) at (dX, dY) by clipping to the target and
	 * shifting the whole image. The clip stays set afterwards.
	 */
	private void drawClipped(Image image, int dX, int dY, int w, int h, int sX, int sY, int anchor) {
		graphics2.setClip(dX, dY, w, h);
		graphics2.drawImage(image, dX - sX, dY - sY, anchor);		
	}
	private void drawProjectiles() {
		if(!projectiles.isEmpty()) {
			byte i=0;
			do {
				if (i >= projectiles.size()) break;
				Projectile currentProjectile = (Projectile) projectiles.elementAt(i);
				// Shots other than gunType 1 step through frames 0..2 whenever frameCounter is a
				// multiple of 3.
				if(frameCounter % 3 == 0 && currentProjectile.gunType != 1) currentProjectile.frame = (byte) (currentProjectile.frame < 2 ? currentProjectile.frame + 1 : 0);
				byte displayFrame = (byte) (currentProjectile.frame % 4) ;
				if(currentProjectile.direction == 1) {
					// Player shots of type 1 use bulletImage3 and other non-type-3 player shots
					// use bulletImage2; hostile shots and type 3 use bulletImage1. Direction 1 is
					// drawn plain and 0 mirrored.
					if(currentProjectile.gunType == 1)
					drawClipped(!currentProjectile.hostile && currentProjectile.gunType != 3  ? bulletImage3 : bulletImage1,currentProjectile.x - cameraX, currentProjectile.y - cameraY - heroOffsetY, currentProjectile.width, currentProjectile.height, displayFrame * currentProjectile.width, 0,0);				
					else
					drawClipped(!currentProjectile.hostile && currentProjectile.gunType != 3 ? bulletImage2 : bulletImage1,currentProjectile.x - cameraX, currentProjectile.y - cameraY - heroOffsetY, currentProjectile.width, currentProjectile.height, displayFrame * currentProjectile.width, 0,0);
				} else {
					if(currentProjectile.gunType == 1)
					drawMirrored(!currentProjectile.hostile && currentProjectile.gunType != 3 ? bulletImage3 : bulletImage1, currentProjectile.x - cameraX, currentProjectile.y - cameraY - heroOffsetY, currentProjectile.width, currentProjectile.height, displayFrame * currentProjectile.width, 0);
					else
						drawMirrored(!currentProjectile.hostile && currentProjectile.gunType != 3 ? bulletImage2 : bulletImage1, currentProjectile.x - cameraX, currentProjectile.y - cameraY - heroOffsetY, currentProjectile.width, currentProjectile.height, displayFrame * currentProjectile.width, 0);
				}
				i++;
			} while (true);
			System.gc();
		}
	}
	/**
	 * Builds a screen-sized image: a sky fill, then the backgroundPath2 strip repeated along the
	 * bottom, each copy overlapping the last by one pixel. Exceptions are caught and printed.
	 */
	private void loadBackground() {
		if(backgroundPath2 == null) backgroundPath2 = "/bg.png";
		try {
			Image image = loadImage(backgroundPath2);
			background = Image.createImage(getWidth(), getHeight());
			Graphics graphics = background.getGraphics();
			graphics.setColor(skyColor);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			for(int x=0; x < getWidth(); x+=(image.getWidth()-1))
				graphics.drawImage(image, x, getHeight() - image.getHeight(), Graphics.LEFT|Graphics.TOP);
			System.gc();
		} catch(Exception e) { e.printStackTrace();}
	}	
	/**
	 * The open test for the rope tip. Outside the map it also cancels the rope by setting
	 * lassoState 3, while still reporting open.
	 */
	private boolean isOpenSpace(int x, int y) {
		int objX = x / tileSize;
		int objY = y / tileSize;
		if(objX >= 0 && objX < levelMap[0].length * CHUNK_SIZE && objY >= 0 && objY < levelMap.length * CHUNK_SIZE) {
			if(	levelMap[objY / CHUNK_SIZE][objX / groundChunk[1].length]
					[objY % CHUNK_SIZE][objX % groundChunk[1].length] == 0 || 												
				levelMap[objY / CHUNK_SIZE][objX / groundChunk[1].length]
					[objY % CHUNK_SIZE][objX % groundChunk[1].length] > 9)
				return true;
		} else {lassoState = 3; return true;}
		return false;
	}
	/**
	 * While the tip and the points 5 above and 14 below it are open, the tip flies up and forward
	 * by swingSpeed per call, and the rope gives up beyond 300 pixels from the hero. On touching a
	 * solid tile it latches: state 2, jumping cleared, arc start chosen and rope length measured.
	 */
	private void updateSwingOut() {
		arcStep = swingDirection == 0 ? swingSpeed : -swingSpeed;
		if(isOpenSpace(ropeTipX, ropeTipY) &&
			isOpenSpace(ropeTipX, ropeTipY-5) &&
			isOpenSpace(ropeTipX, ropeTipY + 14)) {
			ropeTipX += arcStep;
			ropeTipY -= swingSpeed;
			ropeAnchorX = heroX + heroWidth/2;
			ropeAnchorY = heroY;
			if(heroX + heroWidth/2 + 300 < ropeTipX || heroX + heroWidth/2 - 300 > ropeTipX) {
				lassoState = 3;
				return;
			}
		} else {
			launchX = ropeAnchorX;
			launchY = ropeAnchorY;
			lassoState = 2;
			jumping = false;
			// For swingDirection 1 this is 31, one past the table; updateSwingBack calls
			// updateSwingSpeed before the lookup, which brings it to 30.
			arcIndex = (swingDirection==0 ? 0 : arcXOffsets.length);
			computeRopeLength();
		}
	}
	/**
	 * Steps the arc index, places the hero end on the arc below the tip, and moves the hero by the
	 * change since last tick. If moveHero reports a block, the rope collapses (state 3). Example:
	 * ropeLength 100 at index 15 puts the hero end straight below the tip, 99 pixels down.
	 */
	private void updateSwingBack() {
		updateSwingSpeed();
		ropeAnchorY = ropeTipY + ropeLength * arcYOffsets[arcIndex] / 1000;
		ropeDeltaY = ropeAnchorY - launchY;
		ropeAnchorX = ropeTipX - ropeLength * arcXOffsets[arcIndex] / 1000;
		ropeDeltaX = ropeAnchorX - launchX;
		launchX = ropeAnchorX;
		launchY = ropeAnchorY;
		facing = (byte) (ropeDeltaX>0 ? 0 : 1);
		if(!moveHero(ropeDeltaX, ropeDeltaY)) {
			lassoState = 3;
		}
	}
	private void computeRopeLength()
	{
		dxSq = (ropeAnchorX - ropeTipX) * (ropeAnchorX - ropeTipX);
		dySq = (ropeTipY - ropeAnchorY) * (ropeTipY - ropeAnchorY);
		ropeDistSq = dxSq + dySq;
		// integer square root by subtracting successive integers
		loopCounter = 0; ropeDistSq = ropeDistSq+1 >> 1;
		while (ropeDistSq > loopCounter) ropeDistSq = ropeDistSq - loopCounter++;
		// Example: sides 6 and 8 give 100, halved with rounding up to 50; subtracting 0, 1, ..., 9
		// leaves 5, so ropeLength is 10. A rope shorter than 20 or longer than 400 is dropped at
		// once.
		ropeLength = loopCounter;
		if(ropeLength>400 || ropeLength<20) {
			lassoState = 3;
			return;
		}
		arcStepSize = 1;
	}
	/**
	 * Moves arcIndex by arcStepSize toward the current end and reverses on arrival: reaching 30
	 * clears swingingRight and reaching 0 sets it, so the hero swings back and forth across all 31
	 * positions.
	 */
	private void updateSwingSpeed() {
		if(swingingRight) {
			arcIndex = (arcIndex < arcXOffsets.length - arcStepSize)
					? arcIndex + arcStepSize : arcXOffsets.length-1;
			swingingRight = arcIndex != arcXOffsets.length-1;
		} else {
			arcIndex = arcIndex > arcStepSize ? arcIndex - arcStepSize : 0;
			swingingRight = arcIndex==0;
		}
	}
	/**
	 * Draws each on-screen explosion. On phaseTick 2 a frame-0 effect moves to frame 1 and a
	 * frame-1 effect is removed, with the index stepped back so the next one is not skipped.
	 */
	private void drawEffects() {
		if(!effects.isEmpty()) {
			byte i=0;
			do {
				if (i >= effects.size()) break;
				Effect currentEffect = (Effect) effects.elementAt(i);
				byte effectFrame = (byte) (currentEffect.frame % 2);
				if((currentEffect.x + currentEffect.width) - cameraX > 0 && currentEffect.x - cameraX < getWidth()
					&& (currentEffect.y + currentEffect.height) - cameraY > 0 && currentEffect.y - cameraY < getHeight()) {
					graphics2.setClip(currentEffect.x - cameraX, currentEffect.y - cameraY - heroOffsetY,currentEffect.width, currentEffect.height);
					graphics2.drawImage(explosionImage, (currentEffect.x - cameraX) - effectFrame *currentEffect.width, currentEffect.y - cameraY - heroOffsetY, 0);
				}
				if(phaseTick==LOOP_DELAY_TICKS) {
					if(currentEffect.frame==0) currentEffect.frame++;
					else {
						effects.removeElementAt(i--);
					}
				}
				i++;
			} while(true);
		}
	}
	/**
	 * Collapses the drawn rope: the hero end moves under the tip and down 20 pixels per call
	 * toward the tip's height. Once it is level with or below the tip, lassoState returns to 0; a
	 * rope already hanging below its tip ends at once.
	 */
	private void updateRopeDescend() {
		if(ropeAnchorY < ropeTipY) {
			ropeAnchorX = ropeTipX;
			ropeAnchorY += swingSpeed;
		} else
			lassoState = 0; 
	}
	/**
	 * Moves the hero end down by mod pixels, moves the hero with it, and takes mod off ropeLength;
	 * the up key passes 2 and the down key -2. A length outside 30..400 drops the rope.
	 */
	private void adjustRope(int mod) {
		ropeAnchorY += mod;
		ropeDeltaY = ropeAnchorY - launchY;
		moveHero(0,ropeDeltaY);
		launchY = ropeAnchorY;
		ropeLength += -1 * mod;
		if(ropeLength>400 || ropeLength<30) {
			lassoState = 3;
			return;
		}
		arcStepSize = 1;
	}
	/**
	 * Runs from the draw pass, one rope step per call, and draws the rope for any state except 0.
	 */
	private void updateRope() {
		switch (lassoState) {
			case 1: updateSwingOut(); break;
			case 2 : updateSwingBack(); break;
			case 3: updateRopeDescend(); break;
			default: return;
		}
		drawRope();
	}
	private void launchRope()
	{
		// Starts the rope at the hero's centre in the facing direction, sets the swing flags for
		// that side, and clears the held-movement flags.
		swingDirection = facing;
		if(swingDirection == 0) {
			swingingRight = true;
			arcIndex = arcXOffsets.length-1;
		}
		else
		{ swingingRight = false; arcIndex = 0; }
		updateSwingSpeed();
		ropeTipX = heroX + heroWidth/2;
		ropeTipY = heroY + heroHeight/2; 
		ropeAnchorX = heroX + heroWidth/2;
		ropeAnchorY = heroY + heroHeight/2;
		lassoState = 1;
		moveLeftHeld = false;
		moveRightHeld = false;
		moveUpHeld = false;
		moveDownHeld = false;
	}
	/**
	 * Two 1-pixel lines, light then dark one pixel to the right, from tip to hero end, with the
	 * lasso sprite at the tip.
	 */
	private void drawRope() {
		graphics2.setClip(0,0,getWidth(), getHeight());
		graphics2.setColor(0xD6B326);
		graphics2.drawLine(ropeTipX - cameraX, ropeTipY - cameraY, ropeAnchorX - cameraX, ropeAnchorY - cameraY);
		graphics2.setColor(0x8E6D00);
		graphics2.drawLine(ropeTipX + 1 - cameraX, ropeTipY - cameraY, ropeAnchorX + 1 - cameraX, ropeAnchorY - cameraY);
		graphics2.drawImage(lassoImage, ropeTipX - 2 - cameraX, ropeTipY - cameraY,0);
	}
	/**
	 * Active cows (status -1) build cooldown up to 50 - level. From 40 - level, with the hero on
	 * the same tile row ahead within a screen width, aimCounter counts to 5 and a hostile shot
	 * fires. Otherwise a cow walks 1 pixel while the tile ahead is open and the one below it
	 * solid, and turns at walls and edges. Stunned cows recover after 100 ticks.
	 */
	private void updateEnemies() {
		for(byte i=0; i<enemies.size(); i++) {
			Enemy currentEnemy = (Enemy) enemies.elementAt(i);
			if(currentEnemy.status == -1) {
				// Example at level 1: cooldown stops at 49 and aiming starts from 39.
				currentEnemy.cooldown = (byte) (currentEnemy.cooldown < 50 - level ? 
					currentEnemy.cooldown + 1 : 50 - level);
				if(currentEnemy.direction == 0) {
					if(currentEnemy.cooldown >= 40-level 
						&& heroY / tileSize == (currentEnemy.y-10) / tileSize
						&& heroX > currentEnemy.x &&
						heroX - currentEnemy.x < getWidth() ) {
						currentEnemy.aimCounter = (byte) (currentEnemy.aimCounter < 10 ? currentEnemy.aimCounter + 1 : 10);
						if(currentEnemy.aimCounter >= 5) {
							projectiles.addElement(new Projectile(
								currentEnemy.x + currentEnemy.width - 10, 
								currentEnemy.y-10, 
								currentEnemy.direction, (byte) 45, (byte) 20, true, 2));
							currentEnemy.cooldown = 0;
							currentEnemy.aimCounter = 0;			
						}
					} else {
						if(isBlocked(currentEnemy.x+currentEnemy.width + 2, 
							currentEnemy.y + 19) 
							&& !isBlocked(currentEnemy.x+currentEnemy.width + 2, 
								currentEnemy.y + 21)) {
							// A cow walking into the hero costs a life, but keeps walking.
							if(isInsideHero(currentEnemy.x+currentEnemy.width + 2, currentEnemy.y )) {
								loseLife();
							}
							currentEnemy.x++;
						} else {
							currentEnemy.direction = 1;
						}
					}
				} else {
					if(currentEnemy.cooldown >= 40 - level 
						&& heroY / tileSize == (currentEnemy.y-10) / tileSize
						&& heroX < currentEnemy.x &&
						currentEnemy.x - heroX < getWidth() ) {
						currentEnemy.aimCounter = (byte) (currentEnemy.aimCounter < 10 ? currentEnemy.aimCounter + 1 : 10);
						if(currentEnemy.aimCounter >= 5) {
							projectiles.addElement(new Projectile(
								currentEnemy.x - 20, 
								currentEnemy.y - 10, 
								currentEnemy.direction, (byte) 45, (byte) 20, true, 2));
							currentEnemy.cooldown = 0;
							currentEnemy.aimCounter = 0;			
						}
					} else {					
						if(isBlocked(currentEnemy.x, 
							currentEnemy.y + 19) 
							&& !isBlocked(currentEnemy.x, 
								currentEnemy.y + 21)) {
							if(isInsideHero(currentEnemy.x - 2, currentEnemy.y )) {
								loseLife();
							}
							currentEnemy.x--;
						} else {
							currentEnemy.direction = 0;
						}
					}
				}
			} else if(currentEnemy.dead && currentEnemy.frame == 7) {
				enemies.removeElementAt(i--);
			} else if(currentEnemy.status==0) {
				currentEnemy.stunTimer++;
				if(currentEnemy.stunTimer >= 100) {
					currentEnemy.status = -1;
					currentEnemy.stunTimer = 0;
				}
			}
		}
	}
	private void loseLife() {
		if(state == 3) return; // the level is being left already: one life a touch
		// Post-decrement: with lives at 1 the test sees 1, so the game resets progress and
		// requests state 1; otherwise one life is gone and state 2 is requested, so 3 becomes 2.
		if(lives-- <= 1) 
		{
			lives = 3;
			level = 1;
			gunLevel = 1;
			maxGunLevel = 1;
			upgradeTimer = 1;
			score = 0;
			scoreGain = 0;
			requestState((byte) 1);
		} else {
			requestState((byte) 2);
		}
	}
	
	private boolean isInsideHero(int x, int y) {
		// Strict comparisons: points on the hero's border do not count as inside.
		if(heroX < x && heroX + heroWidth > x && heroY < y && heroY + heroHeight > y) 
			return true;
		else return false;
	}
}
