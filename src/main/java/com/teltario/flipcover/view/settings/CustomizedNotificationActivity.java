/*
 * Lets the user choose which app icon sits in each of three shortcut slots and saves each choice
 * in Preferences under that slot's key. onCreate puts the slot key on each ImageView under
 * R.id.object, wires click, long-click and drag listeners, loads the package-to-drawable map and
 * calls refreshIcons. refreshIcons reads the saved package for every slot, draws its icon and
 * stores the package under R.id.tag. A click opens CustomizeSelectAppActivity for that slot, and
 * onActivityResult redraws from Preferences. swapIcons exchanges two slots' packages, drawables
 * and saved values.
 */
package com.teltario.flipcover.view.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.view.clock.UnreadMessageView;
import com.teltario.flipcover.view.clock.notification.AppIconResolver;
import com.teltario.flipcover2.R;

import java.util.HashMap;

public class CustomizedNotificationActivity extends Activity implements
        View.OnClickListener {

    private static final String TAG = CustomizedNotificationActivity.class.getName();

    private ImageView imageOne;
    private ImageView imageTwo;
    private ImageView imageThree;

    /**
     * Drawable ids last applied by refreshIcons; swapIcons does not update them.
     */
    private int resIdOne;
    private int resIdTwo;
    private int resIdThree;

    private UnreadMessageView unreadMessageView;

    private final View.OnLongClickListener mOnLongClickListener = new IconLongClickListener(
            this);
    private View.OnDragListener dragListener = new IconDragListener(this);

    /**
     * Maps package name to icon drawable id and is replaced on every onCreate; refreshIcons and
     * swapIcons unbox its lookups, so each saved package must be a key here or the lookup throws.
     */
    static private HashMap<String, Integer> appIconResIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customize_notification_view);

        imageOne = findViewById(R.id.customize_image_one);
        // R.id.object holds the slot key, which doubles as the Preferences key; R.id.tag, set
        // later, holds the slot's current package.
        imageOne.setTag(R.id.object, "CUSTOMIZE_IMAGE_ONE");
        imageTwo = findViewById(R.id.customize_image_two);
        imageTwo.setTag(R.id.object, "CUSTOMIZE_IMAGE_TWO");
        imageThree = findViewById(R.id.customize_image_three);
        imageThree.setTag(R.id.object, "CUSTOMIZE_IMAGE_THREE");
        imageOne.setOnLongClickListener(mOnLongClickListener);
        imageOne.setOnDragListener(dragListener);
        imageOne.setOnClickListener(this);
        imageTwo.setOnLongClickListener(mOnLongClickListener);
        imageTwo.setOnDragListener(dragListener);
        imageTwo.setOnClickListener(this);
        imageThree.setOnLongClickListener(mOnLongClickListener);
        imageThree.setOnDragListener(dragListener);
        imageThree.setOnClickListener(this);

        unreadMessageView = findViewById(R.id.clock_unread_message);

        // Must be loaded before refreshIcons, which looks up all three slots in it.
        appIconResIds = AppIconResolver.loadIconResIds(this);
        refreshIcons();

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        GA.sendScreen(this, "CustomizedNotification");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Up finishes the activity, but the superclass result is still returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        Intent intent = new Intent(this, CustomizeSelectAppActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("preference", (String) v.getTag(R.id.object));
        intent.putExtras(bundle);
        // The request code is the clicked view's id; onActivityResult ignores both codes, so the
        // icons are redrawn even when the picker is cancelled.
        startActivityForResult(intent, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (unreadMessageView != null) {
            unreadMessageView.notifyUreadChildChanged();
        }

        refreshIcons();
    }

    private void refreshIcons() {
        // The saved value always wins; only the fallback changes. With nothing saved and the cn
        // contacts package installed, slot one becomes "com.teltario.cncontacts", otherwise
        // "com.teltario.contacts".
        String appOne = Preferences.getString(this, "CUSTOMIZE_IMAGE_ONE",
                    "com.teltario.contacts");
        if (AppIconResolver.isInstalled(this, "com.teltario.cncontacts")) {
            appOne = Preferences.getString(this, "CUSTOMIZE_IMAGE_ONE",
                        "com.teltario.cncontacts");
        }
        String appTwo = Preferences.getString(this, "CUSTOMIZE_IMAGE_TWO",
                    "com.teltario.message");
        if (AppIconResolver.isInstalled(this, "com.teltario.cnmessage")) {
            appTwo = Preferences.getString(this, "CUSTOMIZE_IMAGE_TWO",
                        "com.teltario.cnmessage");
        }
        // Slot three has a single fallback with no installed-package check.
        String appThree = Preferences.getString(this, "CUSTOMIZE_IMAGE_THREE",
                "com.teltario.email");
        resIdOne = appIconResIds.get(appOne);
        resIdTwo = appIconResIds.get(appTwo);
        resIdThree = appIconResIds.get(appThree);

        imageOne.setBackgroundResource(resIdOne);
        imageTwo.setBackgroundResource(resIdTwo);
        imageThree.setBackgroundResource(resIdThree);
        imageOne.setTag(R.id.tag, appOne);
        imageTwo.setTag(R.id.tag, appTwo);
        imageThree.setTag(R.id.tag, appThree);

    }

    int pressedImageId;

    /**
     * targetId and pressedId are view ids of two slots. Example: if slot one holds contacts and
     * slot two holds message, then swapIcons(one, two) shows message in slot one, contacts in slot
     * two, and saves CUSTOMIZE_IMAGE_ONE=message and CUSTOMIZE_IMAGE_TWO=contacts.
     */
    final void swapIcons(final int targetId, final int pressedId) {
        ImageView largeIcon = findViewById(targetId);
        ImageView smallIcon = findViewById(pressedId);

        String largeIcontag = (String) largeIcon.getTag(R.id.tag);
        String smallIcontag = (String) smallIcon.getTag(R.id.tag);
        // The target's drawable is captured before its background is overwritten, so it can then
        // be given to the pressed icon.
        int largeIconDrawableResId = appIconResIds.get(largeIcontag);
        largeIcon.setBackgroundResource(appIconResIds.get(smallIcontag));
        smallIcon.setBackgroundResource(largeIconDrawableResId);

        largeIcon.setTag(R.id.tag, smallIcontag);
        smallIcon.setTag(R.id.tag, largeIcontag);

        // Each slot key (R.id.object) is written with the package that slot showed before the
        // swap, which is now its new R.id.tag value.
        Preferences.putString(this, (String) largeIcon.getTag(R.id.object),
                smallIcontag);
        Preferences.putString(this, (String) smallIcon.getTag(R.id.object),
                largeIcontag);

        if (unreadMessageView != null) {
            unreadMessageView.notifyUreadChildChanged();
        }
    }
}
