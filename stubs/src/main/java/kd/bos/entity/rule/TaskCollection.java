/*
 * Host stand-in: the rules queued by one user action (with the events raised so far in its chain).
 * Each added rule remembers the event being handled when it was added.
 */
package kd.bos.entity.rule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class TaskCollection {
    private final List<RaiseEventSource> raiseEventSources = new ArrayList<>();
    private final Deque<Object[]> tasks = new ArrayDeque<>();
    private RaiseEventSource current;

    public List<RaiseEventSource> getRaiseEventSources() {
        return raiseEventSources;
    }

    public void setCurrent(RaiseEventSource current) {
        this.current = current;
    }

    public void addAll(List<RuleDataEntities> rules) {
        for (RuleDataEntities rule : rules) {
            tasks.add(new Object[]{rule, current});
        }
    }

    /** The next queued rule and its event, or null. */
    public Object[] poll() {
        return tasks.poll();
    }
}
