package app.update;

/** 一次更新探测的结果：有新版本（UpdateAvailable），或不带数据的信号（UpdateSignal）。 */
public abstract sealed class UpdateEvent permits UpdateAvailable, UpdateSignal {
}
