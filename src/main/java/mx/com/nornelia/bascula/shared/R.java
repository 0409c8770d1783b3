package mx.com.nornelia.bascula.shared;

public final class R {
    private R() {
    }
}
