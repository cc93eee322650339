package app.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.device.ThreadBound;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's scheduler of delayed runnables on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    @Test
    public void delayedTasksRunInDueOrderOnlyWhileStarted() {
        TaskScheduler scheduler = new TaskScheduler(new ThreadBound());
        List<String> ran = new ArrayList<>();
        scheduler.started = true;
        scheduler.postDelayed(() -> ran.add("late"), 3000);
        scheduler.postDelayed(() -> ran.add("early"), 1000);
        scheduler.postDelayed(() -> ran.add("middle"), 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of("early"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("early", "middle", "late"), ran);
        assertEquals(0, scheduler.timeByTask.size());

        // Before start a task is only recorded; it is not posted.
        scheduler.started = false;
        scheduler.postDelayed(() -> ran.add("held"), 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, ran.size());
        assertEquals(1, scheduler.timeByTask.size());
    }
}
