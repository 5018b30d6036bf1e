// Stand-in under a made-up name for kotlin.jvm.functions.Function0.
package callbacks;

public interface Callback2 extends kotlin.jvm.functions.Function0<Object> {
}
