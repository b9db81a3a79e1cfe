/*
 * Inflates the song-metrics row layout and keeps its one text view, so callers set the row's text
 * through getText without looking the view up again.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.widget.TextView;

import com.elrador.api.R;

public class MusicListMetricsViewHolder extends ViewHolder {

	TextView text;
	
	public MusicListMetricsViewHolder(Context context) {
		this(context, R.layout.music_list_song_metrics_item);
	}

	protected MusicListMetricsViewHolder(Context context, int referenceID) {
		super(context, referenceID);

		text = (TextView) getView().findViewById(R.id.music_list_song_metrics_text);
	}

	public TextView getText() {
		return text;
	}
}
