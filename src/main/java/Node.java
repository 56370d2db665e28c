/**
 * Holds one entry of a singly linked list: a fixed position, eight fixed int and label values, and
 * a link to the next entry, which the constructor stores unchanged.
 */
public final class Node {
	public final int y;
	public final int frameOrFirstLine;
	public final int palette;
	public final String[] labels;
	public final int lineCount;
	/**
	 * This is the only non-final field, so list order can change after construction.
	 */
	public Node next;
	public final int x;
	public final int sheetOrWidth;
	public final int flags;

	public Node(Node next, int x, int y, int sheetOrWidth, int frameOrFirstLine,
			int lineCount, int palette, int flags, String[] labels) {
		this.next = next;
		this.x = x;
		this.y = y;
		this.sheetOrWidth = sheetOrWidth;
		this.frameOrFirstLine = frameOrFirstLine;
		this.lineCount = lineCount;
		this.palette = palette;
		this.flags = flags;
		this.labels = labels;
	}
}
