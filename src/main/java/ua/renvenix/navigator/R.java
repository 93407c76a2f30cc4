package ua.renvenix.navigator;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f010000;
        public static int ic_navigation_notification = 0x7f010001;
        public static int ic_shortcut_office = 0x7f010002;
        public static int ic_shortcut_route = 0x7f010003;
        public static int splash_background = 0x7f010004;
        public static int splash_color = 0x7f010005;
        public static int renvenix_logo_original = 0x7f010006;
    }

    public static final class raw {
        private raw() {
        }

        public static int navigator_auth_public_key = 0x7f020000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
        public static int location_permission_reason = 0x7f030001;
        public static int navigation_channel_description = 0x7f030002;
        public static int navigation_channel_name = 0x7f030003;
        public static int navigation_notification_text = 0x7f030004;
        public static int navigation_notification_title = 0x7f030005;
        public static int navigator_auth_key_id = 0x7f030006;
        public static int notification_permission_reason = 0x7f030007;
        public static int shortcut_continue_long = 0x7f030008;
        public static int shortcut_continue_short = 0x7f030009;
        public static int shortcut_new_route_long = 0x7f03000a;
        public static int shortcut_new_route_short = 0x7f03000b;
        public static int shortcut_office_long = 0x7f03000c;
        public static int shortcut_office_short = 0x7f03000d;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f040000;
        public static int ShortcutTrampolineTheme = 0x7f040001;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f050000;
        public static int shortcuts = 0x7f050001;
    }
}
