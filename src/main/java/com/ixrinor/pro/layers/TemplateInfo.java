package com.ixrinor.pro.layers;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Serializable holder for the route-to and route-via templates and a raw title. The setters
 * replace values in place, so shared instances change for every holder.
 */
public class TemplateInfo implements Serializable {

    @NotNull
    private String mRouteToTemplate;

    @NotNull
    private String mRouteViaTemplate;

    @NotNull
    private String mRawTitle;

    public TemplateInfo(@NotNull String mRouteToTemplate, @NotNull String mRouteViaTemplate, String rawTitle) {
        this.mRouteToTemplate = mRouteToTemplate;
        this.mRouteViaTemplate = mRouteViaTemplate;
        this.mRawTitle = rawTitle;
    }

    @NotNull
    public String getRouteToTemplate() {
        return mRouteToTemplate;
    }

    @NotNull
    public String getRouteViaTemplate() {
        return mRouteViaTemplate;
    }

    @NotNull
    public String getRawTitle() {
        return mRawTitle;
    }

    public void setRawTitle(@NotNull String mRawTitle) {
        this.mRawTitle = mRawTitle;
    }

    public void setRouteToTemplate(@NotNull String mRouteToTemplate) {
        this.mRouteToTemplate = mRouteToTemplate;
    }

    public void setRouteViaTemplate(@NotNull String mRouteViaTemplate) {
        this.mRouteViaTemplate = mRouteViaTemplate;
    }
}
