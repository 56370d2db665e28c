/**
 * <p> Reads the "more games" configuration from the application properties
 * and opens the configured WAP page.
 */
public final class MoreGamesLauncher {
	public static int mode;
	public static String wapUri;
	public static boolean moreGamesFlag;

	private static boolean isEnabled() {
		return true;
	}

	public static void readMoreGamesConfig() {
		mode = 0;
		String impl = SimsApp.instance.getAppProperty("MoreGames_Impl");
		wapUri = SimsApp.instance.getAppProperty("MoreGames_WAP_URI");
		if (impl != null) {
			impl = impl.toLowerCase().trim();
			// Matching ignores case and surrounding spaces. With "wapstatic" the WAP page wins,
			// and mode 1 (static list) is used only when the URI is missing or blank.
			if (impl.equals("wap") || impl.equals("wapstatic"))
				if (isEnabled() && wapUri != null && wapUri.trim().length() > 0)
					mode = 2; // use wap
			if (impl.equals("wapstatic") || impl.equals("static"))
				if (mode == 0)
					mode = 1; // use static list
		}
	}

	public static void openMoreGames() {
		try {
			System.err.println(wapUri);
			SimsApp.instance.platformRequest(wapUri);
		} catch (Exception e) {
			// the platform request could not be made; nothing else to do
		}
	}
}
