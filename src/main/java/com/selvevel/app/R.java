package com.selvevel.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;
        private xml() {}
    }
}
