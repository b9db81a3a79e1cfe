package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elrador.api.R;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.droid.views.thumbnails.FlexImageView;

/**
 * ViewHolder for Photo Gallery
 * 
 */
public class PhotoGalleryViewHolder<T extends ZumoIdentifiable> extends ViewHolder {

	private FlexImageView<T> image;
	private ProgressBar progressBar;

	/**
	 * ViewHolder for Photo Gallery
	 * 
	 * @param context
	 *            Current Application Context
	 */
	public PhotoGalleryViewHolder(Context context) {
		this(context, R.layout.photo_gallery_item);
	}

	/**
	 * ViewHolder for Photo Gallery
	 * 
	 * @param context
	 *            Current Application Context
	 * @param referenceID
	 *            ResourceID of current view
	 */
	protected PhotoGalleryViewHolder(Context context, int referenceID) {
		// Layouts passed here must contain photo_gallery_image and photo_gallery_progress.
		super(context, referenceID);

		image = (FlexImageView<T>) getView().findViewById(R.id.photo_gallery_image);
		progressBar = (ProgressBar) getView().findViewById(R.id.photo_gallery_progress);
		// The view was inflated without a parent, so it has no layout params of its own. A Gallery
		// child needs Gallery.LayoutParams, and MATCH_PARENT makes each item fill the
		// gallery.
		getView().setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This replaces any params the layout XML gave the image, and it expects the image's
		// parent to be a RelativeLayout.
		image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}

	/**
	 * 
	 * @return Image View
	 */
	public FlexImageView<T> getImage() {
		return image;
	}

	/**
	 * 
	 * @return Progress Bar
	 */
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Hides progress bar.
	 */
	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * 
	 * Show progress bar
	 */
	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides Image.
	 */
	public void hideImage() {
		// GONE here, unlike ListItemViewHolder.hideImage, which keeps the space with INVISIBLE.
		image.setVisibility(View.GONE);
	}

	/**
	 * Shows Image.
	 */
	public void showImage() {
		image.setVisibility(View.VISIBLE);
	}
}
