package com.elrador.droid.views.thumbnails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrador.api.ZumoIdentifiable;

/**
 * ImageView that keeps track of the file it represents and shows a default
 * image resource when no file is set.
 * 
 * @param <T>
 *            File type to represent
 */
public class FlexImageView<T extends ZumoIdentifiable> extends ImageView {

	private T file;
	private int defaultImageId;

	/**
	 * Constructs a FlexImageView with default styles.
	 * 
	 * @param context
	 *            Application Context
	 */
	public FlexImageView(Context context) {
		super(context);
	}

	/**
	 * Constructs a FlexImageView with default style for it's class.
	 * 
	 * @param context
	 *            Application Context
	 * @param attrs
	 *            Attributes
	 */
	public FlexImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructs a FlexImageView.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            An attribute in the current theme that contains a reference to
	 *            a style resource that supplies default values for the view.
	 *            Can be 0 to not look for defaults.
	 */
	public FlexImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set the ID of a drawable resource that should be displayed as the default
	 * image for this view. It is shown right away if no file is set. Must be a
	 * resource ID valid in the Context passed into the constructor.
	 * 
	 * @param resourceID
	 *            Resource ID to show
	 */
	public void setDefaultImageId(int resourceID) {
		// A positive id is needed for anything to be shown. The field starts at 0, and
		// displayDefaultImage does nothing until this is set.
		defaultImageId = resourceID;
		// If a file is already set, the current image stays. The new default appears only on the
		// next setFile or clearThumbnail.
		if (file == null) {
			displayDefaultImage();
		}
	}

	/**
	 * Removes the current thumbnail and displays the default image resource.
	 */
	public void clearThumbnail() {
		setFile(null);
	}

	/**
	 * Sets the file to display and shows the default image for it.
	 * 
	 * @param file
	 *            Current Source
	 */
	void setFile(T file) {
		// Compares references, not equals(). Passing the same non-null object again does nothing,
		// while null always resets to the default, even if the file is already null.
		if (null == file || null == this.file || this.file != file) {
			this.file = file;
			// Only the default is shown here. Loading the file's own image is left to the caller.
			displayDefaultImage();
		}
	}

	/**
	 * 
	 * @return Source for FlexImageView
	 */
	public T getFile() {
		return file;
	}

	/**
	 * Display the current default image resource ID, if one is set.
	 */
	private void displayDefaultImage() {
		// Ids of 0 or less are treated as unset, and the current drawable is left as it is.
		if (0 < defaultImageId) {
			setImageResource(defaultImageId);
		}
	}

	/**
	 * 
	 * @return String representation of the view and its file.
	 */
	@Override
	public String toString() {
		return new StringBuilder(super.toString()).append(" DefaultImage=").append(defaultImageId).append(", File=")
				.append(getFile()).toString();
	}
}
