/*
 * Looks up resources by name in the given context's own package; a null context or unknown name
 * gives id 0, which getStringByName turns into an empty string.
 */
package app.utils;

import android.content.Context;

public class ResUtils {

	public static int getResourceId(Context context, String name, String defaultType) {
		return context == null ? 0 : context.getResources().getIdentifier(name, defaultType, context.getPackageName());
	}

	public static String getStringByName(Context context, String name) {
		int id = getResourceId(context, name, "string");
		return id == 0 ? "" : context.getString(id);
	}

}
