/*
 * Inflates the song player layout and resolves its controls once, then hands each out through a
 * getter. These are the track, album and artist labels, the artwork, an indeterminate progress
 * indicator, the seek bar, play, next and previous buttons, shuffle and repeat toggles, and
 * position and duration labels. The holder only caches references; attaching listeners and filling
 * in values is left to the code holding it. Unlike the list holders it has no constructor that
 * takes a layout, so it is always tied to the one player layout.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class MusicPlayerViewHolder extends ViewHolder {

	private TextView songText;
	private TextView albumText;
	private TextView artistText;
	private FlexImageView<ZumoSong> artworkView;
	private ProgressBar progressIndicator;

	private SeekBar seekBar;
	private Button playButton;
	private Button nextButton;
	private Button prevButton;

	private ToggleButton shuffleButton;
	private ToggleButton repeatButton;

	private TextView currentPositionText;
	private TextView durationText;

	public MusicPlayerViewHolder(Context context) {
		super(context, R.layout.song_player);
		// Fetched once into a local for the thirteen lookups below; the base constructor has
		// already inflated it.
		View inflatedView = getView();
		songText = (TextView) inflatedView.findViewById(R.id.song_player_track_text);
		albumText = (TextView) inflatedView.findViewById(R.id.song_player_album_text);
		artistText = (TextView) inflatedView.findViewById(R.id.song_player_artist_text);
		// Unchecked cast: the element must be a FlexImageView, but its generic type is not
		// verified at run time.
		artworkView = (FlexImageView<ZumoSong>) inflatedView.findViewById(R.id.song_player_album_art);
		progressIndicator = (ProgressBar) inflatedView.findViewById(R.id.song_player_indeterminate_progress);
		// The seek bar comes from the id named progress bar, while progressIndicator above is the
		// indeterminate one; keep the two apart when editing.
		seekBar = (SeekBar) inflatedView.findViewById(R.id.song_player_progress_bar);
		playButton = (Button) inflatedView.findViewById(R.id.song_player_play_button);
		nextButton = (Button) inflatedView.findViewById(R.id.song_player_next_button);
		prevButton = (Button) inflatedView.findViewById(R.id.song_player_previous_button);
		shuffleButton = (ToggleButton) inflatedView.findViewById(R.id.song_player_shuffle_button);
		repeatButton = (ToggleButton) inflatedView.findViewById(R.id.song_player_repeat_button);
		currentPositionText = (TextView) inflatedView.findViewById(R.id.song_player_current_position);
		durationText = (TextView) inflatedView.findViewById(R.id.song_player_duration);

		// Done after the lookups because FlexImageView shows the default image at once when it has
		// no file. A freshly inflated view has none, so the music background appears right away.
		artworkView.setDefaultImageId(R.drawable.music_background);
	}

	public TextView getSongText() {
		return songText;
	}

	public TextView getAlbumText() {
		return albumText;
	}

	public TextView getArtistText() {
		return artistText;
	}

	public FlexImageView<ZumoSong> getArtworkView() {
		return artworkView;
	}

	public TextView getCurrentPositionText() {
		return currentPositionText;
	}

	public TextView getDurationText() {
		return durationText;
	}

	public ProgressBar getProgressIndicator() {
		return progressIndicator;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public Button getPlayButton() {
		return playButton;
	}

	public Button getNextButton() {
		return nextButton;
	}

	public Button getPrevButton() {
		return prevButton;
	}

	public ToggleButton getShuffleButton() {
		return shuffleButton;
	}

	public ToggleButton getRepeatButton() {
		return repeatButton;
	}
}
