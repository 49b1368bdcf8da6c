package com.quaderia.tubeflow;

public final class R {

    public static final class color {
        public static final int black = 0x7f010000;
        public static final int primary = 0x7f010001;
        public static final int primary_variant = 0x7f010002;
        public static final int surface = 0x7f010003;
        public static final int white = 0x7f010004;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_notification = 0x7f020002;
        public static final int ic_play = 0x7f020004;
        public static final int ic_pause = 0x7f020003;
        public static final int ic_stop = 0x7f020006;
        public static final int ic_next = 0x7f020001;
        public static final int ic_prev = 0x7f020005;
    }

    public static final class id {
        public static final int root_container = 0x7f030000;
        public static final int webview = 0x7f030001;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int notification_channel_name = 0x7f050002;
        public static final int notification_channel_desc = 0x7f050001;
    }

    public static final class style {
        public static final int Theme_TubeFlow = 0x7f060000;
    }
}
