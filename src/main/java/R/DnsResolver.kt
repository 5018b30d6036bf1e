/*
 * Resolves hostnames for OkHttp with a cache in front. A cached result younger than 2 minutes is
 * returned directly. Otherwise one of 4 semaphore permits is taken and the lookup runs on
 * dnsExecutor with a 4000 ms wait, and the sorted addresses are stored with their time. With no
 * free permit, or on failure, an entry younger than 30 minutes is returned instead; otherwise
 * UnknownHostException is thrown.
 */
package R

import android.util.Log
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 自定义 DNS：在线程池里带 4000ms 硬超时解析，成功结果缓存 2 分钟；
 * 并发已满或解析失败时，回退 30 分钟内的旧 IP。
 */
object DnsResolver : Dns {

    private const val TAG = "ChatRoom.Dns"

    val dnsExecutor: ExecutorService = Executors.newCachedThreadPool(DnsThreadFactory())

    val dnsCache = ConcurrentHashMap<String, DnsResult>()

    // 同时进行的解析最多 4 个
    val lookupPermits = Semaphore(4)

    /**
     * Only a timeout is turned into UnknownHostException here, after the task is cancelled with
     * interruption. Other failures from get, such as ExecutionException, are thrown to lookup as
     * they are.
     */
    fun resolveWithTimeout(hostname: String): List<InetAddress> {
        val task = DnsLookupTask(hostname)
        val future = dnsExecutor.submit(task)
        return try {
            future.get(4000L, TimeUnit.MILLISECONDS) as List<InetAddress>
        } catch (e: TimeoutException) {
            future.cancel(true)
            throw UnknownHostException("DNS 解析超时（4000ms）：$hostname")
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        val cached = dnsCache[hostname]
        // Example: an entry cached 90 s ago is inside the 120000 ms window, so it is returned
        // without taking a permit.
        if (cached != null && now - cached.cachedAt < 2 * 60_000L) {
            Log.d(TAG, "命中缓存：$hostname → ${cached.addresses.size} 个地址")
            return cached.addresses
        }

        // tryAcquire does not wait, so a fifth concurrent lookup at once falls back to an entry
        // under 30 minutes old or fails.
        if (!lookupPermits.tryAcquire()) {
            if (cached != null && now - cached.cachedAt < 30 * 60_000L) {
                Log.w(TAG, "解析并发已满，用旧 IP 兜底：$hostname")
                return cached.addresses
            }
            throw UnknownHostException("DNS 解析并发已满且无可用缓存：$hostname")
        }

        try {
            val addrs = resolveWithTimeout(hostname)
            val sorted = addrs.sortedWith(AddressFamilyComparator())
            dnsCache[hostname] = DnsResult(sorted, System.currentTimeMillis())
            Log.i(TAG, "解析成功：$hostname → ${sorted.joinToString { it.hostAddress.orEmpty() }}")
            // The permit is released here on success and in the finally below on failure, so each
            // acquired permit is released once.
            lookupPermits.release()
            return sorted
        } catch (fresh: Throwable) {
            try {
                if (cached != null && System.currentTimeMillis() - cached.cachedAt < 30 * 60_000L) {
                    val reason = fresh.message ?: fresh.javaClass.simpleName
                    Log.w(TAG, "解析失败（$reason），回退旧 IP：$hostname")
                    return cached.addresses
                }
                Log.w(TAG, "解析失败且无旧 IP 可用：$hostname", fresh)
                throw if (fresh is UnknownHostException) fresh else UnknownHostException("DNS 解析失败：$hostname")
            } finally {
                lookupPermits.release()
            }
        }
    }
}
