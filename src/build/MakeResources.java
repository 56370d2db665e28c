import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step, run by Maven before packaging: writes the game's resources into the classes folder.
 * <ul>
 * <li>/t from tables.txt: the data tables, in the order SimsApp.loadTables reads them;</li>
 * <li>/en_s from en_s.txt: the strings, a short count then one writeUTF each;</li>
 * <li>blank placeholders for the art and sound that are not in the project: right sizes and
 * counts, nothing drawn, silence.</li>
 * </ul>
 * Usage: java MakeResources.java &lt;data folder&gt; &lt;classes folder&gt;
 */
public class MakeResources {
	public static void main(String[] args) throws IOException {
		File in = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		writeTables(new File(in, "tables.txt"), new File(out, "t"));
		writeStrings(new File(in, "en_s.txt"), new File(out, "en_s"));
		writePlaceholders(out);
	}

	// tables.txt: "= name kind" starts a table (S1, S2, S3 of shorts, B2 of bytes);
	// in S2/B2 each line is a row; in S3 "*" starts a group of rows; in S1 the values
	// run over all lines. "#" starts a comment.
	static void writeTables(File src, File dst) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dst));
		String kind = null;
		List<List<int[]>> groups = new ArrayList<>();
		for (String line : readLines(src)) {
			if (line.startsWith("=")) {
				writeTable(out, kind, groups);
				kind = line.trim().split("\\s+")[2];
				groups = new ArrayList<>();
				if (!kind.equals("S3")) {
					groups.add(new ArrayList<>());
				}
			} else if (line.startsWith("*")) {
				groups.add(new ArrayList<>());
			} else {
				String[] words = line.trim().split("\\s+");
				int[] row = new int[words.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = Integer.decode(words[i]);
				}
				groups.get(groups.size() - 1).add(row);
			}
		}
		writeTable(out, kind, groups);
		out.close();
	}

	private static void writeTable(DataOutputStream out, String kind, List<List<int[]>> groups) throws IOException {
		if (kind == null) {
			return;
		}
		List<int[]> rows = kind.equals("S3") ? null : groups.get(0);
		switch (kind) {
		case "S1": {
			List<Integer> all = new ArrayList<>();
			for (int[] row : rows) {
				for (int v : row) {
					all.add(v);
				}
			}
			out.writeShort(all.size());
			for (int v : all) {
				out.writeShort(v);
			}
			break;
		}
		case "S2":
			writeShortRows(out, rows);
			break;
		case "S3":
			out.writeShort(groups.size());
			for (List<int[]> group : groups) {
				writeShortRows(out, group);
			}
			break;
		case "B2":
			out.writeByte(rows.size());
			for (int[] row : rows) {
				out.writeByte(row.length);
				for (int v : row) {
					if (v < -128 || v > 127) {
						throw new IOException("byte table value out of range: " + v);
					}
					out.writeByte(v);
				}
			}
			break;
		default:
			throw new IOException("unknown table kind " + kind);
		}
	}

	private static void writeShortRows(DataOutputStream out, List<int[]> rows) throws IOException {
		out.writeShort(rows.size());
		for (int[] row : rows) {
			out.writeShort(row.length);
			for (int v : row) {
				out.writeShort(v);
			}
		}
	}

	// en_s.txt: "id text" a line, ids from 0 up; "\n" in a text is a forced line break.
	static void writeStrings(File src, File dst) throws IOException {
		List<String> strings = new ArrayList<>();
		for (String line : readLines(src)) {
			int space = line.indexOf(' ');
			int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			String text = space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n");
			if (id != strings.size()) {
				throw new IOException("string id " + id + " out of order");
			}
			strings.add(text);
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dst));
		out.writeShort(strings.size());
		for (String s : strings) {
			out.writeUTF(s);
		}
		out.close();
	}

	private static List<String> readLines(File src) throws IOException {
		List<String> lines = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new FileReader(src));
		for (String line; (line = reader.readLine()) != null;) {
			if (!src.getName().endsWith("_s.txt")) {
				int hash = line.indexOf('#');
				line = hash < 0 ? line : line.substring(0, hash);
			}
			if (line.trim().length() > 0) {
				lines.add(line);
			}
		}
		reader.close();
		return lines;
	}

	// Scene frame counts, one nibble per scene (GameCanvas.sceneSprites).
	private static final long SCENE_SPRITES = 0x1422348L;
	private static final String NARROW = "!'.,:;|il1I`";
	private static final String WIDE = "MWmw@%";

	static void writePlaceholders(File out) throws IOException {
		// /g: glyphs 0-160 (small font) and 161-321 (big font), then the interface sprites
		DataOutputStream g = open(out, "g");
		for (int font = 0; font < 2; font++) {
			for (int glyph = 0; glyph < 161; glyph++) {
				char c = glyph < 95 ? (char) ('!' + glyph) : glyph == 95 ? (char) 161 : (char) (191 + glyph - 96);
				int width = NARROW.indexOf(c) >= 0 ? 2 : WIDE.indexOf(c) >= 0 ? 6 : 4;
				if (font == 1) {
					width += width / 2;
				}
				frame(g, width, font == 0 ? 8 : 11, 0, 0);
			}
		}
		frame(g, 12, 12, 6, 6); // 322-324 clock
		frame(g, 12, 12, 6, 6);
		frame(g, 12, 12, 6, 6);
		frame(g, 9, 6, 4, 0); // 325 cursor arrow down
		frame(g, 9, 6, 4, 6); // 326 arrow up
		for (int i = 327; i < 334; i++) {
			frame(g, 14, 14, 7, 7); // 327-329 reaction icons, 330-333 relation icons
		}
		for (int i = 0; i < 16; i++) {
			frame(g, 3 * (i + 1), 4, 0, 0); // 334-349 need and skill bar
		}
		for (int i = 0; i < 5; i++) {
			frame(g, 6 * (i + 1), 4, 0, 0); // 350-354 skill level
		}
		frame(g, 10, 10, 0, 0); // 355 skill icon
		for (int i = 0; i < 12; i++) {
			frame(g, 30, 64, 15, 64); // 356-367 NPC figures
		}
		g.close();

		// /m and /w: the Sim's frames; /q: 24 menu palettes of 33 bytes
		for (String name : new String[] { "m", "w" }) {
			DataOutputStream s = open(out, name);
			for (int i = 0; i < 46; i++) {
				frame(s, 24, 60, 12, 60);
			}
			s.close();
		}
		DataOutputStream q = open(out, "q");
		for (int i = 0; i < 24; i++) {
			palette(q, 16);
		}
		q.close();

		// /p: palettes 1-30; 1 and 2 colour the scenes, 3 the panels and bar (byte indices)
		DataOutputStream p = open(out, "p");
		for (int i = 1; i <= 30; i++) {
			palette(p, i <= 3 ? 256 : 16);
		}
		p.close();

		// /u: the two 176x30 panel backgrounds and the 176x14 bar
		DataOutputStream u = open(out, "u");
		u.write(new byte[176 * 30 * 2 + 176 * 14]);
		u.close();

		// Scenes 0-15 (scene 8 carries the locale): 176x204 index bytes, then their frames
		for (int scene = 0; scene < 16; scene++) {
			DataOutputStream s = open(out, Integer.toHexString(scene) + (scene == 8 ? "EN" : ""));
			s.write(new byte[176 * 204]);
			for (int i = 0; i < (int) (SCENE_SPRITES >> (scene << 2) & 0xf); i++) {
				frame(s, 24, 24, 12, 24);
			}
			s.close();
		}

		// Sounds: a silent MIDI file for each id the game plays
		for (int id = 0; id <= 42; id++) {
			if (id < 16 || id > 20) {
				DataOutputStream m = open(out, Integer.toHexString(id) + ".mid");
				m.write(silentMidi());
				m.close();
			}
		}
	}

	private static DataOutputStream open(File dir, String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(dir, name)));
	}

	// A 4-bit frame: log2 bits per pixel, width, height, the anchor x and y, then pixels (all 0: transparent).
	private static void frame(DataOutputStream out, int width, int height, int anchorX, int anchorY) throws IOException {
		final int log2BitsPerPixel = 1;
		out.writeByte(log2BitsPerPixel);
		out.writeByte(width);
		out.writeByte(height);
		byte[] data = new byte[(width * height + (3 << log2BitsPerPixel) - 1) >> log2BitsPerPixel];
		data[0] = (byte) anchorX;
		data[1] = (byte) anchorY;
		out.write(data);
	}

	// A palette: its size code (0: 256 entries, 1: 16), then black RGB444 entries.
	private static void palette(DataOutputStream out, int entries) throws IOException {
		out.writeByte(entries == 256 ? 0 : 1);
		out.write(new byte[2 * entries]);
	}

	// Format 0, one track, 96 ticks a beat: a tempo, then a quarter of a second of silence.
	private static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20 });
		track.write(new byte[] { 48, (byte) 0xff, 0x2f, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		return bytes.toByteArray();
	}
}
