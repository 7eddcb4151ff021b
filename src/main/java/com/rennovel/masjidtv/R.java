package com.rennovel.masjidtv;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099756;
    }
    public static final class drawable {
        private drawable() {}
        public static int default_media = 2131230873;
        public static int default_media_16_10 = 2131230874;
        public static int default_media_20_9 = 2131230875;
        public static int ic_launcher_foreground = 2131230911;
        public static int logo_program = 2131230944;
        public static int selector_background = 2131231049;
        public static int selector_background_landscape = 2131231050;
        public static int selector_background_portrait = 2131231051;
        public static int splash_empty = 2131231052;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_adaptive = 2131623937;
        public static int ic_launcher_adaptive_round = 2131623938;
    }
    public static final class raw {
        private raw() {}
        public static int warning_alarm = 2131755008;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131820576;
    }
    public static final class style {
        private style() {}
        public static int Theme_MasjidTVDisplay = 2131886634;
        public static int Theme_MasjidTVRemote = 2131886635;
    }
}
