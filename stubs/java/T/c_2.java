// Stand-in under a shrunk name for kotlin.Unit (c = INSTANCE).
package T;

public final class c_2 {
    public static final kotlin.Unit c = kotlin.Unit.INSTANCE;

    private c_2() {}
}
