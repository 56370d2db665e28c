public final class Node {
	public final int columnIndex;
	public final int columnSpan;
	public final int flags;
	public final String[] labels;
	public final int level;
	public Node parent;
	public final int rowIndex;
	public final int rowSpan;
	public final int options;

	public Node(Node parent, int rowIndex, int colIndex, int height, int width,
			int level, int row, int nodeFlags, String[] labels) {
		this.parent = parent;
		this.rowIndex = rowIndex;
		this.columnIndex = colIndex;
		this.rowSpan = height;
		this.columnSpan = width;
		this.level = level;
		this.flags = row;
		this.options = nodeFlags;
		this.labels = labels;
	}
}
