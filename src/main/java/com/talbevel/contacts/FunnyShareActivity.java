/*
 * Shows a share screen for one contact: a name with an emoji, a header image and a row of
 * share-target buttons. A button click records an analytics event and calls shareTo. shareTo uses
 * mergeViews to render the top and bottom layouts into one bitmap, saveBitmap to write it as a PNG
 * on external storage, and ShareUtils to hand the image to the chosen target. The header bitmap
 * arrives through the static setSharedBitmap, which must be called before the activity starts, and
 * its reference is dropped in onDestroy. ShareUtils is initialised in onCreate before the views
 * are set up and released in onDestroy.
 */
package com.talbevel.contacts;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.emoji.EmojiManager;
import com.makeramen.roundedimageview.RoundedImageView;

import app.sharing.AnalyticsHelper;
import app.sharing.FileStorage;
import app.sharing.Logger;
import app.sharing.ShareUtils;
import app.sharing.StatusBarHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FunnyShareActivity extends AppCompatActivity implements View.OnClickListener {

    private String logTag = FunnyShareActivity.class.getSimpleName();
    private StatusBarHelper statusBarTinter;
    private TextView contactNameView;
    private RoundedImageView headerImage;
    private View topShareLayout;
    private View bottomShareLayout;
    private String displayName = "";
    private String displayEmoji = "";
    private int emojiCount = 0;
    private int[] backgroundColors = {R.color.colorPrimary, R.color.white, R.color.transparent_color_0};
    /**
     * Static so a caller can hand over the header bitmap before this activity exists; initViews
     * shows it only if it is non-null.
     */
    private static Bitmap sharedBitmap = null;

    /**
     * Indexed by the position given to shareTo and also used as the analytics label, so the two
     * must stay in step; for example, index 5 is messenger and index 7 is more.
     */
    static final String[] shareTargets = {"facebook", "snapchat", "instagram", "whatsapp", "twitter",
            "messenger", "line","more"};

    /**
     * Blocks a second share while one is running; onResume also sets it back to true each time the
     * activity returns to the foreground.
     */
    private boolean canShare = true;

    private void shareTo(int position) {

        // Nothing is shared when external storage is not mounted or the capture fails, but
        // canShare is reset on both paths so later clicks still work.
        if (canShare) {
            canShare = false;
            if (!FileStorage.isExternalStorageMounted()) {
                canShare = true;
                return;
            }
            boolean isCaptured = captureAndSave();

            if (isCaptured) {
                ShareUtils.shareImage(position, displayName);
            }
            canShare = true;
        }

    }

    /**
     * Reused as a working path: saveBitmap overwrites it with the full file path, so after a save
     * it holds the absolute PNG path rather than the folder name.
     */
    public static String cacheDirName = "cashImage";
    private static String imageFileName = "funnyImg.png";

    /**
     * Must be called before this activity starts for the header image to appear.
     */
    public static void setSharedBitmap(Bitmap sharedBitmap) {
        FunnyShareActivity.sharedBitmap = sharedBitmap;
    }

    /**
     * Returns true only if PNG compression succeeded; an IOException is printed and leaves the
     * result false. Once compressed, the bitmap is recycled here, so callers must not draw it
     * afterwards.
     */
    private boolean saveBitmap(Bitmap bitmap) {

        boolean result = false;

        // Reset first; otherwise each call would prepend the storage root again to the file path
        // left by the previous call.
        cacheDirName = "cashImage";
        String cashDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        Logger.log(logTag + "Environment.getExternalStorageDirectory().getAbsolutePath() ", cashDir);
        cacheDirName = cashDir + File.separator + cacheDirName;
        File dir = new File(cacheDirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is fixed, so each share overwrites the previous image at the same path.
        cacheDirName = cacheDirName + File.separator + imageFileName;
        Logger.log(logTag + " 分享图片缓存路径：", cacheDirName);

        File f = new File(cacheDirName);
        FileOutputStream fOut = null;
        try {
            f.createNewFile();
            fOut = new FileOutputStream(f);
            // The quality value is ignored for lossless PNG.
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            bitmap.recycle();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 初始化界面
     */
    private void initViews() {

        statusBarTinter = new StatusBarHelper(this);
        statusBarTinter.setColor(ContextCompat.getColor(this, R.color.colorStatusBar));

        contactNameView = (TextView) findViewById(R.id.tv_contact_name);
        headerImage = (RoundedImageView) findViewById(R.id.iv_header_ic);
        topShareLayout = findViewById(R.id.liner_to_share_top);
        bottomShareLayout = findViewById(R.id.liner_to_share_bottem);

        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_facebook).setOnClickListener(this);
        findViewById(R.id.btn_snapchat).setOnClickListener(this);
        findViewById(R.id.btn_messenger).setOnClickListener(this);
        findViewById(R.id.btn_whatsapp).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);

        ((ImageView) findViewById(R.id.btn_more)).setColorFilter(ContextCompat.getColor(this, R.color.transparent));

        Intent intent = getIntent();
        if (intent != null) {

            displayName = intent.getStringExtra("display_name");
            displayEmoji = intent.getStringExtra("display_emoji");
            emojiCount = intent.getIntExtra("display_emoji_count", 0);

            if (sharedBitmap != null) {
                headerImage.setImageBitmap(sharedBitmap);
            }

            // Only an empty emoji extra is replaced, by one random emoji from EmojiManager.
            if("".equals(displayEmoji)){
                displayEmoji = "" + EmojiManager.randomEmojis(this, 1);
            }

            contactNameView.setText(displayName + displayEmoji);

        }
        Logger.log(logTag, "emoji 数量：" + emojiCount);
    }

    /**
     * 将视图 保存为图片
     */
    private boolean captureAndSave() {

        // The layouts must already be measured, because mergeViews sizes its bitmaps from their
        // current width and height, and Bitmap.createBitmap throws on a zero size.
        Bitmap bitmap = mergeViews(topShareLayout, bottomShareLayout);
        boolean result = saveBitmap(bitmap);
        // saveBitmap normally recycles the bitmap itself, so this check avoids recycling it a
        // second time.
        if (bitmap!=null && !bitmap.isRecycled()){//说明图片没有被回收
            bitmap.recycle();
        }
        Logger.log(logTag, "创建文件成功 " + result);
        return result;

    }

    @TargetApi(21)
    public Bitmap mergeViews(View view1, View view2) {

        // The result is w1 wide and h1+h2 tall, with view1 on top and view2 drawn directly below
        // at y = h1; any part of view2 wider than w1 is clipped.
        int w1 = view1.getWidth();
        int h1 = view1.getHeight();
        int w2 = view2.getWidth();
        int h2 = view2.getHeight();
        float radius = getResources().getDimensionPixelSize(R.dimen.funny_share_bg_radius);

        Bitmap bitmap1 = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_8888);
        view1.draw(new Canvas(bitmap1));
        Bitmap bitmap2 = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
        view2.draw(new Canvas(bitmap2));

        Bitmap bitmap3 = Bitmap.createBitmap(w1, h1 + h2, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(bitmap3);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        paint.setColor(ContextCompat.getColor(this, R.color.transparent_color_0));
        canvas.drawRect(0,0, w1, h1+ h2, paint);
        paint.setColor(ContextCompat.getColor(this, R.color.white));
        // The white band spans h1-h2 to h1+h2, and the primary-colour rect then covers 0 to h1.
        // Only the strip behind view2 stays white: with h1=800 and h2=200, white is drawn over
        // 600..1000 but shows only over 800..1000.
        canvas.drawRect(0, h1 - h2, w1, h1 + h2, paint);
        paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        canvas.drawRect(0, 0, w1, h1, paint);

        canvas.drawBitmap(bitmap1, 0, 0, paint);
        canvas.drawBitmap(bitmap2, 0, h1, paint);

        // The two source bitmaps are recycled once drawn; only bitmap3 is returned, and the caller
        // is responsible for it.
        if(bitmap2!=null && !bitmap2.isRecycled()){
            bitmap2.recycle();
        }
        if(bitmap1!=null && !bitmap1.isRecycled()){
            bitmap1.recycle();
        }

        return bitmap3;
    }

    @Override
    public void onBackPressed() {
        Logger.log(logTag, "点击了返回");
        AnalyticsHelper.trackEventWithLabel(this, "funny_share_action", "返回键");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Each share case passes one index both to the analytics label and to shareTo. Five of the
        // eight shareTargets entries have buttons here.
        switch (v.getId()) {
            case R.id.btn_close:
                AnalyticsHelper.trackEventWithLabel(this, "funny_share_action", "关闭");
                finish();
                break;
            case R.id.btn_facebook:
                AnalyticsHelper.trackEventWithLabel(this, "funny_share_action", shareTargets[0]);
                shareTo(0);
                break;
            case R.id.btn_snapchat:
                AnalyticsHelper.trackEventWithLabel(this, "funny_share_action", shareTargets[1]);
                shareTo(1);
                break;
            case R.id.btn_messenger:
                AnalyticsHelper.trackEventWithLabel(this, "funny_share_action", shareTargets[5]);
                shareTo(5);
                break;
            case R.id.btn_whatsapp:
                AnalyticsHelper.trackEventWithLabel(this, "funny_share_action", shareTargets[3]);
                shareTo(3);
                break;
            case R.id.btn_more:
                AnalyticsHelper.trackEventWithLabel(this, "funny_share_action", shareTargets[7]);
                shareTo(7);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareUtils.init(this);
        setContentView(R.layout.activity_funny_share);
        initViews();
        AnalyticsHelper.trackEvent(this, "funny_share_view_show");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(logTag, "funny ondestroy");
        ShareUtils.release();
        if (statusBarTinter != null) {
            statusBarTinter.release();
            statusBarTinter = null;
        }
        // Only the static reference is dropped; the bitmap itself is not recycled here.
        if(sharedBitmap !=null &&!sharedBitmap.isRecycled()){
            sharedBitmap = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables sharing whenever the screen comes back, such as after a share target returns
        // control.
        canShare = true;
        AnalyticsHelper.startSession(this);
        ShareUtils.stopWatching();
        Logger.log(logTag, "funny onResume");
    }

}
