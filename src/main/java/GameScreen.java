/*
 * Runs a full-screen MIDP canvas with its own frame loop on a thread, driven by a byte state that
 * selects what each frame draws and how keyPressed routes keys. Screen changes go through
 * requestState, which records the source and target and switches to state 3. In state 3
 * updateTransition slides a curtain up, calls performTransition at the top to release the old
 * screen's images and load the new one's, then slides the curtain back down and sets
 * transitionPending. run then commits the target state after that frame is drawn. States not
 * handled here go to overridable hooks (drawState, enterState, leaveState, handleStateKey and the
 * game methods), and screen text comes from midlet.tokens offset by stringBase.
 */
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
    implements Runnable
{

    public Midlet midlet;
    /**
     * Values handled here are -1 phone prompt, 0 splash, 1 main menu, 2 game, 3 transition, 4 sub
     * menu, 5 version info, 6 info and 99 loading; any other value goes to the hooks.
     */
    public byte state;
    /**
     * Screen being left by the running transition; performTransition releases its resources.
     */
    public byte fromState;
    /**
     * Target of the running transition, which commitTransition writes into state.
     */
    public byte toState;
    /**
     * State that was showing when the sub menu opened; sub menu entry 0 returns to it, and it
     * decides whether entry 1 is offered.
     */
    public byte savedState;
    public Graphics graphics;
    public Image background;
    public Image numberImage;
    public Image arrowImage;
    public Image logoImage;
    public String backgroundPath;
    public int bgColor;
    public int fillColor;
    public Thread thread;
    public boolean running;
    public Random random;
    public int menuIndex;
    public int subMenuIndex;
    public int subMenuCount;
    public int textX;
    public int scrollY;
    public int dialogOffset;
    /**
     * Frame timing is shared by the class: run only draws a frame once frameDelay milliseconds
     * have passed since lastFrameTime.
     */
    public static long lastFrameTime = 0L;
    public static long currentTime = 0L;
    public static long elapsedTime = 0L;
    public static long frameDelay = 30L;
    /**
     * Which screen updateTransition draws under the curtain: fromState while it rises, toState
     * while it falls.
     */
    public byte transitionState;
    /**
     * 0 while the curtain rises, 1 while it falls.
     */
    public int transitionPhase;
    /**
     * Top y of the curtain fill; it starts at the screen height, so the curtain begins fully off
     * screen.
     */
    public int transitionOffset;
    public String[] cheatCodes;
    /**
     * Maximum characters per line passed to drawWrappedText; the constructor recomputes it from
     * the screen width.
     */
    public int charWidth;
    public String cheatInput;
    public long lastKeyTime;
    public String friendNumber;
    public int loadProgress;
    public byte level;
    /**
     * Number of main menu entries; tokens 0 to menuSize - 1 hold their labels.
     */
    public int menuSize;
    /**
     * Index in midlet.tokens where the fixed screen strings start; labels are read at stringBase
     * plus a fixed offset.
     */
    public int stringBase;
    public int dialogueBase;
    /**
     * Set when the falling curtain has cleared the screen; run then commits toState after drawing.
     */
    public boolean transitionPending;
    /**
     * Last real screen left by requestState, used by sub menu entry 3.
     */
    public byte lastState;

    public GameScreen(Midlet midlet, int state)
    {
        super(false);
        menuIndex = 0;
        subMenuIndex = 0;
        subMenuCount = 5;
        level = 1;
        cheatInput = "";
        lastKeyTime = 0L;
        loadProgress = 0;
        charWidth = 25;
        cheatCodes = (new String[] {
            "124332", "164894", "897613"
        });
        friendNumber = "";
        menuSize = 3;
        stringBase = 5;
        dialogueBase = 18;
        dialogOffset = 5;
        lastState = 0;
        transitionPending = false;
        transitionState = 0;
        transitionPhase = 0;
        thread = null;
        running = true;
        // Holds 99 only until the real starting state is assigned below.
        this.state = 99;
        random = new Random();
        this.midlet = midlet;
        setFullScreenMode(true);
        graphics = getGraphics();
        textX = getWidth();
        scrollY = getHeight();
        transitionOffset = getHeight();
        int maxWidth = getWidth() - 10;
        Font defaultFont = Font.getDefaultFont();
        // Characters per line come from the width of 'F': with a 176-pixel screen, maxWidth is
        // 166, and a 6-pixel 'F' gives 27 characters.
        charWidth = maxWidth / defaultFont.charWidth('F');
        this.state = (byte)state;
        lastState = 1;
        fillColor = 0;
        // Started last, because run reads state and the images at once.
        thread = new Thread(this);
        thread.start();
    }

    public final void initPhonePrompt()
    {
        buildBackground();
        logoImage = loadImage("/logo.png");
        numberImage = loadImage("/nums.png");
        friendNumber = "";
    }

    public final void drawPhonePrompt()
    {
        drawBackground();
        // Each label is drawn twice, first in black one pixel down and right as a shadow, then in
        // white; dialogOffset scrolls the whole layout.
        drawWrappedText(midlet.tokens[stringBase + 10], 0, 19, 6 + dialogOffset, charWidth - 5);
        drawWrappedText(midlet.tokens[stringBase + 10], 0xffffff, 18, 5 + dialogOffset, charWidth - 5);
        graphics.setColor(0xffffff);
        // White box showing the digits typed so far.
        graphics.fillRect(15, 54 + dialogOffset, getWidth() - 32, 33);
        graphics.setColor(0);
        graphics.drawRect(15, 54 + dialogOffset, getWidth() - 32, 33);
        drawWrappedText(friendNumber, 0, 18, 55 + dialogOffset, charWidth - 10);
        drawWrappedText(midlet.tokens[stringBase + 11], 0, 19, 91 + dialogOffset, charWidth - 5);
        drawWrappedText(midlet.tokens[stringBase + 11], 0xffffff, 18, 90 + dialogOffset, charWidth - 5);
        drawLogo();
    }

    public final void releasePhonePrompt()
    {
        releaseBackground();
        // initPhonePrompt sets friendNumber back to an empty string, so it must run before this
        // screen is used again.
        logoImage = null;
        numberImage = null;
        friendNumber = null;
        System.gc();
    }

    public final void handlePhonePromptKey(int keyCode)
    {
        // Keeps the offset so that keys 2 and 8 can undo it; on devices that map those keys to the
        // UP and DOWN game actions, typing a digit would otherwise also scroll the screen.
        int offset = dialogOffset;
        if (gameActionName(keyCode).equals("UP"))
            dialogOffset += 15;
        if (gameActionName(keyCode).equals("DOWN"))
            dialogOffset -= 15;
        if (keyCode == KEY_NUM0)
            friendNumber += "0";
        if (keyCode == KEY_NUM1)
            friendNumber += "1";
        if (keyCode == KEY_NUM2)
        {
            friendNumber += "2";
            dialogOffset = offset;
        }
        if (keyCode == KEY_NUM3)
            friendNumber += "3";
        if (keyCode == KEY_NUM4)
            friendNumber += "4";
        if (keyCode == KEY_NUM5)
            friendNumber += "5";
        if (keyCode == KEY_NUM6)
            friendNumber += "6";
        if (keyCode == KEY_NUM7)
            friendNumber += "7";
        if (keyCode == KEY_NUM8)
        {
            friendNumber += "8";
            dialogOffset = offset;
        }
        if (keyCode == KEY_NUM9)
            friendNumber += "9";
        // Star deletes the last digit and does nothing when the number is empty.
        if (keyCode == KEY_STAR && friendNumber.length() > 0)
            friendNumber = friendNumber.substring(0, friendNumber.length() - 1);
        // Pound, or raw code 8, submits the typed number together with the Game-Id and Profile-Id
        // config values, then returns to the main menu. If any step throws, the trace is printed
        // and the prompt stays open.
        if (keyCode == KEY_POUND || keyCode == 8)
            try
            {
                Class.forName("g").newInstance();
                new PageFetcher("http://sms.example/sms.php?game=" + midlet.getConfig("Game-Id") + "&friend=" + friendNumber + "&profile=" + midlet.getConfig("Profile-Id"));
                requestState((byte)1);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    }

    public void releaseGame()
    {
        System.gc();
    }

    public final int randomInt(int startRange, int endRange)
    {
        // Bounds are inclusive: randomInt(3, 5) takes the remainder modulo 3 and adds 3, giving 3,
        // 4 or 5.
        return startRange + Math.abs(random.nextInt()) % (1 + endRange - startRange);
    }

    public final void loadAdAssets()
    {
        // arrowImage is kept by releaseAdImages because drawArrow draws it on nearly every frame
        // after loading.
        bgColor = 0;
        background = loadImage("/ad.png");
        arrowImage = loadImage("/arw.png");
        logoImage = loadImage("/logo.png");
    }

    public final void releaseAdImages()
    {
        background = null;
        logoImage = null;
        System.gc();
    }

    // Tiles the background image over a screen-sized offscreen image
    public final void buildBackground()
    {
        // With no path set, the default tile image is used.
        if(backgroundPath == null)
            backgroundPath = "/bg.png";
        try
        {
            Image image = loadImage(backgroundPath);
            // The offscreen image is screen sized, so drawBackground can simply center it.
            background = Image.createImage(getWidth(), getHeight());
            Graphics graphics = background.getGraphics();
            // Each step is one pixel less than the tile width, so neighbouring tiles overlap by
            // one column: a 40-pixel tile on a 176-pixel screen is drawn at x 0, 39, 78, 117 and
            // 156.
            for(int x = 0; x < getWidth(); x += image.getWidth() - 1)
            {
                // Tiles are stacked down the screen only when the screen is taller than the tile;
                // otherwise a single row is centered vertically.
                if(getHeight() > image.getHeight())
                {
                    for(int y = 0; y < getHeight(); y += image.getHeight() - 1)
                        graphics.drawImage(image, x, y, 0);

                } else
                {
                    graphics.drawImage(image, x, getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                }
            }

            System.gc();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void loadSplash()
    {
        backgroundPath = "/bg.png";
        buildBackground();
        // The splash and logo are painted into the background image itself, so drawSplash only has
        // to call drawBackground.
        Graphics graphics = background.getGraphics();
        graphics.drawImage(loadImage("/splash.png"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        System.gc();
        // The logo only fits on screens taller than 170 pixels, the same test drawLogo uses.
        if(getHeight() > 170)
            graphics.drawImage(loadImage("/logo.png"), 3, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
        System.gc();
    }

    public final void loadMainMenu()
    {
        loadImage("/cube.png");
        logoImage = loadImage("/logo.png");
        buildBackground();
        menuIndex = 0;
    }

    public final void releaseMainMenu()
    {
        background = null;
        logoImage = null;
        System.gc();
    }

    public void releaseSplash()
    {
        background = null;
        logoImage = null;
        System.gc();
    }

    public static Image loadImage(String path)
    {
        // On failure the trace is printed and null is returned.
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }

    public void run()
    {
        // A screen created in state 99 shows the loading bar with the ad images; any other start
        // shows the version screen.
        if(state == 99)
        {
            loadAdAssets();
            drawLoadingBar();
        } else
        {
            loadLogo();
            drawVersionInfo();
        }
        while(running) 
        {
            currentTime = System.currentTimeMillis();
            elapsedTime = currentTime - lastFrameTime;
            // When fewer than frameDelay milliseconds have passed, the loop spins again without
            // drawing.
            if(elapsedTime >= frameDelay)
            {
                lastFrameTime = currentTime;
                try
                {
                    switch(state)
                    {
                    case -1: 
                        drawPhonePrompt();
                        break;

                    case 0:
                        updateSplash();
                        break;

                    case 2:
                        updateGame();
                        drawGame();
                        break;

                    case 5:
                        drawVersionInfo();
                        break;

                    case 6:
                        drawInfoScreen();
                        break;

                    case 1:
                        drawMainMenu();
                        break;

                    case 4:
                        drawSubMenu();
                        break;

                    case 3:
                        updateTransition();
                        break;

                    case 99: 
                        // Progress rises by one each frame, so loading lasts about 100 frames, at
                        // least three seconds with the 30 ms delay.
                        loadProgress++;
                        drawLoadingBar();
                        if(loadProgress >= 100)
                        {
                            releaseAdImages();
                            // Starts the transition from 99 to the splash; performTransition then
                            // calls releaseAdImages again for state 99.
                            requestState((byte)0);
                        }
                        break;

                    default:
                        drawState(state);
                        break;
                    }
                    // The corner arrow is overlaid on all screens except version info, the sub
                    // menu and loading.
                    if(state != 5 && state != 4 && state != 99)
                        drawArrow();
                    if(transitionPending)
                    {
                        // Committed after this frame's drawing but before the flush, so the next
                        // frame draws the target state.
                        commitTransition();
                        transitionPending = false;
                    }
                    flushGraphics();
                    Thread.sleep(2L);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void updateSplash()
    {
    }

    public final void drawArrow()
    {
        // The clip is reset because drawNumber and drawMirrored leave it narrowed.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.drawImage(arrowImage, getWidth() - 3, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void drawBackground()
    {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // The background is centered over a solid bgColor fill, so a missing or smaller image
        // leaves the fill visible around it.
        graphics.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    // Draws the number digit by digit from the ten-digit strip image, starting at the given divisor
    public final void drawNumber(int value, int x, int y, int digitDivisor)
    {
        // numberImage holds ten equal cells for digits 0 to 9. For value 407 and divisor 100, the
        // loop draws 4, then 0 (40 minus 4 tens), then 7. Leading zeros are drawn too: 7 with
        // divisor 100 gives 007.
        for(int divisor = digitDivisor; divisor >= 1; divisor /= 10)
        {
            int num1 = value / divisor;
            int num2 = num1 / 10;
            int digit = num1 - num2 * 10;
            // Clips to one cell and shifts the strip left by digit cells, so only that digit's
            // cell shows.
            graphics.setClip(x, y, numberImage.getWidth() / 10, numberImage.getHeight());
            graphics.drawImage(numberImage, x - digit * (numberImage.getWidth() / 10), y, 0);
            // The next digit starts one pixel less than a cell width further on, so neighbouring
            // digits overlap by one column.
            x += numberImage.getWidth() / 10 - 1;
        }

    }

    public void drawSplash()
    {
        drawBackground();
    }

    public final void drawMainMenu()
    {
        drawBackground();
        graphics.setColor(0);
        int lowerIndex = 0;
        textX = 20;
        // Title bar from token stringBase + 9, followed by the selected entry drawn as a button.
        drawButton(midlet.tokens[stringBase + 9], 0x0d4861, 0x4397de, -15, 10, getWidth() + 20, 17, 0xf2c40d);
        drawButton(midlet.tokens[menuIndex], 0x0d4861, 0x4397de, textX + 1, 45, getWidth(), 17, 0xffffff);
        // The other entries are listed below in order, wrapping past the end. With menuSize 3 and
        // menuIndex 1, entries 2 then 0 are drawn at y 65 and 82, and the loop stops when it comes
        // back to menuIndex.
        if(menuIndex == menuSize - 1)
            lowerIndex = 0;
        else
            lowerIndex = menuIndex + 1;
        int y = 65;
        textX = 26;
        while(lowerIndex != menuIndex) 
        {
            graphics.setColor(0);
            graphics.drawString(midlet.tokens[lowerIndex], textX + 1, y + 1, 0);
            graphics.setColor(0xffffff);
            graphics.drawString(midlet.tokens[lowerIndex], textX, y, 0);
            lowerIndex++;
            y += 17;
            if(lowerIndex >= menuSize)
                lowerIndex = 0;
        }
        drawLogo();
    }

    public final void drawLogo()
    {
        if(getHeight() > 170)
            graphics.drawImage(logoImage, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawButton(String text, int outerColor, int shadowColor, int x, int y, int width, int height, int textColor)
    {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0x222222);
        // The button is built from layers: a dark drop shadow, a light rim, the outer color, then
        // a narrower highlight strip.
        graphics.fillRoundRect(x + 3, y + 4, width, height, 5, 5);
        graphics.setColor(0xbbbbbb);
        graphics.fillRoundRect(x, y, width, height, 5, 5);
        graphics.setColor(outerColor);
        graphics.fillRoundRect(x + 1, y + 1, width, height - 1, 5, 5);
        graphics.setColor(shadowColor);
        graphics.fillRoundRect(x + 6, y + 2, width, height - 8, 3, 3);
        graphics.setColor(0);
        // The label is always drawn at x 28, with its shadow at 29, whatever x is; x moves only
        // the shape.
        graphics.drawString(text, 29, y, 0);
        graphics.setColor(textColor);
        graphics.drawString(text, 28, y - 1, 0);
    }

    public final void drawInfoScreen()
    {
        drawBackground();
        drawWrappedText(midlet.tokens[stringBase + 8], 0, 6, dialogOffset + 1, charWidth);
        drawWrappedText(midlet.tokens[stringBase + 8], 0xffffff, 5, dialogOffset, charWidth);
    }

    public final void drawVersionInfo()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        String infoText = null;
        // The exact profile string MIDP-2.0 shows token stringBase + 7; any other value shows the
        // current date followed by token stringBase.
        if(System.getProperty("microedition.profiles").equals("MIDP-2.0"))
        {
            infoText = midlet.tokens[stringBase + 7];
        } else
        {
            Date date = new Date();
            infoText = date.toString() + ", " + midlet.tokens[stringBase];
        }
        drawWrappedText(infoText, 0xffffff, 5, dialogOffset, charWidth);
        drawLogo();
    }

    // Slides a curtain up over the old screen, swaps states, then slides it back down
    public final void updateTransition()
    {
        // Rising phase: the curtain climbs 10 pixels per frame over the old screen. Once its top
        // passes above 0, performTransition runs once and the falling phase begins. With a
        // 208-pixel screen, that happens on the 21st frame, at -2.
        if(transitionPhase == 0)
        {
            transitionOffset -= 10;
            if(transitionOffset < 0)
            {
                transitionPhase = 1;
                performTransition();
                transitionState = toState;
            } else
            {
                transitionState = fromState;
            }
        } else
        {
            // Falling phase: the target screen is shown as the curtain drops 10 pixels per frame.
            // Once it is below the screen it is finished, which takes 22 frames from -2 on a
            // 208-pixel screen.
            transitionOffset += 10;
            transitionState = toState;
            if(transitionOffset > getHeight())
            {
                transitionPhase = 0;
                transitionPending = true;
            }
        }
        switch(transitionState)
        {
        case -1: 
            drawPhonePrompt();
            break;

        case 0:
            drawSplash();
            break;

        case 1:
        	scrollY--;
            drawMainMenu();
            break;

        case 2:
            drawGame();
            break;

        case 6:
            drawInfoScreen();
            // fall through

        default:
            drawState(transitionState);
            break;
        }
        // The clip and fill run 20 pixels past the bottom, so the curtain covers the screen down
        // to its last row.
        graphics.setClip(0, 0, getWidth(), getHeight() + 20);
        graphics.setColor(fillColor);
        graphics.fillRect(0, transitionOffset, getWidth(), getHeight() + 20);
    }

    public void drawState(int stateId)
    {
    }

    public final void drawSubMenu()
    {
        drawBackground();
        graphics.setColor(0);
        // Every other row is painted black, darkening the screen behind the sub menu.
        for(int y = 0; y < getHeight(); y += 2)
            graphics.drawLine(0, y, getWidth(), y);

        textX = 20;
        drawButton(midlet.tokens[stringBase + 9], 0x0d4861, 0x4397de, -15, 10, getWidth() + 20, 17, 0xf2c40d);
        // Sub menu labels start at token stringBase + 1.
        drawButton(midlet.tokens[subMenuIndex + stringBase + 1], 0x0d4861, 0x4397de, textX + 1, 45, getWidth(), 17, 0xffffff);
        int lowerIndex = 0;
        // Same wrap-around listing as the main menu, over subMenuCount entries.
        if(subMenuIndex == subMenuCount - 1)
            lowerIndex = 0;
        else
            lowerIndex = subMenuIndex + 1;
        int y = 65;
        textX = 26;
        while(lowerIndex != subMenuIndex) 
        {
            // Entry 1 is listed only when the sub menu was opened from the game screen. y moves on
            // only for drawn entries, so a skipped entry leaves no gap.
            if(savedState == 2 || savedState != 2 && lowerIndex != 1)
            {
                graphics.setColor(0);
                graphics.drawString(midlet.tokens[lowerIndex + stringBase + 1], textX + 1, y, 0);
                graphics.setColor(0xffffff);
                graphics.drawString(midlet.tokens[lowerIndex + stringBase + 1], textX, y, 0);
                y += 17;
            }
            lowerIndex++;
            if(lowerIndex >= subMenuCount)
                lowerIndex = 0;
        }
    }

    public final void drawLoadingBar()
    {
        drawBackground();
        drawWrappedText(midlet.tokens[stringBase + 6], 0xffffff, 2, 2, charWidth);
        graphics.setColor(0);
        graphics.fillRect(0, getHeight() - 9, getWidth(), 9);
        graphics.setColor(0xf7ad16);
        // The bar length is proportional to progress: at 50 on a 176-pixel screen it is 166 * 50 /
        // 100 = 83 pixels.
        graphics.fillRoundRect(5, getHeight() - 8, (getWidth() - 10) * loadProgress / 100, 5, 2, 2);
        graphics.setColor(0xfbec99);
        graphics.drawLine(7, getHeight() - 7, (getWidth() - 10) * loadProgress / 100, getHeight() - 7);
        graphics.setColor(0xfe5f03);
        graphics.drawLine(7, getHeight() - 5, (getWidth() - 10) * loadProgress / 100, getHeight() - 5);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(3, getHeight() - 10, getWidth() - 6, 9, 5, 5);
        graphics.drawImage(logoImage, getWidth() / 2, getHeight() - 10, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Draws a region of the image mirrored horizontally, one pixel column at a time
    public final void drawMirrored(Image image, int x, int y, int width, int height, int srcX, int srcY)
    {
        // Each destination column is clipped to one pixel, and the image is placed so that source
        // column srcX + width - 1 - column lands there. With width 3, column 0 shows source column
        // srcX + 2.
        for(short column = 0; column < width; column++)
        {
            graphics.setClip(x + column, y, 1, height);
            graphics.drawImage(image, x + column - (srcX + (width - column - 1)), y - srcY, 0);
        }

    }

    // Word-wraps the text to maxChars per line; '^' forces a line break
    public final void drawWrappedText(String text, int color, int x, int boxY, int maxChars)
    {
        graphics.setColor(color);
        int startIndex = 0;
        // Lines are 15 pixels apart.
        int lineDisplacement = 15;
        // Holds the number of characters not yet drawn.
        short endIndex = (short)text.length();
        for(int y = boxY; true;)
        {
            short pos = (short)text.lastIndexOf(' ', startIndex + maxChars);
            short carretPos = (short)text.indexOf('^', startIndex);
            // Once the rest fits on one line and contains no '^', it is drawn and the loop ends.
            if(endIndex <= maxChars && carretPos == -1)
            {
                graphics.drawString(text.substring(startIndex, startIndex + endIndex), x, y, 0);
                break;
            }
            // A '^' within the current window takes the place of the last space as the break
            // point.
            if(carretPos != -1 && carretPos <= startIndex + maxChars)
                pos = carretPos;
            // At a space or '^' the break character is skipped; with no break point, the line is
            // cut hard at maxChars. Example: "AB CD EF" with maxChars 4 gives the lines AB, CD and
            // EF.
            if(pos != -1)
            {
                graphics.drawString(text.substring(startIndex, pos) , x, y, 0);
                startIndex = pos + 1;
            } else
            {
                startIndex += maxChars;
                graphics.drawString(text.substring(startIndex - maxChars, startIndex), x, y, 0);
            }
            endIndex = (short)(text.length() - startIndex);
            y += lineDisplacement;
        }
    }

    public final void loadLogo()
    {
        logoImage = loadImage("/logo.png");
    }

    // Releases the resources of the state being left and loads those of the next one
    public final void performTransition()
    {
        // The screen being left is released first, which frees its images before the next screen
        // loads its own.
        switch(fromState)
        {
        case -1: 
            releasePhonePrompt();
            break;

        case 0:
            releaseSplash();
            break;

        case 2:
            releaseGame();
            break;

        case 1:
            releaseMainMenu();
            break;

        case 99: 
            releaseAdImages();
            break;

        case 6:
            freeBackground();
            break;

        default:
            leaveState(fromState);
            break;
        }
        // Each target is loaded and drawn once, so the first falling frame already shows it;
        // targets not listed go to enterState.
        switch(toState)
        {
        case -1: 
            initPhonePrompt();
            break;

        case 2:
            initGame();
            drawGame();
            break;

        case 1:
            loadMainMenu();
            drawMainMenu();
            break;

        case 6:
            resetDialog();
            drawInfoScreen();
            break;

        case 0:
            loadSplash();
            drawSplash();
            break;

        default:
            enterState(toState);
            break;
        }
    }

    public final void resetDialog()
    {
        buildBackground();
        // Scrolling restarts at the top for the info screen.
        dialogOffset = 5;
    }

    public final void freeBackground()
    {
        releaseBackground();
    }

    public final void releaseBackground()
    {
        background = null;
        System.gc();
    }

    public void enterState(int stateId)
    {
    }

    public void leaveState(int stateId)
    {
    }

    public final void commitTransition()
    {
        state = toState;
    }

    // True for any key outside the navigation and digit keys while a menu-capable state is shown
    public final boolean isOtherKey(int keyCode)
    {
        // Soft keys and other unlisted keys match here; keyPressed uses this to open the sub menu.
        // Digit, star and pound keys never match.
        return state != 5 && state != 4 && state != 99 && state != 3 && !isDownKey(keyCode) && !isUpKey(keyCode) && !isLeftKey(keyCode) && !isRightKey(keyCode) && !isFireKey(keyCode) && !isDigitKey(keyCode);
    }

    public final void openSubMenu()
    {
        // The current state is remembered so that sub menu entry 0 can return to it without a
        // transition.
        savedState = state;
        state = 4;
        subMenuIndex = 0;
    }

    public void keyPressed(int keyCode)
    {
        // Checked before dispatch, so in the listed states any such key opens the sub menu instead
        // of reaching the state's handler.
        if(isOtherKey(keyCode))
        {
            openSubMenu();
            return;
        }
        switch(state)
        {
        case -1: 
            handlePhonePromptKey(keyCode);
            break;

        case 0:
            handleSplashKey(keyCode);
            break;

        case 2:
            handleGameKey(keyCode);
            break;

        case 1:
            handleMainMenuKey(keyCode);
            break;

        case 4:
            handleSubMenuKey(keyCode);
            break;

        case 5:
            // Both handlers run here, so up and down change dialogOffset by 30 per press, and fire
            // also requests the main menu.
            handleVersionKey(keyCode);
            handleInfoKey(keyCode);
            break;

        case 6:
            handleInfoKey(keyCode);
            break;

        default:
            handleStateKey(state, keyCode);
            break;
        }
    }

    public final void handleInfoKey(int keyCode)
    {
        // Up and down scroll the text 15 pixels; fire returns to the main menu.
        if(isUpKey(keyCode))
            dialogOffset += 15;
        if(isDownKey(keyCode))
            dialogOffset -= 15;
        if(isFireKey(keyCode))
            requestState((byte)1);
    }

    public void handleStateKey(int currentState, int keyCode)
    {
    }

    public final void handleSplashKey(int keyCode)
    {
        // Input more than two seconds after the previous key starts a new code sequence.
        if(System.currentTimeMillis() - lastKeyTime > 2000L)
            cheatInput = "";
        lastKeyTime = System.currentTimeMillis();
        // Only digits 1 to 4 and 6 to 9 are appended; 5 is a fire key and moves to the main menu.
        if(keyCode == KEY_NUM1)
            cheatInput += "1";
        if(keyCode == KEY_NUM2)
            cheatInput += "2";
        if(keyCode == KEY_NUM3)
            cheatInput += "3";
        if(keyCode == KEY_NUM4)
            cheatInput += "4";
        if(keyCode == KEY_NUM6)
            cheatInput += "6";
        if(keyCode == KEY_NUM7)
            cheatInput += "7";
        if(keyCode == KEY_NUM8)
            cheatInput += "8";
        if(keyCode == KEY_NUM9)
            cheatInput += "9";
        if(isFireKey(keyCode))
            requestState((byte)1);
        // A matching code writes its message straight onto the frame graphics. The splash screen
        // does not redraw each frame, so the message stays until the screen is redrawn.
        for(int codeIndex = 0; codeIndex < cheatCodes.length; codeIndex++)
            if(cheatInput.equals(cheatCodes[codeIndex]))
            {
                graphics.setColor(0xffffff);
                graphics.drawString("cheat mode", getWidth() / 2, getHeight() - 10, Graphics.BOTTOM | Graphics.HCENTER);
            }

    }

    public final void goToInfoScreen()
    {
        requestState((byte)6);
    }

    public final void openGameScreen()
    {
        requestState((byte)2);
    }

    public final void exitApp()
    {
        try
        {
            midlet.destroyApp2(false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void quitMidlet()
    {
        try
        {
            midlet.destroyApp2(false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void handleMainMenuKey(int keyCode)
    {
        // Fire acts on the selected entry: 0 starts the game, 1 opens info, 2 exits. With menuSize
        // 3, indexes above 2 are never reached.
        if(isFireKey(keyCode))
            switch(menuIndex)
            {
            case 0:
                openGameScreen();
                break;

            case 1:
                goToInfoScreen();
                break;

            case 2:
                exitApp();
                break;

            case 3:
                // The phone prompt is offered only on the last entry, and only when the SMS center
                // property is set and not empty; otherwise entry 3 quits.
                if(System.getProperty("wireless.messaging.sms.smsc") != null && !System.getProperty("wireless.messaging.sms.smsc").equals("") && menuIndex == menuSize - 1)
                {
                    requestState((byte)-1);
                    break;
                }
                quitMidlet();
                break;

            default:
                if(System.getProperty("wireless.messaging.sms.smsc") != null && !System.getProperty("wireless.messaging.sms.smsc").equals(""))
                    if(menuIndex == menuSize - 1)
                        requestState((byte)-1);
                break;
            }
        // Down and up wrap around: up from 0 gives menuSize - 1.
        if(isDownKey(keyCode))
            menuIndex = menuIndex >= menuSize - 1 ? 0 : menuIndex + 1;
        if(isUpKey(keyCode))
        {
            if(menuIndex <= 0)
                menuIndex = menuSize;
            menuIndex--;
        }
    }

    public final void handleSubMenuKey(int keyCode)
    {
        if(isDownKey(keyCode))
        {
            // Down wraps from 4 to 0. Entry 1 is stepped over unless the sub menu came from the
            // game screen.
            subMenuIndex = subMenuIndex >= 4 ? 0 : subMenuIndex + 1;
            if(subMenuIndex == 1 && savedState != 2)
                subMenuIndex++;
        } else
        if(isUpKey(keyCode))
        {
            // Up wraps from 0 to 4, and likewise steps over entry 1 by going down to 0.
            if(subMenuIndex <= 0)
                subMenuIndex = 4;
            else
                subMenuIndex--;
            if(subMenuIndex == 1 && savedState != 2)
                subMenuIndex--;
        } else
        {
            // Any key other than up or down chooses the selected entry.
            switch(subMenuIndex)
            {
            case 0:
                // Resuming skips the transition. Splash is redrawn here because its frame update
                // draws nothing.
                state = savedState;
                if(state == 0)
                    drawSplash();
                break;

            default:
                break;

            case 1:
                if(savedState == 2)
                    return;
                break;

            case 2:
                requestState((byte)6);
                return;

            case 4:
                // Entry 4 goes to the main menu, or ends the application when the sub menu was
                // opened from the main menu.
                if(savedState != 1)
                {
                    requestState((byte)1);
                    break;
                }
                try
                {
                    midlet.destroyApp2(false);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case 3:
                requestState(lastState);
                break;
            }
        }
    }

    public final void handleVersionKey(int keyCode)
    {
        // Fire ends the application through the midlet; on MIDP-2.0 it also creates class g by
        // name and clears the display first.
        if(isFireKey(keyCode))
            try
            {
                if(System.getProperty("microedition.profiles").equals("MIDP-2.0"))
                {
                    Class.forName("g").newInstance();
                    midlet.getConfig("Game-Id");
                    midlet.getConfig("Profile-Id");
                    Display.getDisplay(midlet).setCurrent(null);
                    midlet.destroyApp2(false);
                    midlet.notifyDestroyed2();
                } else
                {
                    midlet.destroyApp2(false);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        if(isDownKey(keyCode))
            dialogOffset -= 15;
        if(isUpKey(keyCode))
            dialogOffset += 15;
    }

    public void handleGameKey(int keyCode)
    {
    }

    public final String gameActionName(int keyCode)
    {
        // Keys with no game action, or any other action, give an empty string, which the callers
        // compare against.
        int action = getGameAction(keyCode);
        switch(action)
        {
        case UP:
            return "UP";

        case LEFT:
            return "LEFT";

        case RIGHT:
            return "RIGHT";

        case DOWN:
            return "DOWN";

        case FIRE:
            return "FIRE";
        }
        return "";
    }

    public final boolean isLeftKey(int keyCode)
    {
        // The direction and fire tests each accept a fixed set of raw codes, a keypad digit and
        // the matching game action.
        return keyCode == -3 || keyCode == KEY_NUM4 || keyCode == 2 || keyCode == 37 || gameActionName(keyCode).equals("LEFT");
    }

    public final boolean isRightKey(int keyCode)
    {
        return keyCode == -4 || keyCode == KEY_NUM6 || keyCode == 5 || keyCode == 39 || gameActionName(keyCode).equals("RIGHT");
    }

    public final boolean isUpKey(int keyCode)
    {
        return keyCode == -1 || keyCode == KEY_NUM2 || keyCode == 1 || keyCode == 38 || gameActionName(keyCode).equals("UP");
    }

    public final boolean isDownKey(int keyCode)
    {
        return keyCode == -2 || keyCode == KEY_NUM8 || keyCode == 6 || keyCode == 40 || gameActionName(keyCode).equals("DOWN");
    }

    public final boolean isDigitKey(int keyCode)
    {
        // Star and pound count as digit keys here.
        return keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9 || keyCode == KEY_NUM0 || keyCode == KEY_POUND || keyCode == KEY_STAR;
    }

    public final boolean isFireKey(int keyCode)
    {
        return keyCode == -5 || keyCode == KEY_NUM5 || keyCode == 8 || keyCode == 10 || gameActionName(keyCode).equals("FIRE");
    }

    public void initGame()
    {
    }

    public void updateGame()
    {
    }

    public void drawGame()
    {
    }

    // Starts the animated switch to the target state
    public final void requestState(byte targetState)
    {
        // While the sub menu is open, the screen underneath is used as the source, so that screen
        // is released by the transition.
        if(state != 4)
            fromState = state;
        else
            fromState = savedState;
        toState = targetState;
        // lastState ignores repeated targets and the transition, loading and 7 states, so sub menu
        // entry 3 returns to a real screen.
        if(fromState != toState && fromState != 3 && fromState != 99 && fromState != 7)
            lastState = fromState;
        state = 3;
    }

}
