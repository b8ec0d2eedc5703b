package com.caldezo.data

import retrofit2.HttpException

/**
 * Convert a failure into one with a readable error message; HTTP failures carry the
 * status code and the error body (or the HTTP message when the body is blank).
 */
internal fun <T> Result<T>.mapApiErrors(): Result<T> {
    val error = exceptionOrNull() ?: return this
    return Result.failure(error.withReadableMessage())
}

private fun Throwable.withReadableMessage(): Throwable {
    if (this is HttpException) {
        // Reading the error body consumes it, and a blank body falls back to the HTTP status
        // message.
        val body = this.response()?.errorBody()?.string().orEmpty()
        return RuntimeException("SubSource HTTP ${code()}: ${body.ifBlank { message() }}", this)
    }
    // toString() covers exceptions without a message, and the original stays attached as the
    // cause.
    return RuntimeException(message ?: toString(), this)
}
