// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

public enum DeploymentType {
    IN_PLACE, OUT_OF_PLACE
}
