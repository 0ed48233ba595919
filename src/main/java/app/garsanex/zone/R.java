package app.garsanex.zone;

public final class R {
    private R() {}
}
