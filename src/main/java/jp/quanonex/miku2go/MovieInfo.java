package jp.quanonex.miku2go;

public final class MovieInfo {
	String title;
	String baseName;
	String extension;
	private String altName;
	String label;
	public MovieInfo(String mTitle, String fileName) {
		title = mTitle;
		// The text before the last dot becomes baseName and the rest extension; "a.b.mp4" gives
		// "a.b" and ".mp4", and a name with no dot has an empty extension.
		int dot = fileName.lastIndexOf('.');
		baseName = dot < 0 ? fileName : fileName.substring(0, dot);
		extension = dot < 0 ? "" : fileName.substring(dot);
		label = null;
		altName = null;
	}
	public final String getFileName() {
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
