/*
 * Holds the username, email and type that Gson reads from JSON, and each one may be null.
 */
package com.caldezo.data

import com.google.gson.annotations.SerializedName

data class UserResponse(
    @SerializedName("username") val username: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("type") val type: String? = null
)
