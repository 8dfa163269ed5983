/*
 * Measures running time in milliseconds, leaving out paused spans. The time comes from the system
 * clock or, when a parent is given, from the parent's last computed elapsed value. A child clock
 * therefore advances only when its parent's update runs.
 */
package unnamed;

import java.util.Random;

/**
 * Mode 0 is reset, 1 running and 2 paused. elapsed changes only in update() and reset().
 */
final class Stopwatch {

    private int elapsed;
    private long accumulated;
    private long pauseStart;
    private long runStart;
    private int mode = 0;
    private Stopwatch parent = null;
    static Random random = new Random();

    Stopwatch(Stopwatch parent) {
        this.parent = parent;
    }

    final int getElapsed() {
        return elapsed;
    }

    static final long currentTime() {
        return System.currentTimeMillis();
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    final void start() {
        // Example: start at 1000, pause at 1500, resume at 2000 (accumulated 500), then update at
        // 2300, giving elapsed 2300 - 1000 - 500 = 800.
        AppTHQswcw.assertTrueWithMessage(mode != 1, "Clock already running");
        long now = readTime();
        switch (mode) {
            case 0:
                runStart = now;
                break;
            case 2:
                accumulated += now - pauseStart;
                break;
        }
        mode = 1;
        update();
    }

    final void pause() {
        AppTHQswcw.assertTrueWithMessage(mode == 1, new StringBuffer().append("Clock is not running; clock mode=").append(mode).toString());
        // elapsed is brought up to date first, so it holds the running total while paused.
        update();
        pauseStart = readTime();
        mode = 2;
    }

    final void reset() {
        elapsed = 0;
        pauseStart = 0L;
        runStart = 0L;
        accumulated = 0L;
        mode = 0;
    }

    final void update() {
        if (mode == 1) {
            elapsed = (int) (readTime() - runStart - accumulated);
        }
    }

    private final long readTime() {
        if (parent == null) {
            return System.currentTimeMillis();
        }
        return parent.elapsed;
    }
}
