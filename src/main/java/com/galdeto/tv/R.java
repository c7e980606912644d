package com.galdeto.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int tv_banner = 0x7f010001;

        private drawable() {}
    }
}
