/*
 * Holds the outcome of one login; on every failure path, success is false and all three lists are
 * empty.
 */
package com.teldatra.android.api

data class LoginResult(
    val success: Boolean,
    val message: String?,
    val userId: Int?,
    val username: String?,
    val vlessServers: List<ServerItem>,
    val wireguardServers: List<ServerItem>,
    val expiryDate: String?,
    val packageName: String?,
    val packages: List<PackageInfo>
)
