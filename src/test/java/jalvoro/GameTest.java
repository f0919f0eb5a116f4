/*
 * End-to-end tests that drive the game on an emulated phone through Phone: each test starts a new
 * install, presses or holds named device buttons, and watches the game's static fields or the
 * drawn screen. The private helpers read and write Hero's live state by name, so a test can move
 * the hero, refill health or unlock a stage directly instead of playing up to that point. The game
 * runs on its own threads, so changing state is checked with waitFor and a timeout, while plain
 * asserts are used for state that is expected to be settled once a press or hold has returned.
 */
package jalvoro;

import static jalvoro.Phone.field;
import static jalvoro.Phone.intField;
import static jalvoro.Phone.waitFor;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameTest {
    /**
     * Assigned at the start of every test; all the helpers below work on it.
     */
    private Phone p;

    /**
     * The array returned is the game's own, so writing an element changes the running game; the
     * tests use index 0 as health, full at 39, and index 3 as score.
     */
    private int[] physics() throws Exception {
        return (int[]) p.get("Hero", "physics");
    }

    private int[] stageUnlocked() throws Exception {
        return (int[]) p.get("Hero", "stageUnlocked");
    }

    private int hero(String name) throws Exception {
        return p.num("Hero", name);
    }

    private boolean flag(String type, String name) throws Exception {
        return (Boolean) p.get(type, name);
    }

    private void place(int x, int y) throws Exception {
        p.set("Hero", "posX", x);
        p.set("Hero", "posY", y);
    }

    /** Unlocks the level, places the hero at its right edge and walks off it. */
    private void nextLevel() throws Exception {
        int level = hero("level");
        // Unlocking the current stage is what lets the hero leave at the right edge; without it
        // the hero stops at x 1255 on level 0, as heroPassesToTheNextLevelOnlyOnceUnlockedAndBack
        // shows.
        stageUnlocked()[level] = 1;
        place(1240, 67);
        p.hold("RIGHT", 400);
        // The wait also needs transitioning to be cleared, so the caller continues on a fully
        // loaded level.
        waitFor("next level", 5000, () -> hero("level") == level + 1 && !flag("Hero", "transitioning"));
    }

    @Test
    public void introDialogSlidesInTypesAdvancesAndSlidesOut() throws Exception {
        p = new Phone().toMenu();
        p.press("SELECT");
        p.press("SELECT");
        // The two SELECT presses go from the main menu to the game, as in Phone.toGame, but this
        // test leaves the intro dialog running so it can follow it step by step.
        waitFor("game", 5000, () -> p.get("GameCanvas2", "dialog") != null);
        Object dialog = p.get("GameCanvas2", "dialog");
        waitFor("left panel", 3000, () -> flag("DialogScreen", "openingDone"));
        // Once openingDone is set, the left panel is expected to rest at this sway offset.
        assertEquals(116, intField(dialog, "swayOffsetA"));
        waitFor("first words", 3000, () -> ((String) field(dialog, "typedText")).length() == 7);
        p.press("SELECT");
        // The press moves charIndexA on to 14 while typedText still holds the first 7 characters,
        // so the index runs ahead of the text drawn so far.
        waitFor("next words", 3000, () -> intField(dialog, "charIndexA") == 14);
        assertEquals(7, ((String) field(dialog, "typedText")).length());
        // The condition presses SOFT1 on every poll until the right panel is at its resting offset
        // and side 1 is selected.
        waitFor("right panel", 20000, () -> {
            p.press("SOFT1");
            return intField(dialog, "swayOffsetB") == -128 && intField(dialog, "selectedSide") == 1;
        });
        waitFor("panels out", 30000, () -> {
            p.press("SELECT");
            return !flag("DialogScreen", "visible");
        });
        // Once the panels have left, the left panel's offset is back at 0.
        assertEquals(0, intField(dialog, "swayOffsetA"));
    }

    @Test
    public void heroWalksJumpsAttacksAndTheCameraFollows() throws Exception {
        p = new Phone().toGame();
        // A new game puts the hero at x 4, the same spot a restart returns to.
        assertEquals(4, hero("posX"));
        p.hold("RIGHT", 1500);
        int x = hero("posX");
        assertTrue(x > 60);
        assertEquals(67, hero("posY"));
        // After catching up, the camera stays a fixed 53 pixels behind the hero, so the check is
        // made on that relation and not on a fixed cameraX.
        waitFor("camera", 1000, () -> p.num("GameScene", "cameraX") == hero("posX") - 53);
        p.hold("LEFT", 300);
        assertTrue(hero("posX") < x);
        assertEquals(-1, hero("facing"));
        p.press("UP");
        // The hero stands at y 67, so any y below 45 counts as being in the air.
        waitFor("jump", 2000, () -> hero("posY") < 45);
        waitFor("landing", 3000, () -> hero("animState") == 0 && hero("posY") == 67);
        // Key 2 jumps like UP, and key 3 attacks.
        p.press("2");
        waitFor("jump on 2", 2000, () -> hero("posY") < 45);
        waitFor("landing", 3000, () -> hero("animState") == 0);
        p.press("3");
        waitFor("attack", 2000, () -> flag("Hero", "attacking"));
    }

    @Test
    public void enemiesHitTheHeroAndFallToItsAttacksUntilTheStageUnlocks() throws Exception {
        p = new Phone().toGame();
        Object[] enemies = (Object[]) p.get("GameCanvas2", "sprites");
        int[][] start = ((int[][][]) p.get("EnemyBase", "levelData"))[0];
        // levelData[0] holds level 0's start positions, so once enemy 0 has left its start x the
        // enemies are known to be moving.
        waitFor("enemies to move", 5000, () -> intField(enemies[0], "x") != start[0][0]);
        place(intField(enemies[0], "x") - 10, 67);
        // Health falling below the full 39 shows that contact with the enemy has hurt the hero.
        waitFor("an enemy's hit", 5000, () -> physics()[0] < 39);
        for (int i = 0; i < enemies.length; i++) {
            Object enemy = enemies[i];
            // An enemy above y 45 is fought from y 35 and any other enemy from the ground at 67,
            // so the attack falls within its reach vertically.
            int y = intField(enemy, "y") < 45 ? 35 : 67;
            waitFor("enemy " + i + " defeated", 20000, () -> {
                // Health is refilled and the hero placed again on every poll, so the enemy's own
                // hits and its movement cannot stop the fight before it is defeated.
                physics()[0] = 39;
                place(intField(enemy, "x") + 6, y);
                p.set("Hero", "facing", 1);
                p.press("3");
                return (Boolean) field(enemy, "defeated");
            });
            // Each defeat adds 100 to the score, so after enemy i it is 100 * (i + 1); with the 4
            // enemies of level 0 the score goes from 100 to 400, and stage 0 unlocks only at i =
            // 3.
            int score = 100 * (i + 1), unlocked = i == enemies.length - 1 ? 1 : 0;
            waitFor("enemy " + i + " gone", 3000, () -> !(Boolean) field(enemy, "active")
                    && physics()[3] == score && stageUnlocked()[0] == unlocked);
        }
        waitFor("warning icon", 3000, () -> p.get("GameScene", "warningIcon") != null);
        Object scene = p.get("GameCanvas2", "world");
        // The blink is detected as blinkOn changing from the value sampled here, whichever value
        // that was.
        boolean blink = (Boolean) field(scene, "blinkOn");
        waitFor("warning blink", 3000, () -> (Boolean) field(scene, "blinkOn") != blink);
    }

    /** The width of the red health bar on the phone's screen. */
    private int healthBar() throws Exception {
        BufferedImage screen = p.screen();
        int widest = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            int red = 0;
            for (int x = 0; x < screen.getWidth(); x++) {
                // The alpha byte is masked off so that only pure red counts; the widest red row is
                // taken as the bar's width in pixels.
                red += (screen.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
            }
            widest = Math.max(widest, red);
        }
        return widest;
    }

    @Test
    public void hazardsHurtPickupsHealAndTheHudShowsHealth() throws Exception {
        p = new Phone().toGame();
        // At full health the bar is 39 pixels wide, one pixel for each point of health.
        waitFor("full health bar", 3000, () -> healthBar() == 39);
        waitFor("view centred on the full screen", 3000, p::bottomEdgeBlack);
        physics()[0] = 30;
        place(230, 67);
        // The pickup near x 230 raises health from 30 to 33, and its flag at index 2 drops to 0,
        // so it cannot heal twice.
        waitFor("pickup", 3000, () -> physics()[0] == 33);
        assertEquals(0, ((int[][][]) p.get("GameScene", "pickupData"))[0][0][2]);
        waitFor("health bar", 3000, () -> healthBar() == 33);
        // Starting from 38, the two pickups near x 686 end at 39 and no higher, which shows the
        // cap.
        physics()[0] = 38;
        place(686, 67);
        waitFor("pickups", 3000, () -> ((int[][][]) p.get("GameScene", "pickupData"))[0][2][2] == 0
                && physics()[0] == 39);
        place(412, 67);
        // The hazard near x 412 must both lower health and set blinking.
        waitFor("hazard", 10000, () -> physics()[0] < 39 && flag("Hero", "blinking"));
    }

    @Test
    public void heroPassesToTheNextLevelOnlyOnceUnlockedAndBack() throws Exception {
        p = new Phone().toGame();
        place(1240, 67);
        p.hold("RIGHT", 1000);
        assertEquals(0, hero("level"));
        // Before the stage is unlocked, holding RIGHT stops the hero at x 1255 and keeps it on
        // level 0.
        assertEquals(1255, hero("posX"));
        nextLevel();
        // Level 1 is loaded with its own 5 sprites and a frame delay of 50.
        assertEquals(5, ((Object[]) p.get("GameCanvas2", "sprites")).length);
        assertEquals(50, p.num("GameCanvas2", "frameDelay"));
        assertTrue(hero("posX") < 40);
        place(4, 67);
        p.hold("LEFT", 500);
        // Walking off the left edge goes back to level 0 with reversed set, the hero near the
        // right end, and level 0's 4 sprites.
        waitFor("previous level", 5000, () -> hero("level") == 0 && !flag("Hero", "transitioning"));
        assertTrue(flag("Hero", "reversed"));
        assertTrue(hero("posX") > 1200);
        assertEquals(4, ((Object[]) p.get("GameCanvas2", "sprites")).length);
    }

    @Test
    public void deathPausesAndSoft2RestartsTheLevel() throws Exception {
        p = new Phone().toGame();
        Object enemy = ((Object[]) p.get("GameCanvas2", "sprites"))[0];
        // With health at 1, one enemy hit kills; animState 5 is the death state, as checkDeath in
        // RulesTest shows.
        physics()[0] = 1;
        place(intField(enemy, "x") - 10, 67);
        waitFor("death", 5000, () -> hero("animState") == 5);
        waitFor("pause", 3000, () -> flag("GameCanvas2", "paused"));
        // SOFT2 on the paused death screen resets health to 39 and animState to 0, unpauses, and
        // puts the hero back at x 4.
        p.press("SOFT2");
        assertEquals(0, hero("animState"));
        assertEquals(39, physics()[0]);
        assertFalse(flag("GameCanvas2", "paused"));
        waitFor("restart", 3000, () -> hero("posX") == 4);
    }

    @Test
    public void exitPitKillsUntilUnlockedThenEndsTheGame() throws Exception {
        p = new Phone().toGame();
        // Two level passes reach level 2, whose right end past x 1100 is the exit pit.
        nextLevel();
        nextLevel();
        place(1100, 67);
        p.hold("RIGHT", 600);
        // While stage 2 is locked the fall kills, and finished stays false.
        waitFor("fall to death", 5000, () -> hero("animState") == 5);
        assertFalse(flag("Hero", "finished"));
        p.press("SOFT2");
        // After restarting with SOFT2, unlocking stage 2 turns the same fall into the end of the
        // game.
        stageUnlocked()[2] = 1;
        place(1100, 67);
        p.hold("RIGHT", 600);
        waitFor("the end", 5000, () -> flag("Hero", "finished") && !flag("Hero", "transitioning"));
        int top = p.num("GameCanvas2", "scrollY");
        p.press("DOWN");
        int down = p.num("GameCanvas2", "scrollY");
        // On the end screen one DOWN press lowers scrollY by at least 14, and UP moves it back up.
        assertTrue(down <= top - 14);
        p.press("UP");
        assertTrue(p.num("GameCanvas2", "scrollY") > down);
    }

    @Test
    public void inGameMenuPausesAndReturnsToTheMainMenu() throws Exception {
        p = new Phone().toGame();
        // SOFT1 opens and closes the in-game menu and the pause together; SOFT2 in the open menu
        // goes back to the main menu with phase 0.
        p.press("SOFT1");
        assertTrue(flag("GameCanvas2", "menuOpen"));
        assertTrue(flag("GameCanvas2", "paused"));
        p.press("SOFT1");
        assertFalse(flag("GameCanvas2", "menuOpen"));
        assertFalse(flag("GameCanvas2", "paused"));
        p.press("SOFT1");
        p.press("SOFT2");
        waitFor("main menu", 3000, () -> p.current().getClass().getSimpleName().equals("GameCanvas"));
        assertEquals(1, p.num("GameCanvas", "started"));
        assertEquals(0, intField(p.current(), "phase"));
    }

    @Test
    public void gamePausesWhileHidden() throws Exception {
        p = new Phone().toGame();
        Display display = Display.getDisplay(p.midlet);
        Displayable game = p.current();
        // Putting another screen in front pauses the game, and showing the game again resumes it.
        display.setCurrent(new Form("call"));
        waitFor("pause", 3000, () -> flag("GameCanvas2", "paused"));
        display.setCurrent(game);
        waitFor("resume", 3000, () -> !flag("GameCanvas2", "paused"));
        // When the menu is open as the game is hidden, showing it again leaves it paused; the 300
        // ms sleep gives the game time to resume if it were going to.
        p.press("SOFT1");
        display.setCurrent(new Form("call"));
        waitFor("hidden", 3000, () -> p.current() != game);
        display.setCurrent(game);
        waitFor("shown", 3000, () -> p.current() == game);
        Thread.sleep(300);
        assertTrue(flag("GameCanvas2", "paused"));
    }
}
