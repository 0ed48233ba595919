package app.garsanex.widget;

public final class R {

    private R() {}

    public static final class id {
        public static int root = 2131362379;
        public static int row = 2131362381;

        public static int line = 2131362172;
        public static int line_art = 2131362175;

        public static int block = 2131361920;
        public static int lead = 2131362166;
        public static int lead_art = 2131362167;
        public static int eyebrow = 2131362081;
        public static int eyebrow_art = 2131362082;
        public static int ring1 = 2131362354;
        public static int ring2 = 2131362359;
        public static int ring3 = 2131362364;
        public static int heading = 2131362124;
        public static int footer = 2131362108;
        public static int p1n = 2131362292;
        public static int p1n_art = 2131362293;
        public static int p1t = 2131362294;
        public static int p1t_art = 2131362295;
        public static int p2n = 2131362296;
        public static int p2n_art = 2131362297;
        public static int p2t = 2131362298;
        public static int p2t_art = 2131362299;
        public static int p3n = 2131362300;
        public static int p3n_art = 2131362301;
        public static int p3t = 2131362302;
        public static int p3t_art = 2131362303;
        public static int p4n = 2131362304;
        public static int p4n_art = 2131362305;
        public static int p4t = 2131362306;
        public static int p4t_art = 2131362307;
        public static int p5n = 2131362308;
        public static int p5n_art = 2131362309;
        public static int p5t = 2131362310;
        public static int p5t_art = 2131362311;
        public static int fast_row = 2131362086;
        public static int fast = 2131362085;
        public static int eyebrow_box = 2131362083;

        public static int prayer = 2131362333;
        public static int prayer_art = 2131362334;

        public static int countdown = 2131361967;
        public static int countdown_art = 2131361968;

        public static int message = 2131362210;
        public static int message_art = 2131362211;
        public static int play = 2131362327;

        public static int arabic = 2131361898;
        public static int arabic_art = 2131361899;
        public static int translation = 2131362509;
        public static int translation_art = 2131362510;
        public static int reference = 2131362345;
        public static int reference_art = 2131362346;

        public static int ring1_phrase = 2131362357;
        public static int ring1_count = 2131362355;
        public static int ring1_full = 2131362356;
        public static int ring1_tap = 2131362358;
        public static int ring2_phrase = 2131362362;
        public static int ring2_count = 2131362360;
        public static int ring2_full = 2131362361;
        public static int ring2_tap = 2131362363;
        public static int ring3_phrase = 2131362367;
        public static int ring3_count = 2131362365;
        public static int ring3_full = 2131362366;
        public static int ring3_tap = 2131362368;

        public static int place = 2131362325;
        public static int place_art = 2131362326;

        public static int hijri = 2131362130;
        public static int hijri_art = 2131362131;
        public static int time = 2131362486;
        public static int time_art = 2131362487;

        private id() {}
    }

    public static final class layout {
        public static int prayer_widget_small = 2131558543;
        public static int prayer_widget_wide = 2131558544;
        public static int ayah_widget = 2131558430;
        public static int tasbih_widget = 2131558554;
        public static int prayer_widget_preview = 2131558542;
        public static int tasbih_widget_preview = 2131558555;
        public static int ayah_widget_preview = 2131558431;

        private layout() {}
    }

    public static final class xml {
        public static int prayer_widget_info = 2132148236;
        public static int ayah_widget_info = 2132148227;
        public static int tasbih_widget_info = 2132148239;

        private xml() {}
    }

    public static final class string {
        public static int widget_name = 2131952059;
        public static int widget_description = 2131952056;
        public static int widget_open_app = 2131952062;
        public static int widget_run_out = 2131952063;
        public static int widget_iftar_channel = 2131952057;
        public static int widget_iftar_channel_help = 2131952058;
        public static int widget_notice_channel = 2131952060;
        public static int widget_notice_channel_help = 2131952061;
        public static int widget_tasbih_name = 2131952065;
        public static int widget_tasbih_description = 2131952064;
        public static int widget_ayah_name = 2131952055;
        public static int widget_ayah_description = 2131952054;
        public static int widget_ayah_channel = 2131952053;

        private string() {}
    }

    public static final class font {
        public static int scheherazade_600 = 2131296262;
        public static int eb_garamond_600 = 2131296257;
        public static int cinzel_500 = 2131296256;
        public static int jost_400 = 2131296258;
        public static int kfgqpc_hafs = 2131296259;
        public static int kfgqpc_nastaleeq = 2131296260;

        private font() {}
    }

    public static final class drawable {
        public static int play_bg = 2131231198;
        public static int ic_play = 2131231040;
        public static int fast_progress = 2131231006;
        public static int ic_stop = 2131231045;
        public static int ring_full = 2131231201;
        public static int ring_progress = 2131231202;
        public static int ic_garsanex_notice = 2131231009;
        public static int widget_bg = 2131231521;
        public static int ayah_widget_preview = 2131230890;
        public static int prayer_widget_preview = 2131231199;
        public static int tasbih_widget_preview = 2131231517;

        private drawable() {}
    }
}
