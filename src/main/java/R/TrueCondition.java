/*
 * Function0 that returns Boolean.TRUE on every call, for use as an always-true condition callback.
 */
package R;

import kotlin.jvm.functions.Function0;

public final class TrueCondition implements Function0 {
    @Override
    public final Object invoke() {
        return Boolean.TRUE;
    }
}
