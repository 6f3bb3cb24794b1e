package com.teltario.flipcover.view.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover2.R;

/**
 * One tutorial page, chosen by the tutorial_page argument.
 */
public class TutorialActivity$TutorialFragment extends Fragment {

    TextView titleView;
    TextView messageView;

    ImageView titleIcon;
    ImageView descriptionIcon;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // A missing key falls back to page 0. The arguments bundle itself must be set, and the
        // value must be a valid ordinal.
        final int ordinal = getArguments().getInt("tutorial_page", 0);

        final TutorialActivity$Pagination page = TutorialActivity$Pagination.values()[ordinal];
        final View tutorialView = inflater.inflate(R.layout.tutorial_image, container, false);

        final ImageView imageView = (ImageView) tutorialView
                .findViewById(R.id.tutorial_image);

        imageView.setImageResource(page.tutorialImageId);

        titleIcon = (ImageView) tutorialView
                .findViewById(R.id.asuscover_icon_title);
        descriptionIcon = (ImageView) tutorialView
                .findViewById(R.id.asuscover_icon_description);

        titleView = (TextView) tutorialView
                .findViewById(R.id.tutorial_title);
        messageView = (TextView) tutorialView
                .findViewById(R.id.tutorial_message);

        // Lets long descriptions scroll inside the TextView. scrollTo(0, 0) after setText starts
        // each page at the top.
        messageView.setMovementMethod(new ScrollingMovementMethod());

        // Only the first page shows the title icon. The description icon is always hidden.
        titleIcon.setVisibility(ordinal == 0 ? View.VISIBLE : View.GONE);
        descriptionIcon.setVisibility(View.GONE);

        final String title = getString(page.titleTextId);
        final String description = getString(page.descriptionTextId);

        titleView.setText(title);
        messageView.setText(description);
        messageView.scrollTo(0, 0);

        return tutorialView;
    }
}
