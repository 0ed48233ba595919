package app.garsanex.car;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_car_tab_surah = 2131231023;
        public static int ic_car_tab_reciters = 2131231022;
        public static int ic_car_tab_listen = 2131231021;
        public static int ic_car_tab_favourites = 2131231020;
        public static int ic_car_prev_ayah = 2131231019;
        public static int ic_car_next_ayah = 2131231018;

        private drawable() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2132148226;

        private xml() {}
    }
}
