package jp.co.alvarix.NanairoEhon.resources;

public final class R {
    private R() {}

    public static final class integer {
        public static final int google_play_services_version=0x7f080004;

        private integer() {}
    }
}
