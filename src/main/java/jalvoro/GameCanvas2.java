/*
 * Runs a full-screen MIDP game canvas with its own loop thread and draws a 128x116 view centred on
 * the screen. start() must run first: it measures the screen, creates the Hero in gameState,
 * builds the shared static scene, tile map, dialog and enemy sprites through initResources(), and
 * launches the thread. Each tick of run() advances the level transition and the ending-text
 * scroll, then updates dialog, map, scene, hero and sprites unless paused, and repaints. paint()
 * layers either the level or the transition grid, then the ending text, the menu overlay and the
 * hint, and draws the black borders last. Key handlers change the same shared state that the loop
 * reads.
 */
package jalvoro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas implements Runnable {
    /**
     * run() loops only while the running thread is this one, so setting it to null ends the loop
     * after the current frame.
     */
    Thread gameThread;
    /**
     * Set by the menu, hideNotify() and showNotify(). While true, run() skips all updates but
     * still repaints.
     */
    static boolean paused;
    public static int frameDelay = 100;   // ms between frames; smaller is faster

    /**
     * Number of rows in the current level's enemy data and the length of sprites. Every sprite
     * loop is bounded by it.
     */
    static int objectCount;
    static GameScene world;
    static DialogScreen dialog;

    static  Enemy[] sprites;
    static Hero gameState;

    static  TileMap tileMap;

    /**
     * The screen size is read in start(), once full-screen mode is set.
     */
    private int screenWidth;
    private int screenHeight;

    private final int viewWidth = 128;
    private final int viewHeight = 116;

    /**
     * start() centres the 128x116 view on screen. For example, a 176x208 screen gives offsets 24
     * and 46.
     */
    public int offsetX;
    public int offsetY;

    public static boolean menuOpen = false;

    /**
     * Cell size and shift used by drawGrid(). updateTransition() shrinks both by 2 per frame.
     */
    private static int gridSize;
    private static int gridOffset;

    String scrollText = 
        "                " +
        "\u7ecf\u8fc7\u6570\u65e5\u7684\u6253\u6597," +
        "\u6012\u706b\u51b2\u5929\u7684\u5b59\u609f\u7a7a\u7ec8\u4e8e\u6210\u529f\u7684\u6740\u51fa\u706b\u7130\u5c71." +
        "\u4f46\u662f,\u72e1\u733e\u7684\u725b\u9b54\u738b\u65e9\u5df2\u548c\u624b\u4e0b\u5e26\u7740\u5510\u4e09\u85cf\u4ece\u706b\u7130\u5c71\u7684\u5bc6\u9053\u9003\u4e4b\u592d\u592d." +
        "\u6ca1\u8fc7\u591a\u4e45,\u609f\u7a7a\u53d1\u73b0\u725b\u9b54\u738b\u7b49\u5996\u5b7d\u9003\u751f\u7684\u5bc6\u9053," +
        "\u6beb\u4e0d\u8fdf\u7591\u7684\u8ffd\u4e86\u4e0a\u53bb.\u6b64\u65f6,\u725b\u9b54\u738b\u65e9\u5df2\u5728\u4e0b\u4e00\u4e2a\u8981\u585e \u201c\u50f5\u5c38\u8c37\u201d,\u8bbe\u4e0b\u91cd\u91cd\u57cb\u4f0f." +
        "\u609f\u7a7a\u662f\u5426\u80fd\u6551\u51fa\u5e08\u5085\u5462\uff1f\u8bf7\u5173\u6ce8\u964d\u5996\u8bb02\u201c\u5927\u95f9\u50f5\u5c38\u8c37\u201d.";

    /**
     * Only the scene and the sprites are dropped. tileMap and dialog are kept.
     */
    public static void release() {
        // Release buffered background
        world = null;
        
        // Drop all sprites
        for (int i = 0; i < objectCount; i++)
            sprites[i] = null;

        // Invoke GC
        System.gc();
    }

    /**
     * This rebuilds the scene and enemies and resets the scroll counters, but keeps tileMap and dialog.
     * gameState must already be set.
     */
    public static void initLevel() {
        gridSize = 42;
        gridOffset = 44;

        scrollY = 0;
        frameCounter = 0;
        scrollTimer = 0;

        world = new GameScene();

        // Each row of the level's enemy data supplies three values to one Enemy, so the row count
        // sets the sprite count.
        objectCount = EnemyBase.levelData[gameState.level].length;
        sprites = new Enemy[objectCount];

        for (int i = 0; i < objectCount; i++)
            sprites[i] = new Enemy(
                EnemyBase.levelData[gameState.level][i][0],
                EnemyBase.levelData[gameState.level][i][1],
                EnemyBase.levelData[gameState.level][i][2]
            );

        // Runs only after the new sprites exist, so the scene resets against the current level.
        world.resetState();
    }

    /**
     * Unlike initLevel, this also builds tileMap and dialog and activates all pickups, but it does not
     * reset the scroll counters.
     */
    public static void initResources() {
        gridSize = 42;
        gridOffset = 44;

        world = new GameScene();
        world.activateAllPickups();

        tileMap = new TileMap();
        // Reads gameState.level, so gameState must already be set.
        tileMap.loadTileSet(gameState.level);

        dialog = new DialogScreen();
        dialog.reset();

        objectCount = EnemyBase.levelData[gameState.level].length;
        sprites = new Enemy[objectCount];

        for (int i = 0; i < objectCount; i++)
            sprites[i] = new Enemy(
                EnemyBase.levelData[gameState.level][i][0],
                EnemyBase.levelData[gameState.level][i][1],
                EnemyBase.levelData[gameState.level][i][2]
            );
    }

    // Draws the four dark borders that surround the 128x116 game view.
    // offsetX/offsetY define where the game view starts on screen;
    // anything outside it is filled with black to create the window effect.
    private void drawBorders(Graphics g) {
        // Called after paint() has translated to the view origin, so the negative coordinates
        // reach the screen edges. On a 176x208 screen (offsets 24, 46), the top band covers screen
        // rows 0 to 45. The bottom band starts at view y 116, which is screen y 162, and runs 46
        // rows to 208. The right band starts at screen x 152 and is 24 wide.
        g.setColor(0x000000);

        // Top border
        g.setClip(-offsetX, -offsetY, screenWidth, screenHeight);
        g.fillRect(-offsetX, -offsetY, screenWidth + offsetX, offsetY);

        // Left border
        g.fillRect(-offsetX, -offsetY, offsetX, screenHeight);

        // Bottom border
        g.setClip(-offsetX, viewHeight, screenWidth, screenHeight);
        g.fillRect(-offsetX, viewHeight, screenWidth + offsetX, offsetY);

        // Right border
        g.setClip(viewWidth, -offsetY, screenWidth, screenHeight);
        g.fillRect(viewWidth, -offsetY, offsetX, screenHeight);
    }

    protected void paint(Graphics g) {
        // From here on, all drawing uses view coordinates, with (0,0) at the view's top-left
        // corner.
        g.translate(offsetX, offsetY);

        // Paint background
        g.setColor(0x000000);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);

        // Render game
        if (!gameState.transitioning) {
            world.drawBackground(g);

            tileMap.drawTiles(
                tileMap.viewMinRow,
                tileMap.viewRows,
                tileMap.viewMinCol,
                tileMap.viewMaxCol,
                g
            );

            for (int i = 0; i < objectCount; i++) {
                sprites[i].render(g, sprites[i].state);
            }

            world.drawPickups(g);

            world.drawEnemies(g);

            gameState.render(g, gameState.animState);

            world.render(g);

            dialog.drawOpening(g, dialog.selectedSide);
        } else {
            drawGrid(g);
            drawBorders(g);
        }

        // Runs after either branch, so once the game is finished the ending screen covers whatever
        // was drawn.
        drawMessage(g);

        // Draw the pause-menu overlay on top of everything if the player opened it
        drawMenuOverlay(g);

        // Draw hint
        world.drawNextHint(g);

        // Drawn last so anything that spilled past the view edges is covered.
        drawBorders(g);
    }

    /**
     * Fills black, then a white 128x128 square, then black cells gridSize wide at 34/33 spacing.
     * Column 2 is skipped. Columns 3 and 4 shift left by gridOffset, and rows 3 to 5 shift up by
     * gridSize. At 42/44, the column x positions are 0, 34, 58 and 92, and row 3 sits at y 57.
     */
    private void drawGrid(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xffffff);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);

        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 6; row++) {

                g.setColor(0x000000);

                // These locals hide the offsetX/offsetY fields inside the loop.
                int offsetX = (col < 2) ? 0 : gridOffset;
                int offsetY = (row < 3) ? 0 : gridSize;

                if (col != 2) {
                    g.setClip(col * 34 - offsetX, row * 33 - offsetY, gridSize, gridSize);
                    g.fillRect(col * 34 - offsetX, row * 33 - offsetY, gridSize, gridSize);
                }
            }
        }
    }

    private static int scrollY;
    private static int frameCounter;
    private static int scrollTimer;

    /**
     * Runs every frame, even while paused. Because && short-circuits, scrollTimer only counts once
     * 150 frames have passed, the game is finished and scrollY is above -400. Resetting it to 0
     * makes every 5th counted frame move the text up 7 px, so 58 steps reach -406 and the scroll
     * stops.
     */
    private void updateScroll() {
        frameCounter++;

        if (frameCounter > 150 && gameState.finished
            && scrollY > -400 && ++scrollTimer % 5 == 0) {
            scrollY = scrollY - 7;
            scrollTimer = 0;
        }
    }

    /**
     * The text's vertical position includes scrollY, so updateScroll() and the UP/DOWN keys move
     * it.
     */
    private void drawMessage(Graphics g) {
        if (gameState.finished) {
            drawGrid(g);

            if (!gameState.transitioning) {
                g.setColor(0x000000);
                g.setClip(0, 0, 128, 128);
                g.fillRect(0, 0, 128, 128);

                Res.drawWrappedText(
                    4, 16,
                    viewWidth - 6,
                    viewHeight - 2,
                    7, 14 + scrollY,
                    0xffffff,
                    scrollText,
                    g
                );
            }
        }
    }

    // Draws the "Return to Main Menu?" overlay with Yes / No labels.
    // Only renders when menuOpen is true; otherwise does nothing.
    private void drawMenuOverlay(Graphics g) {
        if (!menuOpen) return;

        g.setClip(0, 0, 128, 128);

        // ---- Orange dialog border ----
        g.setColor(0xFF8A00);
        g.fillRoundRect(1, 47, 10, 10, 3, 3);   // top-left
        g.fillRoundRect(1, 73, 10, 10, 3, 3);   // bottom-left
        g.fillRoundRect(118, 47, 10, 10, 3, 3); // top-right
        g.fillRoundRect(118, 73, 10, 10, 3, 3); // bottom-right

        // ---- Cream inner border ----
        g.setColor(0xFFEFCD);
        g.fillRoundRect(2, 48, 8, 8, 3, 3);
        g.fillRoundRect(2, 74, 8, 8, 3, 3);
        g.fillRoundRect(119, 48, 8, 8, 3, 3);
        g.fillRoundRect(119, 74, 8, 8, 3, 3);

        // ---- dialog background ----
        g.setColor(0xFF8A00);
        g.fillRoundRect(3, 49, 123, 32, 5, 5);

        g.setColor(0xFFEFCD);
        g.fillRoundRect(4, 50, 121, 30, 5, 5);

        g.setColor(0xFFFFFF);
        // Four white stripes 4 px high, at y 52, 60, 68 and 76.
        for (int i = 0; i < 4; i++) g.fillRect(5, 52 + i * 2 * 4,  119, 4);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // ---- Message text ----
        g.setColor(0x000000);
        g.drawString(" \u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 64, 55, Graphics.HCENTER | Graphics.TOP);

        // ---- "Yes" button ----
        g.drawString("\u662f", 124, 84, Graphics.BOTTOM | Graphics.RIGHT);

        // ---- "No" button ----
        g.drawString("\u5426", 6, 84, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * In animState 5, paused is left unchanged; otherwise it follows the menu.
     */
    private void setMenuOpen(boolean isMenu) {
        menuOpen = isMenu;

        if (!(gameState.animState == 5)) paused = isMenu;
    }

    /**
     * Starting from 42/44, gridSize first drops below zero on the 22nd frame (42 - 44 = -2). The
     * grid is then reset to 21/22, the level's tiles are reloaded, and the frame delay drops to 50
     * ms.
     */
    private void updateTransition() {
        if (gameState.transitioning) {
            gridSize -= 2;
            gridOffset -= 2;

            if (gridSize < 0) {
                gridSize = 21;
                gridOffset = 22;

                tileMap.loadTileSet(gameState.level);
                gameState.transitioning = false;

                frameDelay = 50;
            }
        }
    }

    public void run() {
        while (Thread.currentThread() == gameThread) {

            // Both are called before the pause check, so the transition and the ending scroll
            // continue while paused.
            updateTransition();
            updateScroll();

            if (!paused) {
                dialog.updateOpening();
                tileMap.updateView();
                world.updateCamera();
                world.updateEnemies();
                world.animateEnemies();
                world.checkEnemyHits();
                gameState.runState(gameState.animState);
                gameState.updatePosition();
                gameState.tickHurt();
                gameState.tickCharge();
                gameState.tickSparkle();
                gameState.tickBlink();
                gameState.tickHit();
                // Each sprite receives its own index.
                for (int i = 0; i < objectCount; i++) sprites[i].update(i);
            }

            repaint();
            sleep(frameDelay);
        }
    }

    /**
     * Any exception from Thread.sleep is ignored, and the loop simply continues.
     */
    private void sleep(int sleep) {
        try { Thread.sleep(sleep); }
        catch (Exception e) {}
    }

    public void start() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        offsetX = (screenWidth  - viewWidth)  / 2;
        offsetY = (screenHeight - viewHeight) / 2;

        // Must come before initResources(), which reads gameState.level.
        gameState = new Hero();

        initResources();

        // Clears the menu flag and, unless animState is 5, sets paused to false.
        setMenuOpen(false);

        gameThread = new Thread(this);
        gameThread.start();
    }

    protected void hideNotify() {
        // Pause while the canvas is hidden
        paused = true;
    }

    /**
     * A canvas shown again stays paused if the menu is still open.
     */
    protected void showNotify() {
        if (!menuOpen) paused = false;
    }

    /**
     * Key codes are compared by absolute value against the Canvas and Res constants, so negative
     * codes match as well.
     */
    public void keyPressed(int key) {
        if (gameState.finished && !menuOpen) {
            // On the ending screen, each press scrolls 14 px, and the early return stops any other
            // handling of the key. DOWN is accepted while scrollY is above -208, so fifteen
            // presses from 0 end at -210.
            if (Math.abs(key) == Canvas.UP   && scrollY < 0) {
                scrollY = scrollY + 14;
                return;
            } else if (Math.abs(key) == Canvas.DOWN && scrollY > -208) {
                scrollY = scrollY - 14;
                return;
            }
        }

        // Restart level
        if (Math.abs(key) == Res.keySoftRight && gameState.animState == 5 && !gameState.finished && !menuOpen) {
            // Restarts the level with the existing tileMap and dialog, then unpauses.
            gameState.softReset();
            initLevel();

            paused = false;
        }

        // Open menu
        if (Math.abs(key) == Res.keySoftLeft && !menuOpen && !dialog.visible) {
            // keySoftLeft also advances the dialog, so opening the menu returns here. Closing it falls
            // through to the dialog handler.
            setMenuOpen(true);

            return;
        } else if (Math.abs(key) == Res.keySoftLeft && menuOpen) {
            setMenuOpen(false);
        }

        // Return to main menu
        if (Math.abs(key) == Res.keySoftRight && menuOpen) {
            // Flushes pending paints before the loop is stopped and the images are unloaded.
            serviceRepaints();
            ActMIDlet.mode = 0;
            gameThread = null;
            Res.unloadImages(ActMIDlet.gameImageCount);
            GameCanvas.started = 1;
            ActMIDlet.switchScreen(ActMIDlet.screenMenu);
        }

        // Advance dialog text
        if (Math.abs(key) == Res.keyFire || Math.abs(key) == Res.keySoftLeft) {
            if (dialog.visible) {
                if (dialog.isAllTextShown()) {
                    dialog.returning = true;
                } else if (dialog.lineDoneA) { // --- Reply A ---
                    // The ++ then %2 toggles selectedSide between 0 and 1; for example, 1 becomes
                    // 2, which gives 0.
                    dialog.pageIndex++;
                    if (dialog.pageIndex == 1) dialog.swayActive = true;

                    dialog.selectedSide = ++dialog.selectedSide % 2;
                    dialog.lineDoneA = false;
                } else if (dialog.lineDoneB) { // --- Reply B ---
                    dialog.dialogIndex++;

                    dialog.selectedSide = ++dialog.selectedSide % 2;
                    dialog.lineDoneB = false;
                }

                // Every press on a visible dialog restarts typing and clears the typed text,
                // including the press that sets returning.
                dialog.typingA = true;
                dialog.typingB = true;
                dialog.typedText = "";
            }
        }

        // Movement keys are ignored during transitions, pauses, animState 5 and open dialogs.
        if (gameState.transitioning || paused || gameState.animState == 5 || dialog.visible) return;

        // Move right or left.
        if (Math.abs(key) == Canvas.LEFT && !gameState.landed) {
            gameState.facing = -1;

            gameState.startWalk();
        }

        // The else-if chain below hangs off this RIGHT test, so UP/'2' and '3' are checked for any
        // key that is not RIGHT.
        if (Math.abs(key) == Canvas.RIGHT && !gameState.landed) {
            gameState.facing = 1;

            gameState.startWalk();
        }

        else if (key == '2' || Math.abs(key) == Canvas.UP) {
            // A jump can only start from animState 0 or 1.
            if (!(gameState.animState == 0) && !(gameState.animState == 1)) return;

            gameState.jumping = true;

            gameState.state = 1;

            gameState.animState = 3;
        }

        else if (key == '3' && !gameState.jumping && !gameState.landed) {
            gameState.animState = 2;
        }
    }

    /**
     * Besides the LEFT/RIGHT codes, '4' and '6' also count as direction releases.
     */
    public void keyReleased(int key) {
        if (Math.abs(key) == Canvas.LEFT || Math.abs(key) == Canvas.RIGHT
            || key == '4' || key == '6') {

            // Releasing a direction only stops the walk while animState is 1.
            if (gameState.animState == 1) {
                gameState.animState = 0;

                // Clearing drift along with the state stops any remaining horizontal movement.
                gameState.drift = 0;
            }
        }
    }
}
