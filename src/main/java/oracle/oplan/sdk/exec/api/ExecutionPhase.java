package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.automation.jaxb.Phase;
import oracle.opatch.system.automation.jaxb.ServiceStatus;

/**
 * The steps of one automation phase. The step list is live.
 */
public class ExecutionPhase {

    /** Same names as the automation XML phase types. */
    public enum PhaseType {
        PREREQ, PRE_PATCH, PATCH, POST_PATCH
    }

    private final List<ExecutionStep> executionStep = new ArrayList<ExecutionStep>();
    private PhaseType phaseType;
    private String status;
    private Phase automationPatchingPhase;

    public List<ExecutionStep> getExecutionStep() {
        return executionStep;
    }

    public PhaseType getPhaseType() {
        return phaseType;
    }

    public void setPhaseType(PhaseType phaseType) {
        this.phaseType = phaseType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The automation phase this phase was made from; null for phases read back from a status file. */
    public Phase getAutomationPatchingPhase() {
        return automationPatchingPhase;
    }

    public void setAutomationPatchingPhase(Phase automationPatchingPhase) {
        this.automationPatchingPhase = automationPatchingPhase;
    }

    /** The automation phase's service status; UP when there is no automation phase. */
    public ServiceStatus getServiceStatus() {
        return automationPatchingPhase == null ? ServiceStatus.UP : automationPatchingPhase.getServiceStatus();
    }
}
