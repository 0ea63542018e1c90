/*
 * A single cancel action returned by the scheduling helpers, hiding which scheduler created the
 * task.
 */
package draratec.logiccraft.util;

@FunctionalInterface
public interface ScheduledTask {
    void cancel();
}
