/*
 * Adds nothing to IsSuccessResponse; only its type tells it apart from the other reply types here.
 */
package com.jalnoria.eber.models.responsemodels;

public class WalletHistoryResponse extends IsSuccessResponse {
}
