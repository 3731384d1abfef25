package com.quamebex.A5_TOEIC_600;

public final class R {

    public static final class drawable {
        public static final int app_banner;
        public static final int app_icon;

        static {
            app_banner = 2130837504;
            app_icon = 2130837505;
        }
    }

    public static final class string {
        public static final int app_name;
        public static final int game_view_content_description;

        static {
            app_name = 2130968576;
            game_view_content_description = 2130968577;
        }
    }

    public static final class style {
        public static final int BaseUnityTheme;
        public static final int UnityThemeSelector;
        public static final int UnityThemeSelector_Translucent;
        public static final int VrActivityTheme;

        static {
            VrActivityTheme = 2130903040;
            UnityThemeSelector = 2130903041;
            BaseUnityTheme = 2130903042;
            UnityThemeSelector_Translucent = 2130903043;
        }
    }

    public static final class attr {
    }
}
