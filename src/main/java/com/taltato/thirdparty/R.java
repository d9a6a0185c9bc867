package com.taltato.thirdparty;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int letter_0 = 0x7f09001b;
        public static int letter_0_tall = 0x7f09001c;
        public static int letter_1 = 0x7f09001d;
        public static int letter_1_tall = 0x7f09001e;
        public static int letter_2 = 0x7f09001f;
        public static int letter_2_tall = 0x7f090020;
        public static int letter_3 = 0x7f090021;
        public static int letter_3_tall = 0x7f090022;
        public static int letter_4 = 0x7f090023;
        public static int letter_4_tall = 0x7f090024;
        public static int letter_5 = 0x7f090025;
        public static int letter_5_tall = 0x7f090026;
        public static int letter_6 = 0x7f090027;
        public static int letter_6_tall = 0x7f090028;
        public static int letter_7 = 0x7f090029;
        public static int letter_7_tall = 0x7f09002a;
        public static int letter_8 = 0x7f09002b;
        public static int letter_8_tall = 0x7f09002c;
        public static int letter_9 = 0x7f09002d;
        public static int letter_9_tall = 0x7f09002e;
        public static int letter_a = 0x7f09002f;
        public static int letter_a_lowcase = 0x7f090030;
        public static int letter_b = 0x7f090031;
        public static int letter_c = 0x7f090032;
        public static int letter_colon = 0x7f090033;
        public static int letter_d = 0x7f090034;
        public static int letter_dash = 0x7f090035;
        public static int letter_deg = 0x7f090036;
        public static int letter_dot = 0x7f090037;
        public static int letter_e = 0x7f090038;
        public static int letter_exclamation = 0x7f090039;
        public static int letter_f = 0x7f09003a;
        public static int letter_f_lowcase = 0x7f09003b;
        public static int letter_g = 0x7f09003c;
        public static int letter_h = 0x7f09003d;
        public static int letter_i = 0x7f09003e;
        public static int letter_j = 0x7f09003f;
        public static int letter_k = 0x7f090040;
        public static int letter_l = 0x7f090041;
        public static int letter_m = 0x7f090042;
        public static int letter_m_lowcase = 0x7f090043;
        public static int letter_n = 0x7f090044;
        public static int letter_n_lowcase = 0x7f090045;
        public static int letter_o = 0x7f090046;
        public static int letter_o_lowcase = 0x7f090047;
        public static int letter_p = 0x7f090048;
        public static int letter_p_lowcase = 0x7f090049;
        public static int letter_percent = 0x7f09004a;
        public static int letter_plus = 0x7f09004b;
        public static int letter_q = 0x7f09004c;
        public static int letter_r = 0x7f09004d;
        public static int letter_s = 0x7f09004e;
        public static int letter_space = 0x7f09004f;
        public static int letter_t = 0x7f090050;
        public static int letter_u = 0x7f090051;
        public static int letter_underscore = 0x7f090052;
        public static int letter_v = 0x7f090053;
        public static int letter_w = 0x7f090054;
        public static int letter_x = 0x7f090055;
        public static int letter_y = 0x7f090056;
        public static int letter_z = 0x7f090057;
    }
}
