/*
 * Holds per-level scene data and draws the in-game layers: background, pickups, timed hazard rows,
 * HUD and overlays. updateCamera derives a static camera offset from Hero.posX and Hero.posY, and
 * each world-space draw subtracts it. Pickups and enemies live in static tables indexed by
 * Hero.level. updateEnemies activates each enemy row on its period, animateEnemies runs its frames
 * and then deactivates it, and checkEnemyHits lowers Hero.physics[0] while a row is active. render
 * draws the HUD only while DialogScreen.visible is false.
 */
package jalvoro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScene {
    /**
     * Static, so every instance and the static isPickupHit share one camera.
     */
    static int cameraX;
    static int cameraY;
    static int scrollLimit;
    static int bonusCounter;
    static boolean victoryFlag;
    static int frameTicks;
    /**
     * For each level, every pickup stores x, y and a flag (1 means shown). The table is static, so
     * cleared flags stay cleared until activateAllPickups.
     */
    static int[][][] pickupData = new int[][][]{{{234, 82, 1}, {686, 66, 1}, {690, 66, 1}}, {{453, 82, 1}, {861, 50, 1}}, {{348, 82, 1}, {873, 66, 1}}};
    // Each enemy row stores x, y, segment count, spawn period, active flag, animation frame (-1 when idle),
    // period counter, animation tick and a flag cleared when the animation ends.
    static int[][][] enemyData = {
                          {{144, 49, 4, 20, 0, -1, 0, 0, 0}, {295, 81, 4, 32, 0, -1, 0, 0, 0}, {412, 65, 4, 28, 0, -1, 0, 0, 0}, {567, 65, 5, 25, 0, -1, 0, 0, 0}, {704, 49, 6, 20, 0, -1, 0, 0, 0}, {836, 33, 4, 35, 0, -1, 0, 0, 0}},
                          {{224, 81, 3, 20, 0, -1, 0, 0, 0}, {433, 65, 3, 32, 0, -1, 0, 0, 0}, {528, 49, 3, 23, 0, -1, 0, 0, 0}, {596, 81, 4, 25, 0, -1, 0, 0, 0}, {798, 33, 8, 22, 0, -1, 0, 0, 0}, {1114, 65, 15, 30, 0, -1, 0, 0, 0}},
                          {{225, 81, 3, 20, 0, -1, 0, 0, 0}, {390, 49, 8, 32, 0, -1, 0, 0, 0}, {738, 65, 3, 31, 0, -1, 0, 0, 0}, {672, 81, 4, 20, 0, -1, 0, 0, 0}, {926, 65, 15, 18, 0, -1, 0, 0, 0}}};
    static int savedState;
    boolean blinkOn;
    boolean idleFlag;
    private int animTick;
    private int flashPhase;
    public static Image warningIcon;
    public static Image exitIcon;

    public void resetState() {
        cameraY = 0;
        cameraX = 0;
        blinkOn = false;
        victoryFlag = false;
        animTick = 0;
        // Nulling exitIcon makes drawExitIcon load it again the next time it is needed.
        warningIcon = null;
        exitIcon = null;
    }

    /**
     * Restores every pickup on all levels, then clears the camera and overlay state.
     */
    public void activateAllPickups() {
        for (int i = 0; i < pickupData.length; ++i) {
            for (int j = 0; j < pickupData[i].length; ++j) {
                pickupData[i][j][2] = 1;
            }
        }
        resetState();
    }

    public GameScene() {
        flashPhase = 0;
    }

    public void updateCamera() {
        // The camera puts the hero 53 and 45 pixels in from the view's corner, then clamps. With
        // Res.mapWidth 100, cameraX is capped at 1600 - 128 = 1472, so the 128-wide view stops at
        // the map's right edge; cameraY stays between -128 and 0.
        cameraX = Hero.posX - 53;
        cameraY = Hero.posY - 45;
        if (cameraX <= 0) {
            cameraX = 0;
        }
        if (cameraX >= Res.mapWidth * 16 - 120 - 8) {
            cameraX = Res.mapWidth * 16 - 120 - 8;
        }
        if (cameraY <= -128) {
            cameraY = -128;
        }
        if (cameraY >= 0) {
            cameraY = 0;
        }
    }

    public void drawBackground(Graphics g) {
        // Fills five bands of red down to y 58 and a darker fill from y 78, then draws
        // imgBackground three times, 48 pixels apart, inside a clip starting at y 21.
        g.setClip(0, 0, 128, 206);
        g.setColor(0x580f0f);
        g.fillRect(0, 0, 128, 13);
        g.setColor(0x5f0b0b);
        g.fillRect(0, 13, 128, 13);
        g.setColor(0x660707);
        g.fillRect(0, 26, 128, 13);
        g.setColor(0x6d0404);
        g.fillRect(0, 39, 128, 13);
        g.setColor(0x710202);
        g.fillRect(0, 52, 128, 6);
        g.setColor(0x5a1616);
        g.fillRect(0, 78, 128, 208);
        g.setClip(0, 21, 128, 128);
        g.drawImage(Res.getImage(Res.imgBackground), 0, 21, 20);
        g.drawImage(Res.getImage(Res.imgBackground), 48, 21, 20);
        g.drawImage(Res.getImage(Res.imgBackground), 96, 21, 20);
    }

    public void render(Graphics g) {
        if (!DialogScreen.visible) {
            // Hero.physics[3] is shown as the score; drawHealthBar uses Hero.physics[0] as the bar
            // width.
            drawScore(g, Hero.physics[3]);
            drawHealthBar(g);
            drawWarningBlink(g);
            drawExitIcon(1126, 37, 12, 14, g);
            drawDeathPanel(27, 49, 92, 38, g);
        }
    }

    private void drawScore(Graphics g, int score) {
        // Each digit is a 7x11 window into imgHud, with the image shifted left by
        // digit*7. For 305, the 5 is drawn at x 49 with the image shifted 35 pixels left. A
        // negative score would make parseInt throw on '-'.
        char[] characters = String.valueOf(score).toCharArray();
        for (int i = 0; i < characters.length; ++i) {
            String digit = String.valueOf(characters[i]);
            g.setClip(35 + i * 7, 10, 7, 11);
            g.drawImage(Res.getImage(Res.imgHud), 35 + i * 7 - Integer.parseInt(digit) * 7, -34, 20);
        }
    }

    private void drawHealthBar(Graphics g) {
        g.setClip(23, 21, 57, 10);
        g.drawImage(Res.getImage(Res.imgHud), 23, -13, 20);
        g.setColor(0xff0000);
        // The bar is Hero.physics[0] pixels wide, so a value of 10 draws a 10-pixel bar from x 32.
        g.fillRect(32, 24, Hero.physics[0], 4);
        // This corner piece is drawn after the bar, so it covers the bar's first five columns (x
        // 32 to 36).
        g.setClip(0, 8, 37, 34);
        g.drawImage(Res.getImage(Res.imgHud), 0, 8, 20);
    }

    private void drawWarningBlink(Graphics g) {
        // Starts once Hero.defeatCount reaches the length of the level's levelData row, except on
        // level 2.
        if (Hero.defeatCount >= EnemyBase.levelData[Hero.level].length && Hero.level != 2) {
            if (blinkOn && Hero.animState != 5) {
                g.setClip(102, 25, 51, 21);
                g.drawImage(warningIcon, 102, 25, 20);
            }
            ++animTick;
            // blinkOn flips every 5 ticks. The counter goes back to 0 at the first flip past 80,
            // which is tick 85.
            if (animTick % 5 == 0) {
                blinkOn = !blinkOn;
                if (animTick > 80) {
                    animTick = 0;
                }
            }
        }
    }

    private void drawDeathPanel(int x, int y, int width, int height, Graphics g) {
        // The panel shows while the hero is in animState 5 and Hero.finished is false; the
        // soft-key hint is added only when the menu is closed.
        if (Hero.animState == 5 && !Hero.finished) {
            g.setClip(x, y, width, height);
            g.drawImage(Hero.deathPanel, x, y, 20);
            if (!GameCanvas2.menuOpen) {
                g.setClip(107, 116, 21, 12);
                g.drawImage(Res.getImage(Res.imgSoftKeys), 107, 116, 20);
            }
        }
    }

    public void drawNextHint(Graphics g) {
        if (!GameCanvas2.menuOpen && !DialogScreen.visible) {
            g.setClip(0, 116, 21, 12);
            // Drawing at -20 inside a 21-pixel clip shows image columns 20-40. drawDeathPanel shows
            // columns 0-20 at the right corner.
            g.drawImage(Res.getImage(Res.imgSoftKeys), -20, 116, 20);
        }
    }

    public void drawPickups(Graphics g) {
        // Only pickups whose flag is 1 are drawn, each in a 22x16 clip at its world position minus
        // the camera.
        for (int i = 0; i < pickupData[Hero.level].length; ++i) {
            if (pickupData[Hero.level][i][2] == 1) {
                g.setClip(pickupData[Hero.level][i][0] - cameraX, pickupData[Hero.level][i][1] - cameraY, 22, 16);
                g.drawImage(Res.getImage(Res.imgPickup), pickupData[Hero.level][i][0] - cameraX, pickupData[Hero.level][i][1] - cameraY, 20);
            }
        }
    }

    public void updateEnemies() {
        for (int i = 0; i < enemyData[Hero.level].length; ++i) {
            // With period 20, the row activates on every 20th call and its counter restarts at 0.
            // A period of 0 would make the modulo throw ArithmeticException.
            ++enemyData[Hero.level][i][6];
            // Activate the enemy each time its period elapses.
            if (enemyData[Hero.level][i][6] % enemyData[Hero.level][i][3] == 0) {
                enemyData[Hero.level][i][4] = 1;
                enemyData[Hero.level][i][6] = 0;
            }
        }
    }

    public void drawExitIcon(int x, int y, int width, int height, Graphics g) {
        // Drawn only on level 2 once stageUnlocked[2] is 1. The image is loaded on first use, and
        // a failed load leaves it null.
        if (Hero.level == 2 && Hero.stageUnlocked[Hero.level] == 1) {
            if (exitIcon == null) {
                try {
                    exitIcon = Image.createImage("/p28.png");
                } catch (Exception e) {
                }
            }
            // flashPhase alternates between 0 and 1, so the icon bobs by one pixel.
            flashPhase = (flashPhase + 1) % 2;
            g.setClip(x - cameraX, y - cameraY + flashPhase, width, height);
            g.drawImage(exitIcon, x - cameraX, y - cameraY + flashPhase, 20);
        }
    }

    public void drawEnemies(Graphics g) {
        for (int i = 0; i < enemyData[Hero.level].length; ++i) {
            if (enemyData[Hero.level][i][4] == 1) {
                // Each active row draws its segment count (column 2) 11 pixels apart. Column 5
                // picks a 9-pixel-wide cell of imgHazard by shifting the image left by frame*9.
                for (int j = 0; j < enemyData[Hero.level][i][2]; ++j) {
                    if (enemyData[Hero.level][i][0] + j * 11 - cameraX < 128 && enemyData[Hero.level][i][0] + j * 11 + j * 11 - cameraX >= 0) {
                        g.setClip(enemyData[Hero.level][i][0] + j * 11 - cameraX, enemyData[Hero.level][i][1] - cameraY, 9, 28);
                        g.drawImage(Res.getImage(Res.imgHazard), enemyData[Hero.level][i][0] + j * 11 - enemyData[Hero.level][i][5] * 9 - cameraX,
                                enemyData[Hero.level][i][1] - cameraY, 20);
                    }
                }
            }
            // The one-pixel dark marks under each segment are drawn whether the row is active or
            // not.
            for (int j = 0; j < enemyData[Hero.level][i][2]; ++j) {
                g.setColor(0);
                g.setClip(enemyData[Hero.level][i][0] + j * 11 + 3 - cameraX, enemyData[Hero.level][i][1] + 27 - cameraY, 3, 1);
                g.fillRect(enemyData[Hero.level][i][0] + j * 11 + 3 - cameraX, enemyData[Hero.level][i][1] + 27 - cameraY, 3, 1);
            }
        }
    }

    public void animateEnemies() {
        for (int i = 0; i < enemyData[Hero.level].length; ++i) {
            if (enemyData[Hero.level][i][4] == 1) {
                // Starting from tick 0 and frame -1, the first two calls raise the frame to 0 and
                // then 1. After that, the tick advances by two per call and the frame drops at
                // ticks 8 and 16. Once the frame is below 0, the row resets to idle with the frame
                // at -1.
                ++enemyData[Hero.level][i][7];
                if (enemyData[Hero.level][i][7] < 3) {
                    enemyData[Hero.level][i][5]++;
                } else {
                    ++enemyData[Hero.level][i][7];
                    if (enemyData[Hero.level][i][7] % 8 == 0) {
                        enemyData[Hero.level][i][5]--;
                    }
                    if (enemyData[Hero.level][i][5] < 0) {
                        enemyData[Hero.level][i][5] = -1;
                        enemyData[Hero.level][i][7] = 0;
                        enemyData[Hero.level][i][8] = 0;
                        enemyData[Hero.level][i][4] = 0;
                    }
                }
            }
        }
    }

    public void checkEnemyHits() {
        for (int i = 0; i < enemyData[Hero.level].length; ++i) {
            if (enemyData[Hero.level][i][4] == 1) {
                // A blinking hero is skipped. A hit sets blinking, so later rows in the same pass
                // are skipped too.
                if (Hero.blinking) {
                    continue;
                }
                for (int j = 0; j < enemyData[Hero.level][i][2]; ++j) {
                    // A hit also needs a vertical gap under 5 and animState other than 3. It sets
                    // animState 4, lowers health by one, and lets Hero.checkDeath react.
                    if (Math.abs(Hero.posX - (enemyData[Hero.level][i][0] + j * 9)) < (Hero.posX - cameraX + 27) / 2 + (enemyData[Hero.level][i][0] + j * 9 - cameraX) / 2 - 55
                                && Math.abs(Hero.posY - enemyData[Hero.level][i][1]) < 5 && Hero.animState != 3) {
                        Hero.animState = 4;
                        Hero.sparkle = true;
                        Hero.blinking = true;
                        Hero.physics[0]--;
                        Hero.checkDeath();
                    }
                }
            }
        }
    }

    public static boolean isPickupHit(int heroX, int heroY, int pickupX,
    int pickupY, int levelIndex) {
        // levelIndex picks the pickup within the current level. Because integer division
        // truncates, the test accepts heroX from 21 pixels left to 7 pixels right of pickupX, and
        // a vertical gap of up to 31 pixels.
        if (pickupData[Hero.level][levelIndex][2] == 1
                && (heroX - pickupX) / 2 <= 3 && (heroX - pickupX) / 2 >= -10
                && Math.abs(heroY - pickupY) / 2 <= 15) {
            return true;
        }
        return false;
    }
}
