/*
 * A reply type with no members beyond those IsSuccessResponse gives it.
 */
package com.jalnoria.eber.models.responsemodels;

public class VerificationResponse extends IsSuccessResponse {
}
