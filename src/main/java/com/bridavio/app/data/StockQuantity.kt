/*
 * Checks stock quantity strings: whole counts by default, or decimals with up to six fraction
 * digits when the unit is a known measurement unit, and trims trailing fraction zeros for display.
 */
package com.bridavio.app.data

object StockQuantity {
    private val count = Regex(
        pattern = "(0|[1-9][0-9]{0,13})"
    )
    private val measurement = Regex(
        pattern = "(0|[1-9][0-9]{0,13})(\\.[0-9]{1,6})?"
    )
    private val units = setOf(
        "mg", "g", "kg", "t", "lb", "oz",
        "ml", "cl", "dl", "l",
        "mm", "cm", "m", "km",
        "m2", "m²", "m3", "m³",
        "克", "千克", "公斤", "毫克", "吨", "斤",
        "两", "磅", "盎司", "毫升", "升", "公升",
        "毫米", "厘米", "米", "千米", "公里",
        "平方米", "立方米"
    )

    fun measured(unit: String?): Boolean {
        // The unit is trimmed and lowercased, so " KG " matches; a null unit gives false.
        return unit?.trim()?.lowercase() in units
    }

    fun valid(value: String, unit: String? = null): Boolean {
        val pattern = if (measured(unit)) {
            measurement
        } else {
            count
        }
        return pattern.matches(value)
    }

    fun display(value: String): String {
        // The dot check keeps "100" intact; "12.500" becomes "12.5" and "3.000" becomes "3".
        if (!value.contains('.')) return value

        return value.trimEnd('0').trimEnd('.')
    }
}
