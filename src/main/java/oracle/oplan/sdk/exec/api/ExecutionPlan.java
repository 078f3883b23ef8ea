package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.automation.jaxb.Automation;

/**
 * The steps that carry out one automation on a configuration, phase by phase. The lists are live.
 */
public class ExecutionPlan {

    private Automation automation;
    private final List<ExecutionPhase> executionPhase = new ArrayList<ExecutionPhase>();
    private final List<Target> applyTarget = new ArrayList<Target>();
    private String status;

    public Automation getAutomation() {
        return automation;
    }

    public void setAutomation(Automation automation) {
        this.automation = automation;
    }

    public List<ExecutionPhase> getExecutionPhase() {
        return executionPhase;
    }

    /** The patched homes (their names). */
    public List<Target> getApplyTarget() {
        return applyTarget;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
