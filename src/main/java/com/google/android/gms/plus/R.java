package com.google.android.gms.plus;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_plusone_medium_off_client = 2131230933;
        public static final int ic_plusone_small_off_client = 2131230934;
        public static final int ic_plusone_standard_off_client = 2131230935;
        public static final int ic_plusone_tall_off_client = 2131230936;

        private drawable() {
        }
    }
}
