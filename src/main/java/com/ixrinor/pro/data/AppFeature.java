/*
 * Holds one feature entry: an alias, an on/off flag and an unparsed params string; only the flag
 * changes after creation.
 */
package com.ixrinor.pro.data;

public class AppFeature {
    private String alias;
    private boolean enabled;
    private String params;

    public String getAlias() {
        return alias;
    }

    public boolean enabled() {
        return enabled;
    }

    public String getParams() {
        return params;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
