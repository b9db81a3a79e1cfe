/*
 * Extends the list-row holder with a subtitle and a right-hand subtitle text view. Both get the
 * regular typeface, while the main text keeps the medium one set by the parent.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.droid.utils.TypefaceUtil;

/**
 * ViewHolder with a subtitle
 * 
 */
public class SubtitledListItemViewHolder<T extends ZumoIdentifiable> extends ListItemViewHolder<T> {

	private TextView subtitleText;
	private TextView subtitleRightText;

	public SubtitledListItemViewHolder(Context context) {
		this(context, R.layout.list_item_subtitle);
	}

	/**
	 * ViewHolder for List Item with subtitle
	 * 
	 * @param context
	 *            Current Application Context
	 * @param resourceID
	 *            Resource ID of Layout
	 */
	protected SubtitledListItemViewHolder(Context context, int resourceID) {
		// The parent constructor runs first and looks up and hides its own views, so the layout
		// passed here must also contain every id the parent uses.
		super(context, resourceID);

		subtitleText = (TextView) getView().findViewById(R.id.list_item_subtitle_text);
		subtitleRightText = (TextView) getView().findViewById(R.id.list_item_subtitle_right_text);
		subtitleText.setTypeface(TypefaceUtil.getRegularTypeface(context));
		subtitleRightText.setTypeface(TypefaceUtil.getRegularTypeface(context));
	}

	public TextView getSubtitleText() {
		return subtitleText;
	}

	public TextView getSubtitleRightText() {
		return subtitleRightText;
	}
}
