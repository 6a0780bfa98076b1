/*
 * Checks that the periodic runner runs its task on the main looper every 500 ms after start,
 * ignores a repeated start, and stops on stop, including a stop called from inside the task.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodicRunnerTest {

    @Test
    public void runsEveryIntervalAfterStartAndNotAfterStop() {
        final int[] runs = {0};
        PeriodicRunner runner = new PeriodicRunner(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        runner.start();
        runner.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, runs[0]);
        // 1500 ms in all give exactly three runs, at 500, 1000 and 1500 ms, so the repeated start
        // added no second schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals(3, runs[0]);
        runner.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs[0]);
    }

    @Test
    public void stopFromInsideTheTaskEndsTheRuns() {
        final int[] runs = {0};
        final PeriodicRunner[] runner = new PeriodicRunner[1];
        runner[0] = new PeriodicRunner(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
                runner[0].stop();
            }
        });
        runner[0].start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The single run shows that nothing is rescheduled once stop is called during a run.
        assertEquals(1, runs[0]);
    }
}
