/*
 * Gates a MIDlet on a launch counter kept as decimal text in record 1 of a single record store.
 * Startup code calls expirationOnLaunches first and, when it returns false, aptxsCheckedExpiration
 * to add the current launch. Both read the count through readLaunches, which opens and closes the
 * store on each call, so no store handle is kept between calls.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Launch-count trial: the launches are counted in a record store of the suite, and once they have
 * reached MasUrl.MAS_EXPIRATION_LAUNCHES the MIDlet only shows MasUrl.DISPLAY_MESSAGE.
 */
public class TrialOnLaunches {
	/**
	 * Every open passes true for create, so the first read on a new suite makes an empty store
	 * rather than throwing.
	 */
	private static final String RECORD_STORE = "MasTrialLaunches"; //$NON-NLS-1$
	
	/**
	 * True, with the message shown, once the launches have reached the limit; leaving the message
	 * ends the MIDlet.
	 */
	public static boolean expirationOnLaunches(final MIDlet midlet) {
		// With a limit of 3, counts 0, 1 and 2 let the MIDlet run, and a count of 3 blocks it.
		if (readLaunches() < MasUrl.MAS_EXPIRATION_LAUNCHES) {
			return false;
		}
		Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
		// FOREVER keeps the alert up until its command is chosen, so no timer moves the display
		// past it.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(new Command("Exit", Command.EXIT, 1)); //$NON-NLS-1$
		// This listener takes the place of the alert's default dismiss handling, so the Exit
		// command, which calls notifyDestroyed, is the only way off the screen.
		alert.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				midlet.notifyDestroyed();
			}
		});
		Display.getDisplay(midlet).setCurrent(alert);
		return true;
	}
	
	// records this launch: the count so far plus one
	public static void aptxsCheckedExpiration() {
		int launches = readLaunches() + 1;
		byte[] data = String.valueOf(launches).getBytes();
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			// The first write adds a record, which is ID 1 in a new store; later writes overwrite
			// ID 1 rather than adding records.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	// a suite with no record yet has no launches; a store that can't be read counts as expired
	private static int readLaunches() {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			int launches = 0;
			if (store.getNumRecords() > 0) {
				// The record is parsed as the decimal text that aptxsCheckedExpiration writes;
				// bytes that are not a number make parseInt throw, and the catch then returns the
				// limit.
				launches = Integer.parseInt(new String(store.getRecord(1)));
			}
			store.closeRecordStore();
			return launches;
		} catch (Exception e) {
			return MasUrl.MAS_EXPIRATION_LAUNCHES;
		}
	}
}
