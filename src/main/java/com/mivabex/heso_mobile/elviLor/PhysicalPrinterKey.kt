/*
 * Identifies a physical printer by host and port; equality compares both.
 */
package com.mivabex.heso_mobile.elviLor

data class PhysicalPrinterKey(
    val host: String,
    val port: Int
)
