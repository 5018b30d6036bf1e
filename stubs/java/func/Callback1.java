// Stand-in under a made-up name for kotlin.jvm.functions.Function1.
package func;

public interface Callback1 extends kotlin.jvm.functions.Function1<Object, Object> {
}
