/*
 * Sends JSON GET and POST requests through one OkHttp client and keeps a record of the latest
 * outcome for diagnostics. Each call resolves the URL with ServerUrl, adds JSON headers and an
 * optional bearer token, then blocks on the calling thread until the reply arrives. A non-2xx
 * reply is turned into an ApiException. Every reply, and every RuntimeException or IOException
 * thrown after resolution, is written as an ApiExchange to one volatile field and logged to
 * DeviceStateLog, so lastExchange holds only the most recent request.
 */
package br.com.peltemex.play.api

import br.com.peltemex.play.util.DeviceStateLog
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Volatile so a thread calling lastExchange() sees the record written by whichever request
     * finished last.
     */
    @Volatile
    private var lastExchange: ApiExchange? = null

    fun get(baseUrl: String, path: String, token: String? = null): String {
        // Resolved before the try, so an exception from ServerUrl.resolve propagates without any
        // ApiExchange being recorded.
        val url = ServerUrl.resolve(baseUrl, path)
        return try {
            execute(requestBuilder(url, token).get().build(), "GET", url)
        } catch (error: RuntimeException) {
            rememberFailure("GET", url, error)
            throw error
        } catch (error: IOException) {
            rememberFailure("GET", url, error)
            throw error
        }
    }

    fun post(baseUrl: String, path: String, body: String = "{}", token: String? = null): String {
        val url = ServerUrl.resolve(baseUrl, path)
        return try {
            execute(
                requestBuilder(url, token)
                    .post(body.toRequestBody(jsonMediaType))
                    .build(),
                "POST",
                url,
            )
        } catch (error: RuntimeException) {
            rememberFailure("POST", url, error)
            throw error
        } catch (error: IOException) {
            rememberFailure("POST", url, error)
            throw error
        }
    }

    fun rawClient(): OkHttpClient = client

    fun lastExchange(): ApiExchange? = lastExchange

    private fun requestBuilder(url: String, token: String?): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
        // A null or blank token sends no Authorization header at all.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder
    }

    private fun execute(request: Request, method: String, url: String): String {
        val response = client.newCall(request).execute()
        // use closes the response on both the return path and the throw path.
        response.use {
            val body = response.body?.string().orEmpty()
            rememberResponse(method, url, response.code, body)
            if (!response.isSuccessful) {
                // A blank error body falls back to the status message, so an empty 404 still
                // produces an exception with readable text.
                throw ApiException(response.code, body.ifBlank { response.message })
            }
            return body
        }
    }

    private fun rememberResponse(method: String, url: String, status: Int, body: String) {
        val exchange = ApiExchange(
            method = method,
            url = url,
            statusCode = status,
            errorType = null,
            message = null,
            responsePreview = body.safePreview(),
        )
        lastExchange = exchange
        logPlayerExchange(exchange)
    }

    private fun rememberFailure(method: String, url: String, error: Throwable) {
        // Only an ApiException with a positive code yields a status; timeouts and other network
        // errors leave statusCode null.
        val status = (error as? ApiException)?.code?.takeIf { it > 0 }
        val exchange = ApiExchange(
            method = method,
            url = url,
            statusCode = status,
            errorType = error.diagnosticType(),
            message = error.message,
            responsePreview = (error as? ApiException)?.message?.safePreview(),
        )
        lastExchange = exchange
        logPlayerExchange(exchange)
    }

    private fun logPlayerExchange(exchange: ApiExchange) {
        // Shows the status code when present, otherwise the error type; for example, a timeout
        // logs as "API GET <url> = TIMEOUT".
        DeviceStateLog.detail("API ${exchange.method} ${exchange.url} = ${exchange.statusCode ?: exchange.errorType}")
    }

    // Masks credential values and shortens the text for diagnostics.
    private fun String.safePreview(): String =
        replace(Regex("(\"token\"\\s*:\\s*\")[^\"]+"), "$1***")
            .replace(Regex("(\"device_token\"\\s*:\\s*\")[^\"]+"), "$1***")
            .replace(Regex("(\"Authorization\"\\s*:\\s*\")[^\"]+"), "$1***")
            .take(280)

    /**
     * ApiException is tested first because it is itself an IOException; a 503 maps to HTTP_503,
     * and a class with a blank simple name maps to UNKNOWN_ERROR.
     */
    private fun Throwable.diagnosticType(): String = when (this) {
        is ApiException -> if (code > 0) "HTTP_$code" else "HTTP_ERROR"
        is UnknownHostException -> "UNKNOWN_HOST"
        is SocketTimeoutException -> "TIMEOUT"
        is SSLException -> "SSL_ERROR"
        is IllegalArgumentException -> "INVALID_URL"
        else -> javaClass.simpleName.ifBlank { "UNKNOWN_ERROR" }
    }

}
