/*
 * Creates daemon threads named cr-dns at priority 4, one below Thread.NORM_PRIORITY, so they never
 * block process exit.
 */
package R;

import java.util.concurrent.ThreadFactory;

public final class DnsThreadFactory implements ThreadFactory {
  @Override
  public final Thread newThread(Runnable r) {
    Thread t = new Thread(r, "cr-dns");
    t.setDaemon(true);
    t.setPriority(4);
    return t;
  }
}
