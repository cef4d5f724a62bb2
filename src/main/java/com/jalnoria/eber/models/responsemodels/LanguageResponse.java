/*
 * Adds the list of Language entries to the common fields; the list is null if its key is missing.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.jalnoria.eber.models.datamodels.Language;

import java.util.List;

public class LanguageResponse extends IsSuccessResponse {

    @SerializedName("languages")
    private List<Language> languages;

    public List<Language> getLanguages() {
        return languages;
    }
}
