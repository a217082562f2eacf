package org.maplibre.reactnative;

public final class R {

    private R() {
        // private constructor to prevent instantiation
    }

    public static final class drawable {

        private drawable() {
            // private constructor to prevent instantiation
        }

        public static int empty = 2131165356;
        public static int empty_drawable = 2131165357;
        public static int red_marker = 2131165490;
    }

    public static final class id {

        private id() {
            // private constructor to prevent instantiation
        }

        public static int annotation_img = 2131230810;
        public static int annotation_layout = 2131230811;
        public static int annotation_view_container = 2131230812;
    }

    public static final class layout {

        private layout() {
            // private constructor to prevent instantiation
        }

        public static int annotation = 2131427357;
    }
}
