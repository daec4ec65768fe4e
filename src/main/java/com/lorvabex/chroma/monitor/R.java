package com.lorvabex.chroma.monitor;

// Resource ids; keep this in sync with res/.
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f010000;
        public static int surface = 0x7f010003;
        public static int line = 0x7f010002;
        public static int text = 0x7f010004;
        public static int dim = 0x7f010001;
    }

    public static final class drawable {
        private drawable() {}
        public static int chroma_logo = 0x7f020000;
        public static int ic_launcher_fg = 0x7f020001;
        public static int ic_launcher_mono = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Chroma = 0x7f050000;
        public static int Theme_Chroma_Dialog = 0x7f050001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security = 0x7f060000;
    }
}
