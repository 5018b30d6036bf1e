package app.update;

/** 不带数据的更新探测结果。 */
public final class UpdateSignal extends UpdateEvent {
  /** 所有探测都已结束。 */
  public static final UpdateSignal DONE = new UpdateSignal();
  /** 线上版本不比本机新。 */
  public static final UpdateSignal SKIPPED = new UpdateSignal();
}
