/*
 * The main menu's entry 336 asks first with string 339 and sets the more-games flag. Yes ends the
 * game, and the emulator's messages show the address it opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
	@Test
	public void wapAsksThenLeavesTheGameForTheJadsAddress() throws Exception {
		List<String> requests = new ArrayList<>();
		// Collects every emulator message as its title and text.
		Message.addListener((level, title, text, error) -> requests.add(title + " " + text));
		Phone.start();
		Phone.choose(336);
		Node[] nodes = (Node[]) Phone.get("textNodes");
		assertEquals(Phone.text(339), nodes[15].labels[0]);
		assertTrue(MoreGamesLauncher.moreGamesFlag);
		Phone.down(1);
		Phone.canvas().keyPressed(Phone.LEFT_SOFT); // Yes: the game ends, and its loop with it
		Phone.waitFor(() -> !requests.isEmpty(), 5000);
		assertTrue(requests.get(0), requests.get(0).contains("http://localhost:8080/games"));
	}
}
