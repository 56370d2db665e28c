/*
 * Tests talking with Sally, NPC 0: chat topics and their daily limit, entries that open as the
 * relation grows, dating, marriage, divorce, goodbye, and the relationships page. A relation holds
 * points << 8, and a greyed entry shows as its negated string id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;

public class PeopleTest {
	private short[] relations;

	/** Sally (NPC 0) stands in the kitchen; every chance roll succeeds, the goal picks stay random. */
	@Before
	public void sallyIsIn() throws Exception {
		Phone.inHouse();
		Phone.rolls();
		Phone.set("metNpcs", 1);
		Phone.set("spouse", -1);
		Phone.set("dating", -1);
		// Zeroed talk counts, 14 by 6, so chats from earlier tests don't count today.
		Phone.set("dailyTalks", new byte[14][6]);
		relations = (short[]) Phone.get("relations");
		Phone.call("placeNpc", 0, 38, false);
		Phone.goTo(0, 7);
	}

	private void talk(int points) throws Exception {
		// Each talk starts from known points; dismiss first closes any message still open.
		relations[0] = (short) (points << 8);
		Phone.dismiss();
		Phone.select();
		Phone.waitState(16);
	}

	private static void leave() throws Exception {
		// Presses back at most five times, stopping as soon as the house shows.
		for (int i = 0; i < 5 && Phone.state() != 14; i++) {
			Phone.back();
		}
		Phone.waitState(14);
	}

	@Test
	public void chatFollowsTheLikesAtMostThreeTimesATopicADay() throws Exception {
		talk(0);
		((short[]) Phone.get("stats"))[4] = 1024;
		Phone.choose(231);
		Phone.choose(236); // weather: Sally likes it
		// A liked topic adds 2 points (0 to 2) and raises stat 4 from 1024 to 2048; a disliked one
		// then takes a point away.
		assertEquals(2 << 8, relations[0]);
		assertNotNull(Phone.get("resultNode"));
		assertEquals(2048, ((short[]) Phone.get("stats"))[4]);
		Phone.choose(237); // sports: she doesn't
		assertEquals(1 << 8, relations[0]);
		Phone.choose(236);
		Phone.choose(236);
		Phone.choose(236); // the fourth time today counts for nothing
		// From 1 point, the second and third weather chats add 2 each, giving 5; the fourth adds
		// nothing.
		assertEquals(5 << 8, relations[0]);
		assertEquals(2, Phone.getInt("lastOutcome"));
		leave();
	}

	@Test
	public void gossipFriendlyAndRomanticOpenAsTheRelationGrows() throws Exception {
		talk(14);
		assertEquals(-232, Phone.item(1));
		Phone.choose(231);
		Phone.choose(236);
		// 14 + 2 = 16 points, past 15: gossip (232) opens while romantic (233) stays greyed.
		Phone.back(); // the talk menu again, gossip open at 15
		assertEquals(232, Phone.item(1));
		assertEquals(-233, Phone.item(2));
		// At 43 points, the liked gossip reaches good friends, shown in state 17 as string 320.
		relations[0] = 43 << 8;
		Phone.choose(232);
		Phone.choose(243); // gossip about Tom: she likes it
		Phone.waitState(17); // "good friends" (320)
		assertEquals(Phone.text(320), ((Node[]) Phone.get("textNodes"))[16].labels[0]);
		Phone.back();
		Phone.waitState(14);
		// At 68 romantic opens but 234 stays greyed until 75.
		talk(68);
		assertEquals(233, Phone.item(2));
		assertEquals(-234, Phone.item(3));
		Phone.choose(233);
		Phone.choose(248); // a joke
		Phone.waitState(17); // "in love" (322)
		assertEquals(Phone.text(322), ((Node[]) Phone.get("textNodes"))[16].labels[0]);
		Phone.back();
		Phone.waitState(14);
		talk(75);
		assertEquals(234, Phone.item(3));
		leave();
	}

	@Test
	public void datingMarriageAndDivorce() throws Exception {
		talk(75);
		Phone.choose(235);
		assertEquals(-258, Phone.item(2)); // propose needs 85
		Phone.choose(256); // ask out
		assertEquals(0, Phone.getInt("dating"));
		// While dating, entry 1 is break up (257).
		assertEquals(257, Phone.item(1));
		Phone.choose(257); // break up
		assertEquals(-1, Phone.getInt("dating"));
		leave();
		talk(90);
		int money = Phone.getInt("money");
		Phone.choose(235);
		Phone.choose(258); // propose
		Phone.waitState(17);
		assertEquals(0, Phone.getInt("spouse"));
		// Marrying at 90 points pays 750; the divorce below costs 800.
		assertEquals(money + 750, Phone.getInt("money"));
		assertEquals(Phone.text(323), ((Node[]) Phone.get("textNodes"))[16].labels[0]);
		Phone.back();
		Phone.waitState(14);
		talk(90);
		assertEquals(-86, Phone.item(5)); // no goodbye to the spouse
		Phone.choose(235);
		Phone.choose(259); // divorce
		Phone.waitState(17);
		assertEquals(-1, Phone.getInt("spouse"));
		assertEquals(money + 750 - 800, Phone.getInt("money"));
		Phone.back();
		Phone.waitState(14);
	}

	@Test
	public void goodbyeSendsTheGuestHomeAndBackLeavesTheTalk() throws Exception {
		talk(20);
		Phone.back();
		Phone.waitState(14);
		// Back leaves Sally at 38, while goodbye (86) sends her to position 0.
		assertEquals(38, ((short[]) Phone.get("npcPositions"))[0]);
		talk(20);
		Phone.choose(86);
		Phone.waitState(14);
		assertEquals(0, ((short[]) Phone.get("npcPositions"))[0]);
	}

	@Test
	public void theRelationshipsPageListsScoresIconsAndBios() throws Exception {
		relations[0] = 50 << 8;
		Phone.gameMenu(167);
		Node[] nodes = (Node[]) Phone.get("textNodes");
		// 50 << 8 shows as 50/100, and entry 243 is greyed because only Sally has been met.
		assertEquals("50/100", nodes[6].labels[0]);
		assertEquals(Phone.text(39), nodes[15].labels[0]);
		assertEquals(-243, Phone.item(1)); // not met yet
		assertNotNull(((Node[]) Phone.get("meterNodes"))[0]); // the friend icon
		Phone.back();
		Phone.back();
		Phone.waitState(14);
	}
}
