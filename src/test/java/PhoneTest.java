/*
 * Drives the game's phone menu through the Phone helper and checks how calls, invitations,
 * parties, shop purchases and the first-time money gift change game state. Setup runs before each
 * test and resets the day, the met characters, their positions, the flag bits, money and the first
 * two relation values. Tests read the relations array fetched there after game actions, so they
 * rely on it showing the game's changes. Most tests end in closePhone, which leaves the game in
 * state 14 for the next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PhoneTest {
	private short[] relations;

	/** Saturday morning in the living room; Sally and Tom are met, the dice roll as each test says. */
	@Before
	public void phoneInHand() throws Exception {
		Phone.inHouse();
		Phone.goTo(1, 0);
		Phone.set("day", 5);
		Phone.set("metNpcs", 3);
		Phone.set("npcPositions", new short[6]);
		// Only the two bits in 0x300 are cleared; every other saved flag keeps its value.
		Phone.set("saveFlags", Phone.getInt("saveFlags") & ~0x300); // no party today, no gift yet
		Phone.set("money", 1000);
		relations = (short[]) Phone.get("relations");
		// Zeroing both values lets the call test assert exact results such as 0 and 256.
		relations[0] = relations[1] = 0;
	}

	private static void closePhone() throws Exception {
		// At most four Back presses while the state stays 4, each followed by a frame so the press
		// is processed; the bound stops an endless loop if state 4 never ends.
		for (int i = 0; i < 4 && Phone.state() == 4; i++) {
			Phone.back();
			Phone.frame();
		}
		Phone.waitState(14);
	}

	@Test
	public void aCallIsBusyAtWorkElseAnsweredYesOrNo() throws Exception {
		Phone.set("metNpcs", 0);
		((Vector) Phone.get("shopItems")).removeAllElements();
		Phone.gameMenu(164); // every entry greyed
		Phone.back();
		Phone.set("metNpcs", 3);
		short[] positions = (short[]) Phone.get("npcPositions");
		positions[0] = positions[1] = 40; // both in the house: nobody to call
		Phone.choose(164);
		Phone.choose(171);
		Phone.back();
		// With positions reset to 0 and day 0, the call shows text 328 and leaves the relation at
		// 0.
		positions[0] = positions[1] = 0;
		Phone.set("day", 0);
		Phone.choose(171);
		Phone.choose(242);
		assertTrue(Phone.shows(Phone.text(328), Phone.text(242)));
		assertEquals(0, relations[0]);
		Phone.back(); // result pages close with Back only
		Phone.set("day", 5);
		// A successful roll with stat 4 at 1024 gives text 327, raises the relation from 0 to 256
		// and doubles the stat to 2048.
		Phone.rolls(true);
		((short[]) Phone.get("stats"))[4] = 1024;
		Phone.choose(171);
		Phone.choose(242);
		assertTrue(Phone.shows(Phone.text(327), Phone.text(242)));
		assertEquals(256, relations[0]);
		assertEquals(2048, ((short[]) Phone.get("stats"))[4]);
		Phone.back();
		// A failed roll gives text 326 and leaves the second relation at 0.
		Phone.rolls(false);
		Phone.choose(171);
		Phone.choose(243);
		assertTrue(Phone.shows(Phone.text(326), Phone.text(243)));
		assertEquals(0, relations[1]);
		closePhone();
	}

	@Test
	public void anInvitedGuestComesToTheRoomAndTalks() throws Exception {
		Phone.set("tutorialStage", 34);
		Phone.rolls(true);
		Phone.gameMenu(164);
		Phone.choose(172);
		Phone.choose(243);
		assertEquals(40, ((short[]) Phone.get("npcPositions"))[1]);
		closePhone();
		// Walking to spot 5 and selecting opens state 16; Back returns to state 14.
		Phone.walkTo(5);
		Phone.select();
		Phone.waitState(16);
		Phone.back();
		Phone.waitState(14);
	}

	@Test
	public void aPartyTakesTheGuestsWhoSayYesForTenDollarsEach() throws Exception {
		Phone.unlock(5);
		Phone.gameMenu(164);
		Phone.choose(173);
		Phone.choose(217);
		assertTrue(Phone.shows(Phone.text(329)));
		// The first guest accepts and the second declines.
		Phone.rolls(true, false);
		Phone.choose(242);
		Phone.choose(243);
		// With only 5 the party is refused with text 19; with 1000 one accepting guest costs 10,
		// leaving 990.
		Phone.set("money", 5);
		Phone.choose(217);
		assertTrue(Phone.shows(Phone.text(19)));
		Phone.set("money", 1000);
		Phone.choose(217);
		assertEquals(990, Phone.getInt("money"));
		// The guest who accepted goes to position 46; the one who declined stays at 0.
		assertEquals(46, ((short[]) Phone.get("npcPositions"))[0]);
		assertEquals(0, ((short[]) Phone.get("npcPositions"))[1]);
		assertEquals(-173, Phone.item(2)); // once a day
		closePhone();
	}

	/** In the phone menu: a shop list, its entry, Yes or No; the result shown, then back to the phone menu. */
	private static void buy(int list, int entry, int answer, int result) throws Exception {
		Phone.choose(list);
		Phone.choose(entry);
		Phone.choose(answer);
		assertTrue(Phone.shows(Phone.text(result)));
		Phone.back();
	}

	@Test
	public void theShopSellsRoomsAndObjectsForTheirPrice() throws Exception {
		Vector shop = (Vector) Phone.get("shopItems");
		shop.removeAllElements();
		shop.addElement(3);
		shop.addElement(8);
		Phone.gameMenu(164);
		Phone.choose(174);
		// List 174 shows the room's price, 600.
		assertTrue(Phone.shows(Phone.text(176), "600"));
		Phone.choose(120);
		assertTrue(Phone.shows(Phone.text(177)));
		// Answering 218 shows text 28 and buys nothing.
		Phone.choose(218);
		assertTrue(Phone.shows(Phone.text(28)));
		Phone.back();
		// 599 is one below the price and gives text 29; exactly 600 succeeds, leaving 0 and
		// clearing bit 3 of lockedObjects.
		Phone.set("money", 599);
		buy(174, 120, 217, 29);
		Phone.set("money", 600);
		buy(174, 120, 217, 10);
		assertEquals(0, Phone.getInt("money"));
		assertEquals(0, (Long) Phone.get("lockedObjects") & 1 << 3);
		assertTrue(shop.contains(25)); // the study's computer goes on sale
		Phone.set("money", 300);
		// Answer 218 gives text 26, answer 217 gives text 9 and clears bit 8.
		buy(175, 125, 218, 26);
		buy(175, 125, 217, 9);
		assertEquals(0, (Long) Phone.get("lockedObjects") & 1 << 8);
		closePhone();
	}

	@Test
	public void runningOutOfMoneyTheFirstTimeGivesTwoHundredOnce() throws Exception {
		Phone.goTo(0, 4); // the microwave costs $5
		// Runs twice: the first pass expects message 18 and a gift of 200, the second message 19
		// and no gift.
		for (int gift = 200, message = 18; message <= 19; gift = 0, message++) {
			Phone.set("money", 0);
			Phone.select();
			Phone.choose(48);
			Phone.waitState(15);
			assertEquals(message, Phone.item(0));
			assertEquals(gift, Phone.getInt("money"));
			Phone.dismiss();
		}
	}
}
