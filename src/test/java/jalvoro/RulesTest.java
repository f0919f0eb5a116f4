/*
 * Unit tests that call the game's classes directly, with no emulator screen, to check the rules
 * that the end-to-end tests rest on: text wrapping, the foot-tile check on a small map, the
 * attack's reach, stage unlocking, pickups and death, and dialog typing. The game's state is
 * static, so level() resets the fields these tests touch before each test, and Screen takes the
 * place of Graphics to capture what would have been drawn. Tests set Hero's position and facing
 * directly and read the results straight from fields.
 */
package jalvoro;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on, on the game's classes alone. */
public class RulesTest {

    /** Records the lines drawn and draws nothing. */
    static class Screen extends Graphics {
        /**
         * lines and ys are filled in step, so entry i of each belongs to the i-th drawString call.
         */
        final List<String> lines = new ArrayList<>();
        final List<Integer> ys = new ArrayList<>();

        public void drawString(String s, int x, int y, int anchor) {
            lines.add(s);
            ys.add(y);
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }
    }

    // air above, ground on row 3 and solid below, a wall in column 3, no ground in column 5
    private static final int[][] MAP = {
            {0, 0, 0, 12, 0, 0},
            {0, 0, 0, 12, 0, 0},
            {0, 0, 0, 12, 0, 0},
            {6, 6, 6, 12, 6, 0},
            {6, 6, 6, 12, 6, 0},
            {12, 12, 12, 12, 12, 0}};

    @Before
    public void level() {
        // The 6 by 6 MAP replaces the level's tile map for every test.
        Res.mapTiles = MAP;
        Res.mapWidth = 6;
        Res.mapHeight = 6;
        Hero.level = 0;
        Hero.defeatCount = 0;
        // stageUnlocked[0] and the defeat count are reset because
        // lastDefeatOfALevelUnlocksItsStage raises them.
        Hero.stageUnlocked[0] = 0;
        Hero.physics[0] = 39;
        Hero.physics[3] = 0;
        Hero.posY = 67;
        DialogScreen.visible = false;
    }

    @Test
    public void wrappedTextSplitsAtAmpersandAndAfterMcxPlusOneCharacters() {
        Screen g = new Screen();
        // With 2 as the fifth argument, "ab&cdefg" breaks at '&' into "ab", then after 3
        // characters into "cde", leaving "fg"; lines start at y 10 and step down by 14.
        Res.drawWrappedText(0, 0, 128, 128, 2, 10, 0, "ab&cdefg", g);
        assertEquals(Arrays.asList("ab", "cde", "fg"), g.lines);
        assertEquals(Arrays.asList(10, 24, 38), g.ys);
        g = new Screen();
        // Empty text still draws one empty line.
        Res.drawWrappedText(0, 0, 128, 128, 2, 10, 0, "", g);
        assertEquals(Arrays.asList(""), g.lines);
    }

    @Test
    public void footTilesTellWalkFallAndBlocked() {
        // Expected results: 1 at x 4 facing right and at 58 facing left; 0 at 34 facing right and
        // at 40 facing left, next to the wall column from either side; 2 at 76 facing right,
        // toward column 5, which has no ground.
        Hero.facing = 1;
        Hero.posX = 4;
        assertEquals(1, TileMap.updateFootTiles());
        Hero.posX = 34;
        assertEquals(0, TileMap.updateFootTiles());
        Hero.posX = 76;
        assertEquals(2, TileMap.updateFootTiles());
        Hero.facing = -1;
        Hero.posX = 58;
        assertEquals(1, TileMap.updateFootTiles());
        Hero.posX = 40;
        assertEquals(0, TileMap.updateFootTiles());
    }

    private static Enemy enemy(int x, int y) {
        Enemy e = new Enemy(x, y, 0);
        // The enemy becomes the only sprite, with objectCount set to match, so checkAndHit and
        // update work on it alone.
        GameCanvas2.sprites = new Enemy[] {e};
        GameCanvas2.objectCount = 1;
        return e;
    }

    @Test
    public void attackHitsOnlyInsideItsWindowAndDefeatsAfterSixHits() {
        Enemy e = enemy(100, 67);
        // Each row gives facing, enemy direction, and the lowest and highest dx that must hit; the
        // loop also tries one past each end, which must miss, so for facing 1 and direction -1
        // only dx -21 to 11 hit.
        int[][] windows = {{1, -1, -21, 11}, {1, 1, 3, 40}, {-1, -1, -3, 33}, {-1, 1, 25, 60}};
        for (int[] w : windows) {
            e.direction = w[1];
            for (int dx = w[2] - 1; dx <= w[3] + 1; dx++) {
                // Health is reset to 60 before every try, so a hit shows as the value becoming
                // exactly 50.
                e.stats[0][0] = 60;
                e.checkAndHit(w[0], 11, -21, 40, 3, 33, -3, 60, 25, 12, 100 + dx, 10, 1, 0, 1);
                assertEquals("facing " + w[0] + ", direction " + w[1] + ", dx " + dx, dx >= w[2] && dx <= w[3], e.stats[0][0] == 50);
            }
        }
        e.stats[0][0] = 60;
        // The same x with the hero at y 80 instead of 67 must not hit.
        Hero.posY = 80;
        e.checkAndHit(1, 11, -21, 40, 3, 33, -3, 60, 25, 12, 100, 10, 1, 0, 1);
        assertEquals(60, e.stats[0][0]);
        Hero.posY = 67;
        e.direction = -1;
        // Six hits take health from 60 to 0; the enemy is not defeated before the sixth, and after
        // it the enemy is defeated and stunned with animStep 0.
        for (int hit = 1; hit <= 6; hit++) {
            assertFalse(e.defeated);
            e.checkAndHit(1, 11, -21, 40, 3, 33, -3, 60, 25, 12, 100, 10, 1, 0, 1);
        }
        assertTrue(e.defeated);
        assertTrue(e.stunned);
        assertEquals(0, e.animStep);
    }

    /** Runs a defeated enemy's updates until it is gone. */
    private static void die(Enemy e) {
        e.defeated = true;
        e.animStep = 0;
        // At most 20 updates are run; an enemy still active after them fails the test.
        for (int tick = 0; tick < 20 && e.active; tick++) {
            e.update(0);
        }
        assertFalse(e.active);
    }

    @Test
    public void lastDefeatOfALevelUnlocksItsStage() {
        // Stage 0 stays locked until the last of level 0's enemies falls, and each defeat adds 100
        // to the score.
        int enemies = EnemyBase.levelData[0].length;
        for (int i = 0; i < enemies; i++) {
            assertEquals(0, Hero.stageUnlocked[0]);
            die(enemy(40, 61));
        }
        assertEquals(enemies, Hero.defeatCount);
        assertEquals(1, Hero.stageUnlocked[0]);
        assertEquals(100 * enemies, Hero.physics[3]);
    }

    @Test
    public void pickupsHealUpToThirtyNineOnceAndNoHealthIsDeath() {
        Hero hero = new Hero();
        // Pickup 0 is marked available, and the hero stands 21 pixels left of it on the ground.
        GameScene.pickupData[0][0][2] = 1;
        Hero.posX = GameScene.pickupData[0][0][0] - 21;
        Hero.posY = 67;
        Hero.physics[0] = 37;
        // Health 37 heals to 39 and no higher, and the pickup's flag is cleared, so a second run
        // at 30 leaves health at 30.
        hero.runState(0);
        assertEquals(39, Hero.physics[0]);
        assertEquals(0, GameScene.pickupData[0][0][2]);
        Hero.physics[0] = 30;
        hero.runState(0);
        assertEquals(30, Hero.physics[0]);
        // Standing 22 pixels left of pickup 1, one pixel farther than the distance used above,
        // does not count as a hit.
        assertFalse(GameScene.isPickupHit(GameScene.pickupData[0][1][0] - 22, 67, GameScene.pickupData[0][1][0], GameScene.pickupData[0][1][1], 1));
        Hero.physics[0] = 1;
        // Health 1 leaves animState at 0, and health 0 sets it to 5, the death state.
        Hero.checkDeath();
        assertEquals(0, Hero.animState);
        Hero.physics[0] = 0;
        Hero.checkDeath();
        assertEquals(5, Hero.animState);
    }

    @Test
    public void dialogTypesSevenCharactersAPressAndKnowsWhenAllIsShown() {
        Res.initImages(18);
        DialogScreen d = new DialogScreen();
        d.reset();
        DialogScreen.openingDone = true;
        String line = d.dialogText[0][0];
        Screen g = new Screen();
        // Two drawLeftSpeaker calls type 7 more characters, so typedText grows through 7, 14 and
        // so on while lineDoneA stays false; typingA is set again to ask for the next step.
        for (int shown = 7; shown < line.length(); shown += 7) {
            d.drawLeftSpeaker(g, -128, 22, 123, 1, -6, -117, 0, 0);
            d.drawLeftSpeaker(g, -128, 22, 123, 1, -6, -117, 0, 0);
            assertEquals(line.substring(0, shown), d.typedText);
            assertFalse(d.lineDoneA);
            d.typingA = true;
        }
        // The last call shows whatever remains of the line, even if that is fewer than 7
        // characters, and sets lineDoneA.
        d.drawLeftSpeaker(g, -128, 22, 123, 1, -6, -117, 0, 0);
        assertEquals(line, d.typedText);
        assertTrue(d.lineDoneA);
        // isAllTextShown is true only on pageIndex 2 with lineDoneB set; page 1, or lineDoneB
        // cleared, gives false.
        d.pageIndex = 1;
        d.lineDoneB = true;
        assertFalse(d.isAllTextShown());
        d.pageIndex = 2;
        assertTrue(d.isAllTextShown());
        d.lineDoneB = false;
        assertFalse(d.isAllTextShown());
    }
}
