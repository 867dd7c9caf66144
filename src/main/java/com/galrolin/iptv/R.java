package com.galrolin.iptv;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int adaptive_bg = 0x7f0a0000;
        public static int adaptive_fg = 0x7f0a0001;
        public static int ic_launcher = 0x7f0a0003;
        public static int banner = 0x7f0a0002;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_GalrolinIPTV = 0x7f0d002a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;
        private xml() {}
    }
}
