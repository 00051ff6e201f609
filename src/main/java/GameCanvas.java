import com.siemens.mp.game.Light;
import com.siemens.mp.resource.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Acts as its own Runnable, PlayerListener and CommandListener, so thread bodies, player events
 * and the commands of every form or list it registers with all arrive here.
 */
public class GameCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {

    public Game midlet;
    /**
     * Both are dropped by setArea whenever the area's width or height changes.
     */
    public int pixels[], indices[];
    public int width, height, areaX, areaY;
    public boolean enabled = true;
    /**
     * Bit values for the 25 key slots: entry i equals 1 << i, up to 1 << 24 for slot 24.
     */
    private static final int POWERS_OF_TWO[] = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 1 << 24};
    protected Thread thread;
    /**
     * Target frame period in milliseconds for runGameLoop; at zero or below, the loop only yields
     * between frames.
     */
    private int delay;
    /**
     * runGameLoop reads stopThread on each frame to leave the game, and reads saveGame when
     * resuming a game that hideNotify interrupted; setState clears stopThread.
     */
    public static boolean stopThread, saveGame;
    public byte splashData[];
    /**
     * The splash thread; threadLoop keeps its blink loop running only while this field still
     * refers to it.
     */
    Thread loader;
    /**
     * barImage and softKeyImage hold the splash pixels that lie under the bar and under the
     * soft-key arrow, so paintLoading can redraw those spots; the game thread drops both.
     */
    public Image splashImage, barImage, softKeyImage;
    /**
     * Loading progress in percent: 0 hides the bar, and values 1 to 100 fill (loadPos - 1) * barW
     * / 100 pixels.
     */
    public int loadPos;
    /**
     * Set by the loader only after loadAll returns; it switches paintLoading from the progress bar
     * to the saved bar image and the arrow, and lets a key press leave the splash.
     */
    boolean loadDone;
    /**
     * Both start at 7, the splash state; setState points nextState at the state being left unless
     * a case overrides it.
     */
    int state = 7, nextState = 7;
    /**
     * Once true, entering state 2 again skips initGame and start and continues the existing game.
     */
    boolean resumeGame;
    /**
     * Set to 0xFFFFFF in loadGame; it also fills the splash background.
     */
    protected int barWhiteRGB;
    protected int barX;
    protected int barY;
    protected int barW;
    protected int barH;
    protected int barBlackRGB;
    /**
     * Top-left corner of the 10 by 10 soft-key area, 10 pixels in from the right edge and 7 up
     * from the bottom.
     */
    int softKeyX, softKeyY;
    /**
     * Blink phase of the soft-key arrow: the loader toggles it every 250 ms, and the game loop
     * derives it from gameTime.
     */
    boolean leftKey;
    // Key codes; a slot's index selects its bit in POWERS_OF_TWO
    private int[] keys = {
        Canvas.KEY_NUM0, // 0
        Canvas.KEY_NUM1, // 1
        Canvas.KEY_NUM2, // 2
        Canvas.KEY_NUM3, // 3
        Canvas.KEY_NUM4, // 4
        Canvas.KEY_NUM5, // 5
        Canvas.KEY_NUM6, // 6
        Canvas.KEY_NUM7, // 7
        Canvas.KEY_NUM8, // 8
        Canvas.KEY_NUM9, // 9
        Canvas.KEY_STAR, // 10
        Canvas.KEY_POUND, // 11
        0, // 12
        -12, // 13
        0, // 14
        0, // 15
        -3, // 16
        -4, // 17
        -1, // 18
        -2, // 19
        -5, // 20
        -5, // 21
        Canvas.KEY_STAR, // 22
        Canvas.KEY_NUM0, // 23
        Canvas.KEY_POUND, // 24
    };

    /**
     * Extra bits that mapKey ORs in only for the first twelve slots, the digit, star and pound
     * keys; slot 0's 0x800000 equals the bit slot 23 gets from POWERS_OF_TWO.
     */
    private int[] keyFlags = {
        0x800000,
        0x50000, 0x40000, 0x60000,
        0x10000, 0x100000, 0x20000, 0x90000, 0x80000, 0xa0000,
        0x400000, 0x1000000,};
    /**
     * When playCommand is set, the loader adds it once loading ends and setState(1) swaps it for
     * menuCommand; a null menuCommand lets paintSoftKey draw the arrow.
     */
    Command menuCommand;
    Command playCommand;

    /**
     * Enters full-screen mode before reading the size, so the area covers the whole canvas; its
     * height is the fixed value from getHeight.
     */
    public void setMidlet(Game midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setArea(0, 0, getWidth(), getHeight());
    }

    /**
     * serviceRepaints waits for the pending paint, so the loader and the game loop get each frame
     * drawn before they sleep.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Any exception from paintLoading is logged through the midlet with a paintFrame prefix and
     * goes no further.
     */
    public void paint(Graphics g) {
        try {
            paintLoading(g);
        } catch (Exception e) {
            midlet.logError("paintFrame: " + e);
        }
    }

    /**
     * The origin may move freely, but a new width or height drops pixels and indices.
     */
    public void setArea(int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        if (w != width || h != height) {
            indices = null;
            pixels = null;
        }
        width = w;
        height = h;
    }

    /**
     * Reports a fixed 130 pixels; the soft-key position, setArea and splash centering all use this
     * value.
     */
    public int getHeight() {
        return 130;
    }

    /**
     * Only light 0 is handled, through Light; any other number does nothing.
     */
    public void setLight(int light, boolean status) {
        if (0 == light) {
            if (status) {
                Light.setLightOn();
            } else {
                Light.setLightOff();
            }
        }
    }

    /**
     * setMidlet runs first, so full-screen mode is on before getWidth is read for the soft-key
     * position. After this call slots 16 to 19 hold -61, -62, -59 and -60, and slots 13 and 14
     * hold -12 and -4, which produce the bits 0x2000 and 0x4000 that handleKeys tests during play.
     */
    public void loadGame(Game midlet) throws IOException {
        setMidlet(midlet);
        splashData = Game.readResource(5);
        barX = 59;
        barY = 85;
        barW = 69;
        barH = 6;
        barWhiteRGB = 0;
        barWhiteRGB |= 0xff << 16;
        barWhiteRGB |= 0xff << 8;
        barWhiteRGB |= 0xff;
        barBlackRGB = 0;
        barBlackRGB |= 0 << 16;
        barBlackRGB |= 0 << 8;
        barBlackRGB |= 0;
        softKeyX = getWidth() - 10;
        softKeyY = getHeight() - 7;
        keys[14] = -4;
        keys[15] = -1;
        keys[16] = -61;
        keys[17] = -62;
        keys[18] = -59;
        keys[19] = -60;
        initOptions();
    }
    /**
     * Positions of the built-in switches in optionValues, or -1 for an absent switch; initOptions
     * gives sound 0, vibration 1 and music 2, and leaves light at -1.
     */
    protected int soundIndex = -1;
    protected int vibrateIndex = -1;
    protected int musicIndex = -1;
    protected int lightIndex = -1;
    /**
     * Extra options that follow the built-in ones, both in optionValues and in the options list.
     */
    String optionNames[];
    boolean optionValues[];
    private Vector pending = new Vector();

    /**
     * Returns the option count, 3 built-in slots plus one per extra name; with no optionNames,
     * optionValues gets length 3, all false.
     */
    int initOptions() {
        int i = 0;
        soundIndex = i++;
        vibrateIndex = i++;
        musicIndex = i++;
        if (optionNames != null) {
            i += optionNames.length;
        }
        optionValues = new boolean[i];
        return i;
    }

    public boolean[] getOptions() {
        return optionValues;
    }

    /**
     * Reads the cfg property as one '1' or '0' per option and falls back to "1111" when it is
     * absent. Characters beyond the option count are ignored, and options past a short string keep
     * their values. With "1111" and three options, all three start true before applyOptions
     * settles sound against vibration.
     */
    void loadOptions() {
        String str = midlet.getProperty("cfg");
        if (str == null) {
            str = "1111";
        }
        for (int i = 0; i < Math.min(str.length(), optionValues.length); i++) {
            optionValues[i] = str.charAt(i) == '1';
        }
        applyOptions(optionValues);
    }

    /**
     * Encodes the options in index order, so [true, false, true] becomes "101", the format
     * loadOptions reads back.
     */
    void saveOptions() {
        String str = "";
        for (int i = 0; i < optionValues.length; i++) {
            str += (optionValues[i] ? '1' : '0');
        }
        midlet.setProperty("cfg", str, true);
    }

    /**
     * Applies from the last index down, so sound (index 0) is set after vibration (index 1) and
     * wins their conflict: with both true, vibration goes on first, then turning sound on switches
     * vibration off again.
     */
    public void applyOptions(boolean bs[]) {
        for (int i = bs.length - 1; i >= 0; i--) {
            setOptionAndRefresh(i, bs[i]);
        }
    }

    /**
     * Sound and vibration exclude each other: turning one on while the other's midlet flag is set
     * switches the other off through setOptionAndRefresh, which also updates its menu row. Turning
     * either one off stops the players. The recursion ends because the side being switched off
     * never turns anything on.
     */
    public void setOption(int i, boolean bl) {
        optionValues[i] = bl;
        if (i == soundIndex) {
            midlet.isSound = bl;
            if (bl && vibrateIndex != -1 && midlet.isVibration) {
                setOptionAndRefresh(vibrateIndex, false);
            }
            if (!bl) {
                stopAllPlayers(1);
            }
        } else if (i == vibrateIndex) {
            midlet.isVibration = bl;
            if (bl && soundIndex != -1 && midlet.isSound) {
                setOptionAndRefresh(soundIndex, false);
            }
            if (!bl) {
                stopAllPlayers(0);
            }
        } else if (i == musicIndex) {
            midlet.isMusic = bl;
        } else if (i == lightIndex) {
            midlet.isLight = bl;
            setLight(0, bl);
        }
    }

    /**
     * First tries a PNG on the class path named after the id in upper-case hexadecimal, so id 10
     * looks for /_A.png and id 255 for /_FF.png. On any failure it decodes the bytes from
     * Game.readResource, and throws IOException when that returns null.
     */
    public Image loadImage(int res) throws IOException {
        try {
            return Image.createImage("/_" + Integer.toHexString(res).toUpperCase() + ".png");
        } catch (Exception e) {
            byte bs[] = Game.readResource(res);
            if (bs != null) {
                return Image.createImage(bs, 0, bs.length);
            }
            throw new IOException();
        }
    }

    /**
     * Branches on which thread is running. The loader loads only while loadDone is false, so a
     * loader restarted by showNotify goes straight to blinking. The game thread frees the splash
     * helper images under the canvas lock, which paintLoading also holds, so they are not cleared
     * in the middle of a paint.
     */
    public void threadLoop() {
        Thread t = Thread.currentThread();
        if (t == loader) {
            if (!loadDone) {
                loadSplash();
                try {
                    // Any exception here is swallowed; loadDone then stays false, and the blink
                    // loop below still runs.
                    loadAll();
                    loadDone = true;
                } catch (Exception e) {
                }
                if (playCommand != null) {
                    addCommand(playCommand);
                }
            }
            // Twenty ticks of 250 ms, about five seconds, toggle the arrow, after which the splash
            // moves to state 1 by itself; a key press that calls setState nulls loader and ends
            // the loop sooner.
            int loops = 20;
            while (Thread.currentThread() == loader) {
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
                leftKey = !leftKey;
                repaintNow();
                loops--;
                if (loops == 0) {
                    setState(1);
                    return;
                }
            }
        } else if (t == thread) {
            synchronized (this) {
                softKeyImage = barImage = null;
                System.gc();
            }
            runGameLoop();
        }
    }

    /**
     * Repaints at once, so each step of loadScreens is drawn before the next slow step starts.
     */
    public void setLoadProgress(int p) {
        loadPos = p;
        repaintNow();
    }

    /**
     * Draws only in state 7. Before loading ends it draws the bar: with loadPos 50 and barW 69 the
     * fill is 49 * 69 / 100 = 33 pixels, and at 100 it is 68, inside a frame 69 pixels wide.
     */
    public synchronized void paintLoading(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (state == 7) {
            if (splashImage != null) {
                g.setColor(barWhiteRGB);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            // After loading, the saved bar image covers the finished bar so the splash shows
            // through again.
            if (loadDone) {
                if (barImage != null) {
                    g.drawImage(barImage, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
                paintSoftKey(g);
            } else if (loadPos > 0) {
                g.setColor(barWhiteRGB);
                g.fillRect(barX, barY, (loadPos - 1) * barW / 100, barH);
                g.setColor(barBlackRGB);
                g.drawRect(barX, barY, barW - 1, barH - 1);
            }
        }
    }

    /**
     * In the on phase with no menuCommand it draws the arrow; otherwise it restores the background
     * saved in softKeyImage, so the arrow blinks without the whole splash being redrawn.
     */
    public void paintSoftKey(Graphics g) {
        if (leftKey && menuCommand == null) {
            // Blinking arrow drawn with a shadow
            for (int p = 0; p < 5; p++) {
                g.setColor(barBlackRGB);
                // Row p runs from x + p to x + 8 - p, so the rows are 9, 7, 5, 3 and 1 pixels wide
                // and form a triangle pointing down; the black copy, one pixel down and right, is
                // drawn first as its shadow.
                g.drawLine(softKeyX + p + 1, softKeyY + p + 1, softKeyX + 9 - p, softKeyY + p + 1);
                g.setColor(barWhiteRGB);
                g.drawLine(softKeyX + p, softKeyY + p, softKeyX + 8 - p, softKeyY + p);
            }
        } else {
            if (softKeyImage != null) {
                g.drawImage(softKeyImage, softKeyX, softKeyY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Shows image 0 for two seconds, then loads image 2 as the splash and copies the parts lying
     * under the bar and the soft key into barImage and softKeyImage. It uses paintLoading's
     * centering with each target position subtracted. A failure in either step is ignored.
     */
    public void loadSplash() {
        try {
            splashImage = loadImage(0);
            repaintNow();
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        try {
            splashImage = loadImage(2);
            barImage = Image.createImage(barW, barH);
            barImage.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - barX, (getHeight() - splashImage.getHeight()) / 2 - barY, Graphics.TOP | Graphics.LEFT);
            softKeyImage = Image.createImage(10, 10);
            softKeyImage.getGraphics().drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - softKeyX, (getHeight() - splashImage.getHeight()) / 2 - softKeyY, Graphics.TOP | Graphics.LEFT);
            repaintNow();
        } catch (Exception e) {
        }
    }

    /**
     * Asks the midlet for the value of the current level; runGameLoop takes the result as the next
     * state when stopThread is set.
     */
    public int updateLogic() {
        return midlet.getLevelValue(getLevel());
    }
    /**
     * Total milliseconds spent in the game loop; it sets the blink phase of the soft-key arrow.
     */
    long gameTime;
    long lastTime;
    /**
     * heldKeys keeps a key's bits from press to release, while flags keeps press bits only until
     * one updateGame call has seen them.
     */
    protected long heldKeys;
    protected long flags;
    /**
     * The state that hideNotify recorded; showNotify and runGameLoop resume from it, and -1 means
     * nothing to resume.
     */
    int pauseState;

    /**
     * When resuming after a hide in state 2, it goes to state 8 unless saveGame is set, and then
     * it clears saveGame. Each frame adds the real elapsed time to gameTime. It leaves through
     * setState(updateLogic()) with nextState forced to 1 when stopThread is set, and it ends
     * quietly if updateGame throws.
     */
    public void runGameLoop() {
        lastTime = System.currentTimeMillis();
        if (pauseState == 2) {
            pauseState = -1;
            if (!saveGame) {
                setState(8);
                return;
            } else {
                saveGame = false;
            }
        }
        while (Thread.currentThread() == thread) {
            long cur = System.currentTimeMillis();
            long delay = cur - lastTime;
            lastTime = cur;
            gameTime += delay;
            // The phase flips every 250 ms: gameTime 0 to 249 shows the arrow and 250 to 499 hides
            // it.
            leftKey = ((gameTime / 250) & 1) == 0;
            if (stopThread) {
                setState(updateLogic());
                nextState = 1;
                return;
            }
            // For example, if flags is 0x20 here and a key adds 0x100000 during updateGame, only
            // 0x100000 is left afterwards.
            long seen = flags;
            try {
                updateGame(delay);
            } catch (Exception e) {
                return;
            }
            // Press bits last for exactly one update; only those updateGame has seen are cleared.
            flags &= ~seen;
            repaintNow();
            try {
                // Sleeps for what is left of the frame period, but never less than 5 ms: with
                // delay 50, a 20 ms frame sleeps 30 ms and a 60 ms frame sleeps 5 ms.
                if (this.delay > 0) {
                    Thread.sleep(Math.max(5, this.delay - (System.currentTimeMillis() - cur)));
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Per-frame hook that receives the elapsed milliseconds; empty here.
     */
    public void updateGame(long delay) {
    }
    Displayable current;
    boolean canvasShown;

    /**
     * Records the displayable and whether it is this canvas, which hideNotify checks before it
     * treats a hide as a pause; showScreen calls display.setCurrent directly and so bypasses this
     * record.
     */
    public void setCurrent(Displayable d) {
        Display display = Display.getDisplay(midlet);
        current = d;
        canvasShown = d == this;
        if (display != null) {
            display.setCurrent(d);
        }
    }

    /**
     * Every transition first stops both threads and clears the key bits and stopThread, so no loop
     * and no stale key press carries over. state is assigned only after the switch, so code inside
     * it still sees the old state. State 1 differs from 8 only by swapping playCommand for
     * menuCommand before falling through; states 3 to 6 show high scores, help, credits and
     * options.
     */
    public void setState(int s) {
        nextState = state;
        stopGame();
        flags = 0;
        heldKeys = 0;
        stopThread = false;
        switch (s) {
            case 1:
                if (playCommand != null) {
                    removeCommand(playCommand);
                    addCommand(menuCommand);
                }
                // falls through
            case 8:
                splashImage = null;
                pause();
                showStartScreen();
                break;

            // The first entry builds the game, through initGame or, when locked, through start.
            // nextState 8 makes restore return to the start screen, and a new thread runs
            // runGameLoop.
            case 2:
                if (!resumeGame) {
                    if (!locked()) {
                        initGame();
                    } else {
                        start();
                    }
                }
                nextState = 8;
                showGame();
                resumeGame = true;
                thread = new Thread(this);
                thread.start();
                break;

            case 3:
                showHighScores();
                break;

            case 4:
                showHelpForm();
                break;

            case 5:
                showCreditsForm();
                break;
            case 6:
                showMenu();
                break;
            // Shows the canvas and starts the splash loader.
            case 7:
                setCurrent(this);
                loader = new Thread(this);
                loader.start();
                break;
        }
        this.state = s;
    }

    public void start() {
    }

    public void keyPressed(long pressed) {
        handleKeys(pressed);
    }

    public void keyReleased(long released) {
    }

    /**
     * On the splash, a key press counts only once loading is done; during play, bit 0x4000 or
     * 0x2000 leaves to state 8.
     */
    public void handleKeys(long pressed) {
        if (state == 7) {
            if (loadDone) {
                setState(1);
            }
        } else if (state == 2) {
            if ((pressed & 0x4000L) > 0 || (pressed & 0x2000L) > 0) {
                setState(8);
            }
        }
    }

    /**
     * Collects every slot that holds keyCode, so a code listed twice gets both bits: KEY_NUM5
     * gives 32 | 0x100000 = 0x100020, and KEY_STAR gives 0x400 | 0x400000. An unknown code gives
     * 0, while code 0 maps to 0x1000 through slot 12.
     */
    int mapKey(int keyCode) {
        int f = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keyCode == keys[i]) {
                f |= POWERS_OF_TWO[i];
            }
        }
        for (int i = 0; i < keyFlags.length; i++) {
            if (keyCode == keys[i]) {
                f |= keyFlags[i];
            }
        }
        return f;
    }

    /**
     * System key callback: the mapped bits go into both flags and heldKeys, and the long overload
     * runs only for mapped keys.
     */
    public void keyPressed(int keyCode) {
        int action = mapKey(keyCode);
        flags |= action;
        heldKeys |= action;
        if (action != 0) {
            keyPressed((long) action);
        }
    }

    /**
     * Clears the bits only from heldKeys; press bits in flags stay until the game loop has seen
     * them.
     */
    public void keyReleased(int keyCode) {
        int action = mapKey(keyCode);
        heldKeys &= ~action;
        if (action != 0) {
            keyReleased((long) action);
        }
    }

    public void keyRepeated(int paramInt) {
    }

    /**
     * Returns to nextState, the state before the last change or the value a case of setState
     * chose.
     */
    public void restore() {
        setState(nextState);
    }

    /**
     * Stops threads only by dropping references; each loop compares Thread.currentThread() with
     * these fields and exits at its next check.
     */
    public void stopGame() {
        thread = null;
        loader = null;
    }

    /**
     * A splash hidden in state 7 restarts the loader and clears pauseState. A game hidden in state
     * 2 gets a new game thread, and pauseState stays 2 so runGameLoop can decide whether to
     * resume.
     */
    public void showNotify() {
        if (pauseState == 7) {
            loader = new Thread(this);
            loader.start();
            pauseState = -1;
        } else if (pauseState == 2) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Acts only when setCurrent last put this canvas on screen; it then stops the threads and
     * records the state for showNotify.
     */
    public void hideNotify() {
        if (canvasShown) {
            stopGame();
            pauseState = state;
            canvasShown = false;
        }
    }

    /**
     * Runs loadGame, then sets up five audio player slots, volume 1, and a limit of 32000 that
     * closePlayer compares heapLimit against.
     */
    public void initGame(Game m) throws IOException {
        loadGame(m);
        this.midlet = m;
        setPlayers(5);
        volume = 1;
        loaded = true;
        maxHeapLimit = 32000;
    }

    /**
     * Stops each player in the first idSlots slots, ignoring a MediaException from one so the rest
     * still stop.
     */
    public void stopAllPlayers(int state) {
        for (int i = 0; i < idSlots; i++) {
            if (player[i] != null) {
                try {
                    player[i].stop();
                } catch (MediaException e) {
                }
            }
        }
    }
    /**
     * Paired by index with AUDIO_TYPES, so "mid" goes with "audio/midi".
     */
    static final String AUDIO_EXTENSIONS[] = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String AUDIO_TYPES[] = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3",};

    /**
     * On any event that ends playback, it finds the slot by player identity and, if the slot is
     * marked active, clears the mark before releasing it, so a later end event for the same player
     * is ignored.
     */
    public void playerUpdate(Player pl, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)
                || event.equals(PlayerListener.STOPPED)
                || event.equals(PlayerListener.DEVICE_UNAVAILABLE)
                || event.equals(PlayerListener.CLOSED)) {
            int i = 0;
            for (; i < idSlots && player[i] != pl; ++i);
            if (i < idSlots && playerState[i]) {
                playerState[i] = false;
                releasePlayerByKey(playerKeys[i]);
            }
        }
    }

    /**
     * Looks up a slot by its key, closes the slot's player and clears its input and key. idSlots
     * shrinks by one only when the freed slot is the last one, so freeing slot 1 of 3 leaves
     * idSlots at 3.
     */
    public void releasePlayerByKey(int id) {
        int i = findPlayerIndex(id);
        if (i != -1) {
            try {
                closePlayer(i, false);
                input[i] = null;
                playerKeys[i] = 0;
                if (i == idSlots - 1) {
                    --idSlots;
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Parallel per-slot arrays in which index i always describes the same player; idMax is the
     * capacity, and idSlots counts the slots in use from the front.
     */
    Player player[];
    InputStream input[];
    int timeout[];
    short playerKeys[], playerVolumes[];
    boolean playerState[];
    int idMax;
    int idSlots;
    public int volume;
    public int playing;
    public int maxHeapLimit;
    public int heapLimit;
    boolean loaded;

    /**
     * Replaces the slot arrays with arrays of size max and copies the first idSlots entries of
     * each, so existing players keep their slots; max must be at least idSlots.
     */
    private void setPlayers(int max) {
        Player op[] = player;
        boolean os[] = playerState;
        short oh[] = playerKeys;
        short ov[] = playerVolumes;
        InputStream oi[] = input;
        int ot[] = timeout;

        player = new Player[max];
        playerKeys = new short[max];
        playerState = new boolean[max];
        playerVolumes = new short[max];
        input = new InputStream[max];
        timeout = new int[max];
        if (op != null) {
            System.arraycopy(op, 0, player, 0, idSlots);
            System.arraycopy(os, 0, playerState, 0, idSlots);
            System.arraycopy(oh, 0, playerKeys, 0, idSlots);
            System.arraycopy(ov, 0, playerVolumes, 0, idSlots);
            System.arraycopy(oi, 0, input, 0, idSlots);
            System.arraycopy(ot, 0, timeout, 0, idSlots);
        }
        idMax = max;
    }

    /**
     * Linear search over the slots in use; returns -1 when no slot has the key.
     */
    private int findPlayerIndex(int index) {
        int i = 0;
        for (; i < idSlots && playerKeys[i] != index; ++i);
        return (i >= idSlots) ? (-1) : i;
    }

    // keep: only stop and deallocate instead of closing the player
    private void closePlayer(int i, boolean keep) {
        // playing counts started or prefetched players, so it is lowered while the player is still
        // in one of those states.
        int state = player[i].getState();
        if (state == Player.STARTED || state == Player.PREFETCHED) {
            --playing;
        }
        // Above maxHeapLimit the player is closed even when keep is true, and its stream is
        // rewound so the available bytes can be taken off heapLimit before the stream is dropped:
        // heapLimit 40000 with 9000 bytes available leaves 31000.
        if (heapLimit > maxHeapLimit) {
            keep = false;
        }
        if (keep) {
            try {
                player[i].stop();
                player[i].deallocate();
            } catch (Exception e) {
            }
        } else {
            player[i].close();
            player[i] = null;
        }
        if (heapLimit > maxHeapLimit) {
            try {
                input[i].reset();
                heapLimit -= input[i].available();
                input[i] = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * setup calls this before it assigns display and app, so nothing reached from here may use
     * those two fields.
     */
    public void init(Game game) throws IOException {
        loadResources(game);
    }

    public void setup(Game game) throws IOException {
        init(game);
        display = Display.getDisplay(game);
        this.app = game;
    }

    /**
     * Runs on the loader thread; loadScreens catches every Throwable, so this returns normally
     * even when loading stops early.
     */
    public void loadAll() throws IOException {
        loadScreens();
    }

    /**
     * The level that updateLogic passes to the midlet; 0 here.
     */
    public int getLevel() {
        return 0;
    }
    String aboutTitle;
    String gameTitle;
    String helpTitle;
    String creditsTitle;
    String scoreTitle;
    String optionsTitle;
    String menuTitle;
    public Command okCommand;
    public Command exitCommand;
    public Command backCommand;
    public Command emptyCommand;

    /**
     * initGame must come first, because it sets midlet, which createCommands and createAboutForm
     * read. The menu images come from resources 6 to 12, and a missing one leaves a null entry.
     */
    public void loadResources(Game game) throws IOException {
        initGame(game);
        createCommands();
        gameTitle = game.getString(0);
        helpTitle = game.getString(2);
        optionsTitle = game.getString(19);
        scoreTitle = game.getString(1);
        menuTitle = game.getString(9);
        aboutTitle = game.getString(40);
        createAboutForm();
        menuImages = new Image[7];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = loadImageOrNull(6 + i);
        }
        showHelp(game.getString(200));
        creditsTitle = game.getString(10);
        creditsForm = new Form(game.getString(10));
        creditsForm.append(game.getString(42) + " 1.0.11\n(2004/08/06 16:03h)");
        creditsForm.setCommandListener(this);
        creditsForm.addCommand(okCommand);
    }

    public void createAboutForm() {
        aboutForm = new Form(midlet.getString(40));
        aboutForm.append(midlet.getString(41));
        aboutForm.addCommand(exitCommand);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
    }

    /**
     * exitCommand and okCommand share label string 35 but differ in type, OK and BACK.
     */
    public void createCommands() {
        exitCommand = new Command(midlet.getString(35), Command.OK, 0);
        backCommand = new Command(midlet.getString(12), Command.BACK, 0);
        okCommand = new Command(midlet.getString(35), Command.BACK, 0);
        emptyCommand = new Command("", Command.BACK, 0);
    }

    /**
     * Turns any load failure into null, so one missing image does not stop the loading of
     * resources.
     */
    Image loadImageOrNull(int rid) {
        try {
            return loadImage(rid);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds the help form without showing it; showHelpForm shows it later.
     */
    public void showHelp(String help) {
        helpForm = new Form(midlet.getString(2));
        helpForm.append(help);
        helpForm.setCommandListener(this);
        helpForm.addCommand(okCommand);
    }

    Form creditsForm, helpForm, aboutForm;
    List menu;
    Image[] menuImages;
    Thread valThread;
    int reqId;
    /**
     * Id of the screen last set by showScreen, whose low four bits pick the case in commandAction;
     * previousScreen holds the id from before the last showScreen call.
     */
    int screen;
    int previousScreen = 2;
    Display display;
    Game app;
    /**
     * Loaded by loadScreens on the loader thread and replaced by resetProfile; showStartScreen and
     * the name and status screens read its userName.
     */
    WorkoutStore profile;
    StudyController studyController;
    ScreenController screenController;
    SettingsMenu settingsMenu;
    Displayable mainMenu;
    Displayable aboutScreen;
    Displayable blankScreen;
    private Displayable exitScreen;
    Form nameForm;
    Command selectCommand;
    Command confirmCommand;
    Command backKeyCommand;
    Command quitCommand;
    Command aboutCommand;
    TextField tfName;
    int selectedIndex = 0;

    /**
     * valThread performs a single setState(reqId); every other thread goes to threadLoop.
     */
    public void run() {
        if (Thread.currentThread() == valThread) {
            setState(reqId);
        } else {
            threadLoop();
        }
    }

    /**
     * Lists the midlet's first highScoreCount entries, one per line, as rank, name and score, for
     * example "1. name 500".
     */
    public void showHighScores() {
        Form form = new Form(midlet.getString(1));
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < midlet.highScoreCount; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(midlet.highScoreNames[i]);
            buffer.append(" ");
            buffer.append(midlet.highScores[i]);
            buffer.append("\n");
        }
        form.append(buffer.toString());
        form.addCommand(okCommand);
        form.setCommandListener(this);
        setCurrent(form);
    }

    public void showGame() {
        setCurrent(this);
    }

    public void showHelpForm() {
        setCurrent(helpForm);
    }

    public void showCreditsForm() {
        setCurrent(creditsForm);
    }

    /**
     * Rows are appended in option-index order and absent switches are skipped, so with light
     * absent row i is option i. applyOptions then gives each row its on or off image before the
     * list appears.
     */
    public void showMenu() {
        menu = new List(midlet.getString(19), List.IMPLICIT);
        if (soundIndex != -1) {
            menu.append(midlet.getString(3), null);
        }
        if (vibrateIndex != -1) {
            menu.append(midlet.getString(4), null);
        }
        if (musicIndex != -1) {
            menu.append(midlet.getString(5), null);
        }
        if (lightIndex != -1) {
            menu.append(midlet.getString(6), null);
        }
        if (optionNames != null) {
            for (int i = 0; i < optionNames.length; i++) {
                menu.append(optionNames[i], null);
            }
        }
        menu.setCommandListener(this);
        menu.addCommand(okCommand);
        applyOptions(optionValues);
        setCurrent(menu);
    }

    /**
     * Uses id as the menu row as well, which depends on showMenu's order; menuImages[6] marks on
     * and menuImages[5] marks off.
     */
    public void setOptionAndRefresh(int id, boolean status) {
        setOption(id, status);
        if (menu != null) {
            String str = menu.getString(id);
            menu.set(id, str, status ? menuImages[6] : menuImages[5]);
        }
    }

    /**
     * Clears the stored profile, loads a new one and rebuilds everything that held the old one.
     * tfName is recreated so the name form gets a new field with string 360 as its text, and then
     * the name screen opens.
     */
    public void resetProfile() {
        profile.reset();
        profile = new WorkoutStore(app);
        profile.load();
        screenController = new ScreenController(app, display, profile, this);
        studyController.setSession(profile);
        studyController.screenController = screenController;
        settingsMenu = new SettingsMenu(app, display, profile);
        tfName = new TextField(app.getString(302), app.getString(360), 100, TextField.ANY);
        showScreen(1);
    }

    /**
     * Builds the profile and the screens while reporting 1, 30, 50, 90 and 100 percent, then 0 so
     * paintLoading stops drawing the bar. Any Throwable ends the work without a report, leaving
     * the screens not yet built null.
     */
    public void loadScreens() throws IOException {
        try {
            setLoadProgress(1);
            profile = new WorkoutStore(app);
            profile.load();
            setLoadProgress(30);
            app.userProfile = profile;
            screenController = new ScreenController(app, display, profile, this);
            studyController = new StudyController(app, display, screenController, profile);
            settingsMenu = new SettingsMenu(app, display, profile);
            // Both use label string 306 and differ only in their center-key icon; commandAction
            // tells them apart by identity.
            selectCommand = new com.siemens.mp.lcdui.Command(app.getString(306), Command.OK, 0, Resource.getCenterKeyIcon(5));
            confirmCommand = new com.siemens.mp.lcdui.Command(app.getString(306), Command.OK, 0, Resource.getCenterKeyIcon(1));
            quitCommand = new Command(app.getString(309), Command.EXIT, 2);
            aboutCommand = new Command(app.getString(316), Command.HELP, 1);
            backKeyCommand = new Command("", Command.BACK, 0);
            tfName = new TextField(app.getString(302), app.getString(360), 100, TextField.ANY);
            System.gc();
            setLoadProgress(50);
            studyController.start();
            setLoadProgress(90);
            mainMenu = createMainMenu();
            aboutScreen = createAboutScreen();
            blankScreen = new Form("");
            ((Form) blankScreen).append("");
            exitScreen = createExitForm();
            System.gc();
            setLoadProgress(100);
            setLoadProgress(0);
        } catch (Throwable e) {
        }
    }

    public boolean locked() {
        return false;
    }

    // The low four bits of a screen id select the screen
    public void showScreen(int next) {
        // previousScreen is overwritten on every call, including cases 3 to 8, which leave screen
        // as it is.
        previousScreen = screen;
        switch (next & 0xf) {
            case 1: {
                screen = next;
                // tfName can belong to one form only, so the last name form lets go of it
                if (nameForm != null) {
                    nameForm.deleteAll();
                }
                nameForm = new Form(app.getString(201));
                nameForm.setCommandListener(this);
                nameForm.addCommand(confirmCommand);
                nameForm.append(new StringItem("", app.getString(300)
                        + (profile.userName != null ? ", " + profile.userName : "")
                        + " - " + app.getString(301)));
                // The text field is offered only while no name is stored; a stored name is shown
                // in the greeting instead.
                if (null == profile.userName) {
                    nameForm.append(tfName);
                }
                nameForm.append(app.getString(2000));
                display.setCurrent(nameForm);
                break;
            }
            case 2:
                screen = next;
                display.setCurrent(createStatusForm());
                break;
            case 3:
                studyController.onEvent(this, 0);
                break;
            case 4:
                studyController.onEvent(this, 1);
                break;
            case 5:
                studyController.onEvent(this, 2);
                break;
            case 6:
                settingsMenu.open(this);
                break;
            case 8:
                screenController.open(this, 0);
                break;
            case 9:
                // Both commands are removed first, so repeated visits never stack them; coming
                // from the main menu (screen 10) the about screen offers selectCommand, otherwise
                // confirmCommand.
                aboutScreen.removeCommand(selectCommand);
                aboutScreen.removeCommand(confirmCommand);
                if (screen == 10) {
                    aboutScreen.addCommand(selectCommand);
                } else {
                    aboutScreen.addCommand(confirmCommand);
                }
                screen = next;
                display.setCurrent(aboutScreen);
                break;
            case 10:
                screen = next;
                display.setCurrent(mainMenu);
                break;
            default:
                break;
        }
    }

    /**
     * Runs under the same lock as paintLoading. On the exit screen, any command other than select
     * or confirm returns to the main menu, while either of those two detaches the screen, shows a
     * blank form and destroys the app. Commands are then dispatched on the low four bits of
     * screen.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        if (displayable == exitScreen) {
            if (command != selectCommand && command != confirmCommand) {
                showScreen(10);
                return;
            } else {
                exitScreen.removeCommand(selectCommand);
                exitScreen.removeCommand(confirmCommand);
                exitScreen.setCommandListener(null);
                display.setCurrent(blankScreen);
                app.destroyApp(true);
            }
        }
        switch (screen & 0xf) {
            case 1:
                if (command == confirmCommand) {
                    // An empty or null entry clears userName and reopens the name form; a real
                    // name is saved, and the status screen follows.
                    int invalid = 0;
                    profile.userName = tfName.getString();
                    if (profile.userName != null && !profile.userName.equals("")) {
                        profile.requestSave();
                    } else {
                        profile.userName = null;
                        invalid |= 1;
                    }
                    showScreen(invalid != 0 ? 1 : 2);
                }
                break;
            case 2:
                if (command == aboutCommand) {
                    showScreen(9);
                } else if (command == quitCommand) {
                    display.setCurrent(exitScreen);
                } else if (command == selectCommand) {
                    showScreen(10);
                } else if (command == backKeyCommand) {
                    display.setCurrent(exitScreen);
                }
                break;
            case 9:
                // Any of the three leaves the about screen for the screen shown before it, the
                // main menu or the status screen.
                if (command == backKeyCommand || command == selectCommand || command == confirmCommand) {
                    showScreen(previousScreen);
                }
                break;
            case 10:
                if (command == backKeyCommand) {
                    showScreen(2);
                    break;
                }
                // Rows follow createMainMenu's order: rows 0 to 4 open screens 3, 4, 5, 6 and 8,
                // row 5 opens the about screen and row 6 opens the exit screen.
                if (command == List.SELECT_COMMAND) {
                    selectedIndex = ((List) displayable).getSelectedIndex();
                    switch (selectedIndex) {
                        case 0:
                            showScreen(3);
                            break;
                        case 1:
                            showScreen(4);
                            break;
                        case 2:
                            showScreen(5);
                            break;
                        case 3:
                            showScreen(6);
                            break;
                        case 4:
                            showScreen(8);
                            break;
                        case 5:
                            showScreen(9);
                            break;
                        case 6:
                            display.setCurrent(exitScreen);
                            break;
                        case 7:
                            studyController.onEvent(this, 3);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the status text from the profile: a greeting, the time left today, the count and
     * names of trained days, and the weekly count.
     */
    private Displayable createStatusForm() {
        Form form = new Form(app.getString(201));
        form.setCommandListener(this);
        short[] days = profile.getTrainedDays();
        StringBuffer buffer = new StringBuffer();
        buffer.append(app.getString(300));
        buffer.append(", ");
        buffer.append(profile.userName);
        buffer.append(" - ");
        buffer.append(app.getString(301));
        buffer.append('\n');
        // Time left is shown only when today's session has started. dailyMinutes is in minutes; for
        // example, 30 minutes with 600000 ms used leaves 1200000 ms.
        if (profile.leftDate == DateUtil.today() && profile.elapsedToday > 0L) {
            buffer.append(app.getString(474));
            buffer.append(' ');
            buffer.append(DateUtil.formatTime(profile.dailyMinutes * 60 * 1000 - profile.elapsedToday));
            buffer.append(' ');
            buffer.append(app.getString(475));
            buffer.append(' ');
        }
        buffer.append(app.getString(460));
        buffer.append(' ');
        buffer.append(days.length);
        buffer.append(' ');
        // String 459 is used for exactly one day, and 461 for any other count, including 0.
        if (days.length == 1) {
            buffer.append(app.getString(459));
        } else {
            buffer.append(app.getString(461));
        }
        // A colon introduces the list of days; with no days the sentence ends with a period.
        if (days.length > 0) {
            buffer.append(':');
        } else {
            buffer.append('.');
        }
        buffer.append('\n');
        if (days.length > 0) {
            String str = app.getString(462);
            if (str != null) {
                buffer.append(str);
            }
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so other days use
            // strings 464 to 470 and today uses 463.
            short today = DateUtil.today();
            for (int i = 0; i < days.length; i++) {
                // Today gets its own text, other days the name of their weekday
                buffer.append(app.getString(463 + (days[i] == today ? 0 : DateUtil.toCalendar(days[i]).get(Calendar.DAY_OF_WEEK))));
                // Earlier days are separated by commas and the last two are joined by string 471:
                // with three days the separators are ", ", then " " + string 471 + " ", then a
                // final period.
                if (i < days.length - 2) {
                    buffer.append(", ");
                } else if (i == days.length - 2) {
                    buffer.append(' ');
                    buffer.append(app.getString(471));
                    buffer.append(' ');
                } else {
                    buffer.append('.');
                }
            }
            buffer.append('\n');
        }
        // A weeklyCount of -1 means no weekly line is added.
        if (profile.weeklyCount != -1) {
            buffer.append(app.getString(303));
            buffer.append(' ');
            buffer.append(profile.weeklyCount);
            buffer.append(' ');
            buffer.append(app.getString(304));
        }
        form.append(buffer.toString());
        form.addCommand(selectCommand);
        form.addCommand(aboutCommand);
        form.addCommand(quitCommand);
        return form;
    }

    /**
     * Confirming closes the application in commandAction; the back command returns to the main
     * menu.
     */
    public Displayable createExitForm() {
        Form form = new Form(midlet.getString(309));
        form.append(midlet.getString(41));
        form.addCommand(confirmCommand);
        form.addCommand(backKeyCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * showScreen(9) swaps this screen's select or confirm command depending on where the user came
     * from; backKeyCommand returns to the previous screen.
     */
    private Displayable createAboutScreen() {
        Form form = new Form(app.getString(316));
        form.setCommandListener(this);
        form.append(new StringItem("", app.getString(200) + "\n"));
        form.append(new StringItem("",
                "(c) 2004\nExample Studio\nwww.studio.example\nVersion:\n 1.0.11\n(2004/08/06 16:03h)"));
        form.append(new StringItem("", app.getString(2000)));
        form.addCommand(selectCommand);
        form.addCommand(backKeyCommand);
        return form;
    }

    /**
     * The seven rows must stay in the order that commandAction's case 10 expects; the list opens
     * on the row in selectedIndex.
     */
    private Displayable createMainMenu() {
        List list = new List(app.getString(201), List.IMPLICIT);
        list.setCommandListener(this);
        list.append(app.getString(310), null);
        list.append(app.getString(311), null);
        list.append(app.getString(312), null);
        list.append(app.getString(313), null);
        list.append(app.getString(315), null);
        list.append(app.getString(316), null);
        list.append(app.getString(309), null);
        list.setSelectedIndex(selectedIndex, true);
        list.addCommand(backKeyCommand);
        return list;
    }

    /**
     * A profile without a name goes to name entry first; otherwise the status screen is shown.
     */
    public void showStartScreen() {
        if (null == profile.userName) {
            showScreen(1);
        } else {
            showScreen(2);
        }
    }

    /**
     * Shows the current screen again by its id; the name and status forms are built anew, so they
     * reflect the current profile.
     */
    public void redrawScreen() {
        showScreen(screen);
    }

    /**
     * Hook that setState calls before showing the start screen; empty here.
     */
    public void pause() {
    }

    /**
     * Hook that builds a new game when state 2 is first entered and locked() is false; empty here.
     */
    public void initGame() {
    }

    /**
     * Builds all resources and forms during construction; the loader thread starts only when state
     * 7 is entered.
     */
    public GameCanvas(Game game) throws IOException {
        setup(game);
    }
}
