package com.dallanix.omok;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int blue = 2130837506;
        public static int ink = 2130837509;
        public static int paper = 2130837512;
        public static int white = 2130837513;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
    }
    public static final class id {
        private id() {}
        public static int root = 2131034170;
        public static int webview = 2131034192;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131165184;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    public static final class raw {
        private raw() {}
        public static int bgm = 2131296256;
        public static int stone_tak = 2131296257;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }
    public static final class style {
        private style() {}
        public static int Theme_SHOmok = 2131427333;
    }
}
