package fi.torrarex.nubomedia.utilitiesandroid;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f0800c9;
    }

    public static final class color {
        public static final int colorPrimary = 0x7f0e0017;
        public static final int colorPrimaryDark = 0x7f0e0018;
        public static final int colorAccent = 0x7f0e0016;
    }

    public static final class style {
        public static final int AppTheme = 0x7f0b0081;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f03001e;
    }
}
