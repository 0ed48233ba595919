package app.garsanex.tv;

public final class R {
    private R() {}
}
