package com.google.android.gms.plus;

/**
 * Resource IDs needed for Google+.
 */
public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static final int ic_plusone_medium_off_client = 2131165383;

        public static final int ic_plusone_small_off_client = 2131165384;

        public static final int ic_plusone_standard_off_client = 2131165385;

        public static final int ic_plusone_tall_off_client = 2131165386;
    }
}
