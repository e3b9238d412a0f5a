package com.ixrinor.pro.list;

import com.ixrinor.pro.data.Photo;

import java.io.Serializable;

public class PhotoListItem extends ListItem implements Serializable {

    private Photo photo;

    public PhotoListItem(Photo photo) {
        super(false);
        this.photo = photo;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void removePhoto() {
        photo = null;
    }

    public int getId() {
        return photo != null ? photo.getId() : 0;
    }
}
