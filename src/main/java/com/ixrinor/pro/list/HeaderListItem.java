package com.ixrinor.pro.list;

import java.io.Serializable;

/**
 * Date section header of the video and photo lists.
 */
public class HeaderListItem extends ListItem implements Serializable {

    private final String title;

    public HeaderListItem(String title) {
        super(true);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return title != null ? title.hashCode() : 0;
    }

    /** Headers with the same title are the same section (a page may start with the last one shown). */
    @Override
    public boolean equals(Object o) {
        return o instanceof HeaderListItem && String.valueOf(title).equals(String.valueOf(((HeaderListItem) o).title));
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
