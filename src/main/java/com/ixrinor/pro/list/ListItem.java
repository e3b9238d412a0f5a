/*
 * Serializable base for list rows: holds a header flag fixed at construction and requires an
 * integer id.
 */
package com.ixrinor.pro.list;

import java.io.Serializable;

public abstract class ListItem implements Serializable {

    private boolean isHeader;

    public ListItem(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public abstract int getId();
    public boolean isHeader() {
        return isHeader;
    }
}
