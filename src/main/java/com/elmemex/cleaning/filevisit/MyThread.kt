package com.elmemex.cleaning.filevisit

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * A worker thread that runs the tasks joined to it, one after another, for as long as it lives.
 */
internal class MyThread(name: String) : Thread(name) {
    private val tasks = LinkedBlockingQueue<Runnable>()
    /** Tasks joined and not yet finished. */
    private val pending = AtomicInteger(0)

    init {
        isDaemon = true
    }

    fun startLoop() = start()

    override fun run() {
        while (true) {
            val task = tasks.take()
            try {
                task.run()
            } catch (e: Exception) {
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    fun isIdle() = pending.get() == 0

    fun load() = pending.get()

    fun joinTask(r: Runnable) {
        pending.incrementAndGet()
        tasks.put(r)
    }
}
