package io.runtime.mcumgr.ble;

public final class R {

    private R() {
        // private constructor to prevent instantiation
    }

    public static final class string {

        private string() {
            // private constructor to prevent instantiation
        }

        public static int app_name = 2131755038;
    }
}
