/*
 * Holds one drawer row: its shown name and its icon drawable resource id.
 */
package com.elsario.drawer;

public class DrawerItem {
	public String ItemName;
	public int imgResID;

	public DrawerItem(String itemName, int imgResID) {
		ItemName = itemName;
		this.imgResID = imgResID;
	}
}
