/*
 * Holds one configuration value as a string together with its source, and converts it on demand to
 * long, int, double, float, string or boolean. The stored string is fixed at construction: a null
 * or empty value is replaced by the default when a default is given. Each typed getter first
 * checks for a STATIC source with no stored text and returns zero, false or an empty string.
 * Otherwise it trims the text from the inherited asString() and parses it, rethrowing parse
 * failures as IllegalArgumentException. resetSource changes only the source used by later checks,
 * never the stored string.
 */
package com.ixtafen.config.value

import com.ixtafen.config.EwConfigSDK

class RemoteValueImp (source: EwConfigSDK.ValueSource, valueStr: String?, defaultValue:String?) :
    InnerRemoteValue() {

    companion object {
        /**
         * The first placeholder takes the trimmed value and the second the target type, giving for
         * example "[Value: abc] cannot be converted to a long."
         */
        private const val ILLEGAL_ARGUMENT_STRING_FORMAT = "[Value: %s] cannot be converted to a %s."
    }

    private var _source: EwConfigSDK.ValueSource = source
    /**
     * For example, "" with default "5" stores "5", null with a null default stores null, and "7"
     * stays "7" whatever the default is.
     */
    private val valueStr: String? = if (valueStr.isNullOrEmpty() && defaultValue != null) defaultValue else valueStr


    /**
     * With no default, an empty or null value is kept as it is.
     */
    constructor(source: EwConfigSDK.ValueSource, valueStr: String?) : this(source, valueStr ,null)


    fun resetSource(source: EwConfigSDK.ValueSource) {
        _source = source
    }

    override fun asLongImp(): Long {
        // The zero shortcut applies only to a STATIC source; from any other source an empty string
        // reaches toLong and ends in IllegalArgumentException.
        if (_source == EwConfigSDK.ValueSource.STATIC && valueStr.isNullOrEmpty()) {
            return 0L
        }
        val stringValue = asTrimmedString()
        try {
            // For example, " 42 " trims to "42" and parses to 42, while "4.2" fails here and is
            // rethrown.
            return stringValue.toLong()
        } catch (e: NumberFormatException) {
            val errorMessage = String.format(
                    ILLEGAL_ARGUMENT_STRING_FORMAT,
                    stringValue, "long")
            throw IllegalArgumentException(errorMessage, e)
        }

    }

    override fun asIntImp(): Int {
        if (_source == EwConfigSDK.ValueSource.STATIC && valueStr.isNullOrEmpty()) {
            return 0
        }
        val stringValue = asTrimmedString()
        try {
            return stringValue.toInt()
        } catch (e: NumberFormatException) {
            val errorMessage = String.format(
                    ILLEGAL_ARGUMENT_STRING_FORMAT,
                    stringValue, "int")
            throw IllegalArgumentException(errorMessage, e)
        }
    }

    override fun asDoubleImp(): Double {
        if (_source == EwConfigSDK.ValueSource.STATIC && valueStr.isNullOrEmpty()) {
            return 0.toDouble()
        }
        val stringValue = asTrimmedString()
        try {
            return stringValue.toDouble()
        } catch (e: NumberFormatException) {
            val errorMessage = String.format(
                    ILLEGAL_ARGUMENT_STRING_FORMAT,
                    stringValue, "double")
            throw IllegalArgumentException(errorMessage, e)
        }
    }

    override fun asFloatImp(): Float {
        if (_source == EwConfigSDK.ValueSource.STATIC && valueStr.isNullOrEmpty()) {
            return 0.toFloat()
        }
        val stringValue = asTrimmedString()
        try {
            return stringValue.toFloat()
        } catch (e: NumberFormatException) {
            val errorMessage = String.format(
                    ILLEGAL_ARGUMENT_STRING_FORMAT,
                    stringValue, "float")
            throw IllegalArgumentException(errorMessage, e)
        }
    }

    override fun asStringImp(): String {
        // A null value from a non-STATIC source also becomes "", so this never returns null.
        return if (_source == EwConfigSDK.ValueSource.STATIC && valueStr.isNullOrEmpty()) {
            ""
        } else valueStr ?:""
    }

    override fun asBooleanImp(): Boolean {
        if (_source == EwConfigSDK.ValueSource.STATIC && valueStr.isNullOrEmpty()) {
            return false
        }
        val stringValue = asTrimmedString()
        try {
            // Kotlin's toBoolean ignores case, so "True" gives true and any other text such as "1"
            // or "yes" gives false.
            return stringValue.toBoolean()
        } catch (e: NumberFormatException) {
            val errorMessage = String.format(
                    ILLEGAL_ARGUMENT_STRING_FORMAT,
                    stringValue, "boolean")
            throw IllegalArgumentException(errorMessage, e)
        }
    }

    override fun getSourceImp(): EwConfigSDK.ValueSource {
        return _source
    }


    /**
     * Trims this value as string representation with [String.trim].
     *
     * @return value as a trimmed string.
     */
    private fun asTrimmedString(): String {
        return asString().trim()
    }

    override fun toString(): String {
        // Printing shows the same text as asString(), so an empty STATIC value prints as an empty
        // string.
        return asString()
    }
}
