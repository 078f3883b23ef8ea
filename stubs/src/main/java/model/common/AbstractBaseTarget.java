// Stand-in for the outside system-model target base class (plain, written from its callers).
package model.common;

import model.BaseClass;

/** A configuration target; its name and version are the attributes "name" and "version". */
public abstract class AbstractBaseTarget extends BaseClass {

    public String getName() {
        return getAttribute("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public String getVersion() {
        return getAttribute("version");
    }

    public void setVersion(String version) {
        setAttribute("version", version);
    }

    public String getDisplayName() {
        return getName();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getAttributes();
    }
}
