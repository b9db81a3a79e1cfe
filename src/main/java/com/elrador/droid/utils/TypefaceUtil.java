/*
 * Loads four weights of one font from bundled assets and keeps them in static fields shared across
 * the process. initTypefaces loads all four at once. Each getter loads only its own weight on
 * first use when given a non-null Context; otherwise it returns whatever is already stored.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtil {

    /**
     * Each field stays null until initTypefaces, or its own getter, runs with a Context.
     */
    private static Typeface boldTypeface = null;
    private static Typeface mediumTypeface = null;
    private static Typeface regularTypeface = null;
    private static Typeface lightTypeface = null;

    /**
     * Reloads all four weights even when they are already set, replacing the stored instances.
     */
    public static void initTypefaces(Context context) {
    	boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-b0602.otf");
    	mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-m0602.otf");
    	regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-r0602.otf");
    	lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-l0602.otf");
    }

    public static Typeface getBoldTypeface(Context context) {
    	if (boldTypeface == null) {
    		// With a null Context and nothing loaded yet, the getter returns null, so callers that
    		// may pass null rely on initTypefaces having run first.
    		if (context != null){
    			boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-b0602.otf");
    		}
    	}
		return TypefaceUtil.boldTypeface;
	}

	public static Typeface getMediumTypeface(Context context) {
		if (mediumTypeface == null) {
    		if (context != null){
    			mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-m0602.otf");
    		}
    	}
		return TypefaceUtil.mediumTypeface;
	}

	public static Typeface getRegularTypeface(Context context) {
		if (regularTypeface == null) {
    		if (context != null){
    			regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-r0602.otf");
    		}
    	}
		return TypefaceUtil.regularTypeface;
	}

	public static Typeface getLightTypeface(Context context) {
		if (lightTypeface == null) {
    		if (context != null){
    			lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/vegur-l0602.otf");
    		}
    	}
		return TypefaceUtil.lightTypeface;
	}

}
