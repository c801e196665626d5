package valtaTix;

public final class R {
    private R() {
    }
}
