package com.growingio.android.okhttp3;

/**
 * An internal reference to the application resources.
 */
@SuppressWarnings("unused")
public final class R {
    private R() {
        // empty
    }

    public static final class color {
        private color() {
            // empty
        }

        public static final int growing_tracker_blue = 0x7f05005d;
        public static final int growing_tracker_orange = 0x7f05005e;
    }

    public static final class id {
        private id() {
            // empty
        }

        public static final int growing_tracker_monitoring_view_tree_enabled = 0x7f0800be;
    }
}
