/*
 * One server entry; packageName is null when no package matched, and expiryDate is empty when no
 * expiry is known.
 */
package com.teldatra.android.api

data class ServerItem(
    val name: String,
    val config: String,
    val packageName: String? = null,
    val expiryDate: String? = null
)
