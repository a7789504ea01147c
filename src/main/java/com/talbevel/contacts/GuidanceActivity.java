/*
 * Runs a two-page swipe tutorial and then replaces itself with MainActivity. onCreate clears the
 * first-launch preference, builds a two-page adapter from createPageView and listens for page
 * changes. onPageSelected keeps a one-based currentPage and swaps the indicator image, and
 * onPageScrollStateChanged records when the pager comes to rest on the last page. From there,
 * either tapping the second page's image or scrolling again calls goToMain, and the finished flag
 * limits that to one run.
 */
package com.talbevel.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aoemo.emojicontact.fb.R;

import app.sharing.AnalyticsHelper;
import app.sharing.PrefUtils;

public class GuidanceActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private ImageView indicatorView;

    // pager的页数, 初始位置
    private int currentPage = 1;

    /**
     * Indexed by pager position 0 or 1; both arrays must have as many entries as getCount returns,
     * which is 2.
     */
    private int[] pageImages = {
            R.mipmap.tutorial_img1,
            R.mipmap.tutorial_img2
    };
    private int[] indicatorImages = {
            R.mipmap.tutorial_indicator1,
            R.mipmap.tutorial_indicator2
    };

    private ImageView placeholderView = null;

    //刚进入一个新的activity 时的动画，也就是这个activity 是如何 淡入视图的
    private void animateIn() {
        // Fades in from fully transparent while sliding in from 1000 px to the right, both over
        // 500 ms.
        viewPager.setAlpha(0f);
        viewPager.animate().alpha(1f).setDuration(500L).start();
        viewPager.setTranslationX(1000);
        viewPager.animate().translationX(0).setDuration(500L).start();
    }


    //防止 多次跳转
    private boolean finished = false;

    // 滑动到 第二页时会 自动自动进入 ctivity 然后finish() 当前
    private void goToMain() {
        // finished keeps the two triggers, tap and further scroll, from starting MainActivity
        // twice.
        if (!finished) {
            finished = true;
            finish();
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            // 通过overridePendingTransition 关闭动画 
            overridePendingTransition(0, 0);
        }

    }

    protected View createPageView(int page) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.turial_fragment, null);

        ImageView pageImageView = (ImageView) view.findViewById(R.id.tutorialImageView);
        pageImageView.setBackgroundResource(pageImages[page]);
        pageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPage is one-based, so only a tap on the second page leaves the tutorial.
                if (currentPage == 2) {
                    goToMain();
                }
            }
        });
        return view;
    }

    /**
     * Set only once the pager has settled on the last page, so the scroll that first reaches that
     * page does not trigger goToMain.
     */
    private boolean atLastPage = false;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared on entry, so the tutorial counts as seen even if the user leaves early.
        PrefUtils.setBooleanPref(this,"key_first_launch",false);
        setContentView(R.layout.activity_tutorial);
        viewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
        indicatorView = (ImageView) findViewById(R.id.indicatorImageView);

        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = createPageView(position);
                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        };

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With atLastPage set, a scroll callback reporting position 1, as when the user
                // drags again on the last page, leaves the tutorial.
                if (atLastPage && position == 1) {
                    goToMain();
                }
            }

            @Override
            public void onPageSelected(int position) {
                indicatorView.setBackgroundResource(indicatorImages[position]);
                // Stored one-based: position 1 becomes currentPage 2.
                currentPage = position + 1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // Only the idle state is handled; dragging and settling leave atLastPage
                    // unchanged.
                    case ViewPager.SCROLL_STATE_IDLE:
                        int currentItem = viewPager.getCurrentItem();
                        int count = viewPager.getAdapter().getCount();

                        //如果在最后一页
                        if (currentItem == count - 1) {
                            atLastPage = true;
                        } else {
                            atLastPage = false;
                        }
                        break;
                }

            }
        });

        animateIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.startSession(this);
    }

}
