// Stand-in for the outside system-model base class (plain, written from its callers).
package model;

import java.util.LinkedHashMap;

/** A model object: a named set of text attributes, kept in insertion order. */
public abstract class BaseClass {

    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();

    /** The live attribute map. */
    public LinkedHashMap<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }
}
