package oracle.oplan.sdk.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.SystemInstance;
import model.common.Host;

import oracle.oplan.sdk.ExecutionMode;
import oracle.osysmodel.validation.Cause;
import oracle.osysmodel.validation.ValidPlatforms;
import oracle.osysmodel.validation.ValidationResult;
import oracle.osysmodel.validation.causes.WrongPlatform;

/**
 * Checks that every host of a configuration runs on a supported platform.
 */
public class IsConfigSupported {

    /** Platform ids: 226 Linux x86-64, 541 Linux ARM 64. */
    private static final List<String> PLATFORMS = List.of("226", "541");

    private static final Pattern WRONG_PLATFORM = Pattern.compile("Host (.*) has unsupported platform (.*)");

    private final SystemInstance config;
    private final List<Cause> causes = new ArrayList<Cause>();

    public IsConfigSupported(SystemInstance config, ExecutionMode exeMode) {
        this.config = config;
    }

    /** Passes when every host's platform is supported; each other host gives a WrongPlatform cause. */
    public ValidationResult invoke() {
        causes.clear();
        for (Host h : config.getTargets(Host.class)) {
            if (!PLATFORMS.contains(h.getPlatformId())) {
                causes.add(new WrongPlatform("Host " + h.getHostName() + " has unsupported platform " + h.getPlatformId()));
            }
        }
        return new ValidationResult(causes.isEmpty());
    }

    /** The causes of the last invoke() (live list). */
    public List<Cause> getAllFailureCauses() {
        return causes;
    }

    /** The user text for a WrongPlatform cause message; other text is returned as it is. */
    public String parseWrongPlatformMessage(String message) {
        Matcher m = message == null ? null : WRONG_PLATFORM.matcher(message);
        if (m == null || !m.matches()) {
            return message;
        }
        String id = m.group(2);
        String desc = id.matches("\\d{1,9}") ? ValidPlatforms.getDescription(Integer.valueOf(id)) : "unknown platform";
        return "The platform of host " + m.group(1) + " is not supported: [" + id + "] " + desc + ".";
    }

    /** The supported platform ids. */
    public List<String> getPlatforms() {
        return PLATFORMS;
    }
}
