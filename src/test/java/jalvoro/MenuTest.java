/*
 * Tests the start-up screens and the main menu on the emulated phone: the logo and then the
 * splash, tracked by GameCanvas's logoShown and started fields; menu scrolling that wraps over
 * four entries; and the paged screens behind entries. select presses one button and then waits for
 * busy to clear before it reads menuEntry, so every assert sees a scroll that has finished.
 */
package jalvoro;

import static jalvoro.Phone.intField;
import static jalvoro.Phone.waitFor;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsLogoThenSplashThenMenu() throws Exception {
        Phone p = new Phone();
        Object canvas = p.current();
        assertEquals("GameCanvas", canvas.getClass().getSimpleName());
        assertEquals(0, p.num("GameCanvas", "started"));
        // logoShown goes from 0 to 1 when the splash replaces the logo, and started turns 1 only
        // later, when the menu is up.
        assertEquals(0, intField(canvas, "logoShown"));
        waitFor("splash", 5000, () -> intField(canvas, "logoShown") == 1);
        assertEquals(0, p.num("GameCanvas", "started"));
        waitFor("main menu", 5000, () -> p.num("GameCanvas", "started") == 1);
        assertEquals(0, intField(canvas, "menuEntry"));
        waitFor("board centred on the full screen", 3000, p::bottomEdgeBlack);
    }

    /** Presses a button on the main menu and waits for the scroll to end on the entry it selects. */
    private static int select(Phone p, String button) throws Exception {
        Object canvas = p.current();
        p.press(button);
        waitFor("menu scroll", 3000, () -> !(Boolean) Phone.field(canvas, "busy"));
        return intField(canvas, "menuEntry");
    }

    @Test
    public void menuScrollsForwardAndBackWithWrap() throws Exception {
        Phone p = new Phone().toMenu();
        // UP and LEFT both step forward and DOWN and RIGHT both step back; one step forward from 3
        // wraps to 0, and one step back from 0 wraps to 3.
        assertEquals(1, select(p, "UP"));
        assertEquals(2, select(p, "LEFT"));
        assertEquals(3, select(p, "UP"));
        assertEquals(0, select(p, "UP"));
        assertEquals(3, select(p, "DOWN"));
        assertEquals(2, select(p, "RIGHT"));
        assertEquals(1, select(p, "DOWN"));
    }

    @Test
    public void firstEntryShowsStoryThenLoadingThenGame() throws Exception {
        Phone p = new Phone().toMenu();
        Object canvas = p.current();
        // SELECT on entry 0 gives phase 1, the story; each DOWN scrolls it by 14, so two presses
        // give -28, and SOFT2 skips on to the game in phase 2.
        p.press("SELECT");
        assertEquals(1, intField(canvas, "phase"));
        p.press("DOWN");
        p.press("DOWN");
        assertEquals(-28, intField(canvas, "storyScroll"));
        p.press("UP");
        assertEquals(-14, intField(canvas, "storyScroll"));
        p.press("SOFT2");
        waitFor("game screen", 5000, () -> p.current().getClass().getSimpleName().equals("GameCanvas2"));
        assertEquals(2, intField(canvas, "phase"));
    }

    /** Opens a menu entry's pages and checks DOWN and UP turn them and SOFT1 goes back. */
    private static void pages(int entry, String page) throws Exception {
        Phone p = new Phone().toMenu();
        Object canvas = p.current();
        // Forward steps wrap, so stepping from entry 0 reaches any of the four entries.
        while (select(p, "UP") != entry) {
        }
        p.press("SELECT");
        assertEquals(entry, intField(canvas, "screen"));
        assertEquals(0, intField(canvas, page));
        // DOWN turns to page 1 and UP back to 0; SOFT1 pressed from page 1 must reset the page to
        // 0 and return to screen 0.
        p.press("DOWN");
        assertEquals(1, intField(canvas, page));
        p.press("UP");
        assertEquals(0, intField(canvas, page));
        p.press("DOWN");
        p.press("SOFT1");
        assertEquals(0, intField(canvas, "screen"));
        assertEquals(0, intField(canvas, page));
        assertEquals(0, intField(canvas, "phase"));
    }

    @Test
    public void aboutShowsAboutAndCreditsPages() throws Exception {
        pages(1, "aboutPage");
    }

    @Test
    public void helpShowsControlsAndRulesPages() throws Exception {
        pages(2, "helpPage");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone p = new Phone().toMenu();
        // One step back from entry 0 wraps to entry 3, the one that ends the MIDlet.
        select(p, "DOWN");
        assertTrue(p.running());
        p.press("SELECT");
        waitFor("the MIDlet to end", 3000, () -> !p.running());
    }
}
