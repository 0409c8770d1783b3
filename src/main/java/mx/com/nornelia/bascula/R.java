package mx.com.nornelia.bascula;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_bascula = 0x7f040000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class id {
        public static int zxing_barcode_scanner = 0x7f050053;

        private id() {
        }
    }

    public static final class layout {
        public static int capture_qr = 0x7f070000;

        private layout() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
