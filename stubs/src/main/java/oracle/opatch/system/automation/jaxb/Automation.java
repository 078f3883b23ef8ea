// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

/** Root of an automation XML: what it patches, how, and its phases in order. */
public class Automation {
    private String version;
    private DeploymentType deploymentType;
    private DeploymentSubType deploymentSubType;
    private Operation operation;
    private Strategy strategy;
    private String bundleFile;
    private final List<Phase> phase = new ArrayList<Phase>();

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public DeploymentType getDeploymentType() { return deploymentType; }
    public void setDeploymentType(DeploymentType deploymentType) { this.deploymentType = deploymentType; }
    /** May be null: such an automation fits any subtype. */
    public DeploymentSubType getDeploymentSubType() { return deploymentSubType; }
    public void setDeploymentSubType(DeploymentSubType deploymentSubType) { this.deploymentSubType = deploymentSubType; }
    public Operation getOperation() { return operation; }
    public void setOperation(Operation operation) { this.operation = operation; }
    public Strategy getStrategy() { return strategy; }
    public void setStrategy(Strategy strategy) { this.strategy = strategy; }
    /** Message properties file, relative to the automation XML's URL. */
    public String getBundleFile() { return bundleFile; }
    public void setBundleFile(String bundleFile) { this.bundleFile = bundleFile; }
    /** Live list. */
    public List<Phase> getPhase() { return phase; }
}
