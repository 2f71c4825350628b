package com.teldatra.android

import com.teldatra.android.api.PackageInfo

/**
 * Orders packages by expiry date, with missing dates first.
 */
internal class PackageExpiryComparator : Comparator<PackageInfo> {
    override fun compare(a: PackageInfo, b: PackageInfo): Int {
        // compareValues puts a null expiry before any non-null date, so packages without an expiry
        // come first.
        return compareValues(a.expiryDate, b.expiryDate)
    }
}
