/*
 * Runs tasks on a fixed thread pool, with a dedicated looper thread pacing how they are handed
 * over. execute wraps a bean in a runnable, queues it and posts a message. Each message makes the
 * looper poll one runnable, oldest or newest, give it to the pool and then take a semaphore
 * permit, which a finished task gives back. The listener runs on the pool thread when a task
 * completes, and completed beans are remembered through weak references.
 */
package com.talbevel.contacts.emoji;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class TaskQueue<TaskBean> {
    private ExecutorService executor;
    private LinkedList<Runnable> pendingTasks;
    private Handler handler;
    TaskQueue.TaskCallback<TaskBean> listener;
    /**
     * Holds one permit per concurrent slot; the looper thread takes one after each hand-off, and
     * each finished task returns one.
     */
    private Semaphore slots;
    /**
     * The worker releases it once after creating the handler, so the first enqueue can wait for
     * that handler.
     */
    private Semaphore handlerReady = new Semaphore(0);
    boolean fifo = true;
    LinkedList<WeakReference<TaskBean>> completedRefs = new LinkedList();
    private Thread workerThread;

    public TaskQueue(int maxConcurrent) {
        this.initialize(maxConcurrent);
    }

    /**
     * startWorker runs first, while the executor and slots are assigned after it. They are used
     * only in handleMessage, which runs once a task has been enqueued.
     */
    private void initialize(int maxConcurrent) {
        this.startWorker();
        this.executor = Executors.newFixedThreadPool(maxConcurrent);
        this.pendingTasks = new LinkedList();
        this.slots = new Semaphore(maxConcurrent);
    }

    /**
     * Synchronized, so only one caller at a time can wait for the handler. handleMessage ignores
     * the message code and polls one task per message.
     */
    private synchronized void enqueue(Runnable runnable) {
        synchronized(this.pendingTasks) {
            this.pendingTasks.add(runnable);
        }

        try {
            // wait until the worker thread has created its handler
            if(this.handler == null) {
                this.handlerReady.acquire();
            }
        } catch (InterruptedException ignored) {
            ;
        }

        this.handler.sendEmptyMessage(272);
    }

    /**
     * Completed tasks are kept as weak references only when there is a listener; references already
     * cleared are dropped. The slot is released either way.
     */
    private Runnable createTask(final TaskBean task) {
        // onComplete runs on the pool thread before the slot is released.
        return new Runnable() {
            @Override
            public void run() {
                if(TaskQueue.this.listener != null) {
                    TaskQueue.this.listener.onComplete(task);
                    synchronized(TaskQueue.this.completedRefs) {
                        Iterator<WeakReference<TaskBean>> refs = TaskQueue.this.completedRefs.iterator();
                        while(refs.hasNext()) {
                            if(refs.next().get() == null) {
                                refs.remove();
                            }
                        }
                        TaskQueue.this.completedRefs.add(new WeakReference(task));
                    }
                }

                TaskQueue.this.releaseSlot();
            }
        };
    }

    private void startWorker() {
        this.workerThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                TaskQueue.this.handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Each message hands one task to the pool and then blocks this thread
                        // until a permit is free, so hand-offs keep pace with completions.
                        Runnable runner = TaskQueue.this.pollTask();
                        if(runner != null) {
                            TaskQueue.this.executor.execute(runner);
                        }

                        try {
                            TaskQueue.this.slots.acquire();
                        } catch (InterruptedException ignored) {
                            ;
                        }

                    }
                };
                TaskQueue.this.handlerReady.release();
                Looper.loop();
            }
        };
        this.workerThread.start();
    }

    /**
     * Removing from an empty list throws; the exception is caught and null is returned. With fifo
     * true the oldest task is taken, with false the newest.
     */
    private Runnable pollTask() {
        synchronized(this.pendingTasks) {
            Runnable runnable = null;

            try {
                if(this.fifo) {
                    runnable = this.pendingTasks.removeFirst();
                } else {
                    runnable = this.pendingTasks.removeLast();
                }
            } catch (Exception ignored) {
                ;
            }

            return runnable;
        }
    }

    protected void releaseSlot() {
        this.slots.release();
    }

    public void setListener(TaskQueue.TaskCallback<TaskBean> listener) {
        this.listener = listener;
    }

    /**
     * Tasks reach the pool in the order pollTask chooses, which is not always the order of the
     * calls.
     */
    public void execute(TaskBean task) {
        this.enqueue(this.createTask(task));
    }

    public void setFifo(boolean fifo) {
        this.fifo = fifo;
    }

    public interface TaskCallback<TaskBean> {
        void onComplete(TaskBean task);
    }
}
