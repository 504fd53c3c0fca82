/*
 * Holds the id, title and icon of one menu row; QuickAction reads title and icon directly through
 * package access and hands the id to its listener.
 */
package com.km.maker.cat.ui;

import android.graphics.drawable.Drawable;

/**
 * One row of a QuickAction menu: an id handed to the listener, a title and an icon.
 */
public class ActionItem {

	private final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}
}
