/*
 * Declares no members of its own; everything it has comes from IsSuccessResponse.
 */
package com.jalnoria.eber.models.responsemodels;

public class UserDataResponse extends IsSuccessResponse {
}
