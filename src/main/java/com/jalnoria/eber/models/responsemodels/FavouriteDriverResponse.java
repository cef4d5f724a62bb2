/*
 * Adds no fields; carries only IsSuccessResponse's success, message and error_code.
 */
package com.jalnoria.eber.models.responsemodels;

public class FavouriteDriverResponse extends IsSuccessResponse {
}
