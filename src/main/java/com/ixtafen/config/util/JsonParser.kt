/*
 * Evaluates a JSON rule configuration against values fetched through a lookup function, using
 * $or/$and/$nor/$not combinators and field operators such as $gt, $in and $regex. parse walks each
 * top-level rule key. A rule holding $random gets a random value in the persistent pool the first
 * time it is seen; any other rule is matched through isMatch, and the boolean result is written to
 * the session pool. The lookup it passes records every key the matcher reads, so rules that depend
 * on other keys are stored in the associated-parameter map and the listener is registered with
 * EwTriggerSDK. Matching recurses from andFilter through orFilter, norFilter and notFilter down to
 * comparisonOperators.
 */
package com.ixtafen.config.util

import com.ixtafen.config.bean.AssociatedParam
import com.ixtafen.config.semver4j.Semver
import com.ixtafen.status.EwTriggerSDK
import com.ixtafen.status.imp.StatusPool
import com.ixtafen.status.interf.OnStatusChangeListener
import com.ixtafen.status.util.StatusFlag
import java.util.HashMap
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

object JsonParser {
    fun parse(jObject: JSONObject, sessionPool: StatusPool, persistPool: StatusPool,
              associatedParamMap: HashMap<String, AssociatedParam>, listener: OnStatusChangeListener,
              readMap: (String) -> Any?) {
        // Top-level keys whose value is not a JSON object are skipped and leave both pools
        // untouched.
        jObject.keys().forEach keys@ {key ->
            val jValue = jObject.optJSONObject(key) ?: return@keys

            // 随机值
            val random = jValue.optJSONArray("\$random")
            if (random != null) {
                // 如果存在，只进行初始化，再也不修改
                if (persistPool.getValue(key) == null) {
                    createRandomValue(key, random, persistPool)
                }
                return@keys
            }
            // Collects each key the rule reads during matching, and only during this rule's
            // evaluation, so it lists exactly the keys this rule's result depends on.
            val associated: MutableSet<String> = HashSet()
            val matched = isMatch(jValue) {
                associated.add(it)
                readMap(it)
            }
            // The result is stored whether true or false, so the session pool holds an entry for
            // every evaluated rule.
            sessionPool.set(key, matched)
            if (associated.isNotEmpty()) {
                // Rules that read at least one key keep their flags and their rule object in the
                // map, so they can be evaluated again later; rules that read no key are not
                // tracked.
                val flags = StatusFlag.createArray(associated)
                associatedParamMap[key] = AssociatedParam(flags, jValue)
                EwTriggerSDK.statusListeners.addListener(listener)
            }
        }
    }

    private fun createRandomValue(key: String, jArray: JSONArray, persistPool: StatusPool) {
        // Arrays with fewer than two bounds leave the key unset, so the next parse attempts
        // initialization again.
        if (jArray.length() < 2) return
        val min = jArray.opt(0)
        val max = jArray.opt(1)
        // nextInt excludes the upper bound, so [1, 10] yields 1 through 9; the Kotlin call throws
        // when max is not greater than min.
        if (min is Int && max is Int) {
            persistPool.set(key, kotlin.random.Random(System.currentTimeMillis()).nextInt(min, max))
        } else if (min is Number && max is Number) {
            // org.json reads decimal bounds as Double, so any other numbers give a Float in range.
            persistPool.set(key, kotlin.random.Random(System.currentTimeMillis()).nextFloat() * (max.toFloat() - min.toFloat()) + min.toFloat())
        }
    }

    /**
     * 校验指定key所属数据是否满足配置项
     */
    fun isMatch(jObject: JSONObject, map: (String) -> Any?): Boolean {
        // The top-level object is an implicit AND: every key in it must pass.
        return andFilter(jObject, map)
    }

    private fun andFilter(jArray: JSONArray, map: (String) -> Any?): Boolean {
        // An empty array passes, because no element can fail.
        for (i in 0 until jArray.length()) {
            val jObject = jArray.optJSONObject(i)
            if (!andFilter(jObject, map)) return false
        }
        return true
    }

    private fun andFilter(jObject: JSONObject, map: (String) -> Any?): Boolean {
        // Evaluation stops at the first failing key. A combinator whose value is not of the
        // expected JSON type is skipped, which counts as passing.
        jObject.keys().forEach keys@ {key ->
            when (key) {
                "\$or" -> {
                    val jArray = jObject.optJSONArray(key) ?: return@keys
                    if (!orFilter(jArray, map)) return false
                }
                "\$and" -> {
                    val jArray = jObject.optJSONArray(key) ?: return@keys
                    if (!andFilter(jArray, map)) return false
                }
                "\$nor" -> {
                    val jArray = jObject.optJSONArray(key) ?: return@keys
                    if (!norFilter(jArray, map)) return false
                }
                "\$not" -> {
                    val jValue = jObject.optJSONObject(key) ?: return@keys
                    if (!notFilter(jValue, map)) return false
                }
                else -> {
                    val jValue = jObject.opt(key) ?: return@keys
                    val result = comparisonOperators(key, jValue, map)
                    if (!result) return false
                }
            }
        }
        return true
    }


    private fun orFilter(jArray: JSONArray, map: (String) -> Any?): Boolean {
        // An empty $or array fails, because no element matches.
        for (i in 0 until jArray.length()) {
            val jObject = jArray.optJSONObject(i)
            if (andFilter(jObject, map)) return true
        }
        return false
    }

    private fun norFilter(jArray: JSONArray, map: (String) -> Any?): Boolean {
        // An empty $nor array passes; any element that matches makes the whole $nor fail.
        for (i in 0 until jArray.length()) {
            val jObject = jArray.optJSONObject(i)
            if (andFilter(jObject, map)) return false
        }
        return true
    }

    private fun notFilter(jObject: JSONObject, map: (String) -> Any?): Boolean {
        return !andFilter(jObject, map)
    }

    private fun comparisonOperators(key: String, jValue: Any, map: (String) -> Any?): Boolean {
        // The lookup is invoked even for operators that never use its result, so under parse every
        // field named in a rule is recorded as associated.
        val mValue = map.invoke(key)
        // 操作符形式：{"$op": value}，未知操作符按普通值比较
        if (jValue is JSONObject && jValue.length() == 1) {
            jValue.keys().forEach {
                val value = jValue.opt(it) ?: return@forEach
                // For $null and $notNull, a true flag asks for the stated condition and any other
                // value asks for its opposite; for example, {"$null": false} matches a non-null
                // value.
                return when (it) {
                    "\$gt" -> comparisonOperator(value, mValue, {
                        m, j -> m > j
                    }, { m, j ->
                        m.isGreaterThan(j)
                    })
                    "\$gte" -> comparisonOperator(value, mValue, {
                        m, j -> m >= j
                    }, { m, j ->
                        m.isGreaterThanOrEqualTo(j)
                    })
                    "\$lt" -> comparisonOperator(value, mValue, {
                        m, j -> m < j
                    }, { m, j ->
                        m.isLowerThan(j)
                    })
                    "\$lte" -> comparisonOperator(value, mValue, {
                        m, j -> m <= j
                    }, { m, j ->
                        m.isLowerThanOrEqualTo(j)
                    })
                    "\$between" -> betweenFilter(value, mValue)
                    "\$in" -> inFilter(value, mValue)
                    "\$notIn" -> notInFilter(value, mValue)
                    "\$null" -> (value == true) == (mValue == null)
                    "\$notNull" -> (value == true) == (mValue != null)
                    "\$contains" -> stringCompare(value, mValue) { o, m ->
                        o.contains(m)
                    }
                    "\$notContains" -> stringCompare(value, mValue) { o, m ->
                        !o.contains(m)
                    }
                    "\$startsWith" -> stringCompare(value, mValue) { o, m ->
                        o.startsWith(m)
                    }
                    "\$endsWith" -> stringCompare(value, mValue) { o, m ->
                        o.endsWith(m)
                    }
                    "\$eq" -> value == mValue
                    "\$ne" -> value != mValue
                    "\$not" -> !comparisonOperators(key, value, map)
                    "\$regex" -> {
                        // contains performs a partial match, so the pattern can match anywhere in
                        // the string form of the read value.
                        mValue?.toString()?.contains(Regex(value.toString())) == true
                    }
                    else -> return@forEach
                }
            }
        }
        // A bare array as a field value means membership, the same as $in.
        return if (jValue is JSONArray) {
            inFilter(jValue, mValue)
        } else jValue == mValue
    }

    private fun inFilter(jArray: Any, mValue: Any?): Boolean {
        if (jArray !is JSONArray) return false
        // A missing value is never a member, while notInFilter below treats a missing value as not
        // contained.
        if (mValue == null) return false
        for (i in 0 until jArray.length()) {
            val jValue = jArray.opt(i)
            if (jValue == mValue) return true
        }
        return false
    }

    private fun notInFilter(jArray: Any, mValue: Any?): Boolean {
        if (jArray !is JSONArray) return false
        if (mValue == null) return true
        for (i in 0 until jArray.length()) {
            val jValue = jArray.opt(i)
            if (jValue == mValue) return false
        }
        return true
    }

    private fun comparisonOperator(jValue: Any, mValue: Any?, doubleCompare: (Double, Double) -> Boolean, versionCompare: (Semver, String) -> Boolean): Boolean {
        if (mValue == null) return false
        // When both values are numbers they are compared as doubles; otherwise the read value is
        // parsed as a Semver and compared against the configured string. For example, {"$gt":
        // "1.2.0"} matches "1.3.0".
        return if (mValue is Number && jValue is Number) {
                doubleCompare(mValue.toDouble(), jValue.toDouble())
            } else {
                versionCompare(Semver(mValue.toString()), jValue.toString())
            }
    }

    private fun betweenFilter(jArray: Any, mValue: Any?): Boolean {
        if (jArray !is JSONArray) return false
        if (jArray.length() < 2) return false
        if (mValue == null) return false
        val gte = jArray.opt(0) ?: return false
        val lte = jArray.opt(1) ?: return false
        // Both bounds are inclusive and are checked independently, so [2, 5] matches 2 and 5 but
        // not 6. A bound may be a number or a version string.
        return comparisonOperator(gte, mValue, { m, j -> m >= j }) {
                version, v -> version.isGreaterThanOrEqualTo(v)
            } && comparisonOperator(lte, mValue, { m, j -> m <= j }) { version, v ->
            version.isLowerThanOrEqualTo(v)
        }
    }

    private fun stringCompare(jValue: Any, mValue: Any?, compare: (String, String) -> Boolean): Boolean {
        // A missing read value never matches a string operator, not even $notContains.
        if (mValue == null) return false
        return compare(jValue.toString(), mValue.toString())
    }

}
