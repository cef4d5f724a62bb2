/*
 * Can carry one Provider under provider and a list under providers, besides the common fields.
 * Whichever key the reply lacks stays null.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.jalnoria.eber.models.datamodels.Provider;

import java.util.List;

public class ProviderDetailResponse extends IsSuccessResponse {

    @SerializedName("provider")
    private Provider provider;

    @SerializedName("providers")
    private List<Provider> providers;

    public Provider getProvider() {
        return provider;
    }

    public List<Provider> getProviders() {
        return providers;
    }
}
