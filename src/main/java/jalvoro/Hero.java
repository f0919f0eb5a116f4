/*
 * Runs a side-scroller's player character: a per-tick state machine, movement against the tile
 * map, pickups, level changes and sprite drawing. A caller passes a state id from 0 to 5 (idle,
 * walk, attack, jump, hurt, death) to runState each tick and the same id to render, while the step
 * methods change animState to move between states. The tick* methods advance the overlay effect
 * counters apart from runState, and updatePosition handles walls, map edges and level changes.
 * Most fields are static, so they are shared by every instance and reachable without one.
 */
package jalvoro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Hero {
    static Image deathImage;
    static Image deathPanel;
    /**
     * Indexes used here: 0 acts as hit points, refilled to 39 and capped there, with death at zero
     * or below; 4 is vertical speed, starting at -12 (upward); 5 is the gravity added to it each
     * jump tick; 6 is the sideways drift per jump tick; 3 is cleared by softReset.
     */
    static int[] physics = {39, 29, 10, 0, -12, 2, 3};
    /**
     * Attack frame counts indexed by comboIndex; stepAttack ends the attack one frame before the
     * count.
     */
    int[] frameCounts = {3, 6, 11};
    static int[] toggles = {0, 1};
    /**
     * One entry per level 0 to 2; a 1 lets the hero leave the right edge for the next level, and
     * on level 2 it is needed for the finish in checkFinish.
     */
    static int[] stageUnlocked = new int[3];
    /**
     * State ids as runState and render dispatch them: 0 idle, 1 walk, 2 attack, 3 jump, 4 hurt, 5
     * death.
     */
    static int animState;
    static int posX;
    static int posY;
    static int idleFrame;
    static int walkFrame;
    static int attackFrame;
    static int stateFrame;
    int hurtFrame;
    int deathFrame;
    /**
     * 1 moves toward larger x and -1 toward smaller, since positions change by facing times a
     * step.
     */
    static int facing;
    /**
     * Jump phase used by updateJump: 1 rising, 2 falling, 3 landing.
     */
    static int state;
    int drift;
    int drawX;
    int drawY;
    static boolean showEffect;
    int effectFrame;
    int comboIndex;
    boolean landed;
    boolean hitFlash;
    boolean jumping;
    int chargeFrame;
    static int phase;
    static int activeIndex;
    static int mode;
    /**
     * -1 means no pickup flash frame yet.
     */
    int starFrame;
    static boolean attacking;
    static int level;
    static boolean sparkle;
    int sparkFrame;
    /**
     * While true, render draws nothing at all, which makes the hero flicker during a blink.
     */
    static boolean blink;
    static boolean blinking;
    int blinkTimer;
    /**
     * When true, resetState places the hero at the right end of the map facing left.
     */
    public static boolean reversed = false;
    /**
     * Blocks a second level change in updatePosition; only softReset clears it.
     */
    public static boolean transitioning;
    public static boolean ready;
    public static int defeatCount;
    public static boolean finished;
    /**
     * Counts hurt ticks; stepHurt ends the hurt state on each even count.
     */
    private int toggleCounter;
    /**
     * Each row is {frame width, frame height, image slot, y offset, x offset facing left, x offset
     * facing right}. Row 0 has only four entries, so columns 4 and 5 must never be read from it.
     * Row 5's slot is -1 because drawDeath draws deathImage instead.
     */
    static int[][] spriteTable = {
            {22, 26, Res.imgHeroIdle, 4},
            {27, 27, Res.imgHeroWalk, -1, 0, -4},
            {27, 25, Res.imgHeroAttack, 1, -4, -1},
            {23, 30, Res.imgHeroJump, -4, 0, 0},
            {23, 26, Res.imgHeroHurt, 0, 4, -5},
            {27, 27, -1, -1, 0, 0}
    };

    /**
     * A load failure leaves the images null, and drawDeath then draws nothing.
     */
    private static void loadImages() {
        try {
            deathImage = Image.createImage("/p15.png");
            deathPanel = Image.createImage("/p27.png");
        } catch (Exception e) {
        }
    }

    /**
     * After this drawDeath draws nothing until loadImages runs again.
     */
    public void releaseImages() {
        deathImage = null;
        deathPanel = null;
    }

    public Hero() {
        reset();
    }

    /**
     * Full restart: level 0 and every stage locked again, on top of softReset.
     */
    public void reset() {
        level = 0;
        softReset();
        for (int i = 0; i < stageUnlocked.length; i++) stageUnlocked[i] = 0;
    }

    /**
     * Restarts with full hit points; reversed is cleared before resetState so the hero starts at
     * the left end.
     */
    public void softReset() {
        transitioning = false;
        reversed = false;
        physics[3] = 0;
        physics[0] = 39;
        resetState();
    }

    /**
     * Clears per-life state but leaves level, hit points and stage locks alone; it also drops the
     * death images.
     */
    public void resetState() {
        deathImage = null;
        deathPanel = null;
        animState = 0;
        finished = false;
        physics[4] = -12;
        posY = 67;
        if (!reversed) {
            posX = 4;
            facing = 1;
        } else {
            // With mapWidth 100 this gives 1600 - 30 = 1570.
            posX = Res.mapWidth * 16 - 30;
            facing = -1;
        }
        idleFrame = 0;
        walkFrame = 0;
        attackFrame = 0;
        stateFrame = 0;
        hurtFrame = 0;
        deathFrame = 0;
        drift = 0;
        showEffect = false;
        effectFrame = 0;
        comboIndex = 0;
        landed = false;
        jumping = false;
        hitFlash = false;
        chargeFrame = 0;
        phase = 0;
        activeIndex = 0;
        mode = 0;
        starFrame = -1;
        attacking = false;
        sparkle = false;
        sparkFrame = -1;
        blink = false;
        blinking = false;
        blinkTimer = 0;
        ready = false;
        defeatCount = 0;
        toggleCounter = 0;
    }

    /**
     * Draw methods use this both as the sprite-sheet row and as a multiplier that applies
     * facing-right offsets only.
     */
    static int directionIndex() {
        if (facing == -1) return 0;
        return 1;
    }

    public void snapshotPosition() {
        drawX = posX;
        drawY = posY;
    }

    /**
     * Runs at the start of every runState call. A pickup whose third entry is 1 and that
     * GameScene.isPickupHit reports touching is marked taken, starts the flash and adds 3 hit
     * points, capped: 38 becomes 41, then 39.
     */
    private void collectItems() {
        for (int j = 0; j < GameScene.pickupData[level].length; j++) {
            if (GameScene.pickupData[level][j][2] == 1 && GameScene.isPickupHit(posX, posY, GameScene.pickupData[level][j][0], GameScene.pickupData[level][j][1], j)) {
                hitFlash = true;
                GameScene.pickupData[level][j][2] = 0;
                physics[0] += 3;
                if (physics[0] > 39) physics[0] = 39;
            }
        }
    }

    /**
     * Called only when hurt ends; it also rearms the upward jump speed.
     */
    private void resetCounters() {
        idleFrame = 0;
        walkFrame = 0;
        attackFrame = 0;
        hurtFrame = 0;
        toggleCounter = 0;
        landed = false;
        physics[4] = -12;
    }

    /**
     * Shows frames 1, 2, 3; on 4 the effect stops and the frame returns to 0.
     */
    public void tickHurt() {
        if (showEffect) {
            effectFrame = ++effectFrame % 5;
            if (effectFrame == 4) {
                effectFrame = 0;
                showEffect = false;
            }
        }
    }

    /**
     * Loops 1, 2, 3, 0 for as long as the active sprite stays stunned, with no end of its own.
     */
    public void tickCharge() {
        if (GameCanvas2.sprites[Hero.activeIndex].stunned) {
            chargeFrame = ++chargeFrame % 5;
            if (chargeFrame == 4) chargeFrame = 0;
        }
    }

    /**
     * Same five-step cycle as tickHurt; from the reset value -1 the sparkle shows frames 0 to 3.
     */
    public void tickSparkle() {
        if (Hero.sparkle) {
            sparkFrame = ++sparkFrame % 5;
            if (sparkFrame == 4) {
                sparkFrame = 0;
                Hero.sparkle = false;
            }
        }
    }

    public void tickBlink() {
        if (Hero.blinking) {
            // blink toggles on ticks 1 to 14. Tick 15 leaves it
            // unchanged, and tick 16 ends the blink with the hero visible.
            if (++blinkTimer < 15) {
                Hero.blink = !Hero.blink;
            } else if (blinkTimer > 15) {
                Hero.blinking = false;
                Hero.blink = false;
                blinkTimer = 0;
            }
        }
    }

    /**
     * Resetting to -1 rather than 0 makes every flash start at frame 0.
     */
    public void tickHit() {
        if (hitFlash) {
            starFrame = ++starFrame % 5;
            if (starFrame == 4) {
                starFrame = -1;
                hitFlash = false;
            }
        }
    }

    public void runState(int stateId) {
        // Other ids still collect pickups but step nothing.
        collectItems();
        if (stateId == 0) {
            animateIdle();
            return;
        }
        if (stateId == 1) {
            stepWalk();
            return;
        }
        if (stateId == 2) {
            stepAttack();
            return;
        }
        if (stateId == 3) {
            updateJump();
            return;
        }
        if (stateId == 4) {
            stepHurt();
            return;
        }
        if (stateId == 5) stepDeath();
    }

    private void animateIdle() {
        attacking = false;
        idleFrame = ++idleFrame % 3;
    }

    private void stepWalk() {
        attacking = false;
        // A foot-tile result of 2 starts a fall and 1 moves 4 pixels; the check runs again after
        // startFall may have changed the state.
        walkFrame = ++walkFrame % 4;
        if (TileMap.updateFootTiles() == 2) startFall();
        if (TileMap.updateFootTiles() == 1) posX = posX + facing * 4;
    }

    private void stepAttack() {
        attacking = true;
        // With comboIndex 0 the count is 3: ticks give frames 1 then 2, which equals 3 - 1, so the
        // attack returns to idle after two ticks.
        attackFrame = ++attackFrame % frameCounts[comboIndex];
        if (attackFrame == frameCounts[comboIndex] - 1) {
            attackFrame = 0;
            animState = 0;
        }
    }

    /**
     * Speed changes before position, so from -12 the rise is 10+8+6+4+2+0 = 30 pixels over six
     * ticks.
     */
    private void applyGravity() {
        physics[4] += physics[5];
        posY += physics[4];
    }

    private void startFall() {
        stateFrame = 2;
        state = 2;
        // One gravity step of speed, so walking off a ledge skips the rise.
        physics[4] = physics[5];
        jumping = true;
        animState = 3;
    }

    public void startWalk() {
        if (animState == 0) animState = 1;
        // During a jump this only turns on sideways drift.
        if (animState == 3) drift = 1;
    }

    private void updateJump() {
        // Drift moves 3 pixels per tick, only while the foot-tile check returns 2.
        if (drift > 0 && TileMap.updateFootTiles() == 2) posX = posX + facing * physics[6];
        switch (state) {
            case 1:
                stateFrame = 0;
                applyGravity();
                // Exact test: the start speed must be reachable by adding gravity steps, or the
                // rise never ends.
                if (physics[4] == 0) state = 2;
                break;
            case 2:
                stateFrame = ++stateFrame % 4;
                // Holds the falling sprite on frame 1 whatever value the counter came in with.
                if (stateFrame > 1) stateFrame = 1;
                applyGravity();
                // posY above 234 (208 plus idle height 26) kills the hero by zeroing hit points;
                // the level 2 finish returns 2 instead and goes on to the landing check.
                if (checkFinish() == 1) {
                    loadImages();
                    animState = 5;
                    physics[0] = 0;
                    return;
                }
                if (isGrounded() || TileMap.updateFootTiles() == 1) {
                    // Snaps the feet onto the tile row the foot check found.
                    posY = TileMap.headRow1 * 16 + 19;
                    stateFrame = 1;
                    state = 3;
                    break;
                }
                break;
            case 3:
                // Entering at 1, landing shows frames 2 and 3; on 4 the jump ends with speed
                // rearmed and drift cleared.
                stateFrame = ++stateFrame % 5;
                if (stateFrame == 4) {
                    stateFrame = 0;
                    physics[4] = -12;
                    drift = 0;
                    jumping = false;
                    animState = 0;
                }
                break;
        }
    }

    private void stepHurt() {
        // From a zero counter tick 1 is odd and tick 2 ends hurt; resetCounters zeroes it, so each
        // hurt lasts two ticks.
        if (++toggleCounter % 2 == 0) {
            resetCounters();
            animState = 0;
        }
    }

    private void stepDeath() {
        deathFrame = ++deathFrame % 5;
        // Holding the last death frame pauses the game.
        if (deathFrame == 4) GameCanvas2.paused = true;
    }

    public static void checkDeath() {
        if (physics[0] <= 0) {
            // The images load before state 5 so drawDeath has something to draw.
            loadImages();
            animState = 5;
        }
    }

    public void render(Graphics g, int stateId) {
        // Overlays are skipped too.
        if (GameScene.victoryFlag || blink) return;
        switch (stateId) {
            case 0:
                drawIdle(g);
                break;
            case 1:
                drawWalk(g);
                break;
            case 2:
                drawAttack(g);
                break;
            case 3:
                drawJump(g);
                break;
            case 4:
                drawHurt(g);
                break;
            case 5:
                drawDeath(g);
                break;
        }
        // Midpoint between the hero's far side (posX + 27) and the active sprite's x.
        drawFlash(g, Math.abs(posX + 27 + GameCanvas2.sprites[Hero.activeIndex].x) / 2);
        // Math.abs(facing + 1) / 2 is 1 facing right, 0 facing left. Example: posX 100, facing
        // right, sprite x 140 gives (100 + 22 + 140) / 2 = 131.
        drawCharge(g, Math.abs(posX + (Math.abs(facing + 1) / 2) * 22 + GameCanvas2.sprites[Hero.activeIndex].x) / 2);
        drawSpark(g, posX);
        drawHitFlash(g);
    }

    private void drawIdle(Graphics g) {
        // The clip shows one frame; the sheet shifts left by frame times width and up one frame
        // height facing right, so columns are frames and rows are directions. Facing right,
        // idleFrame 2, posX 50, camera 0: clip x 54, image x 10.
        g.setClip(posX + directionIndex() * spriteTable[0][3] - GameScene.cameraX, posY - GameScene.cameraY, spriteTable[0][0], spriteTable[0][1]);
        g.drawImage(Res.getImage(spriteTable[0][2]), posX + directionIndex() * spriteTable[0][3] - idleFrame * spriteTable[0][0] - GameScene.cameraX, posY - directionIndex() * spriteTable[0][1] - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawWalk(Graphics g) {
        // Each non-idle state adds row 0's fourth entry when facing right, then its own
        // per-direction x offset and y offset.
        g.setClip(posX + directionIndex() * spriteTable[0][3] + spriteTable[1][directionIndex() + 4] - GameScene.cameraX, posY + spriteTable[1][3] - GameScene.cameraY, spriteTable[1][0], spriteTable[1][1]);
        g.drawImage(Res.getImage(spriteTable[1][2]), posX + directionIndex() * spriteTable[0][3] + spriteTable[1][directionIndex() + 4] - walkFrame * spriteTable[1][0] - GameScene.cameraX, posY - directionIndex() * spriteTable[1][1] + spriteTable[1][3] - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawAttack(Graphics g) {
        g.setClip(posX + directionIndex() * spriteTable[0][3] + spriteTable[2][directionIndex() + 4] - GameScene.cameraX, posY + spriteTable[2][3] - GameScene.cameraY, spriteTable[2][0], spriteTable[2][1]);
        g.drawImage(Res.getImage(spriteTable[2][2]), posX + directionIndex() * spriteTable[0][3] + spriteTable[2][directionIndex() + 4] - attackFrame * spriteTable[2][0] - GameScene.cameraX, posY - directionIndex() * spriteTable[2][1] + spriteTable[2][3] - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawJump(Graphics g) {
        g.setClip(posX + directionIndex() * spriteTable[0][3] + spriteTable[3][directionIndex() + 4] - GameScene.cameraX, posY + spriteTable[3][3] - GameScene.cameraY, spriteTable[3][0], spriteTable[3][1]);
        g.drawImage(Res.getImage(spriteTable[3][2]), posX + directionIndex() * spriteTable[0][3] + spriteTable[3][directionIndex() + 4] - stateFrame * spriteTable[3][0] - GameScene.cameraX, posY - directionIndex() * spriteTable[3][1] + spriteTable[3][3] - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHurt(Graphics g) {
        g.setClip(posX + directionIndex() * spriteTable[0][3] + spriteTable[4][directionIndex() + 4] - GameScene.cameraX, posY + spriteTable[4][3] - GameScene.cameraY, spriteTable[4][0], spriteTable[4][1]);
        g.drawImage(Res.getImage(spriteTable[4][2]), posX + directionIndex() * spriteTable[0][3] + spriteTable[4][directionIndex() + 4] - hurtFrame * spriteTable[4][0] - GameScene.cameraX, posY - directionIndex() * spriteTable[4][1] + spriteTable[4][3] - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawEffect(Graphics g, int x, int frame) {
        // Effect sheets are strips of 19 by 26 frames drawn 5 pixels above posY.
        g.setClip(x - GameScene.cameraX, posY - 5 - GameScene.cameraY, 19, 26);
        g.drawImage(Res.getImage(Res.imgHitEffect), x - frame * 19 - GameScene.cameraX, posY - 5 - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFlash(Graphics g, int x) {
        if (showEffect) drawEffect(g, x, effectFrame);
    }

    public void drawCharge(Graphics g, int x) {
        // Hidden once the active sprite is defeated, even while stunned.
        if (GameCanvas2.sprites[Hero.activeIndex].stunned && !GameCanvas2.sprites[Hero.activeIndex].defeated)
            drawEffect(g, x, chargeFrame);
    }

    public void drawSpark(Graphics g, int x) {
        if (Hero.sparkle) drawEffect(g, x, sparkFrame);
    }

    private void drawDeath(Graphics g) {
        if (deathImage != null) {
            g.setClip(posX + directionIndex() * spriteTable[0][3] + spriteTable[5][directionIndex() + 4] - GameScene.cameraX, posY + spriteTable[5][3] - GameScene.cameraY, spriteTable[5][0], spriteTable[5][1]);
            g.drawImage(deathImage, posX + directionIndex() * spriteTable[0][3] + spriteTable[5][directionIndex() + 4] - deathFrame * spriteTable[5][0] - GameScene.cameraX, posY - directionIndex() * spriteTable[5][1] + spriteTable[5][3] - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawHitFlash(Graphics g) {
        if (hitFlash) {
            // Shifted 6 pixels facing right, by the same facing arithmetic as render.
            g.setClip(posX + (Math.abs(facing + 1) / 2) * 6 - GameScene.cameraX, posY + 3 - GameScene.cameraY, 19, 22);
            g.drawImage(Res.getImage(Res.imgPickupFlash), posX + (Math.abs(facing + 1) / 2) * 6 - starFrame * 19 - GameScene.cameraX, posY + 3 - GameScene.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void updatePosition() {
        if (TileMap.updateFootTiles() == 0) {
            // A result of 0 pushes the hero out of the wall: headCol2 * 16 - 15 facing right,
            // headCol1 * 16 + 5 facing left.
            if (facing == 1) posX = TileMap.headCol2 * 16 - 15;
            else posX = TileMap.headCol1 * 16 + 5;
        }
        // Edges: x -4 on the left, 25 pixels before mapWidth * 16 on the right.
        if (posX <= -4 || posX >= Res.mapWidth * 16 - 25) {
            level %= 4;
            // On the first level the left edge clamps to 0 instead of changing level.
            if (posX <= 0 && level == 0) posX = 0;
            else if (posX <= -4 && level > 0 && !transitioning) {
                level--;
                reversed = true;
                transitioning = true;
                GameCanvas2.frameDelay = 10;
            } else if (posX >= Res.mapWidth * 16 - 25 && level < 2 && !transitioning && stageUnlocked[level] == 1) {
                level++;
                reversed = false;
                transitioning = true;
                GameCanvas2.frameDelay = 10;
            } else if (posX >= Res.mapWidth * 16 - 25 && (level == 2 || stageUnlocked[level] == 0) && !transitioning) {
                posX = Res.mapWidth * 16 - 25;
            }
            // The new level is already in the static field; reversed decides which end the hero
            // starts at.
            if (transitioning) loadLevel(level);
        }
    }

    private int checkFinish() {
        // Finish needs level 2 unlocked, x beyond 1088 and posY above 208; tested before the
        // fall-death case, so it wins when both hold.
        if (posY > 208 && level == 2 && posX > 17 * 64 && stageUnlocked[level] == 1) {
            animState = 5;
            transitioning = true;
            finished = true;
            return 2;
        } else if (posY > 208 + spriteTable[0][1]) return 1;
        else return 0;
    }

    private void loadLevel(int levelId) {
        // resetState runs before GameCanvas2 reinitialises, and the level loaded follows the
        // static level field.
        resetState();
        GameCanvas2.release();
        GameCanvas2.initLevel();
    }

    private boolean isGrounded() {
        // True only when the foot check returns 0 and either head tile's tileInfo has a nonzero
        // third entry.
        if (TileMap.updateFootTiles() == 0 && (directionIndex() == 0 || directionIndex() == 1) && (TileMap.tileInfo[Res.mapTiles[TileMap.headRow1][TileMap.headCol1]][2] != 0 || TileMap.tileInfo[Res.mapTiles[TileMap.headRow2][TileMap.headCol2]][2] != 0))
            return true;
        else return false;
    }
}
