package jp.quanonex.miku2go;

/*
 * One list, a line of mylist.lst. color: 0-9 a list of the account, 100 a public list added by
 * number, 101 an inner (local) list, 102 daily pickup, 103 deleted on the server.
 */

public final class MyListItem
{
	String	id;
	String	name;
	int		color;
	long	folderKey;
	String	description;
	boolean	inLocal;
	boolean	checked;
	boolean	selected;
	boolean	changed;

	public MyListItem(String mname, String mid, boolean local)
	{
		this(mname, mid, local, 0, 0, "");
	}

	public MyListItem(String mname, String mid, boolean local, int mcolor, long fkey, String mdescription)
	{
		name = mname;
		id = mid;
		inLocal = local;
		color = mcolor;
		folderKey = fkey;
		description = mdescription;
		checked = false;
		selected = false;
		changed = false;
	}

	public MyListItem(MyListItem org)
	{
		name = org.name;
		id = org.id;
		inLocal = org.inLocal;
		color = org.color;
		folderKey = org.folderKey;
		description = org.description;
		checked = org.checked;
		selected = org.selected;
		changed = org.changed;
	}

	// A list of the account: fetched from the server and kept in the index.
	public final boolean isFixed()
	{
		return color < 100;
	}

	// Can be downloaded: a list of the account or a public list.
	public final boolean isSelectable()
	{
		return color <= 100;
	}

	// An inner list.
	public final boolean isInner()
	{
		return color == 101;
	}

	// Cannot be checked: an inner list or one deleted on the server.
	public final boolean isDisabled()
	{
		return color == 101 || color == 103;
	}
}
