package app.garsanex.listener;

public final class R {
    private R() {}
}
