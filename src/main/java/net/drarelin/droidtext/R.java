package net.drarelin.droidtext;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int icon=0x7f0200a1;
    }
    public static final class layout {
        public static final int main=0x7f030040;
    }
    public static final class string {
        public static final int app_name=0x7f0a000e;
        public static final int hello=0x7f0a000d;
    }
    public static final class id {
        public static final int text=0x7f0501ee;
    }
}
