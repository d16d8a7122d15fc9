/*
 * One purchasable item of the payment list.
 */
package vn.caldaza.entry;

public class ItemEntry {
	public final int id;
	public final String thumb;
	public final String title;
	public final String desc;

	public ItemEntry(int id, String thumb, String title, String desc) {
		this.id = id;
		this.thumb = thumb;
		this.title = title;
		this.desc = desc;
	}

	@Override
	public String toString() {
		// For id 3, title "Gold", desc "100 coins" this gives "3 Gold (100 coins)"; a null field
		// prints as "null".
		return id + " " + title + " (" + desc + ")";
	}
}
