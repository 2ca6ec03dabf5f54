/*
 * Runs Runnables on reusable Worker threads that share the pool's tasks queue and idle workers
 * list, both guarded by the pool's monitor. A worker waits on its own monitor for up to 30 seconds
 * for a task to be set. If none arrives, it calls takeTaskOrRetire, which gives it the oldest
 * queued task or, when the queue is empty, removes the worker so it exits. After each task,
 * releaseWorker puts the worker back on the idle list and hands the oldest queued task to the
 * first idle worker. If three workers are already idle, the finished worker exits instead, and
 * decrementThreadCount lowers threadCount.
 */
package com.renlarel.face_sdk;

import java.util.ArrayList;

public class WorkerThreadPool {
    public int priority;
    public final ArrayList<Runnable> tasks;
    public int threadCount;
    public final ArrayList<Worker> workers;
    public int poolSize;

    public WorkerThreadPool(int corePoolSize, int maximumPoolSize, int keepAliveTime, int priority) {
        this.priority = priority;
        this.workers = new ArrayList<>();
        this.tasks = new ArrayList<>();
    }

    public class Worker extends Thread {
        public static final int DEFAULT_ID = 0;
        public Runnable task;

        public Worker() {
        }

        @Override // java.lang.Runnable
        public void run() {
            while (true) {
                // Only the worker's own lock is held while waiting, never the pool's;
                // releaseWorker takes the pool lock and then the worker lock, so the two locks are
                // never taken in the opposite order.
                synchronized (this) {
                    if (this.task == null) {
                        try {
                            wait(30000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The task is still null here after a timeout or a wakeup without notify.
                if (this.task == null) {
                    if (WorkerThreadPool.takeTaskOrRetire(WorkerThreadPool.this, this)) {
                        break;
                    } else if (this.task == null) {
                        continue;
                    }
                }
                try {
                    this.task.run();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                } finally {
                    this.task = null;
                    if (WorkerThreadPool.releaseWorker(WorkerThreadPool.this, this)) {
                        break;
                    }
                }
            }
            WorkerThreadPool.decrementThreadCount(WorkerThreadPool.this);
        }
    }

    public static boolean releaseWorker(WorkerThreadPool pool, Worker worker) {
        synchronized (pool) {
            pool.workers.remove(worker);
            // At most three idle workers are kept; any further worker exits
            if (pool.workers.size() < 3) {
                pool.workers.add(worker);
                synchronized (pool) {
                    // The worker just re-added may itself be picked: with no other idle worker and
                    // one queued task, it gets that task, skips the wait on its next loop and runs
                    // it.
                    if (pool.workers.size() > 0 && pool.tasks.size() > 0) {
                        Worker nextWorker = pool.workers.get(0);
                        pool.workers.remove(nextWorker);
                        Runnable task = pool.tasks.get(0);
                        pool.tasks.remove(task);
                        int defaultId = Worker.DEFAULT_ID;
                        synchronized (nextWorker) {
                            nextWorker.task = task;
                            nextWorker.notify();
                        }
                    }
                }
                return false;
            }
            return true;
        }
    }

    public static boolean takeTaskOrRetire(WorkerThreadPool pool, Worker worker) {
        synchronized (pool) {
            // Returns false, keeping the worker alive, when the idle list is empty or when
            // releaseWorker has already set a task.
            if (worker.task == null && pool.workers.size() > 0) {
                if (pool.tasks.size() == 0) {
                    pool.workers.remove(worker);
                    return true;
                }
                Runnable task = pool.tasks.get(0);
                pool.tasks.remove(task);
                pool.workers.remove(worker);
                worker.task = task;
            }
            return false;
        }
    }

    public static int decrementThreadCount(WorkerThreadPool pool) {
        synchronized (pool) {
            return --pool.threadCount;
        }
    }
}
