// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Server time: 20 ticks a second, advanced only by tick(). Each tick runs the tasks that are due,
 * in the order they were scheduled; async tasks run on the next tick too, so a run is repeatable.
 */
public class BukkitScheduler {

    private long currentTick;
    private long nextId;
    private final List<Task> tasks = new ArrayList<>();

    private final class Task implements BukkitTask {
        private final long id = nextId++;
        private final Runnable body;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(Runnable body, long delay, long period) {
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private BukkitTask schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable body) {
        return schedule(body, 1, -1);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        return schedule(body, 1, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable body, long delay) {
        return schedule(body, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable body, long delay, long period) {
        return schedule(body, delay, Math.max(1, period));
    }

    /** Advances time by one tick and runs every task that is due by then. */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> t.due <= currentTick)
                .sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.id)).toList();
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.due = currentTick + task.period;
            } else {
                task.cancel();
            }
            task.body.run();
        }
    }

    /** Cancels every task, as when the plugins are disabled. */
    public void cancelAll() {
        new ArrayList<>(tasks).forEach(Task::cancel);
    }
}
