package com.cyvoto.profileapp;

public final class R {

    private R() {
        // hidden constructor to prevent usage of class
    }

    public static final class bool {
        private bool() {
        }

        public static int portrait_only = 2130968579;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int assets_images_avatar = 2131165303;
        public static int assets_images_bluemapmarker = 2131165304;
        public static int assets_images_flagicons_cnicon48 = 2131165305;
        public static int assets_images_flagicons_deicon48 = 2131165306;
        public static int assets_images_flagicons_esicon48 = 2131165307;
        public static int assets_images_flagicons_fricon48 = 2131165308;
        public static int assets_images_flagicons_iticon48 = 2131165309;
        public static int assets_images_flagicons_nlicon48 = 2131165310;
        public static int assets_images_flagicons_plicon48 = 2131165311;
        public static int assets_images_flagicons_pticon48 = 2131165312;
        public static int assets_images_flagicons_ruicon48 = 2131165313;
        public static int assets_images_flagicons_usicon48 = 2131165314;
        public static int assets_images_inbox = 2131165315;
        public static int assets_images_listbulleted = 2131165316;
        public static int assets_images_logo = 2131165317;
        public static int assets_images_monitor = 2131165318;
        public static int assets_images_nodatafound = 2131165319;
        public static int node_modules_bang88_reactnativeultimatelistview_src_downarrow = 2131165459;
        public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 2131165460;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165461;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165462;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165463;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165464;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165465;
        public static int rn_edit_text_material = 2131165493;
    }

    public static final class integer {
        private integer() {
        }

        public static int react_native_dev_server_port = 2131296323;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class raw {
        private raw() {
        }

        public static int keep = 2131689472;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755038;
        public static int react_native_dev_server_ip = 2131755244;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131820557;
    }
}
