package com.mivorio.dev691213.app840548;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: resource ids, themed contexts and the colours the player controls take.
 */
final class ThemeUtils
{
	/**
	 * The resource id the current theme gives the attribute, or 0 when the theme does not set it.
	 */
	static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId names the final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	static Context getThemedContext(Context context, int themeRes)
	{
		// Wraps the context with the theme; the context passed in keeps its own theme.
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The primary text colour of the context's theme.
	 */
	static int getForegroundColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The secondary text colour of the context's theme; without one, the active colour.
	 */
	static int getInactiveColor(Context context, int activeColor)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true))
			return activeColor;
		return toColor(context, value);
	}

	/**
	 * The colour of the attribute: a colour resource (or colour state list, its default colour) or a
	 * colour value; 0 when the theme does not set it.
	 */
	static int getAttrColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return toColor(context, value);
	}

	private static int toColor(Context context, TypedValue value)
	{
		// A non-zero resourceId means a colour resource. Loading it as a state list covers plain
		// colours and selectors alike. Without one, data holds the colour itself.
		if (value.resourceId != 0)
			return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
		return value.data;
	}
}
