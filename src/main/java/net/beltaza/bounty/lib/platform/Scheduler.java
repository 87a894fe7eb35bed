/*
 * Runs tasks on whichever scheduler the server has: on Folia the global region, entity and async
 * schedulers, elsewhere the BukkitScheduler. Either way a task asked for after the plugin was
 * disabled is refused by the server with an exception, which callers that may run during
 * shutdown catch or avoid.
 */
package net.beltaza.bounty.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Schedules tasks on Folia's schedulers or on Bukkit's, whichever the server has. */
public final class Scheduler {
    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    /** A scheduled repeating task. */
    public interface Task {
        void cancel();
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task after delayTicks, then every periodTicks, on the server's (global) thread. */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, scheduled -> task.run(), delayTicks, periodTicks)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    /** Runs the task on the thread that owns the entity: its region on Folia, the next tick elsewhere. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            entity.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs the task off the server thread. */
    public static void async(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    private Scheduler() {
    }
}
