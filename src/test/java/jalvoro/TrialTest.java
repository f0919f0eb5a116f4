/*
 * Checks the launch-count trial: on the emulator, a second launch on the same store shows only
 * MasUrl.DISPLAY_MESSAGE and leaves through its Exit command; calling TrialOnLaunches directly
 * shows the count reaching the limit.
 */
package jalvoro;

import static jalvoro.Phone.waitFor;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import com.brabetix.billing.midp.MasUrl;
import com.brabetix.billing.midp.TrialOnLaunches;

public class TrialTest {

    @Test
    public void launchPastTheTrialShowsOnlyTheMessage() throws Exception {
        Phone p = new Phone().toMenu();
        p.launch();
        waitFor("the message", 3000, () -> p.current() instanceof Alert);
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((Alert) p.current()).getString());
        // SELECT and SOFT2 leave the alert on screen; only SOFT1, the Exit command, ends the
        // MIDlet, and a null gameState shows the game was never started.
        p.press("SELECT");
        p.press("SOFT2");
        assertTrue(p.current() instanceof Alert);
        p.press("SOFT1");
        waitFor("the MIDlet to end", 3000, () -> !p.running());
        assertNull(p.get("GameCanvas2", "gameState"));
    }

    @Test
    public void countsEveryLaunchUpToTheLimit() throws Exception {
        Phone p = new Phone();
        // These asserts hold only if the start done by new Phone has already recorded one launch:
        // counts 1 and 2 are below 3, and the second call here brings the count to 3.
        MasUrl.MAS_EXPIRATION_LAUNCHES = 3;
        assertFalse(TrialOnLaunches.expirationOnLaunches(p.midlet));
        TrialOnLaunches.aptxsCheckedExpiration();
        assertFalse(TrialOnLaunches.expirationOnLaunches(p.midlet));
        TrialOnLaunches.aptxsCheckedExpiration();
        assertTrue(TrialOnLaunches.expirationOnLaunches(p.midlet));
    }
}
