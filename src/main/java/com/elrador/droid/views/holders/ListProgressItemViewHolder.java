package com.elrador.droid.views.holders;

import android.content.Context;
import android.widget.TextView;

import com.elrador.api.R;

/**
 * 
 * ViewHolder for Progress Icon.
 * 
 */
public class ListProgressItemViewHolder extends ViewHolder {

	/**
	 * Uses the same text id as ListItemViewHolder, so subclass layouts must also define
	 * list_item_text.
	 */
	TextView text;

	/**
	 * 
	 * Constructor
	 * 
	 * @param context
	 *            Current Application Context
	 */
	public ListProgressItemViewHolder(Context context) {
		this(context, R.layout.list_progress_item);
	}

	/**
	 * The layout given must contain list_item_text. Otherwise getText() returns null.
	 */
	protected ListProgressItemViewHolder(Context context, int referenceID) {
		super(context, referenceID);
		text = (TextView) getView().findViewById(R.id.list_item_text);
	}

	/**
	 * 
	 * @return Text View for Progress Indicator.
	 */
	public TextView getText() {
		return text;
	}
}
