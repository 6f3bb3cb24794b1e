/*
 * Builds the required-notice dialog. Its OK button stores KEY_SHOW_REQUIRED as 1, then tells the
 * hosting activity through DialogEventListener when the activity implements it.
 */
package com.teltario.flipcover.view.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.flipcover.R;
import com.teltario.flipcover.mediator.Preferences;

/**
 * Notice dialogs of the settings screens. REQUIRED is the first-run notice: confirming it stores
 * KEY_SHOW_REQUIRED, so CoverSettingsActivity does not show it again, and tells the activity.
 */
public class CoverDialogFragment extends DialogFragment {

    public interface DialogEventListener {
        void onDialogDismissed();
    }

    public enum DIALOG_TYPE {
        REQUIRED
    }

    /**
     * The type argument is not kept; every dialog made here is the required notice.
     */
    public static CoverDialogFragment newDialog(DIALOG_TYPE type) {
        return new CoverDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cover_required_title)
                .setMessage(R.string.cover_required_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the activity is told, so the activity's
                        // handler already sees it set.
                        Preferences.putInt(getActivity(), "KEY_SHOW_REQUIRED", 1);
                        // An activity that does not implement DialogEventListener gets no call,
                        // but the flag is still stored.
                        if (getActivity() instanceof DialogEventListener) {
                            ((DialogEventListener) getActivity()).onDialogDismissed();
                        }
                    }
                })
                .create();
    }
}
