/*
 * Lists the overflow menu entries in declaration order. Each entry supplies a title string
 * resource and a preference key, and null stands for no key. ZENFAMILY gets its title from
 * ZenUiFamily when asked instead of from this app's resources.
 */
package com.teltario.flipcover.view.settings;

import com.teltario.flipcover2.R;
import com.teltario.updatesdk.ZenUiFamily;

public enum OverflowMenu {
    TUTORIAL {
        @Override
        public int getTitleResId() {
            return R.string.menu_tutorial;
        }

        @Override
        String getPrefKey() {
            return null;
        }
    },
    ENCOURAGE {
        @Override
        public int getTitleResId() {
            return R.string.settings_encourage_us_title;
        }

        @Override
        String getPrefKey() {
            return "KEY_PREF_BADGE_SHOW_FOR_ECOUNRAGE";
        }
    },
    FEEDBACK {
        @Override
        public int getTitleResId() {
            return R.string.asus_feedback_and_help;
        }

        @Override
        String getPrefKey() {
            return null;
        }
    },
    ZENFAMILY {
        @Override
        public int getTitleResId() {
            // Resolved on every call from the update SDK, not from a constant in R.
            return ZenUiFamily.getZenUiFamilyTitle();
        }

        @Override
        String getPrefKey() {
            return "KEY_PREF_BADGE_SHOW_FOR_ZENUI";
        }
    },
    ABOUT {
        @Override
        public int getTitleResId() {
            return R.string.about;
        }

        @Override
        String getPrefKey() {
            return null;
        }
    };

    abstract int getTitleResId();

    /**
     * Returns null for TUTORIAL, FEEDBACK and ABOUT, so callers must handle a missing key.
     */
    abstract String getPrefKey();
}
