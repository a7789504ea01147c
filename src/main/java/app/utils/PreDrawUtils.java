/*
 * Runs an action once, just before the view's next draw: the listener removes itself, runs the
 * action, and its return value decides whether that frame is drawn.
 */
package app.utils;

import android.view.View;
import android.view.ViewTreeObserver;

public class PreDrawUtils {
	
	public static void runOnPreDraw(final View view, final boolean proceed, final Runnable action) {
		final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				action.run();
				return proceed;
			}
		};
		view.getViewTreeObserver().addOnPreDrawListener(listener);
	}
}
