/*
 * Snapshot of one request's outcome: status or error type, message and masked preview.
 */
package br.com.peltemex.play.api

data class ApiExchange(
    val method: String,
    val url: String,
    val statusCode: Int?,
    val errorType: String?,
    val message: String?,
    val responsePreview: String?,
)
