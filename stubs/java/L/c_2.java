// Stand-in under a shrunk name for kotlin.NoWhenBranchMatchedException.
package L;

public final class c_2 extends kotlin.NoWhenBranchMatchedException {
}
