package photo.decoration.photores;

public final class R {
    public static final class attr {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
    }

    public static final class drawable {
        public static final int cancel_normal = 0x7f020000;
        public static final int cancel_pressed = 0x7f020001;
        public static final int cancel_selector = 0x7f020002;
        public static final int download_icon = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int progress_gray_blue = 0x7f020005;
    }

    public static final class id {
        public static final int content_view_cancel = 0x7f070001;
        public static final int content_view_image = 0x7f070000;
        public static final int content_view_progress = 0x7f070003;
        public static final int content_view_text = 0x7f070002;
    }

    public static final class layout {
        public static final int content_view = 0x7f030000;
        public static final int main = 0x7f030001;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int cancel = 0x7f050001;
        public static final int load = 0x7f050002;
        public static final int load_progress_element = 0x7f050003;
        public static final int load_progress_frame = 0x7f050006;
        public static final int load_progress_oilpainting = 0x7f050004;
        public static final int load_progress_sketch = 0x7f050005;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
    }
}
