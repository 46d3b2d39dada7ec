package bm.component;

public final class R {
    private R() {
    }
}
