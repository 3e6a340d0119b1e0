package io.priredex.ui;

public final class R {
    public static final class xml {
        public static final int remote_key_service = 2131099648;
    }

    public static final class style {
        public static final int PrireDex_Home = 2131034112;
    }

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int remote_key_service = 2130968577;
    }

    public static final class drawable {
        public static final int banner = 2130903040;
        public static final int coin_btc = 2130903041;
        public static final int coin_eth = 2130903042;
        public static final int coin_sol = 2130903043;
        public static final int coin_usdt = 2130903044;
        public static final int icon = 2130903045;
    }

    public static final class color {
        public static final int home_background = 2130837504;
    }

    public static final class bool {
        public static final int dream_alone = 2130771968;
        public static final int dream_in_home = 2130771969;
    }
}
