/*
 * Adds no fields; carries only IsSuccessResponse's success, message and error_code.
 */
package com.jalnoria.eber.models.datamodels;

import com.jalnoria.eber.models.responsemodels.IsSuccessResponse;

public class Document extends IsSuccessResponse {
}
