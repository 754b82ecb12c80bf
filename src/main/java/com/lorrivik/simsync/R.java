package com.lorrivik.simsync;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 2131165420;
        public static int crystal = 2131165316;
        public static int ic_launcher_foreground = 2131165335;
        public static int ic_launcher_background = 2131165334;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_foreground = 2131558402;

        private mipmap() {}
    }

    public static final class color {
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorAccent = 2131034163;
        public static int ic_launcher_background = 2131034214;
        public static int icon_background = 2131034215;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int title_activity_main = 2131689656;
        public static int package_name = 2131689640;
        public static int custom_url_scheme = 2131689520;
        public static int asset_statements = 2131689502;
        public static int shortcut_sims = 2131689651;
        public static int shortcut_worlds = 2131689652;
        public static int shortcut_ai = 2131689650;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_NoActionBar = 2131755020;
        public static int AppTheme_NoActionBarLaunch = 2131755021;
        public static int SimSyncTheme = 2131755459;

        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131427358;

        private layout() {}
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {}
    }
}
