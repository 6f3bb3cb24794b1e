package com.teltario.flipcover.view.settings;

import com.teltario.flipcover2.R;

/**
 * Tutorial pages in display order. The ordinal is the position used by showPage and the fragment's
 * tutorial_page argument. Each page holds title string, description string and image drawable ids.
 */
enum TutorialActivity$Pagination {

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

    private TutorialActivity$Pagination(
            final int titleTextId,
            final int descriptionTextId,
            final int tutorialImageId) {
        this.titleTextId = titleTextId;
        this.descriptionTextId = descriptionTextId;
        this.tutorialImageId = tutorialImageId;
    }

}
