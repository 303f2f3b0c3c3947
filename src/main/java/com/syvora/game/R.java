package com.syvora.game;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int icon = 2131492864;
        public static int icon_background = 2131492865;
        public static int icon_foreground = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int godot_project_name_string = 2131623999;

        private string() {
        }
    }

    public static final class style {
        public static int GodotAppMainTheme = 2131689512;
        public static int GodotAppSplashTheme = 2131689513;

        private style() {
        }
    }
}
