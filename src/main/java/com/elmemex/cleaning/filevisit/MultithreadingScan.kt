/*
 * Walks file trees on a fixed pool of four worker threads. scanFile keeps a shared queue of
 * pending entries, pops them one at a time and hands each to the least-loaded worker as a job: a
 * directory job adds its children back to the queue, and a file job reports the file through the
 * callback. The loop ends when the isStop hook fires, when the coroutine is cancelled, or when the
 * queue is empty, every worker is idle and the submitted and finished job counts match. The other
 * scan functions wrap scanFile, filtering files and collecting them into a list under a lock.
 */
package com.elmemex.cleaning.filevisit

import com.elmemex.cleaning.file.DirNextFileCallback
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.supervisorScope
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

//  多线程扫描
object MultithreadingScan {
    /**
     * Filled once in init; its size fixes how many workers share scan jobs.
     */
    private val threadPool = ArrayList<MyThread>()

    init {
        var i = 0
        // The pre-increment inside the name runs the loop four times, naming workers 1 to 4, and
        // each worker's loop starts before the next worker is built.
        while (i < 4) {
            MyThread("局部扫描线程-${++i}").also {
                threadPool.add(it)
                it.startLoop()
            }
        }
    }

    // 所有线程是否都空闲,是否搜索完
    internal fun allIdle(): Boolean {
        threadPool.forEach {
            if (it.isIdle() == false) return false
        }
        return true
    }

    //  获取负载最轻的线程
    internal fun getOptimalThread(): MyThread {
        // Takes the first worker with the smallest load value; e.g. loads [2, 0, 0, 3] give index
        // 1.
        val load = threadPool.map { it.load() }
        val indexOf = load.minOrNull()?.let {
            load.indexOf(it)
        } ?: return threadPool.first()
        return threadPool[indexOf]
    }

    /**
     * Tasks sent here are not counted by any scan's taskCount or taskFinishCount.
     */
    fun submitTask(runnable: Runnable) {
        getOptimalThread().joinTask(runnable)
    }

    suspend fun scanFile(list: List<FileR>, call: (FileR) -> Unit) {
        scanFile(list, call, null)
    }

    /**
     * 扫描指定file下文件夹所有文件 会筛选掉文件夹
     * @param list 要扫描的文件或文件夹
     * @param call 回调
     * @param isStop 是否停止
     */
    suspend fun scanFile(
        list: List<FileR>,
        call: (FileR) -> Unit,
        isStop: (() -> Boolean)? = null
    ) =
        supervisorScope {
            // taskCount rises after each job is handed to a worker and taskFinishCount in each
            // job's finally, so equal counts mean every submitted job has run.
            val taskCount = AtomicInteger(0)
            val taskFinishCount = AtomicInteger(0)
            // Seeded with the inputs and fed by worker jobs from other threads, so every access is
            // synchronized on it.
            val allFileList = LinkedList(list)
            val resultFileList = ArrayList<FileR>()
            val skipQueued = AtomicBoolean(false)
            // Counts consecutive empty-queue polls of 100 ms each and is reset whenever an entry
            // is popped.
            var delay = 0


            while (true) {
                // 是否被主动关闭
                if ((isStop?.invoke() == true) || !isActive) {
                    break
                }
                val hasData = synchronized(allFileList) { allFileList.isNotEmpty() }
                //当前无数据,全部线程空闲,那么表示数据搜索完成
                if (!hasData && allIdle()) {
                    // 因为并发,还需要判断提交的任务数量和完成的数量一致; the queue is read again
                    // after that, since a job that finished meanwhile may have added entries.
                    if (taskCount.get() == taskFinishCount.get() && synchronized(allFileList) { allFileList.isEmpty() }) break
                }
                val hasData2 = synchronized(allFileList) { allFileList.isNotEmpty() }
                if (hasData2) {
                    // Entries are taken from the front while listings are appended at the end, so
                    // the walk proceeds roughly breadth first.
                    val r = synchronized(allFileList) { allFileList.pop() }
                    // Entries that no longer exist are dropped with no job and are not counted.
                    if (r.exists()) {
                        val job = Runnable {
                            try {
                                // Once skipQueued is set or the scan scope is cancelled, queued
                                // jobs still run but do nothing except count themselves.
                                if (!skipQueued.get() && isActive) {
                                    if (r.isDirectory) {
                                        // A null listing is treated as empty.
                                        val rs = r.listFiles() ?: emptyArray()
                                        synchronized(allFileList) { allFileList.addAll(rs) }
                                    } else if (r.isFile) {
                                        // Runs on a worker thread, so the callback must tolerate
                                        // concurrent calls; the callers in this object lock their
                                        // own lists.
                                        call(r)
                                        synchronized(resultFileList) { resultFileList.add(r) }
                                    }
                                }
                            } finally {
                                // Counted in finally so that a throwing callback still lets the
                                // counts reach equality.
                                taskFinishCount.addAndGet(1)
                            }
                        }
                        getOptimalThread().joinTask(job)
                        taskCount.addAndGet(1)
                    }
                    delay = 0
                } else {
                    ++delay
                    // Polls while the queue is empty but running jobs may still add listings.
                    delay(100)
                }
            }
            //连续等待100次(约10秒)后退出,让还未执行的任务直接跳过
            if (delay >= 100) {
                skipQueued.set(true)
            }
            if (list.size == 1) {
                if (list[0].absolutePath.endsWith("/data/com.tencent.mm/MicroMsg/Download")) {
                }
            }

            // Holds every regular file that was passed to the callback, in the order the workers
            // reached them.
            return@supervisorScope resultFileList
        }

    /**
     * 扫描文件夹中所有文件  这里不会筛选掉文件夹文件
     * @param dirFiles 指定文件夹
     * @param toT 类型转换
     * @param isWith 是否保留
     * @param dirNextFileCallback 扫描下一个文件回调
     */
    suspend fun <T> scanDirsFile(
        dirFiles: List<FileR>,
        toT: (FileR) -> T,
        isWith: (FileR) -> Boolean,
        dirNextFileCallback: DirNextFileCallback<T>? = null
    ): ArrayList<T> = supervisorScope {
        val list = ArrayList<T>()
        MultithreadingScan.scanFile(dirFiles) {
            // Zero-length files are left out even when isWith accepts them; toT and the callback
            // run under the list lock, so results are delivered one at a time.
            if (isWith(it) && it.length() != 0L) {
                synchronized(list) {
                    val t = toT(it)
                    list.add(t)
                    dirNextFileCallback?.onNextFile(t)
                }
            }
        }
        return@supervisorScope list
    }

    /**
     * 扫描文件夹中所有文件  这里不会筛选掉文件夹文件  相当于单个文件夹调用扫描文件夹中多个
     * @param dirFile 指定文件夹
     * @param toT 类型转换
     * @param isWith 是否保留
     * @param dirNextFileCallback 扫描下一个文件回调
     */
    suspend fun <T> scanDirFile(
        dirFile: FileR,
        toT: (FileR) -> T,
        isWith: (FileR) -> Boolean,
        dirNextFileCallback: DirNextFileCallback<T>? = null
    ): ArrayList<T> = supervisorScope {
        return@supervisorScope scanDirsFile(listOf(dirFile), toT, isWith, dirNextFileCallback)
    }

    /**
     * 扫描文件夹中所有文件  这里不会筛选掉文件夹文件
     * @param dirFile 指定文件夹
     * @param isWith 是否保留  怎么判断是否可用
     * @param onNext 扫描下一个文件回调    判断是否继续扫描
     */
    suspend fun scanDirFile2(
        dirFile: FileR,
        isWith: ((FileR) -> Boolean)? = null,
        onNext: ((FileR) -> Boolean)? = null
    ): ArrayList<FileR> =
        supervisorScope { return@supervisorScope scanDirFile3(listOf(dirFile), isWith, onNext) }

    /**
     * 扫描文件夹中所有文件  这里不会筛选掉文件夹文件，相当于多个文件夹整合
     * @param dirFiles 指定文件夹
     * @param isWith 是否保留  怎么判断是否可用
     * @param onNext 扫描下一个文件回调    判断是否继续扫描
     */
    suspend fun scanDirFile3(
        dirFiles: List<FileR>,
        isWith: ((FileR) -> Boolean)? = null,
        onNext: ((FileR) -> Boolean)? = null
    ): ArrayList<FileR> =
        supervisorScope {
            val list = ArrayList<FileR>()
            // Once set, it blocks further collection and also serves as scanFile's isStop.
            val stop = AtomicBoolean(false)
            MultithreadingScan.scanFile(dirFiles, {
                // A null isWith accepts every file, since only an explicit false rejects one;
                // empty files are still skipped.
                if (!stop.get() && (isWith?.invoke(it) != false) && it.length() != 0L) {
                    // onNext runs outside the lock before the file is added, so several workers
                    // can call it at once.
                    val onNextBoolean = onNext?.invoke(it)
                    synchronized(list) { list.add(it) }
                    if (onNextBoolean == false) {
                        // Breaks scanFile's loop and makes pending jobs skip their files. The
                        // current file has already been added.
                        stop.set(true)
                    }
                }
            }, { stop.get() })
            return@supervisorScope list
        }

}
