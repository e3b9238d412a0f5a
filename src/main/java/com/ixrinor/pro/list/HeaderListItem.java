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
}
