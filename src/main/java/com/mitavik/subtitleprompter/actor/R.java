package com.mitavik.subtitleprompter.actor;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_actor = 0x7f010000;
        public static int ic_actor_png = 0x7f010001;
        public static int ic_side_next = 0x7f010002;
        public static int ic_side_previous = 0x7f010003;
        public static int ic_toolbar_play = 0x7f010004;
        public static int ic_toolbar_qr = 0x7f010005;
        public static int ic_toolbar_record = 0x7f010006;
        public static int ic_toolbar_stop = 0x7f010007;
        public static int ic_toolbar_text_minus = 0x7f010008;
        public static int ic_toolbar_text_plus = 0x7f010009;
        public static int ic_toolbar_wave = 0x7f01000a;
        public static int ic_toolbar_web = 0x7f01000b;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f020000;

        private style() {
        }
    }
}
