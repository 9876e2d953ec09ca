/*
 * Static helpers for a cached per-class lookup and an uncompleted future.
 */
package okhttp3

import java.util.concurrent.CompletableFuture

object HeadersExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun m(cache: ClassValue<*>, c: Class<*>): Any {
        // ClassValue computes the value for each class once, then returns the cached one.
        return cache.get(c)
    }

    @JvmStatic
    fun m(): CompletableFuture<Any?> {
        return CompletableFuture()
    }
}
