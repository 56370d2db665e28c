/*
 * Tests play in the house: moving between spots and rooms, using objects with their time, cost and
 * effect on needs, the alarm, mess, music, the clock, crises and the new day. Each test begins
 * through Phone.inHouse with full needs. It waits on fields such as activeObject, which is -1
 * while no action runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class HouseTest {
	@Before
	public void inHouse() throws Exception {
		Phone.inHouse();
	}

	private static short[] stats() throws Exception {
		return (short[]) Phone.get("stats");
	}

	private static String spotLabel() throws Exception {
		return ((Node[]) Phone.get("textNodes"))[12].labels[0];
	}

	/** Selects the spot's object and its action, then waits for the action to end. */
	private static void use(int label, long millis) throws Exception {
		Phone.select();
		Phone.choose(label);
		Phone.waitFor(() -> Phone.getInt("activeObject") != -1, 5000);
		Phone.waitFor(() -> Phone.getInt("activeObject") == -1, millis);
		Phone.dismiss();
	}

	@Test
	public void theCursorWalksTheSpotsAndDoorsLeadToBoughtRoomsOnly() throws Exception {
		Phone.goTo(1, 0);
		// RIGHT steps from spot 0 through 1, 3, 4 and 9, then wraps to 0, so the fifth press
		// checks expected[5 % 5], which is 0.
		int[] expected = { 0, 1, 3, 4, 9 }; // the TV, the NPC spot and the doors to rooms 3-5 are locked
		for (int i = 1; i <= expected.length; i++) {
			Phone.action(Canvas.RIGHT);
			assertEquals(expected[i % expected.length], Phone.getInt("selIndex"));
		}
		Phone.key('4'); // left, as the left arrow
		assertEquals(9, Phone.getInt("selIndex"));
		assertEquals(Phone.text(151), spotLabel());
		// Clearing bit 3 of lockedObjects opens room 3, whose door in room 1 is spot 6; entering a
		// room puts the cursor on spot 0.
		Phone.unlock(3);
		Phone.walkTo(6);
		Phone.select();
		assertEquals(3, Phone.getInt("room"));
		assertEquals(0, Phone.getInt("selIndex"));
		assertEquals(Phone.text(118), spotLabel());
		Phone.unlock(6);
		// From room 3, goTo walks by spot 0 to room 1, then to room 0, then by spot 12 to room 2,
		// then by spot 9 to room 6.
		Phone.goTo(6, 0);
		assertEquals(6, Phone.getInt("currentScene"));
	}

	@Test
	public void anActionRunsToItsEndWithItsNeedsAndCost() throws Exception {
		Phone.goTo(0, 4); // the microwave
		stats()[0] = 2560;
		int money = Phone.getInt("money");
		Phone.select();
		Phone.waitState(15);
		assertEquals(48, Phone.item(0));
		assertEquals(215, Phone.item(1));
		// Starts entry 48: it costs 5 and must raise need 0 by more than 5 * 150 = 750.
		Phone.select();
		Phone.waitFor(() -> Phone.getInt("activeObject") == -1, 20000);
		assertEquals(money - 5, Phone.getInt("money"));
		assertTrue(stats()[0] > 2560 + 5 * 150);
	}

	@Test
	public void anActionCanBeCancelledAndLowNeedsRefuseSomeObjects() throws Exception {
		Phone.goTo(2, 3); // the shower
		Phone.select();
		Phone.select();
		// Cancels only once the shower, object 21, is the running action.
		Phone.waitFor(() -> Phone.getInt("activeObject") == 21, 5000);
		Phone.select(); // cancel
		Phone.waitFor(() -> Phone.getInt("activeObject") == -1, 5000);
		short[] stats = stats();
		// All six needs at 900 make the easel refuse with message 17; the needs are refilled
		// before dismiss.
		for (int i = 0; i < 6; i++) {
			stats[i] = 900;
		}
		Phone.walkTo(6); // the easel
		Phone.select();
		assertEquals(17, Phone.item(0));
		Phone.fillNeeds();
		Phone.dismiss();
	}

	@Test
	public void theAlarmWakesTheSimFromFastSleep() throws Exception {
		Phone.unlock(18);
		Phone.goTo(2, 2); // the alarm clock
		use(57, 15000);
		assertEquals(2, Phone.getInt("saveFlags") & 2);
		// At 9:40, with need 1 at 0, the Sim sleeps fast (bit 0x40 of stateFlags) until the alarm
		// set by entry 57 ends the sleep at 10 and clears bit 2.
		Phone.set("hour", 9);
		Phone.set("minute", 40);
		stats()[1] = 0;
		Phone.walkTo(1); // the bed
		Phone.select();
		Phone.select();
		Phone.waitFor(() -> (Phone.getInt("stateFlags") & 0x40) != 0, 5000);
		Phone.waitFor(() -> Phone.getInt("activeObject") == -1, 10000);
		assertEquals(10, Phone.getInt("hour"));
		assertEquals(0, Phone.getInt("saveFlags") & 2);
		assertTrue(stats()[1] > 0);
	}

	@Test
	public void eatingCanLeaveAMessThatTheCleanUpRemoves() throws Exception {
		Phone.rolls(); // a mess every time
		Phone.goTo(0, 10); // the pizza
		stats()[0] = 4000;
		int money = Phone.getInt("money");
		use(52, 40000);
		// The pizza costs 10, and bit 8 of saveFlags marks the mess it left.
		assertEquals(money - 10, Phone.getInt("money"));
		assertEquals(8, Phone.getInt("saveFlags") & 8);
		// Bit 0x10 must also be set before the cleaning kit at spot 5 can be used; its entry 50
		// clears the mess bit.
		Phone.waitFor(() -> (Phone.getInt("saveFlags") & 0x10) != 0, 5000);
		Phone.set("crisisCountdown", 100); // no "the house is a mess" message in the way
		Phone.walkTo(5); // the cleaning kit, usable now
		use(50, 20000);
		assertEquals(0, Phone.getInt("saveFlags") & 8);
	}

	@Test
	public void musicLoopsItsSoundAndSwitchesTrack() throws Exception {
		Phone.set("saveFlags", Phone.getInt("saveFlags") | 0x20);
		Phone.goTo(1, 3); // the stereo
		int track = Phone.getInt("saveFlags") & 0x400;
		use(62, 10000);
		assertEquals(track ^ 0x400, Phone.getInt("saveFlags") & 0x400);
		stats()[5] = 4000;
		Phone.select();
		Phone.choose(63);
		Phone.waitFor(() -> GameCanvas.midiPlaying, 5000);
		Thread.sleep(1500); // longer than the silent file: it loops
		assertTrue(GameCanvas.midiPlaying);
		Phone.waitFor(() -> Phone.getInt("activeObject") == -1, 30000);
		assertFalse(GameCanvas.midiPlaying); // the music is closed: later sounds play
	}

	@Test
	public void theClockRunsAMinuteASecondAndNeedsDrain() throws Exception {
		Phone.set("hour", 13);
		Phone.set("minute", 0);
		// Waiting for minute 1 starts the count at a minute's edge; two minutes later need 0 has
		// gone from 5120 down 12 a minute, to 5096.
		Phone.waitFor(() -> Phone.getInt("minute") == 1, 3000);
		Phone.fillNeeds();
		Phone.waitFor(() -> Phone.getInt("minute") == 3, 3000);
		assertEquals(5120 - 2 * 12, stats()[0]);
		assertEquals(Phone.text(155 + Phone.getInt("day")), ((Node[]) Phone.get("textNodes"))[16].labels[0]);
		// 13:03 shows as 1:03 followed by string 163, and the day's name is string 155 + day.
		assertEquals("1:03" + Phone.text(163), ((Node[]) Phone.get("textNodes"))[15].labels[0]);
		assertFalse((Boolean) Phone.get("skillsPage"));
		Phone.key('0');
		assertTrue((Boolean) Phone.get("skillsPage"));
		Phone.key('0');
		assertFalse((Boolean) Phone.get("skillsPage"));
	}

	@Test
	public void crisesShowTheirMessageAndStarvingEndsTheGame() throws Exception {
		Phone.set("crisisCountdown", 0);
		stats()[3] = 0;
		Phone.waitFor(() -> Phone.state() == 15, 5000);
		assertEquals(106, Phone.item(0));
		Phone.dismiss();
		Phone.fillNeeds();
		// A starveCount of 9 with need 0 at 0 brings message 115, and selecting it ends in the
		// main menu, state 9.
		Phone.set("starveCount", 9);
		Phone.set("crisisCountdown", 0);
		stats()[0] = 0;
		Phone.waitFor(() -> Phone.state() == 15, 5000);
		assertEquals(115, Phone.item(0));
		Phone.select();
		Phone.waitState(9);
	}

	@Test
	public void aNewDayAt2amSendsGuestsHomeAndLowersRelations() throws Exception {
		short[] relations = (short[]) Phone.get("relations");
		relations[0] = 5000;
		Phone.set("metNpcs", 1);
		Phone.call("placeNpc", 0, 38, false);
		((byte[][]) Phone.get("dailyTalks"))[0][0] = 3;
		Phone.set("hour", 1);
		Phone.set("minute", 59);
		Phone.waitFor(() -> Phone.state() == 15, 5000);
		assertEquals(15, Phone.item(0));
		// At 2:00 the relation drops by 256, one point, from 5000 to 4744. Sally goes home to
		// position 0 and the day's talk counts reset.
		assertEquals(5000 - 256, relations[0]);
		assertEquals(0, ((short[]) Phone.get("npcPositions"))[0]);
		assertEquals(0, ((byte[][]) Phone.get("dailyTalks"))[0][0]);
		Phone.dismiss();
	}
}
