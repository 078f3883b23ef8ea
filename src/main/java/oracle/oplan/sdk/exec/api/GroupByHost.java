package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.common.Host;

/**
 * The steps of one phase grouped by host, in the order each host first appears. Only hosts
 * named in the filter are kept (a null filter keeps every step).
 */
public class GroupByHost {

    private final Map<String, HostGroup> groups = new LinkedHashMap<String, HostGroup>();
    private boolean filtered;

    public static GroupByHost getInstance(ExecutionPhase phase, Set<String> filterHosts) {
        GroupByHost gbh = new GroupByHost();
        for (ExecutionStep step : phase.getExecutionStep()) {
            Host host = step.getHost();
            String name = host == null ? null : host.getHostName();
            if (filterHosts != null && (name == null || !filterHosts.contains(name))) {
                gbh.filtered = true;
                continue;
            }
            HostGroup group = gbh.groups.get(name);
            if (group == null) {
                group = new HostGroup(host);
                gbh.groups.put(name, group);
            }
            group.steps.add(step);
        }
        return gbh;
    }

    public Collection<HostGroup> getHostGrouping() {
        return groups.values();
    }

    /**
     * True when the steps span several hosts, or when the filter left some out (the phase's
     * plain step list would then show steps of other hosts).
     */
    public boolean isWorthGrouping() {
        return groups.size() > 1 || filtered;
    }

    public static class HostGroup {
        private final Host host;
        private final List<ExecutionStep> steps = new ArrayList<ExecutionStep>();

        HostGroup(Host host) {
            this.host = host;
        }

        public Host getHost() {
            return host;
        }

        public List<ExecutionStep> getExecSteps() {
            return steps;
        }
    }
}
