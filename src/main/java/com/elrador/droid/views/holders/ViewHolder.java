/*
 * Base for the holders here: inflates one layout without a parent, tags the root view with the
 * holder so it can be read back from the view, and exposes that view.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base ViewHolder Class. Holds a single View.
 * 
 */
public abstract class ViewHolder {

	private View view;

	protected ViewHolder(Context context, int referenceID) {
		try {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(referenceID,
					null);
			view.setTag(this);
		} catch (InflateException ie) {
			Log.e(this.getClass().getSimpleName(), "Inflation Exception in view holder", ie);
			// Logged, then rethrown, so a failed inflation still stops construction.
			throw ie;
		}
	}

	public View getView() {
		return view;
	}

}
