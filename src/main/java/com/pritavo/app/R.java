package com.pritavo.app;

public final class R {
    private R() {}

    public static final class id {
        public static final int player_view = 2131165319;

        private id() {}
    }

    public static final class layout {
        public static final int view_videowall_player = 2131296284;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131558401;
        public static final int have_promo = 2131558493;
        public static final int start_demo = 2131558575;
        public static final int status_code = 2131558577;
        public static final int love_reaction_sent = 2131558496;
        public static final int sent_by = 2131558565;
        public static final int demo_mode = 2131558435;
        public static final int demo_mode_badge = 2131558436;
        public static final int or_manual_code = 2131558557;
        public static final int scale_crop = 2131558560;
        public static final int scale_fit = 2131558561;
        public static final int storage_clear_btn = 2131558578;
        public static final int storage_cleared = 2131558579;
        public static final int storage_limit_set = 2131558580;
        public static final int storage_title = 2131558581;
        public static final int storage_usage = 2131558582;
        public static final int settings_clock_hide = 2131558566;
        public static final int settings_clock_show = 2131558567;
        public static final int settings_pill_hide = 2131558569;
        public static final int settings_pill_show = 2131558570;
        public static final int settings_speed_title = 2131558573;
        public static final int settings_title = 2131558574;

        public static final int scan_qr_desc = 2131558562;
        public static final int connect_title = 2131558432;
        public static final int connect_desc = 2131558430;
        public static final int connect_footer = 2131558431;
        public static final int screen_paired_title = 2131558563;
        public static final int unlock_lifetime = 2131558589;
        public static final int fullscreen = 2131558492;
        public static final int unlinked = 2131558588;
        public static final int btn_close = 2131558402;
        public static final int settings_pill_title = 2131558571;
        public static final int settings_scale_title = 2131558572;
        public static final int settings_clock_title = 2131558568;

        private string() {}
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 2131034221;
        public static final int tv_banner = 2131034235;

        public static final int ic_pritavo_logo = 2131034219;
        public static final int ic_launcher_background = 2131034220;

        private drawable() {}
    }

    public static final class mipmap {

        public static final int ic_launcher = 2131361792;

        public static final int ic_launcher_round = 2131361793;

        private mipmap() {}
    }
}
