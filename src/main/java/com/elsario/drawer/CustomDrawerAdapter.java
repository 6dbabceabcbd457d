/*
 * Binds a list of DrawerItem rows to a list view. It inflates the row layout given at construction
 * and fills that layout's drawer_icon image and drawer_itemName text from each item.
 */
package com.elsario.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.kaliviapackage.R;

import java.util.List;

/**
 * Shows each drawer row's icon and name in the given row layout.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
	private final int layoutResID;

	public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.layoutResID = layoutResourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is, and only new rows are inflated; attachToRoot is false
		// so that the list adds the row itself.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
		}
		DrawerItem item = getItem(position);
		((ImageView) view.findViewById(R.id.drawer_icon)).setImageResource(item.imgResID);
		((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.ItemName);
		return view;
	}
}
