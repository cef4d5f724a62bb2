/*
 * Adds no fields; carries only the success, message and error_code it inherits.
 */
package com.jalnoria.eber.models.responsemodels;

public class GenerateFirebaseTokenResponse extends IsSuccessResponse {
}
