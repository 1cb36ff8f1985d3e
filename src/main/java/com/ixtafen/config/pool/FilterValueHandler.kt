/*
 * Evaluates a condition stored in configuration as one boolean state value in the pool. loadValue
 * reads the string EwConfigSDK returns for the key and takes the literals true/false/1/0 directly.
 * Any other text is parsed as a JSON condition tree and walked by logicalCond: logical operators
 * combine branches, and every other key is a pool key that parseJson looks up and matches through
 * compareValue. The shared observer is registered on the pool values read while matching, so a
 * later change marks this handler dirty and the next loadValue recomputes the result instead of
 * keeping the cached one.
 */
package com.ixtafen.config.pool

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.log.ConfigLog
import com.ixtafen.pool.StatePool
import com.ixtafen.pool.StateValue
import com.ixtafen.pool.expand.SpfHelper
import com.ixtafen.pool.handler.ValueHandler
import com.ixtafen.pool.intef.ValueObserver
import org.json.JSONArray
import org.json.JSONObject

class FilterValueHandler(key: String) : ValueHandler<String, Any>() {
    /**
     * Config key the condition is read from; it is the handler key with every "$ft_" removed, so
     * "$ft_home" reads "home".
     */
    private val filterKey: String

    init {
        filterKey = key.replace("\$ft_", "")
    }

    /**
     * One observer instance is shared by every pool value this condition reads, so a change to any
     * of them invalidates the whole condition.
     */
    private val observer = object : ValueObserver<String, Any> {
        override fun onValueChanged(target: StateValue<String, Any>, value: Any, oldValue: Any?) {
            ConfigLog.i?.info(target.key, "ValueChanged", value)
            // Only flags the inherited stateValue; the recomputation happens on the next
            // loadValue, not here.
            stateValue.isDirty = true
        }
    }

    override fun loadValue() {
        // Recomputes only when state flag 2 is missing (never evaluated) or a watched value has
        // set isDirty; otherwise the stored result stays.
        if (stateValue.noState(2) || stateValue.isDirty) {
            val json = EwConfigSDK.getStringValue(filterKey)
            val trim = json.trim()
            // Returning here sets no value and no flag 2, so every later loadValue call reads the
            // config again until it is non-empty.
            if (trim.isEmpty()) {
                ConfigLog.i?.info("条件解析失败[$filterKey]=>[$trim]")
                return
            }
            // Literals are matched case-insensitively for the words only, so "TRUE" and "1" give
            // true; "yes" falls through to JSON parsing.
            val result = if (trim.equals("true", true) || trim == "1") {
                true
            } else if (trim.equals("false", true) || trim == "0") {
                false
            } else {
                // Text that is not a JSON object (a JSON array included) leaves the value unset,
                // like the empty case, so it is retried next time.
                val jsonObject = try {
                    JSONObject(trim)
                } catch (e: Exception) {
                    ConfigLog.i?.info("条件解析错误[$filterKey]=>[$trim]")
                    return
                }
                // The top level is combined with the default "$and" and nullable false. For
                // example, {"vip":{"$gte":3}} becomes parseJson("vip", {"$gte":3}), and with vip =
                // 5 in the pool it yields true.
                logicalCond(jsonObject, observer, false)
            }
            ConfigLog.i?.info("${if (result) "" else "不"}满足条件[$filterKey]=>$trim")
            setValue(result, 400)
            // Flag 2 is added only after the value is stored, so a failed parse above never marks
            // the condition as evaluated.
            stateValue.addState(2)
        }
    }

    /**
     * Matches the pool value named opt against target. An object target is read as an operator
     * map, and anything else as a literal compared with eq. Returns nullable when no value can be
     * found anywhere.
     */
    private fun parseJson(
        opt: String,
        target: Any?,
        observer: ValueObserver<String, Any>,
        nullable: Boolean
    ): Boolean {
        // "$log_event" is not a pool key; parseSql decides it, and its null result counts as
        // false.
        if (opt == "\$log_event") {
            if (target is JSONObject) {
                return parseSql(target) ?: false
            }
            return false
        }
        val value = StatePool.getValue(opt, true)
        // Registration happens only while this condition lacks flag 4 and the value lacks flag 8.
        // A value carrying flag 4 passes that flag to this condition instead, which stops
        // registration in every later parseJson call.
        if (stateValue.noState(4) && value.noState(8)) {
            if (value.hasState(4)) {
                stateValue.addState(4)
            } else {
                value.registerObserver(observer)
            }
        }
        var p = value.value
        // Fallback order: pool value first, then the entry named opt in SpfHelper.getSpf(), then a
        // "store-key" split.
        if (p == null) {
            p = SpfHelper.getSpf()?.all?.get(opt)
            // "user-level" looks up "level" in SpfHelper.getSpf("user"). "a-b-c" (three parts) and
            // "-level" (an empty part) skip this lookup.
            if (p == null && opt.contains('-')) {
                val split = opt.split('-')
                if (split.size == 2 && split[0].isNotEmpty() && split[1].isNotEmpty()) {
                    p = SpfHelper.getSpf(split[0])?.all?.get(split[1])
                }
            }
        }
        ConfigLog.i?.info("开始匹配[$opt:$p]->[$target]")
        // A missing value is decided by nullable, which is true only below a "$null" branch, so
        // absent data can pass there and fails everywhere else.
        if (p == null) {
            return nullable
        }
        // An operator map such as {"$gt":1,"$lt":9} is combined with "$and"; if none of its keys
        // is a known operator, compareValue gives null, which is taken as false.
        val matched = if (target is JSONObject) {
            compareValue("\$and", p, target) ?: false
        } else {
            eq(p, target)
        }
        ConfigLog.i?.info("${if (matched) "" else "不"}满足匹配规则[$opt:$p]->[$target]")
        return matched
    }

    // Collects the event parameters but does not evaluate the query; always returns null.
    private fun parseSql(target: JSONObject): Boolean? {
        // Both "$count" and "$eventName" must be present before the parameters are read.
        val n = target.opt("\$count")
        if (n == null) {
            return null
        }
        val eventName = target.opt("\$eventName")
        if (eventName == null) {
            return null
        }
        val eventParams = target.opt("\$eventParams")
        val list = ArrayList<Pair<String, String>>(2)
        // "$eventParams" may be a single {name,value} object or an array of them. Entries whose
        // name or value is missing or empty (optString gives "") are dropped, and other types add
        // nothing.
        when (eventParams) {
            is JSONObject -> {
                val name = eventParams.optString("name")
                val value = eventParams.optString("value")
                if (name.isNotEmpty() && value.isNotEmpty()) {
                    list.add(name to value)
                }
            }

            is JSONArray -> {
                for (i in 0 until eventParams.length()) {
                    val item = eventParams.optJSONObject(i) ?: continue
                    val name = item.optString("name")
                    val value = item.optString("value")
                    if (name.isNotEmpty() && value.isNotEmpty()) {
                        list.add(name to value)
                    }
                }
            }
        }
        return null
    }

    /**
     * opt is the operator target is evaluated under. Object keys become the opt of their values,
     * and array elements are evaluated under "$and". nullable is passed unchanged down the whole
     * subtree.
     */
    private fun logicalCond(target: Any?, observer: ValueObserver<String, Any>, nullable: Boolean, opt: String = "\$and"): Boolean {
        // "$nor" negates "$or", "$not" negates "$and", and "$null" re-evaluates target under
        // "$and" with nullable set to true.
        return when (opt) {
            "\$or" -> {
                //条件1或条件2
                if (target is JSONObject) {
                    var result = false
                    // Returns true at the first branch that holds. An empty object, or one where
                    // no branch holds, gives false.
                    val keys = target.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = target.get(key) ?: continue
                        val bool = logicalCond(value, observer, nullable, key)
                        if (bool) {
                            return true
                        }
                    }
                    result
                } else if (target is JSONArray) {
                    // An array under "$or" holds if any element holds as an "$and" group, e.g.
                    // [{"a":1},{"b":2}].
                    var result = false
                    for (i in 0 until target.length()) {
                        val value = target.get(i) ?: continue
                        val bool = logicalCond(value, observer, nullable)
                        if (bool) {
                            return true
                        }
                    }
                    result
                } else {
                    false
                }
            }

            "\$and" -> {
                //条件1且条件2
                if (target is JSONObject) {
                    // result starts false, so an empty object or array under "$and" is false, not
                    // vacuously true; the first failing branch returns false.
                    var result = false
                    val keys = target.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = target.get(key) ?: continue
                        val bool = logicalCond(value, observer, nullable, key)
                        if (bool) {
                            result = true
                        } else {
                            return false
                        }
                    }
                    result
                } else if (target is JSONArray) {
                    var result = false
                    for (i in 0 until target.length()) {
                        val value = target.get(i) ?: continue
                        val bool = logicalCond(value, observer, nullable)
                        if (bool) {
                            result = true
                        } else {
                            return false
                        }
                    }
                    result
                } else {
                    // A bare scalar cannot be a logical operand, so it fails.
                    false
                }
            }

            "\$nor" -> {
                //非 (条件1或条件2)
                !logicalCond(target, observer, nullable, "\$or")
            }

            "\$not" -> {
                //非(条件1且条件2)
                !logicalCond(target, observer, nullable)
            }

            "\$null" -> {
                //参数可以为null、条件1可以为null
                logicalCond(target, observer, true)
            }

            else -> {
                // Any unknown key is treated as a pool key, so a misspelled operator is looked up
                // as a value name.
                parseJson(opt, target, observer, nullable)
            }
        }
    }

    /**
     * Keeps null as null, so a comparison that cannot be decided stays undecided after negation.
     */
    private fun negate(value: Boolean?): Boolean? {
        return if (value != null) !value else null
    }

    /**
     * Three-valued: true or false when decided, and null for an unknown key, an unsupported value
     * type or a malformed operand. Callers treat null as "no opinion".
     */
    private fun compareValue(key: String, value: Any?, value2: Any?): Boolean? {
        return when (key) {
            "\$bitsAll" -> {//全部包含
                // Only values that are already Int or Long take part in bit tests. For example,
                // value 11 (1011) with operand 3 gives 11 and 3 = 3, so true.
                when (value) {
                    is Int -> {
                        val target = toInt(value2)
                        target ?: return null
                        ((value and target) == target)
                    }

                    is Long -> {
                        val target = toLong(value2)
                        target ?: return null
                        ((value and target) == target)
                    }

                    else -> null
                }
            }

            "\$bitsAny" -> {//存在包含
                when (value) {
                    is Int -> {
                        val target = toInt(value2)
                        // With value 11 and operand 4, 11 and 4 = 0, so no bit is shared and the
                        // result is false.
                        target ?: return null
                        ((value and target) != 0)
                    }

                    is Long -> {
                        val target = toLong(value2)
                        target ?: return null
                        ((value and target) != 0L)
                    }

                    else -> null
                }
            }

            "\$bitsAllNot" -> {
                // "$bitsAllNot", "$bitsNotAny" and "$bitsNone" all mean that no operand bit is
                // set; "$bitsNotAll" and "$bitsAnyNot" mean that not every operand bit is set.
                negate(compareValue("\$bitsAny", value, value2))
            }

            "\$bitsNotAll" -> {
                negate(compareValue("\$bitsAll", value, value2))
            }

            "\$bitsNotAny" -> {
                negate(compareValue("\$bitsAny", value, value2))
            }

            "\$bitsAnyNot" -> {
                negate(compareValue("\$bitsAll", value, value2))
            }

            "\$bitsNone" -> {
                negate(compareValue("\$bitsAny", value, value2))
            }

            "\$between" -> {//value在(arr[0],arr[1])之间
                // Requires an array of exactly two bounds, and both bounds are exclusive. For
                // example, 5 with [1,10] is true, while 1 or 10 with it is false.
                value2 as? JSONArray ?: return null
                if (value2.length() != 2) {
                    return null
                }
                val lower = value2.opt(0)
                lower ?: return null
                val upper = value2.opt(1)
                upper ?: return null
                compareTo(value, lower) > 0 && compareTo(value, upper) < 0
            }

            "\$eq" -> {//相等
                eq(value, value2)
            }

            "\$gt" -> {//value > value2
                // The ordering operators rely only on the sign of compareTo.
                compareTo(value, value2) > 0
            }

            "\$in" -> {//value在value2中
                // True at the first element equal to value. An empty array gives false, and a
                // non-array operand gives null.
                value2 as? JSONArray ?: return null
                for (i in 0 until value2.length()) {
                    val valueAt = value2.opt(i) ?: continue
                    if (eq(value, valueAt)) {
                        return true
                    }
                }
                false
            }

            "\$lt" -> {//value < value2
                compareTo(value, value2) < 0
            }

            "\$ne" -> {//不相等
                !eq(value, value2)
            }

            "\$or" -> {
                //value1或value2
                if (value2 is JSONObject) {
                    // Each key is an operator applied to the same value, and null results are
                    // skipped. The result is true if any is true, false if some are false, and
                    // null if every key was unknown.
                    var result: Boolean? = null
                    val keys = value2.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val item = value2.get(key) ?: continue
                        val bool = compareValue(key, value, item)
                        if (bool == false) {
                            result = false
                        } else if (bool == true) {
                            return true
                        }
                    }
                    result
                } else if (value2 is JSONArray) {
                    // Each array element is an operator map combined with "$and", e.g.
                    // [{"$lt":0},{"$gt":100}] for "outside 0..100".
                    var result: Boolean? = null
                    for (i in 0 until value2.length()) {
                        val item = value2.get(i) ?: continue
                        val bool = compareValue("\$and", value, item)
                        if (bool == false) {
                            result = false
                        } else if (bool == true) {
                            return true
                        }
                    }
                    result
                } else {
                    null
                }
            }

            "\$all" -> {//全部拥有
                // The operand lists bit indices of value, and entries below 0 or not integers are
                // skipped. For example, 5 (101) with [0,2] is true and with [1] is false; no
                // usable index gives null.
                if (value2 is JSONArray) {
                    val bits = toLong(value) ?: return null
                    var result: Boolean? = null
                    for (i in 0 until value2.length()) {
                        val bit = value2.optInt(i, -1)
                        if (bit < 0) {
                            continue
                        }
                        if (bits and (1L shl bit) == 0L) {
                            return false
                        }
                        result = true
                    }
                    result
                } else {
                    // A non-array operand is a single bit index, tested with "$has".
                    compareValue("\$has", value, value2)
                }
            }

            "\$and" -> {
                //value1且value2
                if (value2 is JSONObject) {
                    // Unknown keys give null and are ignored. Any false ends the loop with false,
                    // and at least one true is needed for true.
                    var result: Boolean? = null
                    val keys = value2.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val item = value2.get(key) ?: continue
                        val bool = compareValue(key, value, item)
                        if (bool == true) {
                            result = true
                        } else if (bool == false) {
                            return false
                        }
                    }
                    result
                } else if (value2 is JSONArray) {
                    var result: Boolean? = null
                    for (i in 0 until value2.length()) {
                        val item = value2.get(i) ?: continue
                        val bool = compareValue("\$and", value, item)
                        if (bool == true) {
                            result = true
                        } else if (bool == false) {
                            return false
                        }
                    }
                    result
                } else {
                    null
                }
            }

            "\$any" -> {//存在拥有
                // True at the first index that is set. With 5 and [1,2], bit 1 is clear (result
                // false), then bit 2 is set, so true.
                if (value2 is JSONArray) {
                    val bits = toLong(value) ?: return null
                    var result: Boolean? = null
                    for (i in 0 until value2.length()) {
                        val bit = value2.optInt(i, -1)
                        if (bit < 0) {
                            continue
                        }
                        if (bits and (1L shl bit) != 0L) {
                            return true
                        }
                        result = false
                    }
                    result
                } else {
                    compareValue("\$has", value, value2)
                }
            }

            "\$gte" -> {//value >= value2
                compareTo(value, value2) >= 0
            }

            "\$has" -> {//拥有value2权限
                // Tests one bit: value 8 with index 3 gives 8 and 8 ≠ 0, so true. Indexes at or
                // above the type width give null.
                val number = toInt(value2)
                number ?: return null
                if (value is Int) {
                    if (number >= 32) return null
                    (value and (1 shl number)) != 0
                } else if (value is Long) {
                    if (number >= 64) return null
                    (value and (1L shl number)) != 0L
                } else {
                    null
                }
            }

            "\$lte" -> {//value <= value2
                compareTo(value, value2) <= 0
            }

            "\$nin", "\$notIn" -> {//不存在value2中
                // Opposite of "$in": an empty array gives true, and any equal element gives false.
                value2 as? JSONArray ?: return null
                for (i in 0 until value2.length()) {
                    val valueAt = value2.opt(i) ?: continue
                    if (eq(value, valueAt)) {
                        return false
                    }
                }
                true
            }

            "\$nor" -> {
                //非(value1或value2)
                negate(compareValue("\$or", value, value2))
            }

            "\$not" -> {
                //非(value1且value2)
                negate(compareValue("\$and", value, value2))
            }

            "\$reg" -> {
                //正则匹配
                // A pattern that is not valid regex syntax is undecided, like an unknown operator.
                val regex = try { Regex(value2.toString()) } catch (e: Exception) { return null }
                // The whole text must match, so "a.c" matches "abc" but not "abcd"; a null value
                // is tested as "null".
                regex.matches(value.toString())
            }

            "\$none" -> {//不存在value2权限
                // True when the single bit is clear; it stays null when "$has" is undecided.
                negate(compareValue("\$has", value, value2))
            }

            "\$allNot", "\$notAny" -> {
                // "$allNot"/"$notAny" hold when none of the listed bits is set;
                // "$anyNot"/"$notAll" hold when at least one is clear.
                negate(compareValue("\$any", value, value2))
            }

            "\$anyNot", "\$notAll" -> {
                negate(compareValue("\$all", value, value2))
            }

            else -> {
                // An unknown operator is undecided rather than false, so the "$and"/"$or" loops
                // skip it.
                null
            }
        }
    }
}
