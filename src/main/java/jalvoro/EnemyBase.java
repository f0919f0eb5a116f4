/*
 * Holds the state choice and hit tests that Enemy.update calls with an enemy's index into
 * GameCanvas2.sprites. decideState checks defeat, stun, attack, canWander and isOnLedge in that
 * order, so a stunned enemy cannot enter its attack step. Hero hits pass from checkPlayerAttack
 * through checkAndHit to applyDamage, and the next decideState reads the flags and hit points it
 * sets. Distances are hero x minus enemy x, in pixels.
 */
package jalvoro;

public class EnemyBase
{


    /**
     * dx limits by enemy direction: the upper limit is 2 facing left and 56 facing right, and the
     * lower is -20 and 40 (columns 3 and 4). Column 2 is the damaging attack frame, and column 5
     * caps dx in checkHit when facing left.
     */
    int[][] ranges = { { 2, 56, 1, -20, 40, 18 } };

    /**
     * Three levels holding 4, 5 and 4 entries of three ints each.
     */
    public static int[][][] levelData = { { { 332, 77, 0 }, { 597, 61, 0 }, { 849, 29, 0 }, { 431, 61, 0 } }, { { 169, 61, 0 }, { 327, 77, 0 }, { 553, 45, 0 }, { 769, 29, 0 }, { 995, 61, 0 } }, { { 132, 77, 0 }, { 300, 61, 0 }, { 629, 77, 0 }, { 832, 45, 0 } } };

    /**
     * Returns 1 only when canWander is false, which needs isOnLedge true, x of at least 10 and
     * distanceMoved within plus or minus column 12.
     */
    public int decideState(int row1, int col1, int row2, int col2, int row3, int col3, int row4, int col4, int index)
    {
        if (isDefeated(index))
        {
            return 4;
        }
        if (isStunned(index))
        {
            return 3;
        }
        if (canAttack(index))
        {
            return 2;
        }
        if (canWander(row1, col1, row2, col2, row3, col3, row4, col4, index))
        {
            return 0;
        }
        if (isOnLedge(row1, col1, row2, col2, row3, col3, row4, col4, index))
        {
            return 1;
        } else
        {
            return -1;
        }
    }

    public boolean isDefeated(int i)
    {
        if (GameCanvas2.sprites[i].defeated)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isStunned(int i)
    {
        if (GameCanvas2.sprites[i].stunned)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The animating flag keeps state 2 after the hero leaves range, so a started swing runs to its
     * end.
     */
    public boolean canAttack(int i)
    {
        if (checkHit(Hero.facing, GameCanvas2.sprites[i].direction, Hero.posX, GameCanvas2.sprites[i].x, GameCanvas2.sprites[i].type, Hero.posY, GameCanvas2.sprites[i].y) == 1)
        {
            return true;
        }
        if (GameCanvas2.sprites[i].animating)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * For a hero facing of -1 or 1, the outcome ignores it. An enemy facing right needs the hero
     * to its right, and one facing left needs dx of at most 18; both need withinRange and at most
     * 12 pixels vertically. Example: enemy x 100 facing right, hero x 145, dx 45 is within 40 to
     * 56, so the result is 1.
     */
    public int checkHit(int heroFacing, int enemyDirection, int heroX, int enemyX, int enemyType, int heroY, int enemyY)
    {
        if ((enemyDirection == 1 && heroFacing == -1 && heroX > enemyX || enemyDirection == 1 && heroFacing == 1 && heroX > enemyX || heroFacing == 1 && enemyDirection == -1 && heroX - enemyX <= ranges[enemyType][5] || heroFacing == -1 && enemyDirection == -1 && heroX - enemyX <= ranges[enemyType][5]) && withinRange(heroX, enemyX, enemyType, enemyDirection) && Math.abs(heroY - enemyY) <= 12)
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    public boolean withinRange(int heroX, int enemyX, int enemyType, int enemyDirection)
    {
        // Range columns depend on the direction: -1 uses 0 and 3, 1 uses 1 and 4
        if (heroX - enemyX <= ranges[enemyType][Math.abs(enemyDirection + 1) / 2] && heroX - enemyX >= ranges[enemyType][Math.abs(enemyDirection + 1) / 2 + 3])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Patrol wins when the enemy is not on a ledge, when x is below 10, or when distanceMoved
     * passes plus or minus 25, as on the 26th chase step one way from 0.
     */
    public boolean canWander(int row1, int col1, int row2, int col2, int row3, int col3, int row4, int col4, int index)
    {
        if (!isOnLedge(row1, col1, row2, col2, row3, col3, row4, col4, index))
        {
            return true;
        }
        if (GameCanvas2.sprites[index].x < 10)
        {
            return true;
        }
        if (GameCanvas2.sprites[index].distanceMoved <= GameCanvas2.sprites[index].spriteData[GameCanvas2.sprites[index].type][0][12] && GameCanvas2.sprites[index].distanceMoved >= -GameCanvas2.sprites[index].spriteData[GameCanvas2.sprites[index].type][0][12])
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Facing left tests the left column pair, facing right the right pair. The tile at row (y -
     * 37) / 16 needs flag column 3, and the one a body height lower needs flag column 2.
     */
    public boolean isOnLedge(int row1, int col1, int row2, int col2, int row3, int col3, int row4, int col4, int index)
    {
        if (TileMap.tileInfo[Res.mapTiles[row1][col1]][3] == 1 && GameCanvas2.sprites[index].facing() == 0 && TileMap.tileInfo[Res.mapTiles[row3][col3]][2] == 1 || TileMap.tileInfo[Res.mapTiles[row2][col2]][3] == 1 && GameCanvas2.sprites[index].facing() == 1 && TileMap.tileInfo[Res.mapTiles[row4][col4]][2] == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns 1 when the first argument's direction points toward the hero and the heights differ
     * by at most 12. chase passes the enemy's direction first; maybeTurn passes Hero.facing first.
     */
    public int canChase(int facingA, int facingB, int heroX, int enemyX, int heroY, int enemyY)
    {
        if ((facingA == 1 && facingB == -1 && heroX > enemyX || facingA == 1 && facingB == 1 && heroX > enemyX || facingB == 1 && facingA == -1 && heroX < enemyX || facingB == -1 && facingA == -1 && heroX < enemyX) && Math.abs(heroY - enemyY) <= 12)
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    public int isFacingPlayer(int first, int second)
    {
        if (second == first)
        {
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Turns only when canChase gives 0 and both face the same way. The hero must also be under 36
     * pixels to the left or under 92 to the right. A random remainder between -149 and 149 must
     * have a magnitude below 10, about one call in fifteen.
     */
    public void maybeTurn(int index, int heroX, int enemyX, int heroY, int enemyY)
    {
        if (canChase(Hero.facing, GameCanvas2.sprites[index].direction, heroX, enemyX, heroY, enemyY) == 0 && isFacingPlayer(Hero.facing, GameCanvas2.sprites[index].direction) == 1 && (Math.abs(heroX - enemyX) < 36 && heroX < enemyX || Math.abs(heroX - enemyX) < 92 && heroX > enemyX) && Math.abs(Res.random.nextInt() % 150) < 10)
        {
            GameCanvas2.sprites[index].direction = -GameCanvas2.sprites[index].direction;
        }
    }

    /**
     * The max and min pair is picked by whether the hero faces 1 and whether the enemy's direction
     * is -1. dx is attackX minus enemy x, and with checkPlayerAttack's values a hero facing right
     * hits an enemy facing left for dx -21 to 11.
     */
    public void checkAndHit(int facing, int maxA, int minA, int maxB, int minB, int maxC, int minC, int maxD, int minD, 
            int maxDistanceY, int attackX, int damage, int stun, int index, int kind)
    {
        if (!GameCanvas2.sprites[index].defeated)
        {
            if (facing == 1)
            {
                if (GameCanvas2.sprites[index].direction == -1)
                {
                    if (attackX - GameCanvas2.sprites[index].x <= maxA && attackX - GameCanvas2.sprites[index].x >= minA && Math.abs(Hero.posY - GameCanvas2.sprites[index].y) <= maxDistanceY)
                    {
                        applyDamage(damage, stun, index, kind);
                    }
                } else
                if (attackX - GameCanvas2.sprites[index].x <= maxB && attackX - GameCanvas2.sprites[index].x >= minB && Math.abs(Hero.posY - GameCanvas2.sprites[index].y) <= maxDistanceY)
                {
                    applyDamage(damage, stun, index, kind);
                }
            } else
            if (GameCanvas2.sprites[index].direction == -1)
            {
                if (attackX - GameCanvas2.sprites[index].x <= maxC && attackX - GameCanvas2.sprites[index].x >= minC && Math.abs(Hero.posY - GameCanvas2.sprites[index].y) <= maxDistanceY)
                {
                    applyDamage(damage, stun, index, kind);
                }
            } else
            if (attackX - GameCanvas2.sprites[index].x <= maxD && attackX - GameCanvas2.sprites[index].x >= minD && Math.abs(Hero.posY - GameCanvas2.sprites[index].y) <= maxDistanceY)
            {
                applyDamage(damage, stun, index, kind);
            }
        }
    }

    /**
     * Hit points may go below 0. At 0 or less the enemy is defeated and its death strip starts at
     * column 0. Example: 60 points take three hits of 25.
     */
    public void applyDamage(int damage, int stun, int index, int kind)
    {
        Hero.activeIndex = index;
        if (stun == 1)
        {
            GameCanvas2.sprites[index].stunned = true;
        }
        GameCanvas2.sprites[index].stats[0][0] -= damage;
        if (GameCanvas2.sprites[index].stats[0][0] <= 0)
        {
            GameCanvas2.sprites[index].defeated = true;
            GameCanvas2.sprites[index].animStep = 0;
        }
    }

    public void clearStun(int stun, int index)
    {
        if (stun == 1)
        {
            GameCanvas2.sprites[index].stunned = false;
        }
    }

    /**
     * Each tick on which the current attack frame's toggle is 1 can hit again. When attacking ends
     * the stun clears, so a stun lasts only while the hero attacks.
     */
    public void checkPlayerAttack(int i)
    {
        if (Hero.attacking)
        {
            if (Hero.toggles[Hero.attackFrame] == 1)
            {
                checkAndHit(Hero.facing, 11, -21, 40, 3, 33, -3, 60, 25, 12, Hero.posX + Hero.facing, Hero.physics[2], 1, i, 1);
            }
        } else
        {
            clearStun(1, i);
        }
    }
}
