/*
 * Tests the game menu's pages from the house: skills, options (sound, info, save, quit), about and
 * help, and the pause shown when another screen hides the canvas. Each test opens a page with
 * Phone.gameMenu and ends back in state 14, so the next test starts in the house.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class GameMenuTest {
	@Before
	public void inHouse() throws Exception {
		Phone.inHouse();
	}

	private static String text(int node) throws Exception {
		return ((Node[]) Phone.get("textNodes"))[node].labels[0];
	}

	/** Back to the game menu, then to the house. */
	private static void backToTheHouse() throws Exception {
		// Waits for subPage 7 before the back press that returns to the house.
		Phone.waitFor(() -> Phone.getInt("subPage") == 7, 5000);
		Phone.back();
		Phone.waitState(14);
	}

	@Test
	public void theSkillsPageShowsLevelsAndTheDescriptionUnderTheCursor() throws Exception {
		short[] stats = (short[]) Phone.get("stats");
		// The level sits above bit 12 and the progress in the low bits: 4096 + 160 shows as 1.50,
		// since 160 is half of 320.
		stats[6] = (1 << 12) + 160; // a level fills at 320
		stats[10] = 5 << 12;
		Phone.gameMenu(168);
		assertEquals("1.50/5", text(6));
		assertEquals("5.00/5", text(10));
		assertEquals(Phone.text(184), text(15));
		Phone.down(2);
		assertEquals(Phone.text(186), text(15));
		Phone.back();
		backToTheHouse();
	}

	@Test
	public void optionsToggleSoundShowInfoSaveAskBeforeOverwritingAndQuitAfterAsking() throws Exception {
		Phone.gameMenu(169);
		// Sound is bit 0x20 of saveFlags; the first entry flips it and shows 222 if it was on, or
		// 224 if it was off.
		boolean on = (Phone.getInt("saveFlags") & 0x20) != 0;
		Phone.select();
		assertEquals(on ? 222 : 224, Phone.item(0));
		assertEquals(!on, (Phone.getInt("saveFlags") & 0x20) != 0);
		Phone.choose(190);
		assertEquals(330, Phone.item(0));
		Phone.back();
		backToTheHouse();
		Phone.set("saveFlags", Phone.getInt("saveFlags") & ~0x1000); // nothing saved yet
		Phone.gameMenu(169);
		Phone.choose(191);
		assertEquals(195, Phone.item(0)); // saved at once
		Phone.back();
		backToTheHouse();
		// With a save present, saving now asks first (string 194), and only Yes, 217, saves.
		Phone.gameMenu(169);
		Phone.choose(191);
		assertEquals(Phone.text(194), text(15));
		Phone.choose(217);
		assertEquals(195, Phone.item(0));
		Phone.back();
		backToTheHouse();
		Phone.gameMenu(169);
		Phone.choose(192);
		assertEquals(Phone.text(198), text(15));
		Phone.choose(218); // no: stay
		backToTheHouse();
	}

	@Test
	public void aboutAndHelpOpenInsideTheGame() throws Exception {
		Phone.gameMenu(169);
		Phone.choose(193);
		assertEquals(Phone.text(335), text(1));
		Phone.back();
		backToTheHouse();
		Phone.gameMenu(170);
		// Help opens on its list, with 208 first; a topic (32) returns to that list on back.
		assertEquals(208, Phone.item(0));
		Phone.down(2);
		Phone.select();
		assertEquals(32, Phone.item(0));
		Phone.back();
		assertEquals(208, Phone.item(0));
		Phone.back();
		backToTheHouse();
	}

	@Test
	public void hidingTheCanvasPausesTheGameUntilTheRightSoftKey() throws Exception {
		int room = Phone.getInt("room");
		GameCanvas canvas = Phone.canvas();
		Display display = Display.getDisplay(SimsApp.instance);
		// Another screen hides the canvas, which pauses the game in state 18 with string 331 in
		// node 17.
		display.setCurrent(new Form("Incoming call"));
		Phone.waitState(18);
		assertEquals(canvas.getString(331), text(17));
		Object played = Phone.get("playTimeMillis");
		display.setCurrent(canvas);
		Phone.waitFor(canvas::isShown, 5000);
		Thread.sleep(500);
		assertEquals(18, Phone.state());
		assertEquals(played, Phone.get("playTimeMillis")); // the game stands still
		Phone.back();
		Phone.waitState(14);
		assertEquals(room, Phone.getInt("currentScene"));
	}
}
