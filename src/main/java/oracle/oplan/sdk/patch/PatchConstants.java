/*
 * Holds shared string constants. Most are upper-case labels, while BUNDLE_XML, AUTOMATION_XML and
 * RESOURCE_BUNDLE hold lower-case text such as file names.
 */
package oracle.oplan.sdk.patch;

public class PatchConstants {

    public static final String PATCHESMAP = "PATCHES";
    public static final String TOPDIRNAME = "TOP_DIR_NAME";
    public static final String COMPOSITE = "COMPOSITE_XML";
    public static final String BUNDLE = "BUNDLE_XML";
    public static final String PATCHMD = "PATCHMD_XML";
    public static final String AUTOS = "AUTOMATION_XMLS";
    public static final String MESSAGE = "MESSAGE_PROPERTIES";
    public static final String ACTION = "ACTION_XMLS";
    public static final String INVENTORY = "INVENTORY_XMLS";
    /**
     * Distinct from BUNDLE above: that one holds the label "BUNDLE_XML", while this one holds the
     * file name itself.
     */
    public static final String BUNDLE_XML = "bundle.xml";
    public static final String APPLYAUTO = "APPLY_AUTOMATION_XMLS";
    public static final String ROLLBACKAUTO = "ROLLBACK_AUTOMATION_XMLS";
    public static final String PATCH_INVENTORY = "PATCH_INVENTORY";
    public static final String AUTOMATION_XML = "automation";
    public static final String RESOURCE_BUNDLE = "messages.properties";

}
