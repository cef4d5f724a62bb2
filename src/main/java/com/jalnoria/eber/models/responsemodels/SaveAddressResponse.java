/*
 * Adds the saved home and work details, as a UserAddress, to the common success, message and
 * error_code.
 */
package com.jalnoria.eber.models.responsemodels;

import com.google.gson.annotations.SerializedName;
import com.jalnoria.eber.models.datamodels.UserAddress;

public class SaveAddressResponse extends IsSuccessResponse {

    @SerializedName("user_address")
    private UserAddress userAddress;

    public UserAddress getUserAddress() {
        return userAddress;
    }
}
