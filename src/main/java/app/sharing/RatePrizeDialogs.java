/*
 * Drives the rate and prize prompts from usage counters kept in static fields of IuvApplication.
 * recordEmojiInput counts emoji input. checkPrizes compares the counters with the snapshot taken
 * by commitCounters, may start the gift-box animation, and then calls showNextPrize, which opens
 * at most one prize dialog per call. The dialogs send the user to the store through MarketIntents
 * and log each action through AnalyticsHelper. dialogStep and dialogCallback are state shared with
 * StepClickListener and FadeInRunnable.
 */
package app.sharing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.IuvApplication;
import com.talbevel.contacts.MainActivity;
import com.talbevel.contacts.ShareActivity;

public class RatePrizeDialogs {
    /**
     * The gift-box prompt in checkPrizes fires on more than this many modified contacts, or more
     * than inputEmojiLimit emoji inputs. updateRateState(false) raises both limits.
     */
    public static int rateTriggerLimit = 3;
    public static int inputEmojiLimit = 20;
    /**
     * Prize thresholds indexed by how many prizes of each kind have been shown. Past the end of
     * each array, showNextPrize grows the threshold by a fixed step.
     */
    public static int[] contactPrizeSteps = {10, 20, 50, 80, 120};
    public static int[] emojiPrizeSteps = {100, 200, 500};
    /**
     * StepClickListener sets this to 1 after its first click and back to 0 when it dismisses the
     * dialog.
     */
    static int dialogStep = 0;
    /**
     * Set through setDialogCallback. FadeInRunnable and StepClickListener call it and skip it
     * while it is null.
     */
    static DialogCallback dialogCallback = null;

    public static void commitCounters() {
        // Snapshots the running counters so the next checkPrizes can tell whether any input
        // happened in between.
        IuvApplication.lastRateInputCount = IuvApplication.rateInputCount;
        IuvApplication.lastPrizeInputCount = IuvApplication.prizeInputCount;
    }

    public static void checkPrizes(Context context) {
        // A change since the snapshot counts as one modified contact, however many emoji were
        // entered. checkPrizes does not take a new snapshot, so commitCounters must run again or
        // the same change is counted on the next call.
        if (IuvApplication.lastRateInputCount != IuvApplication.rateInputCount) {
            IuvApplication.modifiedContactCount++;
            AnalyticsHelper.trackEvent(context, "modify_contact");
        }

        if (!IuvApplication.showRateNotify) {
            // This check is skipped while showRateNotify is true. With the limits at 3 and 20, a
            // fourth modified contact or a 21st input fires it and resets both counters.
            if (IuvApplication.modifiedContactCount > rateTriggerLimit || IuvApplication.rateInputCount > inputEmojiLimit) {
                IuvApplication.modifiedContactCount = 0;
                IuvApplication.rateInputCount = 0;

                MainActivity.showGiftBoxAnimation();
            }
        }

        if (IuvApplication.lastPrizeInputCount != IuvApplication.prizeInputCount) {
            // Persisted along with the in-memory value that showNextPrize compares.
            IuvApplication.prizeSelectContactItems++;
            PrefUtils.setIntPref(context, "KEY_PRIZE_SELECT_CONTACT_ITEMS", IuvApplication.prizeSelectContactItems);
        }
        // Runs on every call, even with no new input, so an already reached threshold shows its
        // dialog here.
        showNextPrize(context, null);
    }

    public static void showRateDialog(final Context context, final View.OnClickListener callback) {
        AnalyticsHelper.trackEventWithLabel(context, "rate_action", "打开");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.rate_dialog, null);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside cancels the dialog, which reaches the cancel listener below, just as
        // the cancel button does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Add dialog event listeners
        final View cancel = layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEventWithLabel(context, "rate_action", "关闭");
                dialog.cancel();
            }
        });
        RatingBar rating_bar = (RatingBar) layout.findViewById(R.id.ratingbar);
        rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser) {
                // Any rating change, whatever fromUser is, schedules the store launch 300 ms later
                // on a Handler bound to the current thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsHelper.trackEventWithLabel(context, "rate_action", "评星");
                        Intent marketIntent = MarketIntents.getMarketIntent(context, null);
                        // With no network getMarketIntent returns null and the dialog stays open.
                        // The callback runs only if startActivity does not throw.
                        if (marketIntent != null) {
                            dialog.dismiss();
                            try {
                                context.startActivity(marketIntent);
                                if (callback != null) {
                                    callback.onClick(ratingBar);
                                }
                            } catch (Exception e) {}
                        }
                    }
                }, 300);
            }
        });
        View ok = layout.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEventWithLabel(context, "rate_action", "评星");
                Intent marketIntent = MarketIntents.getMarketIntent(context, null);
                if (marketIntent != null) {
                    dialog.dismiss();
                    try {
                        context.startActivity(marketIntent);
                        if (callback != null) {
                            callback.onClick(v);
                        }
                    } catch (Exception e) {}
                }
            }
        });

        // Both the cancel button and an outside touch end here. dismiss() after a store launch
        // does not pass through this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AnalyticsHelper.trackEventWithLabel(context, "rate_action", "关闭");
                if (callback != null) {
                    callback.onClick(cancel);
                }
            }
        });
    }

    public static void showPrizeDialog(final Context context, String text, final View.OnClickListener callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.prize_dialog, null);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the rate dialog, touching outside does not close this one; only the cancel
        // button, the back key or an action does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Add dialog event listeners
        TextView content = (TextView) layout.findViewById(R.id.prize_content);
        content.setText(text);
        final View cancel = layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEventWithLabel(context, "prize_action", "关闭");
                dialog.cancel();
            }
        });
        View ok = layout.findViewById(R.id.rate_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEventWithLabel(context, "prize_action", "评星");
                Intent marketIntent = MarketIntents.getMarketIntent(context, null);
                if (marketIntent != null) {
                    dialog.dismiss();
                    try {
                        context.startActivity(marketIntent);
                        if (callback != null) {
                            callback.onClick(v);
                        }
                    } catch (Exception e) {}
                }
            }
        });
        View share = layout.findViewById(R.id.share_btn);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing dismisses the dialog rather than cancelling it, so neither the cancel
                // listener nor the callback runs.
                dialog.dismiss();
                AnalyticsHelper.trackEventWithLabel(context, "prize_action", "分享");
                ShareActivity.start(context);

            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AnalyticsHelper.trackEventWithLabel(context, "prize_action", "关闭");
                if (callback != null) {
                    callback.onClick(cancel);
                }
            }
        });
    }

    public static void setDialogCallback(final Context context, final DialogCallback callback) {
        // Replaces any earlier callback. Passing null stops the show and dismiss notifications.
        dialogCallback = callback;
    }

    public static void updateRateState(Context context, boolean alarm) {
        // true persists the rate-notify flag and sets it in memory, which turns off the gift-box
        // check in checkPrizes. false sets the gift-box limits to 6 and 40 instead.
        if (alarm) {
            PrefUtils.setBooleanPref(context, "KEY_SHOW_NOTIFY_RATE", true);
            IuvApplication.showRateNotify = true;
        } else {
            rateTriggerLimit = 6;
            inputEmojiLimit = 40;
        }
    }

    public static void recordEmojiInput(Context context) {
        // One emoji input advances both the rate counter and the prize counter, which checkPrizes
        // compares against the last snapshot.
        IuvApplication.rateInputCount++;
        IuvApplication.prizeInputCount++;

        IuvApplication.prizeEmojiInputItems++;
        PrefUtils.setIntPref(context, "KEY_PRIZE_EMOJI_INPUT_ITEMS", IuvApplication.prizeEmojiInputItems);
        AnalyticsHelper.trackEvent(context, "new_input_emoji");
    }

    private static void showNextPrize(Context context, View.OnClickListener callback) {
        boolean selectContactSatisfied = false;
        // The first five contact prizes use contactPrizeSteps. After that, each prize needs 40
        // more items; for example, notify count 5 gives 120 + 1*40 = 160, and 6 gives 200.
        if (IuvApplication.prizeSelectContactNotifyNum < 5){
            int threshold = contactPrizeSteps[IuvApplication.prizeSelectContactNotifyNum];
            if (IuvApplication.prizeSelectContactItems >= threshold) {
                selectContactSatisfied = true;
            }
        } else {
            int threshold = contactPrizeSteps[4] + (IuvApplication.prizeSelectContactNotifyNum - 5 + 1) * 40;
            if (IuvApplication.prizeSelectContactItems >= threshold) {
                selectContactSatisfied = true;
            }
        }

        boolean emojiInputSatisfied = false;
        // The same scheme applies to emoji input: 100, 200, 500, then steps of 500. For example,
        // notify count 3 gives 500 + 1*500 = 1000.
        if (IuvApplication.prizeEmojiInputNotifyNum < 3) {
            int threshold = emojiPrizeSteps[IuvApplication.prizeEmojiInputNotifyNum];
            if (IuvApplication.prizeEmojiInputItems >= threshold) {
                emojiInputSatisfied = true;
            }
        } else {
            int threshold = emojiPrizeSteps[2] +  (IuvApplication.prizeEmojiInputNotifyNum - 3 + 1) * 500;
            if (IuvApplication.prizeEmojiInputItems >= threshold) {
                emojiInputSatisfied = true;
            }
        }

        // When both prizes are due, the contact prize is shown and the emoji prize waits for a
        // later call.
        if (selectContactSatisfied) {
            String text = String.format(
                    context.getResources().getString(R.string.prize_contact_select_text),
                     String.valueOf(IuvApplication.prizeSelectContactItems));
            showPrizeDialog(context, text, callback);
            AnalyticsHelper.trackEventWithLabel(context, "prize_action", "打开");
            AnalyticsHelper.trackEventWithLabel(context, "prize_record", "操作联系人-" + IuvApplication.prizeSelectContactItems + "个");

            // This moves to the next threshold. If the count already passes that one too, the next
            // call shows another prize.
            IuvApplication.prizeSelectContactNotifyNum++;
            PrefUtils.setIntPref(context, "KEY_PRIZE_SELECT_CONTACT_NOTIFY_NUM", IuvApplication.prizeSelectContactNotifyNum);
        } else if (emojiInputSatisfied) {
            String text = String.format(
                    context.getResources().getString(R.string.prize_emoji_input_text),
                    String.valueOf(IuvApplication.prizeEmojiInputItems));
            showPrizeDialog(context, text, callback);
            AnalyticsHelper.trackEventWithLabel(context, "prize_action", "打开");
            AnalyticsHelper.trackEventWithLabel(context, "prize_record", "输入Emoji-" + IuvApplication.prizeEmojiInputItems + "个");

            IuvApplication.prizeEmojiInputNotifyNum++;
            PrefUtils.setIntPref(context, "KEY_PRIZE_EMOJI_INPUT_NOTIFY_NUM", IuvApplication.prizeEmojiInputNotifyNum);
        }
    }

    public static void openRateStore(final Context context) {
        // Opens the store without a dialog. With no network only the log happens, and a failed
        // launch is ignored.
        AnalyticsHelper.trackEventWithLabel(context, "rate_action", "评星");
        Intent marketIntent = MarketIntents.getMarketIntent(context, null);
        if (marketIntent != null) {
            try {
                context.startActivity(marketIntent);
            } catch (Exception e) {}
        }
    }

    /**
     * FadeInRunnable calls onShown when the stepped dialog appears, and StepClickListener calls
     * onDismissed when it closes after the second step.
     */
    static public interface DialogCallback {
        void onShown();
        void onDismissed();
    }
}
