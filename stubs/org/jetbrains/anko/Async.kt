/*
 * Stand-in for Anko's doAsync (org.jetbrains.anko:anko-commons is not served here): runs the block,
 * with its receiver, on a background thread.
 */
package org.jetbrains.anko

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor: ExecutorService = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: T.() -> Unit): Future<*> {
    return executor.submit {
        try {
            task()
        } catch (e: Throwable) {
            Log.e("doAsync", "Background task failed", e)
        }
    }
}
