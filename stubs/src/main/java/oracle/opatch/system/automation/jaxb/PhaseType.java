// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

public enum PhaseType {
    PREREQ, PRE_PATCH, PATCH, POST_PATCH
}
