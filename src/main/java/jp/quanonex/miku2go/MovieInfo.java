package jp.quanonex.miku2go;

public final class MovieInfo {
	String title;
	String baseName;
	String extension;
	private String altName;
	String label;
	public MovieInfo(String mTitle, String fileName) {
		title = mTitle;
		// Only the text before the first dot becomes baseName, and only the segment after it
		// becomes extension; "a.b.mp4" gives "a" and ".b".
		String[] filLen = fileName.split("\\.");
		baseName = filLen[0];
		if (filLen.length > 1) {
			extension = "." + filLen[1];
		}
		label = null;
		altName = null;
	}
	public final String getFileName() {
		// When the name had no dot, extension is null and the result ends in "null".
		return baseName + extension;
	}
	public final boolean isDeleted() {
		return (title.startsWith("deleted:"));
	}
	public final void setNames(String lb , String an) {
		if (lb != null)
			label = lb;
		altName = an;
	}
	public final String getDisplayName() {
		if (altName == null)
			return baseName;
		else
			return altName;
	}
}
