package app.update;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/** 共享的 HTTP client: 连接超时 8 秒, 读写超时 20 秒。 */
public abstract class NetConfig {
  /**
   * Built once at class load; every caller shares this one client.
   */
  public static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(8L, TimeUnit.SECONDS).writeTimeout(20L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS).build();
}
