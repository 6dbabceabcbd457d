/*
 * Builds the navigation drawer's six-entry list from string and drawable resources, binds it to
 * the list view through CustomDrawerAdapter, and installs a click listener and a slide listener. A
 * click compares the tapped entry's label with the same string resources and loads the matching
 * page into mapFragment.wvMap, or shows the exit alert for the last entry. The click listener
 * records the chosen row in newSelectedView, and the slide listener later moves the highlight
 * background from lastSelectedView to that row. The constructor needs a MainActivity whose layout
 * and mapFragment already exist, because it looks up views and reads the number and pin from
 * mapFragment.
 */
package com.elsario.drawer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elsario.MainActivity;
import com.elsario.kaliviapackage.R;

import java.util.ArrayList;
import java.util.List;

public class TheDrawer {
	public DrawerLayout drawer;
	public ListView mDrawerList;
	/**
	 * lastSelectedView is the row currently painted as highlighted, and newSelectedView is the row
	 * picked by the latest non-exit click; onDrawerSlide reconciles the two.
	 */
	public View lastSelectedView;
	public View newSelectedView;

	Context localContext;
	private MainActivity mainActivity;

	private CustomDrawerAdapter mAdapter;
	List<DrawerItem> dataList;

	/**
	 * Filled once in setItemClickListener, so every page URL uses the number and pin that
	 * mapFragment held when the drawer was built.
	 */
	String number = "";
	String userPin = "";

	public TheDrawer(Context context) {
		localContext = context;
		// The cast requires the context to be a MainActivity, otherwise construction fails with a
		// ClassCastException.
		mainActivity = (MainActivity) localContext;

		mDrawerList = (ListView) mainActivity.findViewById(R.id.navList);
		addDrawerItems();
	}

	private void addDrawerItems() {
		// Insertion order fixes list positions: 0 profile, 1 map, 2 history, 3 info, 4 help, 5
		// exit; index 1 is the row onDrawerSlide highlights by default.
		dataList = new ArrayList<DrawerItem>();
		dataList.add(new DrawerItem(localContext
				.getString(R.string.sidebar_profile), R.drawable.dr_profile));
		dataList.add(new DrawerItem(localContext
				.getString(R.string.sidebar_map), R.drawable.dr_map));
		dataList.add(new DrawerItem(localContext
				.getString(R.string.sidebar_history), R.drawable.dr_history));
		dataList.add(new DrawerItem(localContext
				.getString(R.string.sidebar_info), R.drawable.dr_info));
		dataList.add(new DrawerItem(localContext
				.getString(R.string.sidebar_help), R.drawable.dr_help));
		dataList.add(new DrawerItem(localContext
				.getString(R.string.sidebar_exit), R.drawable.dr_exit));

		mAdapter = new CustomDrawerAdapter(localContext,
				R.layout.custom_drawer_item, dataList);

		// If this lookup returns null, setDrawerOpenCloseListener skips the slide listener and no
		// highlighting happens.
		drawer = (DrawerLayout) mainActivity.findViewById(R.id.drawer_layout);

		mDrawerList.setAdapter(mAdapter);

		setItemClickListener(drawer);
		setDrawerOpenCloseListener(drawer);
	}

	private void setItemClickListener(final DrawerLayout drawer) {
		number = mainActivity.mapFragment.getNumber();
		userPin = mainActivity.mapFragment.getPin();

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the row that is already highlighted loads nothing and leaves the drawer
				// open.
				if (lastSelectedView != view) {
					String userSelection = dataList.get(position).ItemName;
					String urlPrefix = "https://backend.example/develop/"
							+ "scripts/elsario2/client/";
					// For number 123 and pin "a b", the suffix starts
					// "/?number=123&userpin=a%20b&agent=", followed by the agent string and the
					// system language; only the pin is encoded.
					String urlSuffix = "/?" + "number=" + number + "&" + "userpin="
							+ Uri.encode(userPin) + "&" + "agent="
							+ localContext.getString(R.string.agent) + "&"
							+ "language=" + MainActivity.getSystemLanguage();

					if (userSelection.equals(localContext
							.getString(R.string.sidebar_profile))) {
						mainActivity.mapFragment.wvMap.loadUrl(urlPrefix
								+ "profile" + urlSuffix);
					} else if (userSelection.equals(localContext
							.getString(R.string.sidebar_map))) {
						mainActivity.mapFragment.wvMap.loadUrl(urlPrefix
								+ "map" + urlSuffix);
					} else if (userSelection.equals(localContext
							.getString(R.string.sidebar_history))) {
						mainActivity.mapFragment.wvMap.loadUrl(urlPrefix
								+ "history" + urlSuffix);
					} else if (userSelection.equals(localContext
							.getString(R.string.sidebar_info))) {
						mainActivity.mapFragment.wvMap.loadUrl(urlPrefix
								+ "info" + urlSuffix);
					} else if (userSelection.equals(localContext
							.getString(R.string.sidebar_help))) {
						mainActivity.mapFragment.wvMap.loadUrl(urlPrefix
								+ "help" + urlSuffix);
					} else if (userSelection.equals(localContext
							.getString(R.string.sidebar_exit))) {
						mainActivity.useExitAlert();
					}

					// Closing the drawer produces slide events, which repaint the highlight onto
					// the row stored below.
					drawer.closeDrawers();
				}
				// The exit entry never becomes the selection, so the highlight stays on the last
				// page row.
				if (!dataList.get(position).ItemName.equals(localContext.getString(R.string.sidebar_exit))) {
					newSelectedView = view;
				}

			}
		});
	}

	private void setDrawerOpenCloseListener(DrawerLayout drawer) {
		if (drawer != null) {
			drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerOpened(View drawerView) {
				}

				@Override
				public void onDrawerClosed(View drawerView) {
				}

				@Override
				public void onDrawerStateChanged(int newState) {
				}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					// With no click yet, the row at child index 1 (map) becomes both last and new
					// selection and is highlighted.
					if (newSelectedView == null) {
						lastSelectedView = mDrawerList.getChildAt(1);
						newSelectedView = mDrawerList.getChildAt(1);
						lastSelectedView
								.setBackgroundResource(R.color.almost_transparent_color);
					} else {
						// This case arises when a click happens before the first slide, leaving
						// only newSelectedView set.
						if (lastSelectedView == null) {
							lastSelectedView = mDrawerList.getChildAt(1);
						}
						lastSelectedView
								.setBackgroundResource(R.color.transparent_color);
						newSelectedView
								.setBackgroundResource(R.color.almost_transparent_color);
						// Afterwards both fields refer to the same row, which is what the
						// comparison in onItemClick checks.
						lastSelectedView = newSelectedView;
					}
				}
			});
		}
	}
}
