/*
 * Checks the tutorial's staged messages, the goals page, side-goal refills and doorbell events in
 * the house. nextMessage waits for a plain message, closes it and maps its first line back to a
 * string id. goalsPage opens the goals page, reads its four lines and returns to state 14. Setup
 * puts the game in the house before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class TutorialTest {
	@Before
	public void inHouse() throws Exception {
		Phone.inHouse();
	}

	/** Waits for the next message in the house, closes it and returns its string id. */
	private static int nextMessage() throws Exception {
		// menuType 0 skips other screens that also use state 15; the limit passed is 20000.
		Phone.waitFor(() -> Phone.state() == 15 && Phone.getInt("menuType") == 0, 20000);
		// Read before select, which closes the message.
		String shown = ((String[]) Phone.get("textLines"))[0];
		Phone.select();
		// Scans ids 0 to 339 and returns the first match, so duplicate texts give the lowest id;
		// -1 if none match.
		for (int id = 0; id < 340; id++) {
			if (Phone.text(id).equals(shown)) {
				return id;
			}
		}
		return -1;
	}

	private static String[] goalsPage() throws Exception {
		Phone.gameMenu(165);
		Node[] nodes = (Node[]) Phone.get("textNodes");
		String[] lines = { nodes[0].labels[0], nodes[1].labels[0], nodes[2].labels[0], nodes[3].labels[0] };
		// Two Back presses leave the game menu before waiting for state 14.
		Phone.back();
		Phone.back();
		Phone.waitState(14);
		return lines;
	}

	@Test
	public void theStagedMessagesFollowThePlayersActions() throws Exception {
		Phone.set("tutorialStage", 0);
		Phone.set("goalIndex", 0);
		// From stage 0 the messages come as 36, then 0.
		assertEquals(36, nextMessage());
		assertEquals(0, nextMessage());
		Phone.waitState(14);
		Phone.goTo(0, 4);
		Phone.select();
		Phone.select(); // the microwave: eating meets goal 0
		// Waits for activeObject to become -1 before the next message is expected.
		Phone.waitFor(() -> Phone.getInt("activeObject") == -1, 20000);
		assertEquals(2, nextMessage());
		// Message 219 follows each met goal, and goalIndex moves from 0 to 1.
		assertEquals(219, nextMessage());
		assertEquals(1, Phone.getInt("goalIndex"));
		assertEquals(20, nextMessage()); // the doorbell: the neighbour
		assertEquals(3, nextMessage());
		Phone.walkTo(6); // the front door
		Phone.select();
		Phone.choose(84);
		assertEquals(4, nextMessage());
		// Answering 84 at the door puts the neighbour at position 38.
		assertEquals(38, ((short[]) Phone.get("npcPositions"))[0]);
		Phone.walkTo(7); // the neighbour stands on spot 38
		assertEquals(Phone.text(242), ((Node[]) Phone.get("textNodes"))[12].labels[0]);
		Phone.select();
		Phone.waitState(16);
		Phone.choose(231);
		Phone.choose(236); // a topic she likes
		assertEquals(5, nextMessage());
		// The liked topic brings the shop list to four entries.
		assertEquals(4, ((Vector<?>) Phone.get("shopItems")).size());
		assertEquals(219, nextMessage());
		assertEquals(2, Phone.getInt("goalIndex"));
		assertEquals(25, nextMessage()); // the phone shop
		Phone.set("tutorialStage", 34);
		// At stage 34 with goalIndex 2, the goal line reads text 89.
		assertEquals(Phone.text(89), goalsPage()[0]);
	}

	@Test
	public void theGoalsPageShowsTheGoalAndTheThreeSideGoals() throws Exception {
		Phone.set("goalIndex", 4);
		Phone.set("hintSlots", new short[] { 296, 311, 315 });
		String[] lines = goalsPage();
		assertEquals(Phone.text(91), lines[0]);
		assertEquals(Phone.text(296), lines[1]);
		assertEquals(Phone.text(311), lines[2]);
		assertEquals(Phone.text(315), lines[3]);
	}

	@Test
	public void aSideGoalIsClearedByItsActAndRefilled() throws Exception {
		Phone.set("hintSlots", new short[] { 296, 301, 311 });
		((Vector<Integer>) Phone.get("shopItems")).addElement(8);
		Phone.set("money", 1000);
		Phone.gameMenu(164);
		Phone.choose(175);
		Phone.choose(125); // the cooker
		Phone.choose(217);
		Phone.back();
		Phone.back();
		Phone.back();
		// Buying the cooker meets side goal 301: slot 1 is refilled with an id of at least 296
		// that is neither 301 nor 311, still in slot 2, while slot 0 keeps 296.
		assertEquals(219, nextMessage());
		short[] slots = (short[]) Phone.get("hintSlots");
		assertEquals(296, slots[0]);
		assertNotEquals(301, slots[1]);
		assertTrue(slots[1] >= 296 && slots[1] != 311);
	}

	@Test
	public void aScheduledVisitorRingsAndComesIn() throws Exception {
		// Sets bit 0 of metNpcs so NPC 0 counts as met.
		Phone.set("metNpcs", Phone.getInt("metNpcs") | 1);
		Phone.call("sendNpcHome", 0);
		Phone.set("day", 1); // Tuesday: NPC 0 visits at 19:00
		Phone.set("hour", 18);
		assertEquals(20, nextMessage());
		Phone.goTo(0, 6);
		Phone.select();
		Phone.choose(84);
		Phone.waitFor(() -> ((short[]) Phone.get("npcPositions"))[0] == 38, 5000);
		Phone.set("day", 0); // no more visits today
		// When the visit ends, the message's second line is text 242 and NPC 0 returns to position
		// 0.
		Phone.set("visitEnds", new long[] { 1, 0, 0, 0, 0, 0 }); // the visit runs out
		Phone.waitFor(() -> Phone.state() == 15, 5000);
		assertEquals(Phone.text(242), ((String[]) Phone.get("textLines"))[1]);
		assertEquals(0, ((short[]) Phone.get("npcPositions"))[0]);
		Phone.dismiss();
	}

	@Test
	public void aDoorEventGivesMoney() throws Exception {
		int money = Phone.getInt("money");
		// Flag 0x400 with eventHour equal to the current hour and minute 0 makes the doorbell ring
		// now.
		Phone.set("stateFlags", Phone.getInt("stateFlags") | 0x400);
		Phone.set("minute", 0);
		Phone.set("eventHour", Phone.getInt("hour"));
		assertEquals(20, nextMessage());
		Phone.goTo(0, 6);
		Phone.select();
		Phone.choose(84);
		Phone.waitFor(() -> Phone.state() == 15, 5000);
		String[] lines = (String[]) Phone.get("textLines");
		assertEquals(Phone.text(21), lines[0]);
		assertEquals(money + Integer.parseInt(lines[1]), Phone.getInt("money"));
		Phone.dismiss();
	}
}
