// Stand-in for the placement-keyed ad binders' model (nativead, adsdk): one placeholder ad
// (title, text, button word; no image address) and the plain card that shows it in a container.
package admodel;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdItem {

    public final String placement;
    public final String title;
    public final String text;
    public final String callToAction;
    private View cardView;

    public AdItem(String placement, String title, String text, String callToAction) {
        this.placement = placement;
        this.title = title;
        this.text = text;
        this.callToAction = callToAction;
    }

    /** Puts this ad's card into the container; the button calls onAction. */
    public void showIn(View container, View.OnClickListener onAction) {
        if (!(container instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) container;
        Context context = group.getContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        card.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(18);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.DKGRAY);
        TextView button = new TextView(context);
        button.setText(callToAction);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.rgb(0x43, 0xA0, 0x47));
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setOnClickListener(onAction);
        card.addView(titleView);
        card.addView(textView);
        card.addView(button);
        group.addView(card);
        cardView = card;
    }

    /** Removes the card from its container. */
    public void remove() {
        if (cardView != null && cardView.getParent() instanceof ViewGroup) {
            ((ViewGroup) cardView.getParent()).removeView(cardView);
        }
        cardView = null;
    }
}
