/*
 * Formats numbers for display. trimNumber gives 2.0 as "2" and 1.50 as "1.5". humanTokens scales
 * counts, so 1500 gives "1.5k" and 2000000 gives "2M".
 */
package com.zennelin.wearai.data

/** 取整数去掉多余的 ".0"，其余最多保留两位小数。 */
internal fun trimNumber(v: Double): String =
    if (v == v.toLong().toDouble()) "${v.toLong()}" else "%.2f".format(v).trimEnd('0').trimEnd('.')

internal fun humanTokens(v: Long): String = when {
    v >= 1_000_000 -> trimNumber(v / 1_000_000.0) + "M"
    v >= 1_000 -> trimNumber(v / 1_000.0) + "k"
    else -> v.toString()
}
