package ru.talsanor.cases;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_app = 0x7f050000;
    }

    public static final class style {
        private style() {}
        public static int Theme_TalsanorCases = 0x7f0a0009;
        public static int Theme_TalsanorCases_Base = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0002;
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }
}
