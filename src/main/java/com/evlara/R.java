package com.evlara;

public final class R {
    private R() {
    }

    public static final class color {
        public static int fill = 0x7f02000b;
        public static int fill_2 = 0x7f02000c;
        public static int ground = 0x7f02000d;
        public static int ink = 0x7f02000e;
        public static int ink_2 = 0x7f02000f;
        public static int ink_3 = 0x7f020010;
        public static int rec = 0x7f020013;
        public static int rec_deep = 0x7f020014;
        public static int ripple = 0x7f020015;

        private color() {
        }
    }

    public static final class drawable {
        public static int dot = 0x7f040013;
        public static int ic_back = 0x7f040016;
        public static int ic_glyph = 0x7f040017;
        public static int pill = 0x7f040024;
        public static int pill_accent = 0x7f040025;
        public static int pill_rec = 0x7f040026;
        public static int round = 0x7f040027;

        private drawable() {
        }
    }

    public static final class id {
        public static int address = 0x7f050026;
        public static int back = 0x7f05002c;
        public static int caption = 0x7f05002f;
        public static int dot = 0x7f050038;
        public static int paired = 0x7f05004c;
        public static int preview = 0x7f05004d;
        public static int save = 0x7f050051;
        public static int scan = 0x7f050052;
        public static int status = 0x7f050055;
        public static int stop = 0x7f050056;
        public static int title = 0x7f050062;
        public static int unpair = 0x7f050064;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_pairing = 0x7f070000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int back = 0x7f090001;
        public static int caption_code = 0x7f090002;
        public static int caption_live = 0x7f090003;
        public static int channel_live = 0x7f090004;
        public static int code_desc = 0x7f090005;
        public static int confirm = 0x7f090018;
        public static int image_failed = 0x7f090019;
        public static int image_saved = 0x7f09001a;
        public static int live_text = 0x7f090058;
        public static int live_title = 0x7f090059;
        public static int no_drawing = 0x7f09005a;
        public static int no_wifi = 0x7f09005b;
        public static int not_our_qr = 0x7f09005c;
        public static int pair_hint = 0x7f09005d;
        public static int pair_hint_ip = 0x7f09005e;
        public static int pair_title = 0x7f09005f;
        public static int paired_hint = 0x7f090060;
        public static int paired_title = 0x7f090061;
        public static int preview_desc = 0x7f090062;
        public static int save_image = 0x7f090063;
        public static int scan = 0x7f090064;
        public static int scanner_failed = 0x7f090065;
        public static int status_no_wifi = 0x7f090067;
        public static int status_paired = 0x7f090068;
        public static int status_waiting = 0x7f090069;
        public static int stop = 0x7f09006a;
        public static int unpair = 0x7f09006b;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Glyph = 0x7f0a0005;

        private style() {
        }
    }
}
