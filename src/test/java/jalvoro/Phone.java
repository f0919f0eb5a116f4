/*
 * Builds a new headless MicroEmulator phone for each instance and gives tests three kinds of
 * access: starting the MIDlet, pressing device buttons through the J2SE input method, and reading
 * or writing the game's fields by reflection. Static fields are reached by loading the class by
 * name through the MIDlet's loader, and instance fields by walking up the object's class chain.
 * waitFor polls a condition until it holds or a deadline passes, and toMenu and toGame use it to
 * bring a new phone to a known screen before a test begins.
 */
package jalvoro;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: a new install of the MIDlet on MicroEmulator's headless phone, with the Motorola
 * device from stubs/ and an empty record store. The game's classes come from the emulator's
 * MIDlet class loader, so its state is read and set by name.
 */
class Phone {
    final Common emulator;
    MIDlet midlet;

    Phone() throws Exception {
        Headless headless = new Headless();
        // The Common instance is read from the Headless object's emulator field by reflection.
        emulator = (Common) field(headless, "emulator");
        // The arguments choose the device descriptor, keep record stores in memory, and name
        // jalvoro.ActMIDlet as the MIDlet to run; memory storage is what gives each Phone an empty
        // store.
        emulator.initParams(new ArrayList<>(Arrays.asList("--device", "device/motorola.xml", "--rms", "memory", "jalvoro.ActMIDlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        launch();
    }

    /** Starts the MIDlet as the phone does, on the same record store. */
    void launch() throws Exception {
        // TrialTest calls launch a second time to start the MIDlet again on the same in-memory
        // store.
        emulator.initMIDlet(true);
        // midlet is replaced on every launch, so running compares the bridge's current MIDlet with
        // the one started last, and turns false once that one has ended or been replaced.
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("a screen", 5000, () -> current() != null);
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /** The phone's screen as last drawn. */
    BufferedImage screen() throws Exception {
        EmulatorContext context = (EmulatorContext) field(emulator, "emulatorContext");
        // The image is read when called, so a test that polls screen sees each later frame as it
        // is drawn.
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** Whether the screen's last row is black, as the borders around the centred view leave it. */
    boolean bottomEdgeBlack() throws Exception {
        BufferedImage screen = screen();
        for (int x = 0; x < screen.getWidth(); x++) {
            // The alpha byte is masked off, so only the RGB value is compared with black.
            if ((screen.getRGB(x, screen.getHeight() - 1) & 0xFFFFFF) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Presses and releases a button of the device, by its name in the device descriptor. */
    void press(String button) throws Exception {
        // A press is a 30 ms hold, followed by hold's 100 ms pause after release.
        hold(button, 30);
    }

    void hold(String button, long millis) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // The first button whose descriptor name matches is pressed; a name that matches none
        // fails the test.
        for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
            J2SEButton b = (J2SEButton) it.next();
            if (b.getName().equals(button)) {
                input.buttonPressed(b, '\0');
                Thread.sleep(millis);
                input.buttonReleased(b, '\0');
                // The pause after release gives the game's threads time to handle the key before
                // the test reads state.
                Thread.sleep(100);
                return;
            }
        }
        fail("no button " + button);
    }

    Class<?> type(String name) throws Exception {
        // Loading through the MIDlet's own loader gives the Class whose static fields the running
        // game uses; the same name loaded through another loader would be a separate class with
        // separate statics.
        return Class.forName("jalvoro." + name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class. */
    Object get(String type, String name) throws Exception {
        return field(type(type), null, name);
    }

    int num(String type, String name) throws Exception {
        // Going through Number lets int, short and byte fields all be read as int.
        return ((Number) get(type, name)).intValue();
    }

    void set(String type, String name, Object value) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object field(Object o, String name) throws Exception {
        return field(o.getClass(), o, name);
    }

    static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        // The search starts at the object's class and moves to superclasses, so inherited fields
        // are found too; only when no class in the chain declares the name does it throw.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition runs before the deadline is checked, so a condition already true returns
        // at once; past the deadline the test fails with the given description.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** From a new start, through the logo and the splash to the main menu. */
    Phone toMenu() throws Exception {
        waitFor("main menu", 10000, () -> num("GameCanvas", "started") == 1);
        return this;
    }

    /** From a new start, through the menu to the game screen, past the intro dialog. */
    Phone toGame() throws Exception {
        toMenu();
        press("SELECT");
        press("SELECT");
        waitFor("game", 5000, () -> current().getClass().getSimpleName().equals("GameCanvas2"));
        waitFor("end of the intro dialog", 30000, () -> {
            // SELECT is pressed while the dialog is visible, with 150 ms between presses, until
            // visible is false.
            if (!(Boolean) get("DialogScreen", "visible")) {
                return true;
            }
            press("SELECT");
            Thread.sleep(150);
            return false;
        });
        return this;
    }
}
