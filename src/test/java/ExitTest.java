/*
 * Tests exit from the main menu, entry 223. It asks first; No keeps the game as MicroEmulator's
 * current MIDlet, and Yes ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksAndEndsTheMidletOnYes() throws Exception {
		Phone.start();
		Phone.choose(223);
		assertEquals(6, Phone.getInt("subState"));
		Node[] nodes = (Node[]) Phone.get("textNodes");
		assertEquals(Phone.text(198), nodes[15].labels[0]);
		Phone.select(); // No
		Phone.waitFor(() -> Phone.state() == 9 && Phone.getInt("subState") == 0, 5000);
		assertSame(SimsApp.instance, MIDletBridge.getCurrentMIDlet());
		Phone.choose(223);
		Phone.down(1);
		// Pressed straight on the canvas, not through Phone.select, whose wait for the next frame
		// could never end.
		Phone.canvas().keyPressed(Phone.LEFT_SOFT); // Yes: the game ends, and its loop with it
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != SimsApp.instance, 5000);
		assertNotSame(SimsApp.instance, MIDletBridge.getCurrentMIDlet());
	}
}
