package app.garsanex.text;

public final class R {
    private R() {}
}
