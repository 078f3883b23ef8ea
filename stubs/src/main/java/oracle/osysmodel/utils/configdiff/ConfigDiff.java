// Stand-in for the outside configuration comparison (plain, written from its callers).
package oracle.osysmodel.utils.configdiff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.SystemInstance;
import model.common.AbstractBaseTarget;

/**
 * Compares two configurations: a source target equals a destination target when both have the
 * same class and the same attributes (less the ignored ones). The results are read after diff().
 */
public class ConfigDiff {

    private final SystemInstance source;
    private final SystemInstance destination;
    private final Set<String> ignoredAttributes;
    private Map<AbstractBaseTarget, AbstractBaseTarget> equalsMap;
    private List<AbstractBaseTarget> sourceNotFound;
    private List<AbstractBaseTarget> destinationNotFound;

    private ConfigDiff(SystemInstance source, SystemInstance destination, Set<String> ignoredAttributes) {
        this.source = source;
        this.destination = destination;
        this.ignoredAttributes = ignoredAttributes == null ? Set.of() : ignoredAttributes;
    }

    /** ignoredAttributes: attribute names left out of the comparison (null for none). */
    public static ConfigDiff getInstance(SystemInstance source, SystemInstance destination,
                                         Set<String> ignoredAttributes) {
        return new ConfigDiff(source, destination, ignoredAttributes);
    }

    public void diff() throws ConfigDiffException {
        if (source == null || destination == null) {
            throw new ConfigDiffException("Two configurations are needed for a comparison");
        }
        equalsMap = new LinkedHashMap<>();
        sourceNotFound = new ArrayList<>();
        destinationNotFound = new ArrayList<>(destination.getTargets());
        for (AbstractBaseTarget s : source.getTargets()) {
            AbstractBaseTarget match = null;
            for (AbstractBaseTarget d : destinationNotFound) {
                if (s.getClass() == d.getClass() && compared(s).equals(compared(d))) {
                    match = d;
                    break;
                }
            }
            if (match == null) {
                sourceNotFound.add(s);
            } else {
                destinationNotFound.remove(match);
                equalsMap.put(s, match);
            }
        }
    }

    private Map<String, String> compared(AbstractBaseTarget t) {
        Map<String, String> attrs = new LinkedHashMap<>(t.getAttributes());
        attrs.keySet().removeAll(ignoredAttributes);
        return attrs;
    }

    public boolean isDifferent() {
        return !sourceNotFound.isEmpty() || !destinationNotFound.isEmpty();
    }

    /** Each source target mapped to its equal destination target. */
    public Map<AbstractBaseTarget, AbstractBaseTarget> getEqualsMap() {
        return equalsMap;
    }

    public List<AbstractBaseTarget> getSourceEntitiesNotFoundInDestination() {
        return sourceNotFound;
    }

    public List<AbstractBaseTarget> getDestinationEntitiesNotFoundInSource() {
        return destinationNotFound;
    }
}
