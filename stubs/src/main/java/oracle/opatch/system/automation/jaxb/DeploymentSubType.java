// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

public enum DeploymentSubType {
    ROLLING_UPGRADE, NON_ROLLING_UPGRADE
}
