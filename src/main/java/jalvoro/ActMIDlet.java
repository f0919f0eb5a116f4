/*
 * Sets up the MIDlet and switches between its screens. The constructor records the single
 * instance, sizes the image store for the menu set, loads the tile set for Hero.level and shows
 * the menu canvas. switchScreen is the shared entry for changing screens: it loads each screen's
 * images into Res and then makes that screen's canvas current, and the game switch first swaps Res
 * from the menu image count to the game one. startApp runs the launch-count trial check once per
 * process before calling startAppAfterTrial, and quit shuts down through the static instance.
 */
package jalvoro;

import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ActMIDlet extends MIDlet {
    /**
     * Static, so the trial check runs only on the first startApp of the process and not again when
     * the app resumes after pauseApp.
     */
    private static boolean isMasTrialStarted = false;
    // Singleton instance
    private static ActMIDlet midlet;

    static final int screenIdle = 0;
    static final int screenGame = 3;
    static final int screenMenu = 2;
    static final int screenLogo = 1;
    static int mode;

    public static boolean imagesLoaded;
    private boolean firstRun = true;
    /**
     * Created once with the class and reused on every switch to screenGame; only start() is called
     * on it again.
     */
    private static GameCanvas2 gameScreen = new GameCanvas2();

    /**
     * These counts are passed to Res.initImages and Res.unloadImages; loadGameImages makes 17
     * loadImage calls and loadMenuImages makes 8.
     */
    static int gameImageCount = 18;
    static int menuImageCount = 10;

    protected void startApp()
            throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            isMasTrialStarted = true;
            // When this reports expiry, startApp returns before startAppAfterTrial. The flag is
            // already set, so any later startApp skips the check and goes straight to
            // startAppAfterTrial.
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            TrialOnLaunches.aptxsCheckedExpiration();
        }
        startAppAfterTrial();
    }

    /**
     * Only screenMenu and screenGame do anything; screenIdle and screenLogo fall through to default
     * and leave the display unchanged.
     */
    static void switchScreen(int screenType) {
        switch (screenType) {
            case screenMenu:
                loadMenuImages();
                // A new menu canvas is built on each switch, unlike the game screen, which is
                // shared.
                GameCanvas canvas = new GameCanvas();
                canvas.start();
                Display.getDisplay(midlet).setCurrent(canvas);
                break;
            case screenGame:
                // The Res set is switched from menuImageCount to gameImageCount before the loads
                // below.
                Res.unloadImages(menuImageCount);
                Res.initImages(gameImageCount);
                loadGameImages();
                gameScreen.start();
                Display.getDisplay(midlet).setCurrent(gameScreen);
                break;
            default:
                break;
        }
    }

    public static void quit() {
        // midlet is null after this, so quit and switchScreen cannot be used again unless a new
        // instance is constructed.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void startAppAfterTrial() {
    }

    static void loadGameImages() {
        Res.loadImage(Res.tileImage, "/p0.png");
        Res.loadImage(Res.imgBackground, "/p1.png");
        Res.loadImage(Res.imgHeroIdle, "/p2.png");
        Res.loadImage(Res.imgHeroWalk, "/p3.png");
        Res.loadImage(Res.imgHeroAttack, "/p4.png");
        Res.loadImage(Res.imgHeroJump, "/p5.png");
        Res.loadImage(Res.imgHeroHurt, "/p6.png");
        Res.loadImage(Res.imgHitEffect, "/p7.png");
        Res.loadImage(Res.imgEnemy, "/p8.png");
        Res.loadImage(Res.imgEnemyAttack, "/p9.png");
        Res.loadImage(Res.imgEnemyHurt, "/p10.png");
        Res.loadImage(Res.imgPickupFlash, "/p11.png");
        Res.loadImage(Res.imgPickup, "/p12.png");
        Res.loadImage(Res.imgNextArrow, "/p13.png");
        Res.loadImage(Res.imgHud, "/p14.png");
        Res.loadImage(Res.imgHazard, "/p16.png");
        Res.loadImage(Res.imgSoftKeys, "/p17.png");
        // imagesLoaded is set to true only here; the constructor resets it to false.
        imagesLoaded = true;
    }

    static void loadMenuImages() {
        // /p13.png and /p17.png are also loaded into imgNextArrow and imgSoftKeys by
        // loadGameImages.
        Res.loadImage(Res.imgTitle, "/menuBg.png");
        Res.loadImage(Res.imgMenu, "/menuPlug.png");
        Res.loadImage(Res.imgArrow, "/p13.png");
        Res.loadImage(Res.imgBorder, "/menuPlug2.png");
        Res.loadImage(Res.imgLogoTop, "/logo1.png");
        Res.loadImage(Res.imgLogoBottom, "/logo2.png");
        Res.loadImage(Res.imgSplash, "/logo3.png");
        Res.loadImage(Res.imgMenuSoftKeys, "/p17.png");
    }

    static void handleGameScreen(GameCanvas canvas) {
    }

    /**
     * The MIDP lifecycle runs the constructor before startApp, so the menu canvas is made current
     * before the trial check runs.
     */
    public ActMIDlet() {
        midlet = this;
        imagesLoaded = false;
        // Res has to be sized for the menu set before switchScreen loads menu images into it.
        Res.initImages(menuImageCount);
        TileMap.loadTileSet(Hero.level);
        if (firstRun) {
            switchScreen(screenMenu);
            firstRun = false;
        }
    }
}
