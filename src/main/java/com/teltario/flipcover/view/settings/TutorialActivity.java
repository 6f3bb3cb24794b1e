package com.teltario.flipcover.view.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.util.CoverPrefs;
import com.teltario.flipcover2.R;

/**
 * Three-page tutorial. The indicators and the skip/done button follow the selected page.
 */
public class TutorialActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = TutorialActivity.class.getSimpleName();

    private TextView skipButton;
    /**
     * One indicator per Pagination entry. initViews fills exactly three, so the enum and the
     * layout must both have three pages.
     */
    private ImageView[] indicators = new ImageView[TutorialActivity$Pagination.values().length];

    /**
     * A stored 1 marks the tutorial as shown. Any other value, including the default 0, means it
     * should be shown.
     */
    protected static final boolean shouldShowTutorial(final Context context) {
        final int tutorialShowed = CoverPrefs
                .getInt(context, "KEY_SHOW_TUTORIAL", 0);

        // 1 means the tutorial was already shown
        return tutorialShowed != 1;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial_activity);

        final ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        initViews();

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final TutorialPagerAdapter adapter = new TutorialPagerAdapter(this,
                getSupportFragmentManager());

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // Setting the adapter does not call onPageSelected for the first page, so page 0 is drawn
        // here.
        showPage(0);

    }

    private void initViews() {
        indicators[0] = (ImageView) findViewById(R.id.indicator_page1);
        indicators[1] = (ImageView) findViewById(R.id.indicator_page2);
        indicators[2] = (ImageView) findViewById(R.id.indicator_page3);
        skipButton = (TextView) findViewById(R.id.text_skip);
        skipButton.setOnClickListener(new SkipClickListener(this));
    }

    private void showPage(final int position) {
        // position must be 0 to 2, or values()[position] throws.
        final TutorialActivity$Pagination page = TutorialActivity$Pagination.values()[position];

        for (int i = 0; i < indicators.length; i++) {
            final boolean visible = (i == page.ordinal());
            final int resId;
            if (visible) {
                resId = R.drawable.asus_tutorial_btn_line;
            } else {
                resId = R.drawable.asus_tutorial_btn_dot;
            }
            indicators[i].setBackgroundResource(resId);
        }

        // Index 2 is treated as the last page, matching THIRD.
        final boolean lastPage = (position == 2);
        skipButton.setText(lastPage ? R.string.done : R.string.skip);

        final int resId;
        if (lastPage) {
            resId = R.drawable.asus_tutorial_btn_done_n;
        } else {
            resId = R.drawable.asus_tutorial_btn_skip_n;
        }
        skipButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    @Override
    public void onBackPressed() {
        // not finish activity when back pressed is caused by start from menu action.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Log.i(TAG, "RESOULT_CODE_KEEP_ACTIVITY_FOR_MENU_ACTION");
            setResult(322);
        } else if (!shouldShowTutorial(this)) {
            Log.i(TAG, "RESOULT_CODE_KEEP_ACTIVITY_FOR_ALREADY_SKIP_TUTORIAL");
            setResult(323);
        } else {
            Log.i(TAG, "RESOULT_CODE_DESTROY_ACTIVITY");
            setResult(321);
        }
        super.onBackPressed();
    }

    @Override
    public void onPageScrollStateChanged(final int arg0) {
        ;
    }

    @Override
    public void onPageScrolled(
            final int arg0,
            final float arg1,
            final int arg2) {
        ;
    }

    @Override
    public void onPageSelected(final int arg0) {
        showPage(arg0);
    }
}
