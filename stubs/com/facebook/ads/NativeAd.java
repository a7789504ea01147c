// Stand-in for the Facebook Audience Network SDK's native ad: a load is answered, on the main
// looper, with one plain placeholder ad (title, text, button word, image slots with no address,
// shown as a plain solid square);
// a tap on a registered view reports a click, registering reports an impression.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class NativeAd implements Ad {

    /** An image of the ad; getUrl() gives its address, null when the ad has none. */
    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final Context context;
    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private String title;
    private String body;
    private String callToAction;
    private Image icon;
    private Image cover;
    private Image adChoicesIcon;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** Sets the listener. */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (placementId == null || placementId.length() == 0) {
                    if (listener != null) {
                        listener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No placement id"));
                    }
                    return;
                }
                fill();
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    /** Fills the placeholder content, as a served ad would. */
    void fill() {
        title = "Sample ad";
        body = "A placeholder ad for " + placementId;
        callToAction = "Install";
        icon = new Image(null);
        cover = new Image(null);
        adChoicesIcon = new Image(null);
        loaded = true;
    }

    /** Destroys the ad. */
    public void destroy() {
        destroyed = true;
        listener = null;
    }

    /** Registers the view (and its children) for clicks and counts an impression. */
    public void registerViewForInteraction(View view) {
        if (!loaded) {
            return;
        }
        setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    private static void setClickListener(View view, View.OnClickListener clickListener) {
        view.setOnClickListener(clickListener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setClickListener(group.getChildAt(i), clickListener);
            }
        }
    }

    /** Title. */
    public String getAdTitle() {
        return title;
    }

    /** Body text. */
    public String getAdBody() {
        return body;
    }

    /** Call-to-action word. */
    public String getAdCallToAction() {
        return callToAction;
    }

    /** Icon. */
    public Image getAdIcon() {
        return icon;
    }

    /** Cover image. */
    public Image getAdCoverImage() {
        return cover;
    }

    /** AdChoices icon. */
    public Image getAdChoicesIcon() {
        return adChoicesIcon;
    }

    /** Shows the image in the view; an image with no address shows as a plain solid square. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image == null || image.getUrl() == null) {
            imageView.setImageDrawable(new ColorDrawable(Color.rgb(0x60, 0x7D, 0x8B)));
            return;
        }
        com.bumptech.glide.Glide.with(imageView.getContext()).load(image.getUrl()).into(imageView);
    }
}
