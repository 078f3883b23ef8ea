package oracle.oplan.sdk.oplan;

import java.util.logging.Level;
import java.util.logging.Logger;

import model.BaseClass;
import model.common.AbstractBaseTarget;

/**
 * A collection of value-add methods for accessing the target model. This class is in some ways a
 * wrapper around the model class, which doesn't provide a lot of methods.
 *
 */
public class SystemModelUtils {
    static Logger logger = Logger.getLogger(SystemModelUtils.class.getName());

    /**
     * Get the value of a property in a BaseClass object
     *
     * @param b base class
     * @param propName property name
     */
    public static Object getTargetProperty(BaseClass b, String propName) {
        // Logs at INFO on every lookup, including the value found.
        logger.log(Level.INFO,"Base Class: "+b.getClass()+" PropertyName: "+propName+" Value: "+b.getAttributes().get(propName));
        return b.getAttributes().get(propName); 
    }
    
    /**
     * Get the Class object for a system-model type. Multiple different packages are presumed.
     * @param type name of type
     * @return Class object
     */
    public static Class<? extends AbstractBaseTarget> getClassForType(String type) {
        // The packages are searched in order, and the first with a class of that simple name wins.
        // For example, "Host" resolves to model.common.Host.
        String[] packages =
            { "model.common", "model.sample", "model.db_crs", "model.idm", "model.exadata",
                "model.exalogic", "model.exalytics", "model.siebel" };
        for (String pack : packages) {
            try {
                // asSubclass throws ClassCastException, which is not caught, if the class found
                // does not extend AbstractBaseTarget. The search then stops there.
                return Class.forName(pack + "." + type).asSubclass(AbstractBaseTarget.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        // Reached only after no package contains a class of that name.
        throw new OPlanInternalException("Could not find target model class of type " + type);
    }
}
