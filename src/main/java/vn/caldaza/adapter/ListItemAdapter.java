/*
 * Shows each item of the payment list as a listview_row: its title and description beside an
 * icon.
 */
package vn.caldaza.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import vn.caldaza.R;
import vn.caldaza.entry.ItemEntry;

public class ListItemAdapter extends ArrayAdapter<ItemEntry> {

	/**
	 * ArrayAdapter keeps the list as its data, so getItem reads from it; getView below inflates
	 * listview_row itself instead of using ArrayAdapter's default row.
	 */
	public ListItemAdapter(Activity activity, List<ItemEntry> items) {
		super(activity, R.layout.listview_row, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row the ListView hands back for reuse is refilled as it is; only without one is a row
		// inflated, sized by parent but not added to it.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.listview_row, parent, false);
		ItemEntry item = getItem(position);
		((TextView) row.findViewById(R.id.title_id)).setText(item.title);
		((TextView) row.findViewById(R.id.description_id)).setText(item.desc);
		return row;
	}
}
