/*
 * One package from the login reply; an empty serverName or expiryDate means that field was absent.
 */
package com.teldatra.android.api

data class PackageInfo(
    val packageName: String,
    val serverName: String,
    val expiryDate: String
)
