/*
 * Shows a prompt for the permissions the cover still lacks: phone state, contacts and, only when
 * SettingsStore says so, SMS. Each constructor reads that SMS flag once. onFinishInflate binds the
 * icons, "+" separators and message text, attaches TurnOnClickListener to the turn-on button, then
 * calls updateView. updateView can be called again later to redraw after grants change.
 * setActivity stores an Activity in the package-visible mActivity, which stays null until it is
 * called.
 */
package com.teltario.flipcover.view.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.flipcover2.R;
import com.teltario.flipcover2.permission.PermissionHelper;

public class SettingTurnOnPermissionLayout extends LinearLayout {

    private TextView permissionText = null;
    ImageView phoneIcon = null;
    ImageView contactsIcon = null;
    ImageView smsIcon = null;
    private ImageView plusOneIcon = null;
    private ImageView plusTwoIcon = null;

    Activity mActivity = null;

    /**
     * Whether this device also requires the SMS permission.
     */
    private boolean smsPermissionNeeded = false;

    public SettingTurnOnPermissionLayout(final Context context) {
        super(context);
        // Read once per instance, so a later change in SettingsStore is not seen by this layout.
        smsPermissionNeeded = SettingsStore.getInstance(context).isSmsPermissionNeeded();
    }

    public SettingTurnOnPermissionLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        smsPermissionNeeded = SettingsStore.getInstance(context).isSmsPermissionNeeded();
    }

    public SettingTurnOnPermissionLayout(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        smsPermissionNeeded = SettingsStore.getInstance(context).isSmsPermissionNeeded();
    }

    public SettingTurnOnPermissionLayout(
            final Context context,
            final AttributeSet attrs,
            final int defStyle,
            final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        smsPermissionNeeded = SettingsStore.getInstance(context).isSmsPermissionNeeded();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        permissionText = findViewById(R.id.require_permission_view);
        phoneIcon = findViewById(R.id.settings_permission_phone);
        contactsIcon = findViewById(R.id.settings_permission_contacts);
        smsIcon = findViewById(R.id.settings_permission_sms);
        plusOneIcon = findViewById(R.id.settings_permission_plus1);
        plusTwoIcon = findViewById(R.id.settings_permission_plus2);

        final TextView button = findViewById(R.id.setting_turn_on_btn);

        button.setOnClickListener(new TurnOnClickListener(this));

        updateView();
    }

    public void setActivity(final Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Shows the icons and the text for the permissions that are still missing.
     */
    public void updateView() {
        // Returns early until onFinishInflate has bound every view, so a call made before
        // inflation finishes does nothing.
        if (permissionText == null || phoneIcon == null || contactsIcon == null
                || smsIcon == null || plusOneIcon == null
                || plusTwoIcon == null) {
            return;
        }

        final boolean hasPhone = PermissionHelper.hasPermission(
                this.getContext(),
                Manifest.permission.READ_PHONE_STATE);
        final boolean hasContact = PermissionHelper.hasPermission(
                this.getContext(),
                Manifest.permission.READ_CONTACTS);
        final boolean hasSms;
        // When SMS is not needed it counts as granted, so permissionCount reaches 3 in both modes
        // once everything required is held.
        if (!smsPermissionNeeded) {
            hasSms = true;
        } else {
            hasSms = PermissionHelper.hasPermission(this.getContext(), Manifest.permission.READ_SMS);
        }

        phoneIcon.setVisibility(hasPhone ? View.GONE : View.VISIBLE);
        contactsIcon.setVisibility(hasContact ? View.GONE : View.VISIBLE);
        smsIcon.setVisibility(hasSms ? View.GONE : View.VISIBLE);

        // Counts granted permissions, not missing ones. For example, phone granted, contacts
        // missing and SMS not needed gives 1 + 0 + 1 = 2.
        int permissionCount = 0;
        if (hasPhone) {
            permissionCount++;
        }
        if (hasContact) {
            permissionCount++;
        }
        if (hasSms) {
            permissionCount++;
        }

        switch (permissionCount) {
            case 3:
                // Nothing is missing, so both separators are hidden and the message text is left
                // as it was.
                plusOneIcon.setVisibility(View.GONE);
                plusTwoIcon.setVisibility(View.GONE);
                break;
            case 2:
                // Exactly one permission is missing, so only its icon shows, no separator is
                // needed, and the text names that permission.
                if (smsPermissionNeeded) {
                    if (!hasPhone) {
                        permissionText.setText(R.string.require_permission_for_cover_phone);
                    } else if (!hasContact) {
                        permissionText.setText(R.string.require_permission_for_cover_contact);
                    } else {
                        permissionText.setText(R.string.require_permission_for_cover_sms);
                    }
                } else {
                    if (!hasPhone) {
                        permissionText.setText(R.string.require_permission_for_cover_phone);
                    } else if (!hasContact) {
                        permissionText.setText(R.string.require_permission_for_cover_contact_nosms);
                    } else {
                        permissionText.setText(R.string.require_permission_for_cover_phone_contact_nosms);
                    }
                }
                plusOneIcon.setVisibility(View.GONE);
                plusTwoIcon.setVisibility(View.GONE);
                break;
            case 1:
                if (smsPermissionNeeded) {
                    // Phone is granted, so contacts and SMS are the missing pair. Example: only
                    // phone held gives count 1, shows the contacts and SMS icons and plusTwoIcon
                    // between them.
                    if (hasPhone) {
                        plusOneIcon.setVisibility(View.GONE);
                        plusTwoIcon.setVisibility(View.VISIBLE);
                        permissionText.setText(R.string.require_permission_for_cover_sms_contact);
                    } else {
                        // Phone is missing together with one other permission, so plusOneIcon
                        // joins the phone icon to it.
                        plusOneIcon.setVisibility(View.VISIBLE);
                        plusTwoIcon.setVisibility(View.GONE);
                        if (hasContact) {
                            permissionText.setText(R.string.require_permission_for_cover_phone_sms);
                        } else { // has SMS
                            permissionText.setText(R.string.require_permission_for_cover_phone_contact);
                        }
                    }
                } else {
                    // hasSms is forced true in this mode, so a count of 1 means phone and contacts
                    // are both missing and one separator joins them.
                    if (hasSms) {
                        plusOneIcon.setVisibility(View.VISIBLE);
                        plusTwoIcon.setVisibility(View.GONE);
                        permissionText.setText(R.string.require_permission_for_cover_phone_contact_nosms);
                    } else {
                        plusOneIcon.setVisibility(View.GONE);
                        plusTwoIcon.setVisibility(View.VISIBLE);
                        if (hasPhone) {
                            permissionText.setText(R.string.require_permission_for_cover_contact_nosms);
                        } else {
                            // does not have permission READ_PHONE_STATE
                            permissionText.setText(R.string.require_permission_for_cover_phone);
                        }
                    }
                }
                break;
            case 0:
                if (smsPermissionNeeded) {
                    // With SMS needed and nothing granted, all three icons and both separators
                    // show.
                    plusOneIcon.setVisibility(View.VISIBLE);
                    plusTwoIcon.setVisibility(View.VISIBLE);
                    permissionText.setText(R.string.require_permission_for_cover);
                } else {
                    plusOneIcon.setVisibility(View.VISIBLE);
                    plusTwoIcon.setVisibility(View.GONE);
                    permissionText.setText(R.string.require_permission_for_cover_phone_contact_nosms);
                }
                break;
            default:
                break;
        }
    }

}
