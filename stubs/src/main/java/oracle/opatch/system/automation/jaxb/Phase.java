// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

public class Phase {
    private PhaseType phaseType;
    private ServiceStatus serviceStatus = ServiceStatus.UP;
    private Readme readme;
    private final List<Step> step = new ArrayList<Step>();

    public PhaseType getPhaseType() { return phaseType; }
    public void setPhaseType(PhaseType phaseType) { this.phaseType = phaseType; }
    /** Never null; UP unless the XML says otherwise. */
    public ServiceStatus getServiceStatus() { return serviceStatus; }
    public void setServiceStatus(ServiceStatus serviceStatus) { this.serviceStatus = serviceStatus == null ? ServiceStatus.UP : serviceStatus; }
    public Readme getReadme() { return readme; }
    public void setReadme(Readme readme) { this.readme = readme; }
    /** Live list. */
    public List<Step> getStep() { return step; }
}
