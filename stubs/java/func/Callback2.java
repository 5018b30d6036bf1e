// Stand-in under a made-up name for kotlin.jvm.functions.Function2.
package func;

public interface Callback2 extends kotlin.jvm.functions.Function2<Object, Object, Object> {
}
