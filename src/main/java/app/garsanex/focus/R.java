package app.garsanex.focus;

public final class R {
    private R() {}
}
