/*
 * Outcome of a print attempt: success flag, image length and a type that callers may omit.
 */
package com.mivabex.heso_mobile.elviLor

data class PrintResult(val status: Boolean, val imageLength: Int, val type: String = "")
