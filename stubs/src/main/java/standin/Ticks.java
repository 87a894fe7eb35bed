/* Stand-in for CraftBukkit's scheduler: tasks on the server tick, and async tasks on daemon threads. */
package standin;

import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

final class Ticks implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>(); // guarded by this; any thread may schedule
    private final ExecutorService async = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "stand-in async");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private int ids;

    Ticks(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable work;
        final long period; // below 1: runs once
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable work, long next, long period) {
            this.plugin = plugin;
            this.work = work;
            this.next = next;
            this.period = period;
            synchronized (Ticks.this) { id = ++ids; }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Ticks.this) { tasks.remove(this); }
        }

        void run() {
            try {
                work.run();
            } catch (Throwable failure) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for "
                        + plugin.getDescription().getFullName() + " generated an exception", failure);
            }
        }
    }

    // Bukkit refuses tasks from a plugin that is not enabled.
    private synchronized BukkitTask add(Plugin plugin, Runnable work, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, work, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, -1); }

    // As Bukkit: a period of 0 means every tick, a negative one runs once.
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period == 0 ? 1 : period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work) {
        // Kept with the others but never due, so that disabling the plugin cancels it too.
        Task task = (Task) add(plugin, work, Long.MAX_VALUE / 2, -1);
        async.execute(() -> {
            if (!task.cancelled) task.run();
            synchronized (this) { tasks.remove(task); }
        });
        return task;
    }

    // One tick: the due tasks in the order they were scheduled, then the potion effects.
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task task : tasks) {
                if (task.next <= tick) due.add(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            task.run();
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.next = tick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        server.players().forEach(StandInPlayer::tickEffects);
    }

    void cancelTasks(Plugin plugin) {
        List<Task> all;
        synchronized (this) { all = new ArrayList<>(tasks); }
        all.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
