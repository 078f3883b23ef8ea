package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.automation.jaxb.Operation;

/**
 * Small queries over a list of execution plans.
 */
public final class ExeuctionPlanUtil {

    private ExeuctionPlanUtil() {
    }

    /** The plans whose automation is a switchback, in order; empty for a null list. */
    public static List<ExecutionPlan> switchbacks(List<ExecutionPlan> plans) {
        List<ExecutionPlan> res = new ArrayList<ExecutionPlan>();
        if (plans != null) {
            for (ExecutionPlan plan : plans) {
                if (Operation.SWITCHBACK.equals(plan.getAutomation().getOperation())) {
                    res.add(plan);
                }
            }
        }
        return res;
    }

    /** The first plan of the list, or null when there is none. */
    public static ExecutionPlan first(List<ExecutionPlan> plans) {
        return plans == null || plans.isEmpty() ? null : plans.get(0);
    }
}
