package androidx.browser;

public final class R {
    public static final class color {
    }

    public static final class dimen {
        public static final int a = 2131100493;
        public static final int b = 2131100494;
    }

    public static final class id {
        public static final int a = 2131230831;
        public static final int b = 2131230832;
    }

    public static final class layout {
        public static final int a = 2131427364;
    }

    public static final class string {
        public static final int a = 2131820633;
    }

    public static final class xml {
    }
}
