package ma.bitar.app;

public final class R {
    private R() {}

    public static final class color {
        public static int fond_app = 2131034161;
        public static int ic_launcher_background = 2131034166;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165277;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }
}
