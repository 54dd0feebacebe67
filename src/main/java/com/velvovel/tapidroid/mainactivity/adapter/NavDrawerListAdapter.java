/*
 * Backs a list view with the given drawer items and uses each position as both index and id. A row
 * is inflated from the drawer row layout only when no recycled view is passed in. Icon, title and
 * counter are set on every call, so a reused row keeps nothing from its previous item.
 */
package com.velvovel.tapidroid.mainactivity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.mainactivity.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * Shows each drawer item's icon, title and, where the item has one, its count text.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference as passed in; getCount, getItem and getView read it on every call.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so the second item's id is 1.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only a null convertView costs an inflate.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
		}
		NavDrawerItem item = navDrawerItems.get(position);

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

		imgIcon.setImageResource(item.getIcon());
		txtTitle.setText(item.getTitle());
		// Both branches set the visibility because a recycled row may still have the counter shown
		// or hidden from another item.
		if (item.getCounterVisibility()) {
			// This is the item's count text, such as "ON", not the adapter's getCount.
			txtCount.setText(item.getCount());
			txtCount.setVisibility(View.VISIBLE);
		} else {
			txtCount.setVisibility(View.GONE);
		}
		return convertView;
	}
}
