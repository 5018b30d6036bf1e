// Plain stand-in (unreachable merged role) for androidx.core's ActivityRecreator fields.
package recreate;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Nothing sets these here; androidx fills them by reflection.
 */
public class Recreator {
    public static Class threadClass;
    public static Method relaunchMethod;
    public static Method legacyStopMethod;
    public static Method stopMethod;
    public static Field tokenField;
    public static Field mainThreadField;
    public static Handler mainHandler;
}
