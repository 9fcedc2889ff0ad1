package net.jalsavo.errs;

public final class R {
    private R() {
    }
}
