// Plain stand-in (unreachable merged role) for androidx.activity's fully-drawn reporter field.
package androidx.activity;

public class h_2 {
    public Runnable b;
}
