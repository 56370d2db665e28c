/*
 * Starts the game and checks that reaching state 9 takes at least 6000 ms, with no errors and "New
 * game" as text 220.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void passesBothSplashScreensToTheMainMenu() throws Exception {
		long started = System.currentTimeMillis();
		Phone.start();
		assertTrue(System.currentTimeMillis() - started >= 6000);
		assertEquals(9, Phone.state());
		assertEquals(0, Phone.getInt("errorCount"));
		assertEquals("New game", Phone.text(220));
	}
}
