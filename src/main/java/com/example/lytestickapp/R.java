package com.example.lytestickapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int genisysDarkGreen = 2130837509;
        public static int genisysGreen = 2130837510;
        public static int purple_200 = 2130837513;
        public static int purple_500 = 2130837514;
        public static int purple_700 = 2130837515;
        public static int teal_200 = 2130837516;
        public static int teal_700 = 2130837517;
        public static int white = 2130837520;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int lytestick_center_logo_black = 2130968585;
        public static int lytestick_icon_transparent = 2130968586;
        public static int lytestick_left_logo_black = 2130968587;
        public static int lytestick_left_logo_white = 2130968588;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}

        public static int Theme_Lytestickapp = 2131361800;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int device_filter = 2131492866;
    }
}
