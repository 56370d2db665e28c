import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
	@Before
	public void atMainMenu() throws Exception {
		Phone.start();
		atMenu();
	}

	/**
	 * The record count of the save slot, or -1 when the store can't be opened.
	 */
	private static int records() {
		try {
			RecordStore store = RecordStore.openRecordStore("Save Slot 1", false);
			int n = store.getNumRecords();
			store.closeRecordStore();
			return n;
		} catch (Exception e) {
			return -1;
		}
	}

	private static void atMenu() throws Exception {
		Phone.waitFor(() -> Phone.state() == 9 && Phone.getInt("subState") == 0, 5000);
	}

	/** A store as on a fresh install: the sound flag only. */
	private static void freshStore() throws Exception {
		// deleteRecordStore throws when the store doesn't exist, so a store must already be there.
		RecordStore.deleteRecordStore("Save Slot 1");
		// Record 1 then holds only the sound flag. A save takes record 2.
		SimsApp.writeSaveFlag(true);
	}

	private static void redrawMenu() throws Exception {
		Phone.choose(193); // About, and back
		Phone.back();
		atMenu();
	}

	private static void saveFromOptions() throws Exception {
		Phone.gameMenu(169);
		Phone.choose(191);
		// subState 2 means a save exists and overwriting is asked first.
		if (Phone.getInt("subState") == 2) {
			Phone.choose(217); // overwrite
		}
		assertEquals(195, Phone.item(0));
		// Closes the saved message, then two backs: Options to the game menu, the game menu to the
		// house.
		Phone.select();
		Phone.back();
		Phone.waitFor(() -> Phone.getInt("subPage") == 7, 5000);
		Phone.back();
		Phone.waitState(14);
	}

	@Test
	public void newGameGoesThroughIntroAndSimCreationIntoTheHouse() throws Exception {
		freshStore();
		Phone.select();
		Phone.waitState(11);
		assertEquals(35, Phone.item(0));
		Phone.select();
		Phone.waitState(12);
		Phone.action(Canvas.RIGHT); // gender 1
		Phone.action(Canvas.DOWN); // to the looks
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.RIGHT);
		// subState 1 is the looks row. Two presses right from 0 give appearance 2.
		assertEquals(1, Phone.getInt("subState"));
		assertEquals(2, Phone.getInt("appearance"));
		Phone.select();
		Phone.waitFor(() -> Phone.state() == 15, 5000);
		assertEquals(36, Phone.item(0));
		assertEquals(700, Phone.getInt("money"));
		assertEquals(1, Phone.getInt("saveFlags") & 1);
		for (short slot : (short[]) Phone.get("hintSlots")) {
			// Hint slots hold string ids from 296 to 319.
			assertTrue(slot >= 296 && slot <= 319);
		}
		// Skipping the tutorial keeps its messages out of dismiss.
		Phone.set("tutorialStage", 34);
		Phone.dismiss();
		Phone.quitToMainMenu();
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		Phone.newGameWithoutTutorial();
		saveFromOptions();
		Phone.quitToMainMenu();
		// With a save present, New game asks first, with the cursor on No (218).
		Phone.select();
		assertEquals(1, Phone.getInt("subState"));
		assertEquals(218, Phone.item(0)); // No
		Phone.select();
		atMenu();
		Phone.select();
		Phone.choose(217);
		Phone.waitState(11);
		Phone.back();
		Phone.waitState(9);
	}

	@Test
	public void continueRestoresTheSavedSim() throws Exception {
		freshStore();
		redrawMenu();
		// Negative: Continue is greyed while no save exists.
		assertEquals(-221, Phone.item(1));
		Phone.newGameWithoutTutorial();
		Phone.set("money", 1234);
		Phone.set("hour", 15);
		((short[]) Phone.get("stats"))[7] = 8192;
		Phone.action(Canvas.RIGHT);
		saveFromOptions();
		Phone.quitToMainMenu();
		// Cleared so that Continue has to read the money back from the store.
		Phone.set("money", 0);
		assertEquals(221, Phone.item(1));
		Phone.choose(221);
		Phone.waitState(14);
		assertEquals(1234, Phone.getInt("money"));
		assertEquals(15, Phone.getInt("hour"));
		assertEquals(8192, ((short[]) Phone.get("stats"))[7]);
		Phone.quitToMainMenu();
	}

	@Test
	public void anUnreadableSaveIsReportedAndDeleted() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Save Slot 1", true);
		// Makes records 1 and 2 exist, then gives record 2 three bytes that can't be read as a
		// save.
		while (store.getNumRecords() < 2) {
			store.addRecord(new byte[] { 1 }, 0, 1);
		}
		store.setRecord(2, new byte[] { 1, 0, 0 }, 0, 3);
		store.closeRecordStore();
		redrawMenu();
		Phone.choose(221);
		assertEquals(197, Phone.item(0));
		assertEquals(1, records()); // the save is gone, the sound setting stays
		Phone.back();
		atMenu();
	}

	@Test
	public void soundTogglesItsLabelAndIsStoredForTheNextStart() throws Exception {
		Phone.down(1);
		boolean on = (Phone.getInt("saveFlags") & 0x20) != 0;
		// The label names the current setting: 224 while on, 222 while off.
		Phone.choose(on ? 224 : 222);
		assertEquals(on ? 222 : 224, Phone.item(2));
		// Clearing the flags and reading them back from the store shows that the toggle was
		// written.
		Phone.set("saveFlags", 0);
		Phone.call("readSaveFlag");
		assertEquals(!on, (Phone.getInt("saveFlags") & 0x20) != 0);
		// Reset so the wait below sees the sound start.
		GameCanvas.midiPlaying = false;
		if (on) {
			Phone.select(); // on again: plays a sound
		}
		assertEquals(224, Phone.item(2));
		// The test ends with sound on: selecting plays a sound that then ends.
		Phone.waitFor(() -> GameCanvas.midiPlaying, 5000);
		Phone.waitFor(() -> !GameCanvas.midiPlaying, 5000);
	}

	@Test
	public void helpListsFiveTopicsWithTheirTexts() throws Exception {
		Phone.choose(170);
		Phone.waitState(10);
		for (int topic = 0; topic < 5; topic++) {
			// The five topics are string ids 208 to 212.
			assertEquals(208 + topic, Phone.item(topic));
		}
		Phone.down(3);
		Phone.select();
		assertEquals(33, Phone.item(0));
		Phone.back(); // to the list
		assertEquals(208, Phone.item(0));
		assertEquals(10, Phone.state());
		Phone.back();
		Phone.waitState(9);
	}

	@Test
	public void aboutShowsTheTextsAndTheVersion() throws Exception {
		Phone.choose(193);
		Node[] nodes = (Node[]) Phone.get("textNodes");
		assertEquals(Phone.text(332) + " " + Phone.text(47) + " " + Phone.text(333), nodes[0].labels[0]);
		assertEquals(Phone.text(335), nodes[1].labels[0]);
		assertEquals(Phone.text(334) + "1.0.0", nodes[2].labels[0]);
		Phone.back();
		atMenu();
	}

	@Test
	public void moreGamesShowsTheStaticTextWhenTheJadAsksForIt() throws Exception {
		assertEquals(2, MoreGamesLauncher.mode); // the JAD: wap
		MoreGamesLauncher.mode = 1;
		try {
			Phone.choose(336);
			Node[] nodes = (Node[]) Phone.get("textNodes");
			assertEquals(Phone.text(337), nodes[0].labels[0]);
			// In mode 1 the flag stays false, so the game isn't left.
			assertFalse(MoreGamesLauncher.moreGamesFlag);
			Phone.back();
			atMenu();
			assertNotEquals(0, Phone.item(5));
		} finally {
			// The MIDlet starts once a JVM, so later tests need the JAD's mode back.
			MoreGamesLauncher.mode = 2;
		}
	}
}
