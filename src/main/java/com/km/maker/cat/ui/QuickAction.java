/*
 * Builds its popup again on every show(). The ActionItems collected by addActionItem become
 * TextView rows in a LinearLayout of the chosen orientation, inside a focusable PopupWindow
 * dropped below the anchor. A tap on a row first dismisses that popup, then reports the row index
 * and the item's action id to the listener, if one is set. Items added after show() appear only
 * the next time show() is called.
 */
package com.km.maker.cat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu shown at an anchor view, one row per ActionItem with its icon and title. Tapping
 * a row dismisses the popup and tells the listener the row's position and action id.
 */
public class QuickAction {

	/**
	 * Called after the popup has been dismissed; pos is the row index in the order items were
	 * added, and actionId is the id the ActionItem was made with.
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final int orientation;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	/**
	 * @param orientation LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1)
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	/**
	 * Positions count from 0 in insertion order; an index outside that range throws from the list.
	 */
	public ActionItem getActionItem(int pos) {
		return items.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(orientation);
		rows.setBackgroundColor(0xFFFFFFFF);
		// The last argument makes the popup focusable, so it takes input focus ahead of the
		// activity while it shows.
		final PopupWindow popup = new PopupWindow(rows, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int i = 0; i < items.size(); i++) {
			// The index is copied into a final local because the anonymous listener can capture
			// only final or effectively final variables, and i keeps changing.
			final int pos = i;
			TextView row = new TextView(context);
			row.setText(items.get(i).title);
			row.setTextColor(0xFF000000);
			row.setCompoundDrawablesWithIntrinsicBounds(items.get(i).icon, null, null, null);
			row.setCompoundDrawablePadding(8);
			// These padding values are raw pixels, not density-independent units.
			row.setPadding(8, 8, 8, 8);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					// The listener is read at tap time, so a listener set after show() still
					// receives the tap.
					if (listener != null)
						listener.onItemClick(QuickAction.this, pos, items.get(pos).getActionId());
				}
			});
			rows.addView(row);
		}
		popup.showAsDropDown(anchor);
	}
}
