/*
 * Runs queued Runnables on one thread in expiration order, using a priority queue of timers and
 * this object's monitor as the only lock. post adds a timer and wakes the loop, runOnce runs every
 * due timer and then sleeps until the next expiration or a notify, and runInBackground starts a
 * thread that repeats runOnce until exit is seen. exit and exitWhenDone only set flags and wake
 * the loop, so the thread itself ends the loop.
 */
package io.norvimex.outbox;

import java.util.PriorityQueue;

public class EventLoop {

    /**
     * Ordered by compareTo, so peek gives the earliest expiration; accessed only while holding
     * this object's monitor.
     */
    protected final PriorityQueue<Timer> timers = new PriorityQueue<Timer>();

    protected volatile boolean exit = false;
    protected volatile boolean exitWhenDone = false;

    protected Thread thread = null;

    public void exit() {
        exit = true;

        // Wakes a thread blocked in runOnce's wait so that the loop reaches exited() without
        // waiting for the next timer.
        synchronized(this) {
            notify();
        }
    }

    public void exitWhenDone() {
        exitWhenDone = true;

        synchronized(this) {
            notify();
        }
    }

    public void join() {
        final Thread thread = this.thread; // null once the loop has ended
        // Returns at once when no loop thread exists; an interrupt only makes it retry the join.
        while (thread != null) {
            try {
                thread.join();
                return;
            } catch (InterruptedException e) { }
        }
    }

    protected static final class Timer implements Comparable<Timer> {
        /**
         * Tie-breaker for timers with the same expiration, so that they run in the order they were
         * posted.
         */
        public final long sub;
        public final long expiration;
        public final Runnable runnable;

        public Timer(long sub, long expiration, Runnable runnable) {
            this.sub = sub;
            this.expiration = expiration;
            this.runnable = runnable;
        }

        @Override
        public boolean equals(Object other) {
            // Never actually call this one. Use the compareTo method instead.
            return false;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public int compareTo(Timer other) {
            // Example: two timers at expiration 1000 with sub 0 and 1 compare as -1, so the sub 0
            // timer is polled first.
            if (expiration == other.expiration) {
                return (sub > other.sub  ?  1  :  (sub < other.sub  ?  -1  :  0));
            } else {
                return (expiration > other.expiration  ?  1  :  (expiration < other.expiration  ?  -1  :  0));
            }
        }
    }

    public synchronized void runInBackground() {
        exit = false; // takes back an exit that the running thread has not acted on yet
        if (thread == null) {
            thread = new Thread(new Runnable() {
                public void run() {
                    while (!exited() && runOnce()) { }
                }
            }, "Thread-EventLoop");
            thread.start();
        }
    }

    // The thread ends here, under the lock, so that runInBackground either keeps it or starts another.
    protected synchronized boolean exited() {
        if (exit) {
            thread = null;
        }
        return exit;
    }

    public boolean runOnce() {
        while (true) {
            Timer timer = null;
            // A timer is taken off under the lock but run outside it, so other threads can post
            // while it runs.
            synchronized(this) {
                timer = timers.peek();
                if (timer != null && timer.expiration <= System.currentTimeMillis()) {
                    timers.poll();
                } else {
                    timer = null;
                }
            }

            if (timer != null) {
                timer.runnable.run();
            } else {
                break;
            }
        }

        synchronized(this) {
            try {
                // With nothing queued, wait(0) blocks until a notify; exitWhenDone only ends the
                // loop once the queue is empty.
                if (timers.size() == 0) {
                    if (exitWhenDone) {
                        return false;
                    }

                    wait(0);
                } else {
                    // Example: next expiration 1500 and now 1200 gives a 300 ms wait; a value of
                    // zero or less skips waiting so that the due timer runs on the next pass.
                    long timeout = timers.peek().expiration - System.currentTimeMillis();
                    if (0 < timeout) {
                        wait(timeout);
                    }
                }
            } catch (InterruptedException e) { }
        }

        return true;
    }

    public void post(Runnable runnable) {
        post(0, runnable);
    }

    long sub = 0;
    long last = 0;
    public synchronized void post(long timeout, Runnable runnable) {
        long expiration = System.currentTimeMillis() + timeout;
        // Example: two posts that land on the same expiration 5000 get sub 0 and 1; any other
        // expiration resets sub to 0.
        if (last == expiration) {
            sub++;
        } else {
            sub = 0;
        }

        last = expiration;

        timers.add(new Timer(sub, expiration, runnable));

        // Wakes the loop so that it recomputes its wait for a timer that may now be earlier.
        notify();
    }

    // Runs directly when already on the loop thread, otherwise queues the runnable.
    public void runOrPost(Runnable runnable) {
        if (Thread.currentThread().equals(thread)) {
            runnable.run();
        } else {
            post(0, runnable);
        }
    }
}
