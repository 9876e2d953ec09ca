/*
 * Carries the HTTP status code of a rejected reply as an IOException.
 */
package br.com.peltemex.play.api

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
