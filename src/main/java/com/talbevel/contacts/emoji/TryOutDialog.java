/*
 * Shows a dialog, built and displayed from the constructor, that names the provider whose emoji
 * style the user can try, and reports its closing through a ResultCallback. The name comes from
 * matching the given text against the first column of EmojiConfig2.providerTable. Every dismissal,
 * whether from the button, a touch outside or back, calls onComplete(null) on the listener, so
 * setListener must be called before the dialog closes for the listener to hear of it.
 */
package com.talbevel.contacts.emoji;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.talbevel.contacts.R;

import callback.ResultCallback;

public class TryOutDialog implements DialogInterface.OnDismissListener {
	
	private Context context;
	private String text;
	private Dialog dialog = null;
	
	private ResultCallback listener;

	public TryOutDialog(Context context, String text) {
		this.context = context;
		this.text = text;
		
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewGroup view = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.dialog_get_try_use_style, null);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.setOnDismissListener(this);
		dialog.show();
		
		// setupTryButton searches the dialog rather than the inflated view; this works because
		// setContentView has already run.
		TextView descriptionView = (TextView)view.findViewById(R.id.tv_description);
		descriptionView.setText(buildDescription(text));
		setupTryButton();
	}
	
	/**
	 * Looks up the display name paired with text in EmojiConfig2.providerTable. Empty or unmatched
	 * text falls back to "WhatsApp".
	 */
	private String buildDescription(String text) {
		if (TextUtils.isEmpty(text)) {
			text = "";
		}
		String appName = "WhatsApp";
		for (String[] providerRow : EmojiConfig2.providerTable) {
			if (text.equals(providerRow[0])) {
				appName = providerRow[1];
				break;
			}
		}
		// The looked-up name fills the placeholder in the video_get_try_out_style string.
		return String.format(context.getResources().getString(R.string.video_get_try_out_style), appName);
	}
	
	private void setupTryButton() {
		View view = dialog.findViewById(R.id.tv_try_it_now);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	public void setListener(ResultCallback listener) {
		this.listener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		if (listener != null) {
			listener.onComplete(null);
		}
	}

}
