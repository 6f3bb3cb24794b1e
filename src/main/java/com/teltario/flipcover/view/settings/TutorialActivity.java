/*
 * Runs a three-page swipe tutorial. onCreate hides the title and action bar, binds the indicator
 * dots and skip button, and attaches a TutorialPagerAdapter to the ViewPager. The adapter builds
 * one TutorialFragment per Pagination entry and passes the entry's ordinal as an argument.
 * Selecting a page calls showPage, which moves the highlighted indicator and turns Skip into Done
 * on the last page. SkipClickListener saves KEY_SHOW_TUTORIAL=1, which shouldShowTutorial reads,
 * and onBackPressed picks a result code from the launch action and that flag.
 */
package com.teltario.flipcover.view.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover2.R;

public class TutorialActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = TutorialActivity.class.getSimpleName();

    private TextView skipButton;
    /**
     * Sized from Pagination, but initViews fills indices 0 to 2 by hand, so the array length and
     * the number of entries must stay at three together.
     */
    private ImageView[] indicators = new ImageView[Pagination.values().length];

    /**
     * True when the key is absent (default 0) or holds any value other than 1.
     */
    protected static final boolean shouldShowTutorial(final Context context) {
        final int tutorialShowed = Preferences
                .getInt(context, "KEY_SHOW_TUTORIAL", 0);

        // 1 means the tutorial was already shown
        return tutorialShowed != 1;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial_activity);

        final ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        initViews();

        final ViewPager pager = findViewById(R.id.pager);
        final TutorialPagerAdapter adapter = new TutorialPagerAdapter(this,
                getSupportFragmentManager());

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // ViewPager does not report the page shown at start to the listener, so the first page's
        // indicator and button are set here.
        showPage(0);

    }

    private void initViews() {
        indicators[0] = findViewById(R.id.indicator_page1);
        indicators[1] = findViewById(R.id.indicator_page2);
        indicators[2] = findViewById(R.id.indicator_page3);
        skipButton = findViewById(R.id.text_skip);
        skipButton.setOnClickListener(new SkipClickListener(this));
    }

    /**
     * position indexes Pagination.values() and must be in range. Example: position 1 gives
     * indicator 1 the line drawable and the other two the dot.
     */
    private void showPage(final int position) {
        final Pagination page = Pagination.values()[position];

        for (int i = 0; i < indicators.length; i++) {
            final boolean selected = (i == page.ordinal());
            final int resId;
            if (selected) {
                resId = R.drawable.asus_tutorial_btn_line;
            } else {
                resId = R.drawable.asus_tutorial_btn_dot;
            }
            indicators[i].setBackgroundResource(resId);
        }

        // The last page is fixed at index 2, matching the three Pagination entries.
        final boolean lastPage = (position == 2);
        skipButton.setText(lastPage ? R.string.done : R.string.skip);

        final int resId;
        if (lastPage) {
            resId = R.drawable.asus_tutorial_btn_done_n;
        } else {
            resId = R.drawable.asus_tutorial_btn_skip_n;
        }
        // The arguments are left, top, right and bottom, so the icon sits to the right of the
        // label.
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
    public void onPageScrollStateChanged(final int state) {
        ;
    }

    @Override
    public void onPageScrolled(
            final int position,
            final float positionOffset,
            final int positionOffsetPixels) {
        ;
    }

    @Override
    public void onPageSelected(final int position) {
        showPage(position);
    }

    /**
     * Declaration order is page order, and each entry's ordinal is the tutorial_page argument of
     * its fragment.
     */
    enum Pagination {

        FIRST(R.string.require_asus_view_flip_cover,
                R.string.tutorial_description_1,
                R.drawable.asus_tutorial_pic_1),
        SECOND(R.string.tutorial_titile_2,
                R.string.tutorial_description_2,
                R.drawable.asus_tutorial_pic_2),
        THIRD(R.string.tutorial_titile_3,
                R.string.tutorial_description_3,
                R.drawable.asus_tutorial_pic_3);

        final int titleTextId;
        final int descriptionTextId;
        final int tutorialImageId;

        private Pagination(
                final int titleTextId,
                final int descriptionTextId,
                final int tutorialImageId) {
            this.titleTextId = titleTextId;
            this.descriptionTextId = descriptionTextId;
            this.tutorialImageId = tutorialImageId;
        }

    }

    public static class TutorialFragment extends Fragment {

        TextView titleView;
        TextView messageView;

        ImageView titleIcon;
        ImageView descriptionIcon;

        @Override
        public View onCreateView(
                final LayoutInflater inflater,
                final ViewGroup container,
                final Bundle savedInstanceState) {
            // Fragments built by TutorialPagerAdapter always carry tutorial_page, so the default
            // of 0 only applies if it is missing.
            final int ordinal = getArguments().getInt("tutorial_page", 0);

            final Pagination page = Pagination.values()[ordinal];
            final View tutorialView = inflater.inflate(R.layout.tutorial_image, container, false);

            final ImageView imageView = tutorialView
                    .findViewById(R.id.tutorial_image);

            imageView.setImageResource(page.tutorialImageId);

            titleIcon = tutorialView
                    .findViewById(R.id.asuscover_icon_title);
            descriptionIcon = tutorialView
                    .findViewById(R.id.asuscover_icon_description);

            titleView = tutorialView
                    .findViewById(R.id.tutorial_title);
            messageView = tutorialView
                    .findViewById(R.id.tutorial_message);

            messageView.setMovementMethod(new ScrollingMovementMethod());

            // The icon beside the title appears only on the first page.
            titleIcon.setVisibility(ordinal == 0 ? View.VISIBLE : View.GONE);
            descriptionIcon.setVisibility(View.GONE);

            final String title = getString(page.titleTextId);
            final String description = getString(page.descriptionTextId);

            titleView.setText(title);
            messageView.setText(description);
            // ScrollingMovementMethod lets the text scroll, so the view is reset to the top when
            // it is created.
            messageView.scrollTo(0, 0);

            return tutorialView;
        }
    }

    /**
     * One TutorialFragment per Pagination entry, created with its ordinal as tutorial_page.
     */
    static class TutorialPagerAdapter extends FragmentPagerAdapter {

        TutorialPagerAdapter(final Context context, final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // A fragment is built only when the FragmentPagerAdapter asks for a position; its
            // ordinal argument ties it to the matching Pagination entry.
            final Bundle args = new Bundle();
            args.putInt("tutorial_page", position);
            final TutorialFragment fragment = new TutorialFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return Pagination.values().length;
        }
    }

    /**
     * Skip, or Done on the last page: marks the tutorial as shown and closes it.
     */
    static class SkipClickListener implements View.OnClickListener {

        private final TutorialActivity activity;

        SkipClickListener(final TutorialActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View v) {
            // The flag is written before finishing, so shouldShowTutorial returns false from then
            // on.
            Preferences.putInt(activity, "KEY_SHOW_TUTORIAL", 1);
            activity.finish();
        }
    }
}
