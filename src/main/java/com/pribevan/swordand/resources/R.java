package com.pribevan.swordand.resources;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static final int splash = 2131230945;
        public static final int white = 2131230949;

        private drawable() {
        }
    }
}
