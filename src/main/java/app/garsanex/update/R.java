package app.garsanex.update;

public final class R {
    private R() {}
}
