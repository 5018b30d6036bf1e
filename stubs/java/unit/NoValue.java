// Stand-in under a made-up name for kotlin.Unit.
package unit;

public final class NoValue {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;

    private NoValue() {}
}
