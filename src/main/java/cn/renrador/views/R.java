package cn.renrador.views;

public final class R {

    public static final class drawable {
        public static final int ic_pen = 0x7f02011e;
        public static final int ic_pen_down = 0x7f02011f;
        public static final int ic_pen_water = 0x7f020122;
        public static final int ic_pen_water_down = 0x7f020123;
        public static final int ic_pencil = 0x7f020124;
        public static final int ic_pencil_down = 0x7f020125;
    }

    public static final class string {
        
        /**
         * 请求权限文本
         */
        public static final int renrador_permission_request = 0x7f0700af;
        public static final int renrador_downloading = 0x7f0700ae;
        
    }

    public static final class color {
        public static final int renrador_focus = 0x7f0c0073;
        public static final int renrador_main = 0x7f0c0074;
    }
}
