/*
 * Tests the career rules in the running game: Sally's job offer and hiring, the job page, a worked
 * shift, and missed shifts. Each test starts jobless in the house. It then sets game fields by
 * reflection, presses keys through Phone, and reads results from the game's fields, menus and text
 * nodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CareerTest {
	/** In the house on a Monday, no job and no offer. */
	@Before
	public void jobless() throws Exception {
		Phone.inHouse();
		Phone.set("job", -1);
		Phone.set("jobOffer", -1);
		Phone.set("saveFlags", Phone.getInt("saveFlags") & ~0x40); // no missed shift
	}

	/**
	 * Selects Sally at the cursor, waits for the talk state 16, then picks 231 and 236, the
	 * weather chat in PeopleTest. In this test the offer and the hiring each follow such a chat.
	 */
	private static void chatWithSally() throws Exception {
		Phone.select();
		Phone.waitState(16);
		Phone.choose(231);
		Phone.choose(236);
	}

	@Test
	public void theJobsNpcOffersItThenHiresWithTheSkillsItAsks() throws Exception {
		Phone.set("goalIndex", 3); // the goal to get job 0, offered by Sally, Cooking 1
		// The next two lines set the relation to 20 << 8, which is 20 points, and skill 6 to level
		// 0, so the first chat can bring the offer but not the hiring.
		Phone.set("metNpcs", 1);
		((short[]) Phone.get("relations"))[0] = 20 << 8;
		((short[]) Phone.get("stats"))[6] = 0;
		Phone.call("placeNpc", 0, 38, false);
		Phone.goTo(0, 7);
		chatWithSally();
		Phone.waitState(15);
		// The message holds template 37 with string 203 as its parameter, and the offer is job 0.
		assertTrue(Phone.shows(Phone.text(37), Phone.text(203)));
		assertEquals(0, Phone.getInt("jobOffer"));
		Phone.dismiss();
		chatWithSally(); // still no cooking skill: no hiring
		Phone.frame();
		// Still state 16: the talk goes on and no hiring message comes.
		assertEquals(16, Phone.state());
		assertEquals(-1, Phone.getInt("job"));
		Phone.back(); // the talk menu
		Phone.frame();
		Phone.back();
		Phone.waitState(14);
		((short[]) Phone.get("stats"))[6] = 1 << 12;
		// Skill 6 now holds 1 << 12 = 4096, which is level 1 in its high bits and meets the job's
		// need, so this chat hires.
		chatWithSally();
		Phone.waitState(15);
		assertTrue(Phone.shows(Phone.text(38), Phone.text(203)));
		assertEquals(0, Phone.getInt("job"));
		assertEquals(-1, Phone.getInt("jobOffer"));
		assertTrue((Phone.getInt("saveFlags") & 0x4000) != 0); // the goal is met
		Phone.dismiss();
	}

	@Test
	public void theJobPageShowsTheJobAndTheOfferOrNone() throws Exception {
		Phone.gameMenu(166);
		assertTrue(Phone.shows(Phone.text(200)));
		assertTrue(Phone.shows(Phone.text(201)));
		Node[] nodes = (Node[]) Phone.get("textNodes");
		assertEquals(Phone.text(216), nodes[1].labels[0]);
		assertEquals(Phone.text(216), nodes[4].labels[0]);
		Phone.back();
		Phone.set("job", 3);
		Phone.set("jobOffer", 1);
		// Reopened with job 3 and offer 1: node 1 follows the job, nodes 2 and 3 its hours and
		// pay, and node 4 the offer.
		Phone.choose(166);
		nodes = (Node[]) Phone.get("textNodes");
		assertEquals(Phone.text(206), nodes[1].labels[0]);
		assertEquals("11" + Phone.text(162) + "-7" + Phone.text(163), nodes[2].labels[0]);
		assertEquals("$600", nodes[3].labels[0]);
		assertEquals(Phone.text(204), nodes[4].labels[0]);
		assertEquals(Phone.text(202), nodes[11].labels[0]);
		assertEquals(Phone.text(179) + " 1", nodes[7].labels[0]); // Lab assistant: Cooking 1, Logic 1, Knowledge 1, 1 friend
		assertEquals(Phone.text(180) + " 1", nodes[8].labels[0]);
		assertEquals(Phone.text(183) + " 1", nodes[9].labels[0]);
		assertEquals(Phone.text(167) + " 1", nodes[10].labels[0]);
		Phone.back();
		Phone.back();
		Phone.waitState(14);
	}

	@Test
	public void aShiftIsAnnouncedAndWorkedForItsPay() throws Exception {
		Phone.set("job", 0);
		// Hour 8 brings the shift's announcement, message 14, as the first entry.
		Phone.set("hour", 8);
		Phone.waitState(15);
		assertEquals(14, Phone.item(0));
		Phone.dismiss();
		Phone.goTo(0, 6); // the front door
		int money = Phone.getInt("money");
		Phone.select();
		// Entry 83 at the front door sends the Sim to work, and bit 1 of stateFlags stays set
		// while away.
		Phone.choose(83);
		Phone.waitFor(() -> (Phone.getInt("stateFlags") & 1) != 0, 10000); // away at work
		// At a minute a second, a whole shift would outrun the 20-second wait, so the clock jumps
		// to 16:50.
		Phone.set("hour", 16);
		Phone.set("minute", 50);
		Phone.waitFor(() -> (Phone.getInt("stateFlags") & 1) == 0, 20000);
		assertEquals(money + 150, Phone.getInt("money"));
		assertEquals(0, Phone.getInt("job"));
	}

	@Test
	public void aMissedShiftWarnsTheFirstTimeAndFiresTheSecond() throws Exception {
		Phone.set("job", 0);
		// On both days the 8 am shift goes unworked, and at 9:01 the missed shift shows message 11
		// on day 0, then 12 on day 1.
		for (int day = 0, message = 11; day < 2; day++, message++) {
			Phone.set("day", day);
			Phone.set("hour", 8);
			Phone.waitState(15);
			assertEquals(14, Phone.item(0));
			Phone.dismiss();
			Phone.set("hour", 9);
			Phone.set("minute", 1);
			Phone.waitState(15);
			assertEquals(message, Phone.item(0));
			Phone.dismiss();
		}
		assertEquals(-1, Phone.getInt("job"));
		assertEquals(0, Phone.getInt("jobOffer"));
	}
}
