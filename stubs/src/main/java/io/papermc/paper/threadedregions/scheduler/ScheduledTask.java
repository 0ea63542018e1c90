// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
