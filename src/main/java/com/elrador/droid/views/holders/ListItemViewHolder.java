/*
 * Inflates a list-row layout through the base holder, looks up its header, checkmark, image, image
 * frame, main text, arrow, right frame and check box, and keeps them for callers through getters
 * and show/hide methods. The constructor gives the main text the medium typeface and fills the
 * arrow text once. It then hides the optional parts, so callers turn on only the pieces a row
 * needs. Subclasses reuse the same lookups by passing their own layout to the protected
 * constructor.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.droid.utils.TypefaceUtil;
import com.elrador.droid.views.thumbnails.FlexImageView;

/**
 * ViewHolder for list items.
 * 
 */
public class ListItemViewHolder<T extends ZumoIdentifiable> extends ViewHolder {

	/**
	 * Written into the arrow view once by the constructor; the arrow itself starts hidden until
	 * showArrow is called.
	 */
	private static final String ARROW_TEXT = "\u00bb";

	private TextView header;
	private ImageView checkmark;
	private FlexImageView<T> image;
	private ImageView imageFrame;
	private TextView mainText;
	private TextView arrowText;
	private FrameLayout rightFrame;
	private CheckBox checkBox;

	public ListItemViewHolder(Context context) {
		this(context, R.layout.list_item_default);
	}

	/**
	 * Subclasses pass their own layout here. That layout must hold views with these ids and of
	 * matching types, because the casts below and the calls on mainText, arrowText, checkmark,
	 * header, imageFrame and checkBox fail otherwise.
	 */
	protected ListItemViewHolder(Context context, int resourceID) {
		super(context, resourceID);
		header = (TextView) getView().findViewById(R.id.list_item_header);
		checkmark = (ImageView) getView().findViewById(R.id.list_item_checkmark);
		// Unchecked cast: the generic type of the FlexImageView is not checked at run time, only
		// that the element is a FlexImageView.
		image = (FlexImageView<T>) getView().findViewById(R.id.list_item_image);
		imageFrame = (ImageView) getView().findViewById(R.id.list_item_frame);
		mainText = (TextView) getView().findViewById(R.id.list_item_text);
		rightFrame = (FrameLayout) getView().findViewById(R.id.list_item_right_frame);
		arrowText = (TextView) getView().findViewById(R.id.list_item_arrow);
		checkBox = (CheckBox) getView().findViewById(R.id.list_item_checkbox);

		mainText.setTypeface(TypefaceUtil.getMediumTypeface(context));
		arrowText.setText(ARROW_TEXT);

		// Arrow, checkmark, header, image frame and check box start GONE. The image and right
		// frame keep whatever visibility the layout declares.
		hideArrow();
		hideCheckmark();
		hideHeader();
		hideImageFrame();
		hideCheckBox();
	}

	public TextView getHeaderText() {
		return header;
	}

	public FlexImageView<T> getImage() {
		return image;
	}

	public ImageView getImageFrame() {
		return imageFrame;
	}

	public FrameLayout getRightFrame() {
		return rightFrame;
	}

	public TextView getMainText() {
		return mainText;
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void hideArrow() {
		arrowText.setVisibility(View.GONE);
	}

	public void showArrow() {
		arrowText.setVisibility(View.VISIBLE);
	}

	public void showHeader() {
		header.setVisibility(View.VISIBLE);
	}

	public void hideHeader() {
		header.setVisibility(View.GONE);
	}

	public void showImageFrame() {
		imageFrame.setVisibility(View.VISIBLE);
	}

	public void hideImageFrame() {
		imageFrame.setVisibility(View.GONE);
	}

	public void showImage() {
		image.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE rather than GONE, so the image keeps its space and the views laid out beside it do
	 * not shift; every other hide method here uses GONE.
	 */
	public void hideImage() {
		image.setVisibility(View.INVISIBLE);
	}

	public void showCheckmark() {
		checkmark.setVisibility(View.VISIBLE);
	}

	public void hideCheckmark() {
		checkmark.setVisibility(View.GONE);
	}

	public void showCheckBox() {
		checkBox.setVisibility(View.VISIBLE);
	}

	public void hideCheckBox() {
		checkBox.setVisibility(View.GONE);
	}

	public void showRightFrame() {
		rightFrame.setVisibility(View.VISIBLE);
	}

	public void hideRightFrame() {
		rightFrame.setVisibility(View.GONE);
	}
}
