/*
 * One selectable language from LanguageResponse, with its id and name from JSON. isSelected starts
 * from is_selected, but setSelected lets callers mark a different entry after parsing.
 */
package com.jalnoria.eber.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class Language {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("is_selected")
    private boolean isSelected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
