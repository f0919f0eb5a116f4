/*
 * Runs one enemy's per-tick behaviour and drawing. update takes the enemy's own index in
 * GameCanvas2.sprites, because the EnemyBase tests it calls read that entry rather than this
 * object. Each tick it refreshes the corner tiles and lets decideState pick a state. It then
 * checks the hero's attack against the enemy. While the enemy is active and no dialog is up, it
 * may turn and then runs that state's step. render draws from the same fields, and drawWalk also
 * advances moveTimer.
 */
package jalvoro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Enemy extends EnemyBase
{
    /**
     * Set by decideState on each update: 0 runs patrolStep, 1 chase, 2 animateOrWait then
     * attackPlayer, 3 alert, 4 updateDeath, and any other value runs only maybeTurn.
     */
    int state;

    int x;
    int y;
    int moveTimer;
    int frame;
    int animStep;
    int direction;

    /**
     * Corner tiles, refilled by computeTiles on each update; the A and B copies hold equal values
     * and go to decideState as separate arguments.
     */
    int topRowA;
    int leftColA;
    int topRowB;
    int rightColA;
    int bottomRowA;
    int leftColB;
    int bottomRowB;
    int rightColB;

    int type;
    int stepCounter;
    int tickCount;
    int waitCounter;
    int distanceMoved;

    boolean animating;
    boolean defeated;
    int pose;
    boolean stunned;
    boolean active;
    boolean flip;
    int deathTimer;

    /**
     * Per-instance hit points (60), damage per hit on the hero (3) and the amount added to
     * Hero.physics[3] on death (100); applyDamage lowers column 0.
     */
    int[][] stats = { { 60, 3, 100 } };

    /**
     * Indexed [type][row][column], and only type 0 exists. Row 0 holds the body size, image slot
     * and offsets, then the chase interval and step by pose (columns 7 to 10), the walk cycle
     * length (11) and the patrol limit (12). Row 1 is drawn by drawAttack and timed by
     * animateOrWait: 3 frames and a 6-tick wait. Row 2 is drawn by drawStunned and drawDeath, and its
     * column 7 gives updateDeath 6 steps.
     */
    int[][][] spriteData = { { { 32, 34, Res.imgEnemy, 0, 21, -1, 0, 3, 2, 2, 4, 2, 25 }, { 46, 34, Res.imgEnemyAttack, 0, -17, 0, 0, 3, 6 }, { 30, 46, Res.imgEnemyHurt, -12, 0, 0, 0, 6 } } };

    public Enemy(int startX, int startY, int enemyType)
    {
        type = enemyType;
        state = 2;
        x = startX;
        y = startY;
        moveTimer = 0;
        frame = 0;
        // Stays -1 until alert or applyDamage sets it; drawDeath uses it as a frame column.
        animStep = -1;
        direction = -1;
        distanceMoved = 0;
        waitCounter = 0;
        tickCount = 0;
        stepCounter = 0;
        animating = false;
        defeated = false;
        pose = 0;
        stunned = false;
        active = true;
        flip = false;
        deathTimer = 0;
    }

    public int facing()
    {
        if (direction == -1)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Map rows are drawn 37 pixels down, so y becomes row (y - 37) / 16, and the columns use x
     * inset by column 6 on each side. Example: x 100, y 61 gives rows 1 and (61 + 34 - 37) / 16 =
     * 3, and columns 6 and 132 / 16 = 8.
     */
    private void computeTiles()
    {
        topRowA = (y - 37) / 16;
        leftColA = (x + spriteData[type][0][6]) / 16;
        topRowB = (y - 37) / 16;
        rightColA = (x + spriteData[type][0][0] - spriteData[type][0][6]) / 16;
        bottomRowA = (y + spriteData[type][0][1] - 37) / 16;
        leftColB = (x + spriteData[type][0][6]) / 16;
        bottomRowB = (y + spriteData[type][0][1] - 37) / 16;
        rightColB = (x + spriteData[type][0][0] - spriteData[type][0][6]) / 16;
    }

    public void attackPlayer(int i)
    {
        // Damage lands only on the frame in ranges column 2 (frame 1), which animateOrWait holds
        // for one tick per swing, so each swing hits at most once.
        if (Hero.animState != 3 && Hero.physics[0] > 0 && withinRange(Hero.posX, x, type, direction) && Math.abs(Hero.posY - y) <= 12 && frame == ranges[type][2])
        {
            Hero.animState = 4;
            Hero.showEffect = true;
            Hero.physics[0] -= stats[0][1];
            Hero.checkDeath();
            Hero.activeIndex = i;
        }
    }

    public void update(int i)
    {
        // Must run before decideState, which reads these tile fields.
        computeTiles();
        state = decideState(topRowA, leftColA, topRowB, rightColA, bottomRowA, leftColB, bottomRowB, rightColB, i);

        // Runs outside the active check, so hits and stun clearing still happen while a dialog is
        // shown.
        checkPlayerAttack(i);

        if (active && !DialogScreen.visible)
        {
            // The state was chosen with the old direction, but the step below uses any new one.
            maybeTurn(i, Hero.posX, x, Hero.posY, y);
            if (state == 0)
            {
                patrolStep();
            } else if (state == 1)
            {
                chase();
            } else if (state == 2)
            {
                animateOrWait();
                attackPlayer(i);
            } else if (state == 3)
            {
                alert();
                // Repeated on each stunned tick, so an interrupted swing restarts from a full
                // wait.
                resetState();
            } else if (state == 4)
            {
                updateDeath();
            }
        }
    }

    private void resetState()
    {
        moveTimer = 0;
        frame = 0;
        distanceMoved = 0;
        waitCounter = 0;
        tickCount = 0;
        stepCounter = 0;
        animating = false;
    }

    /**
     * Every tenth call the enemy reverses and moves 1 pixel right, whichever way it now faces.
     * resetState zeroes tickCount, so the next flip is again ten calls away, and distanceMoved
     * restarts at plus or minus 1.
     */
    private void patrolStep()
    {
        moveTimer = 0;
        tickCount++;
        if (tickCount % 10 == 0)
        {
            direction = -direction;
            x++;
            resetState();
            distanceMoved = distanceMoved + direction;
        }
    }

    /**
     * pose 1 (hero ahead, within 12 pixels vertically) moves 4 pixels every 2nd call, and pose 0
     * moves 2 pixels every 3rd; moveTimer cycles 0 and 1 by column 11.
     */
    private void chase()
    {
        pose = canChase(direction, Hero.facing, Hero.posX, x, Hero.posY, y);
        stepCounter++;
        if (stepCounter % spriteData[type][0][7 + pose] == 0)
        {
            moveTimer++;
            moveTimer = moveTimer % spriteData[type][0][11];
            x = x + direction * spriteData[type][0][9 + pose];
            distanceMoved = distanceMoved + direction;
            stepCounter = 0;
        }
    }

    /**
     * After 6 waiting ticks, animating starts. The next tick shows frame 1, when attackPlayer may
     * hit, and the one after reaches frame 2, where resetState ends the swing and restarts the
     * wait.
     */
    private void animateOrWait()
    {
        if (animating)
        {
            frame++;
            frame = frame % spriteData[type][1][7];
            if (frame == spriteData[type][1][7] - 1)
            {
                resetState();
            }
        } else
        {
            waitCounter++;
            if (waitCounter % spriteData[type][1][8] == 0)
            {
                animating = true;
            }
        }
    }

    private void alert()
    {
        animStep = 1;
    }

    /**
     * From animStep 0, five ticks step it to 5. That tick starts deathTimer, which climbs to 6
     * while flip toggles on even counts, and the next tick deactivates the enemy. Clearing active
     * stops update calling this, so the reward and defeatCount are added once.
     */
    private void updateDeath()
    {
        if (deathTimer == 0)
        {
            animStep++;
            animStep = animStep % spriteData[0][2][7];
        }
        if (animStep == spriteData[0][2][7] - 1)
        {
            if (deathTimer > 5)
            {
                active = false;
                Hero.physics[3] = Hero.physics[3] + stats[0][2];
                Hero.defeatCount++;
                // The stage is unlocked once defeatCount reaches the number of entries listed for this
                // level in levelData.
                if (Hero.defeatCount >= levelData[Hero.level].length)
                {
                    Hero.stageUnlocked[Hero.level] = 1;
                    try
                    {
                        // A failed load is ignored and leaves warningIcon as it was.
                        GameScene.warningIcon = Image.createImage("/p24.png");
                    } catch (Exception e)
                    {
                    }
                }
            } else
            {
                deathTimer++;
                if (deathTimer % 2 == 0)
                {
                    flip = !flip;
                }
            }
        }
    }

    public void render(Graphics g2, int typeFrame)
    {
        // Nothing is drawn when the enemy is inactive or wholly left of, right of or below the 128
        // by 120 view; typeFrame values outside 0 to 4 also draw nothing.
        if (x - GameScene.cameraX + spriteData[type][0][0] <= 0 || x - GameScene.cameraX >= 128 || y - GameScene.cameraY >= 120 || !active)
        {
            return;
        }
        if (typeFrame == 0)
        {
            drawIdle(g2);
        } else if (typeFrame == 1)
        {
            drawWalk(g2);
        } else if (typeFrame == 2)
        {
            drawAttack(g2);
        } else if (typeFrame == 3)
        {
            drawStunned(g2);
        } else if (typeFrame == 4)
        {
            drawDeath(g2);
        }
    }

    /**
     * Facing right moves the box by column 4 (21 pixels) and lifts the sheet one body height, so
     * the clip shows its second row. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawIdle(Graphics g2)
    {
        g2.setClip(x + facing() * spriteData[type][0][4] - GameScene.cameraX, y + spriteData[type][0][3] - GameScene.cameraY, spriteData[type][0][0], spriteData[type][0][1]);
        g2.drawImage(Res.getImage(spriteData[type][0][2]), x + facing() * spriteData[type][0][4] - GameScene.cameraX, y + spriteData[type][0][3] - facing() * spriteData[type][0][1] - GameScene.cameraY, 20);
    }

    private void drawWalk(Graphics g2)
    {
        g2.setClip(x + facing() * spriteData[type][0][4] - GameScene.cameraX, y + spriteData[type][0][3] - GameScene.cameraY, spriteData[type][0][0], spriteData[type][0][1]);
        // The pre-increment alternates between sheet columns 0 and 1 on each draw.
        g2.drawImage(Res.getImage(spriteData[type][0][2]), x + facing() * spriteData[type][0][4] - ++moveTimer % 2 * spriteData[type][0][0] - GameScene.cameraX, y + spriteData[type][0][3] - facing() * spriteData[type][0][1] - GameScene.cameraY, 20);
    }

    /**
     * Row 1's box is 46 pixels wide. It starts 17 pixels further left when facing left (column 4),
     * or at the idle box when facing right (column 5), and the sheet shifts by frame * 46.
     */
    private void drawAttack(Graphics g2)
    {
        g2.setClip(x + facing() * spriteData[type][0][4] + spriteData[type][1][facing() + 4] - GameScene.cameraX, y + spriteData[type][1][3] - GameScene.cameraY, spriteData[type][1][0], spriteData[type][1][1]);
        g2.drawImage(Res.getImage(spriteData[type][1][2]), x + facing() * spriteData[type][0][4] + spriteData[type][1][facing() + 4] - frame * spriteData[type][1][0] - GameScene.cameraX, y + spriteData[type][1][3] - facing() * spriteData[type][1][1] - GameScene.cameraY, 20);
    }

    /**
     * Row 2's 30 by 46 box sits 12 pixels above the idle box and always shows column 0.
     */
    private void drawStunned(Graphics g2)
    {
        g2.setClip(x + facing() * spriteData[type][0][4] + spriteData[type][2][facing() + 4] - GameScene.cameraX, y + spriteData[type][2][3] - GameScene.cameraY, spriteData[type][2][0], spriteData[type][2][1]);
        g2.drawImage(Res.getImage(spriteData[type][2][2]), x + facing() * spriteData[type][0][4] + spriteData[type][2][facing() + 4] - GameScene.cameraX, y + spriteData[type][2][3] - facing() * spriteData[type][2][1] - GameScene.cameraY, 20);
    }

    private void drawDeath(Graphics g2)
    {
        g2.setClip(x + facing() * spriteData[type][0][4] + spriteData[type][2][facing() + 4] - GameScene.cameraX, y + 2 + spriteData[type][2][3] - GameScene.cameraY, spriteData[type][2][0], spriteData[type][2][1]);
        // Drawn 2 pixels lower than drawStunned, showing column animStep of the row 2 strip.
        g2.drawImage(Res.getImage(spriteData[type][2][2]), x + facing() * spriteData[type][0][4] + spriteData[type][2][facing() + 4] - animStep * spriteData[type][2][0] - GameScene.cameraX, y + 2 + spriteData[type][2][3] - facing() * spriteData[type][2][1] - GameScene.cameraY, 20);
    }
}
