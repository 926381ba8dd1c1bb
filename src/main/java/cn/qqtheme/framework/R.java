package cn.qqtheme.framework;

public final class R {
    public static final class drawable {
        public static final int color_picker_cursor_bottom = 2130837814;
        public static final int color_picker_cursor_top = 2130837815;
        public static final int file_picker_file = 2130837872;
        public static final int file_picker_folder = 2130837873;
        public static final int file_picker_home = 2130837874;
        public static final int file_picker_updir = 2130837875;
    }
    public static final class style {
        public static final int Animation_Popup = 2131361923;
    }
}
