// Stand-in for the outside "unsupported platform" validation cause (plain, written from its callers).
package oracle.osysmodel.validation.causes;

import oracle.osysmodel.validation.Cause;

public class WrongPlatform extends Cause {
    public WrongPlatform(String message) {
        super(message);
    }
}
