package oracle.opatchauto.core.binary;

/**
 * The home a session patches, with the optional target type that chooses the sub-patches of a
 * system patch (null or empty means all of them).
 */
public class OracleTarget {

    public String ORACLE_HOME;
    private String targetType;

    public OracleTarget(String oracleHome) {
        ORACLE_HOME = oracleHome;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }
}
