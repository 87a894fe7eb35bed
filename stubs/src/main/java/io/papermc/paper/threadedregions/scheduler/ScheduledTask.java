/* Stand-in for Folia's ScheduledTask: a task on one of Folia's schedulers. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
