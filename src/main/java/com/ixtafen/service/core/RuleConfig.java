/*
 * Decides the value of each remote-config parameter for this device from one JSON document. init
 * runs four steps in a fixed order. It reloads the saved A/B history, builds the device variables,
 * evaluates the named filters against those variables, and then picks a conditional value for each
 * parameter from the filter results. The order matters: filters read variablesMap, and parameter
 * choice reads filtersMap and abTestHistoryMap. All state sits in static maps that persist across
 * init calls. Only valueInfoMap is ever cleared, through cleanCache. Callers read the chosen
 * results afterwards through getValue.
 */
package com.ixtafen.service.core;

import com.ixtafen.lib.core.IxtafenCore;
import com.ixtafen.lib.core.info.AppInfo;
import com.ixtafen.lib.core.tools.SharedPreferencesHelper;
import com.ixtafen.lib.log.IxtafenLog;
import com.ixtafen.service.core.info.ValueInfo;
import com.vdurmont.semver4j.Semver;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RuleConfig {
    private final static String TAG = "IxtafenService";
    /**
     * Read once when the class is first loaded, so IxtafenCore must already be able to supply app
     * info before RuleConfig is touched.
     */
    private final static AppInfo appInfo = IxtafenCore.getAppInfo();
    /**
     * Device variables by name, each holding its value and the Type that decides how conditions
     * are compared against it. Built-ins are overwritten on every init, while custom variables
     * from earlier configs stay until the key is reused.
     */
    private final static Map<String, VariableInfo> variablesMap = new HashMap<>();
    /**
     * Named filter results from initFilters. A name missing here counts as false in checkFilters.
     */
    private final static Map<String, Boolean> filtersMap = new HashMap<>();
    /**
     * Chosen value per parameter key, filled by analysisParameters and read through getValue.
     */
    private final static Map<String, ValueInfo> valueInfoMap = new HashMap<>();
    /**
     * A/B assignment per parameter key, not per experiment, mirrored to shared preferences so a
     * device keeps its variant across launches.
     */
    private final static Map<String, ABTestInfo> abTestHistoryMap = new HashMap<>();


    /**
     * Must run before getValue returns anything. isTest becomes the Boolean variable "isTest" that
     * filters can test.
     */
    public static void init(JSONObject jsonObject, boolean isTest){
        initABTestHistory();
        initVariables(jsonObject, isTest);
        initFilters(jsonObject);
        analysisParameters(jsonObject);
    }

    /**
     * Returns null both for unknown keys and before init has run.
     */
    public static ValueInfo getValue(String key){
        if(valueInfoMap.containsKey(key)){
            return valueInfoMap.get(key);
        }
        return null;
    }

    /**
     * Clears only the chosen parameter values. Variables, filter results and A/B history stay in
     * memory, so the next init reuses the loaded history.
     */
    public static void cleanCache(){
        valueInfoMap.clear();
    }

    /**
     * 加载本地参与过的ABTest数据
     */
    private static void initABTestHistory(){
        // History is read from storage only while the in-memory map is empty. Later inits keep the
        // map, which chooseFilter may already have updated.
        if(abTestHistoryMap.isEmpty()){
            // The stored JSON maps each parameter key to an object with name, plan and filter.
            // Missing fields come back as null through getJsonString.
            String history = SharedPreferencesHelper.getValue("ixtafen_service_ab_test_history", null);
            if(history != null){
                try {
                    JSONObject obj = new JSONObject(history);
                    Iterator<String> it = obj.keys();
                    while (it.hasNext()){
                        String key = it.next();
                        JSONObject info = obj.getJSONObject(key);
                        String name = getJsonString(info, "name");
                        String plan = getJsonString(info, "plan");
                        String filter = getJsonString(info, "filter");
                        ABTestInfo abTestInfo = new ABTestInfo();
                        abTestInfo.name = name;
                        abTestInfo.plan = plan;
                        abTestInfo.filter = filter;
                        // If a JSONException is thrown partway through, entries added before it
                        // stay loaded and the rest are skipped.
                        abTestHistoryMap.put(key, abTestInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存参与过的ABTest数据
     */
    private static void saveABTestHistory(){
        // An empty map writes nothing, so storage keeps whatever was saved before.
        if(!abTestHistoryMap.isEmpty()){
            JSONObject obj = new JSONObject();
            Iterator<String> it = abTestHistoryMap.keySet().iterator();
            while (it.hasNext()){
                String key = it.next();
                ABTestInfo abTestInfo = abTestHistoryMap.get(key);
                if(abTestInfo != null){
                    try {
                        JSONObject info = new JSONObject();
                        info.put("name", abTestInfo.name);
                        info.put("plan", abTestInfo.plan);
                        info.put("filter", abTestInfo.filter);
                        obj.put(key, info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The whole map is rewritten on each save rather than merged with what is stored.
            SharedPreferencesHelper.setValue("ixtafen_service_ab_test_history", obj.toString());
        }
    }

    /**
     * Built-in variables are recomputed on each call. Custom ones come from the config's
     * "variables" object, and only "$random" objects and the "$rand" string produce a variable.
     * Other entries are ignored.
     */
    private static void initVariables(JSONObject jsonObject, boolean isTest){
        variablesMap.put("version", new VariableInfo(appInfo.getNowVerName(), Type.Version));
        variablesMap.put("platform", new VariableInfo("android", Type.String));
        variablesMap.put("channel", new VariableInfo(IxtafenCore.getChannel(), Type.String));
        variablesMap.put("first_channel", new VariableInfo(IxtafenCore.getAppInfo().getFirstChannel(), Type.String));
        // The "date" variable is today's local midnight in epoch milliseconds, so Date conditions
        // compare whole days.
        variablesMap.put("date", new VariableInfo(dateToStamp(getDate()), Type.Date));
        variablesMap.put("region", new VariableInfo(getCountry(), Type.String));
        // Whole days since the first recorded date, for example 36 hours gives 1. If that date
        // fails to parse, dateToStamp returns 0 and the count runs from the epoch.
        variablesMap.put("days", new VariableInfo(getRegister(dateToStamp(appInfo.getFirstDate())), Type.Integer));
        variablesMap.put("first_version", new VariableInfo(appInfo.getFirstVerName(), Type.Version));
        variablesMap.put("isTest", new VariableInfo(isTest, Type.Boolean));

        // A JSONException in any entry stops the loop, so later custom variables are not created
        // for this init.
        if(jsonObject.has("variables")){
            try {
                JSONObject variables = jsonObject.getJSONObject("variables");
                Iterator<String> it = variables.keys();
                while (it.hasNext()){
                    String key = it.next();
                    Object value = variables.get(key);
                    if(value instanceof JSONObject){
                        JSONObject obj = variables.getJSONObject(key);
                        // "$random" must be a two-element array [min, max]. Any other length
                        // creates no variable.
                        if(obj.has("$random")){
                            JSONArray array = obj.getJSONArray("$random");
                            if(array.length() == 2){
                                // -1 stands for "not stored yet". Once rolled, the integer is
                                // saved per key, so the device keeps the same bucket on every
                                // later init.
                                int random = getShareValue(key, -1);
                                if(random < 0){
                                    int min = array.getInt(0);
                                    int max = array.getInt(1);
                                    // Truncation makes the range min to max-1. For [10, 20] a draw
                                    // of 0.57 gives 10 + 5.7 = 15.7, which becomes 15, and 20 is
                                    // never reached.
                                    random = (int) (min + Math.random()*(max - min));
                                    setShareValue(key, random);
                                }
                                variablesMap.put(key, new VariableInfo(random, Type.Integer));
                            }
                        }
                    }else if(value instanceof String){
                        // A string other than "$rand" creates no variable.
                        if("$rand".equals(variables.getString(key))){
                            float random = getShareValue(key, -1F);
                            if(random < 0){
                                random = (float) Math.random();
                                setShareValue(key, random);
                            }
                            // The stored object is a Float even though the type is Double.
                            // checkOperator's Double branch casts the value to float accordingly.
                            variablesMap.put(key, new VariableInfo(random, Type.Double));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Logging happens even when parsing failed, so the log shows whatever variables were set.
        logVariables();
    }

    /**
     * Each entry under "filters" becomes one boolean in filtersMap. An object is a single filter,
     * and an array is an OR of filters. Entries of other JSON types are skipped and keep any
     * result from an earlier init.
     */
    private static void initFilters(JSONObject jsonObject){
        if(jsonObject.has("filters")){
            try {
                JSONObject filters = jsonObject.getJSONObject("filters");
                Iterator<String> it = filters.keys();
                while (it.hasNext()){
                    String key = it.next();
                    Object value = filters.get(key);
                    // The object's keys are combined with AND by checkFilter.
                    if(value instanceof JSONObject){
                        JSONObject filter = filters.getJSONObject(key);
                        boolean result = checkFilter(filter);
                        filtersMap.put(key, result);
                    }else if(value instanceof JSONArray){
                        JSONArray filterArray = filters.getJSONArray(key);
                        // The result of an earlier init is dropped, so it is worked out anew.
                        filtersMap.remove(key);

                        for (int i = 0; i < filterArray.length(); i++) {
                            JSONObject filter = filterArray.getJSONObject(i);
                            boolean result = checkFilter(filter);
                            if(result){
                                filtersMap.put(key, true);
                                break;
                            }
                        }

                        // Reached when no element passed, including an empty array, so the key is
                        // always set to false here.
                        if(!filtersMap.containsKey(key)){
                            filtersMap.put(key, false);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        logFilters();
    }

    /**
     * Each parameter needs value_type, default_value and a conditional_values array. A missing one
     * throws, which stops all later parameters and skips logParameters. remark is optional and
     * becomes an empty string through optString.
     */
    private static void analysisParameters(JSONObject jsonObject){
        if(jsonObject.has("parameters")){
            try {
                JSONObject params = jsonObject.getJSONObject("parameters");
                Iterator<String> it = params.keys();
                while (it.hasNext()){
                    String key = it.next();
                    JSONObject param = params.getJSONObject(key);
                    String remark = param.optString("remark");
                    String valueType = param.getString("value_type");
                    Object defaultValue = param.get("default_value");

                    JSONArray values = param.getJSONArray("conditional_values");
                    // Always returns an object, so the metadata below can be set even when no
                    // conditional value matched.
                    ValueInfo valueInfo = chooseFilter(key, values);
                    valueInfo.remark = remark;
                    valueInfo.valueType = valueType;
                    valueInfo.defaultValue = defaultValue;
                    // Replaces any value kept from an earlier init under the same key.
                    valueInfoMap.put(key, valueInfo);
                }
                logParameters();
            } catch (JSONException e) {
                e.printStackTrace();
                IxtafenLog.e("解析在线参数", e);
            }
        }
    }

    /**
     * Walks conditional_values in order and returns the first entry that applies. Plain entries
     * apply when all their named filters pass. An "abtesting" entry applies when the device has no
     * assignment for this parameter and its filters pass, or when its name_variant equals the
     * recorded plan. When nothing applies, or on a JSON error, a fresh ValueInfo with only default
     * fields is returned.
     */
    private static ValueInfo chooseFilter(String key, JSONArray values){
        try {
            int count = values.length();
            log("开始遍历所有value：数量" + count);
            for (int i = 0; i < count; i++) {
                JSONObject info = values.getJSONObject(i);
                // The chosen entry is identified by its index as text, for example the third entry
                // gives "2".
                String valueTitle = String.valueOf(i);
                Object value = info.get("value");
                String type = info.optString("type");

                if("abtesting".equals(type)){
                    String name = info.getString("name");
                    String variant = info.getString("variant");
                    // Experiment and variant are joined into a single plan id, for example "exp"
                    // and "b" give "exp_b". That id is what gets stored and compared.
                    name = name + "_" + variant;
                    // History is looked up by the parameter key, so a device holds at most one
                    // variant per parameter, whatever the experiment.
                    ABTestInfo abTestInfo = getABTestInfo(key);
                    if(abTestInfo == null){
                        if(checkFilters(info)){
                            log("第" + i + "个value，条件检查通过，参与ABTest:" + name);
                            ABTestInfo history = new ABTestInfo();
                            history.plan = name;
                            history.name = key;
                            abTestHistoryMap.put(key, history);
                            // The assignment is saved at once, so it survives a restart even if
                            // parsing of later parameters fails.
                            saveABTestHistory();

                            ValueInfo valueInfo = new ValueInfo();
                            valueInfo.valueTitle = valueTitle;
                            valueInfo.exp = info.getString("name");
                            valueInfo.name = info.getString("name");
                            valueInfo.variant = info.getString("variant");
                            valueInfo.isABTest = true;
                            valueInfo.abTestName = name;
                            valueInfo.value = value;
                            return valueInfo;
                        }else {
                            log("第" + i + "个value，条件检查不通过，继续判断下个:" + name);
                        }
                    }else {
                        // An already assigned device is matched by plan id alone, without checking
                        // filters again. It stays in its variant even if it would no longer pass
                        // them.
                        if(abTestInfo.plan.equals(name)){
                            log("已参与ABTest:" + name);
                            ValueInfo valueInfo = new ValueInfo();
                            valueInfo.isABTest = true;
                            valueInfo.valueTitle = valueTitle;
                            valueInfo.exp = info.getString("name");
                            valueInfo.name = info.getString("name");
                            valueInfo.variant = info.getString("variant");
                            valueInfo.abTestName = name;
                            valueInfo.value = value;
                            return valueInfo;
                        }else {
                            log("拒绝参与ABTest:" + name + "，因为已参与ABTest:" + abTestInfo.plan);
                        }
                    }
                }else {
                    // Plain entries ignore the A/B history entirely.
                    if(checkFilters(info)){
                        log("第" + i + "个value，条件检查通过");
                        ValueInfo valueInfo = new ValueInfo();
                        valueInfo.isABTest = false;
                        valueInfo.valueTitle = valueTitle;
                        valueInfo.value = value;
                        return valueInfo;
                    }else {
                        log("第" + i + "个value，条件检查不通过，继续判断下个value");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IxtafenLog.e("chooseFilter", e);
        }

        return new ValueInfo();
    }

    /**
     * Every name in the entry's "filters" array must map to true in filtersMap. A name with no
     * stored result fails. An empty array passes.
     */
    private static boolean checkFilters(JSONObject jsonObject){
        try {
            JSONArray filterArray = jsonObject.getJSONArray("filters");
            for (int i = 0; i < filterArray.length(); i++) {
                String key = filterArray.getString(i);
                boolean value = false;
                if(filtersMap.containsKey(key)){
                    Boolean result = filtersMap.get(key);
                    if(result != null && result){
                        value = true;
                    }
                }

                if(!value){
                    return false;
                }
            }
        } catch (JSONException e) {
            // When the entry has no "filters" array, the exception is caught and the method falls
            // through to true. Such an entry therefore matches unconditionally.
            e.printStackTrace();
        }
        return true;
    }

    private static ABTestInfo getABTestInfo(String name){
        if(abTestHistoryMap.containsKey(name)){
            return abTestHistoryMap.get(name);
        }
        return null;
    }

    /**
     * Every key must hold for a true result, so the keys combine as AND. Keys that name a variable
     * are compared against that variable. "$and", "$or" and "$not" recurse into this method. Any
     * other key, and any key whose parsing throws, is skipped and does not fail the filter, so an
     * empty object is true.
     */
    private static boolean checkFilter(JSONObject jsonObject){
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()){
            String key = it.next();
            // For example, {"version": {"$gte": "2.1.0"}, "channel": ["a", "b"]} requires version
            // ≥ 2.1.0 and a channel of "a" or "b".
            if(isAttribute(key)){
                try {
                    Object condition = jsonObject.get(key);
                    if(condition instanceof JSONObject){
                        JSONObject object = jsonObject.getJSONObject(key);
                        boolean result = checkAttributeJsonObj(key, object);
                        if(!result){
                            return false;
                        }
                    }else {
                        boolean result = checkAttributeByObj(key, condition);
                        if(!result){
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    switch (key){
                        case "$and":
                            if(!and(jsonObject.getJSONObject(key))){
                                return false;
                            }
                            break;
                        case "$or":
                            if(!or(jsonObject.getJSONObject(key))){
                                return false;
                            }
                            break;
                        case "$not":
                            if(!not(jsonObject.getJSONObject(key))){
                                return false;
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * The nested object's keys are already combined with AND by checkFilter, so this only forwards
     * its result.
     */
    private static boolean and(JSONObject jsonObject){
        boolean result = checkFilter(jsonObject);
        if(!result){
            return false;
        }
        return true;
    }

    /**
     * True when any one condition of the nested filter holds on its own.
     */
    private static boolean or(JSONObject jsonObject){
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            // Each key is checked as a one-key filter. For example, {"channel": "x", "days":
            // {"$gt": 7}} holds if either part holds. A key that checkFilter skips makes its
            // one-key filter true, so the whole $or is true. An empty $or is false.
            boolean result = checkFilter(new JSONObject(Collections.singletonMap(key, jsonObject.opt(key))));
            if(result){
                return true;
            }
        }
        return false;
    }

    /**
     * Negates the whole nested object. For example, {"$not": {"region": "us"}} holds when region
     * is not "us".
     */
    private static boolean not(JSONObject jsonObject){
        boolean result = checkFilter(jsonObject);
        if(!result){
            return true;
        }
        return false;
    }

    /**
     * Returns false for a name with no variable.
     */
    private static boolean checkAttributeByObj(String name, Object condition){
        if(variablesMap.containsKey(name)){
            VariableInfo variableInfo = variablesMap.get(name);
            if(variableInfo != null){
                Object value = variableInfo.value;
                return checkOperatorByObj(value, condition, variableInfo.type);
            }
        }
        return false;
    }

    /**
     * Same lookup as checkAttributeByObj, but the condition is an operator object such as {"$gt":
     * 3, "$lt": 10}.
     */
    private static boolean checkAttributeJsonObj(String name, JSONObject condition){
        if(variablesMap.containsKey(name)){
            VariableInfo variableInfo = variablesMap.get(name);
            if(variableInfo != null){
                Object value = variableInfo.value;
                return checkOperator(value, condition, variableInfo.type);
            }
        }
        return false;
    }

    /**
     * Turns shorthand into explicit operators: an array becomes $in, and any other value becomes
     * $eq.
     */
    private static boolean checkOperatorByObj(Object value, Object condition, Type type){
        if(condition instanceof JSONArray){
            return checkOperatorArray(value, (JSONArray)condition, "$in", type);
        }else {
            return checkOperator(value, condition, "$eq", type);
        }
    }

    /**
     * Every operator in the object must hold. A JSONException on one operator is logged and that
     * operator is skipped, not treated as failing.
     */
    private static boolean checkOperator(Object value, JSONObject condition, Type type){
        Iterator<String> it = condition.keys();
        while (it.hasNext()){
            String operator = it.next();
            try {
                Object config = condition.get(operator);
                // Array-valued operators, such as $in, $nin and $between, go to set checks. Scalar
                // ones go to the typed comparisons.
                if(config instanceof JSONArray){
                    boolean result = checkOperatorArray(value, (JSONArray)config, operator, type);
                    if(!result){
                        return false;
                    }
                }else {
                    boolean result = checkOperator(value, config, operator, type);
                    if(!result){
                        return false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                IxtafenLog.e("checkOperator", e);
            }
        }
        return true;
    }

    /**
     * Returns false when an element cannot be read.
     */
    private static boolean checkOperatorArray(Object value, JSONArray config, String operator, Type type){
        int count = config.length();
        try {
            // A HashSet drops duplicate elements and does not keep array order, which is why
            // $between in checkArray reads its two bounds in either order.
            Set<Object> set = new HashSet<>();
            for (int i = 0; i < count; i++) {
                set.add(config.get(i));
            }
            return checkArray(value, set, operator, type);
        } catch (JSONException e) {
            e.printStackTrace();
            IxtafenLog.e("checkOperatorArray", e);
        }
        return false;
    }

    /**
     * The condition must already be of the Java type that matches the variable's Type, or the cast
     * throws ClassCastException. For example, an Integer variable compared against the string "5"
     * throws. Only JSONException is caught further up.
     */
    private static boolean checkOperator(Object value, Object condition, String operator, Type type){
        switch (type){
            case String:
                return checkString((String) value, (String) condition, operator);
            case Version:
                return checkVersion((String) value, (String) condition, operator);
            case Integer:
                return checkInt((int) value, (int) condition, operator);
            // The variable holds a Long stamp. A string condition is parsed with the same
            // yyyy-MM-dd pattern. A Long is used as is, and any other condition type gives false.
            case Date:
                if(condition instanceof String){
                    return checkLong((long)value, dateToStamp(condition.toString()), operator);
                }else if(condition instanceof Long){
                    return checkLong((long)value, (long) condition, operator);
                }
                return false;
            case Float:
                return checkFloat((float)value, Float.parseFloat(String.valueOf(condition)), operator);
            case Double:
                if(condition instanceof Integer){
                    return checkDouble((float)value, Double.parseDouble(String.valueOf(condition)), operator);
                }else if(condition instanceof Double){
                    return checkDouble((float)value, Double.parseDouble(String.valueOf(condition)), operator);
                }else if(condition instanceof Float){
                    return checkFloat((float)value, Float.parseFloat(String.valueOf(condition)), operator);
                }
            // Compares by reference rather than with equals, so it relies on both sides being the
            // canonical Boolean instances.
            case Boolean:
                return value == condition;
        }
        return true;
    }

    /**
     * Comparisons ignore case, for example "Store" $eq "store" is true. Ordering is lexicographic,
     * so "10" $lt "9" is true. An unknown operator gives false.
     */
    private static boolean checkString(String value, String condition, String operator){
        switch (operator){
            case "$eq":
                return value.equalsIgnoreCase(condition);
            case "$ne":
                return !value.equalsIgnoreCase(condition);
            case "$gt":
                return value.compareToIgnoreCase(condition) > 0;
            case "$gte":
                return value.compareToIgnoreCase(condition) >= 0;
            case "$lt":
                return value.compareToIgnoreCase(condition) < 0;
            case "$lte":
                return value.compareToIgnoreCase(condition) <= 0;
            case "$regex":
                // String.matches requires the pattern to match the whole value and is
                // case-sensitive, unlike the other operators.
                return value.matches(condition);
        }
        return false;
    }

    /**
     * Both strings are parsed as Semver before the operator is looked at, so even $eq and $regex
     * need values that parse.
     */
    private static boolean checkVersion(String valueStr, String conditionStr, String operator){
        Semver value = new Semver(valueStr);
        Semver condition = new Semver(conditionStr);
        switch (operator){
            case "$eq":
                // Equality compares the raw text, not the versions, so "1.0.0" and "1.0.0 " are
                // unequal.
                return valueStr.equalsIgnoreCase(conditionStr);
            case "$ne":
                return !valueStr.equalsIgnoreCase(conditionStr);
            case "$gt":
                // Ordering uses Semver precedence, so "1.10.0" is greater than "1.9.0", unlike the
                // string ordering in checkString.
                return value.isGreaterThan(condition);
            case "$gte":
                return value.isGreaterThanOrEqualTo(condition);
            case "$lt":
                return value.isLowerThan(condition);
            case "$lte":
                return value.isLowerThanOrEqualTo(condition);
            case "$regex":
                return valueStr.matches(conditionStr);
        }
        return false;
    }

    /**
     * Integer comparison. An unknown operator, including $regex, gives false.
     */
    private static boolean checkInt(int value, int condition, String operator){
        switch (operator){
            case "$eq":
                return value == condition;
            case "$ne":
                return value != condition;
            case "$gt":
                return value > condition;
            case "$gte":
                return value >= condition;
            case "$lt":
                return value < condition;
            case "$lte":
                return value <= condition;
        }
        return false;
    }

    /**
     * Used for Date variables, whose values are epoch milliseconds.
     */
    private static boolean checkLong(long value, long condition, String operator){
        switch (operator){
            case "$eq":
                return value == condition;
            case "$ne":
                return value != condition;
            case "$gt":
                return value > condition;
            case "$gte":
                return value >= condition;
            case "$lt":
                return value < condition;
            case "$lte":
                return value <= condition;
        }
        return false;
    }

    /**
     * Exact float equality, so $eq rarely holds for a drawn "$rand" value. Range operators are the
     * practical choice.
     */
    private static boolean checkFloat(float value, float condition, String operator){
        switch (operator){
            case "$eq":
                return value == condition;
            case "$ne":
                return value != condition;
            case "$gt":
                return value > condition;
            case "$gte":
                return value >= condition;
            case "$lt":
                return value < condition;
            case "$lte":
                return value <= condition;
        }
        return false;
    }

    /**
     * Receives the float variable widened to double, for example $rand 0.25 compared with $lt 0.5.
     */
    private static boolean checkDouble(double value, double condition, String operator){
        switch (operator){
            case "$eq":
                return value == condition;
            case "$ne":
                return value != condition;
            case "$gt":
                return value > condition;
            case "$gte":
                return value >= condition;
            case "$lt":
                return value < condition;
            case "$lte":
                return value <= condition;
        }
        return false;
    }

    /**
     * contains relies on equals, so the value and the set elements must share a Java type. An
     * Integer 5 is not found in a set holding a Long 5. An unknown operator gives false.
     */
    private static <T>boolean checkArray(T value, Set<T> condition, String operator, Type type){
        boolean result = false;
        switch (operator){
            case "$in":
                result = condition.contains(value);
                break;
            case "$nin":
            case "$notIn":
                result = !condition.contains(value);
                break;
            // Takes the first two elements of the set. Fewer than two distinct elements throws
            // ArrayIndexOutOfBoundsException. Numeric and version bounds are inclusive and accepted
            // in either order, e.g. [10, 3] admits 3 through 10. String and Boolean types give false.
            case "$between":
                Object[] arrays = condition.toArray();
                Object o1 = arrays[0];
                Object o2 = arrays[1];
                switch (type){
                    case Date:
                        long min = Long.parseLong(String.valueOf(o1));
                        long max = Long.parseLong(String.valueOf(o2));
                        long time = Long.parseLong(String.valueOf(value));
                        result = time >= Math.min(min, max) && time <= Math.max(min, max);
                        break;
                    case Float:
                        float minf = Float.parseFloat(String.valueOf(o1));
                        float maxf = Float.parseFloat(String.valueOf(o2));
                        float timef = Float.parseFloat(String.valueOf(value));
                        result = timef >= Math.min(minf, maxf) && timef <= Math.max(minf, maxf);
                        break;
                    case Double:
                        double mind = Double.parseDouble(String.valueOf(o1));
                        double maxd = Double.parseDouble(String.valueOf(o2));
                        double timed = Double.parseDouble(String.valueOf(value));
                        result = timed >= Math.min(mind, maxd) && timed <= Math.max(mind, maxd);
                        break;
                    case Integer:
                        int mini = Integer.parseInt(String.valueOf(o1));
                        int maxi = Integer.parseInt(String.valueOf(o2));
                        int timei = Integer.parseInt(String.valueOf(value));
                        result = timei >= Math.min(mini, maxi) && timei <= Math.max(mini, maxi);
                        break;
                    case Version:
                        Semver minv = new Semver(String.valueOf(o1));
                        Semver maxv = new Semver(String.valueOf(o2));
                        if (minv.isGreaterThan(maxv)) {
                            Semver higher = minv;
                            minv = maxv;
                            maxv = higher;
                        }
                        Semver timev = new Semver(String.valueOf(value));
                        result = timev.isGreaterThanOrEqualTo(minv) && timev.isLowerThanOrEqualTo(maxv);
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * A key counts as an attribute only if a variable with that name exists at the time of the
     * check. Filters on variables that were never defined are therefore skipped.
     */
    private static boolean isAttribute(String key){
        return variablesMap.containsKey(key);
    }

    /**
     * Integer division truncates toward zero, so a time in the future gives a count of zero or
     * below.
     */
    private static int getRegister(long lastTime){
        long curTime = System.currentTimeMillis();
        return (int) ((curTime - lastTime) / 1000 / 3600 / 24);
    }

    /**
     * Parses in the default time zone, so the result is local midnight of that day. Returns 0 when
     * parsing fails.
     */
    private static long dateToStamp(String source) {
        //注意format的格式要与日期String的格式相匹配
        String pattern = "yyyy-MM-dd";
        // An English locale keeps the parsing independent of the device language.
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        dateFormat.applyPattern(pattern);
        try {
            Date date = dateFormat.parse(source);
            if(date != null){
                return date.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Formats today with the same pattern so that dateToStamp can parse it back to local midnight.
     */
    private static String getDate(){
        Date date = new Date();
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        dateFormat.applyPattern(pattern);
        return dateFormat.format(date);
    }

    /**
     * The lowercase country code of the default locale. It may be empty if the locale has no
     * country.
     */
    private static String getCountry(){
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Both overloads share the same key prefix, so a float and an int stored for the same variable
     * name use one preference key.
     */
    private static float getShareValue(String key, float defVal){
        return SharedPreferencesHelper.getValue("com.service.value_" + key, defVal);
    }

    private static void setShareValue(String key, float value){
        SharedPreferencesHelper.setValue("com.service.value_" + key, value);
    }

    private static int getShareValue(String key, int defVal){
        return SharedPreferencesHelper.getValue("com.service.value_" + key, defVal);
    }

    private static void setShareValue(String key, int value){
        SharedPreferencesHelper.setValue("com.service.value_" + key, value);
    }

    /**
     * Returns null when the key is absent or its value cannot be read as a string.
     */
    private static String getJsonString(JSONObject jsonObject, String key){
        if(jsonObject.has(key)){
            try {
                return jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * name holds the parameter key and plan holds "experiment_variant". chooseFilter never sets
     * filter, so it only carries what was loaded from storage.
     */
    private static class ABTestInfo{
        public String name;
        public String plan;
        public String filter;
    }

    /**
     * The Java type of value follows type. Version and String hold a String, Integer holds an
     * Integer, Date holds a Long, Double holds a Float, and Boolean holds a Boolean.
     */
    private static class VariableInfo{
        Object value;
        Type type;

        VariableInfo(Object value, Type type){
            this.value = value;
            this.type = type;
        }
    }

    /**
     * Selects the comparison used in checkOperator and in $between.
     */
    private enum Type{
        String,
        Integer,
        Date,
        Float,
        Boolean,
        Double,
        Version
    }


    //////////////////////调试所用的打印/////////////////////////////
    private static void logVariables(){
        // Gated on IxtafenCore.isDebug here, and again on IxtafenServiceConfig.isDebug in log, so
        // both must be on for output.
        if(!IxtafenCore.isDebug()){
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("【在线参数变量】\n");
        Iterator<String> it = variablesMap.keySet().iterator();
        while (it.hasNext()){
            String key = it.next();
            VariableInfo variableInfo = variablesMap.get(key);
            if(variableInfo != null){
                sb.append("【变量】").append(key).append("=").append(variableInfo.value).append("\n");
            }
        }
        log(sb.toString());
    }
    /**
     * Prints each filter name and its boolean result, under the same two debug gates as
     * logVariables.
     */
    private static void logFilters(){
        if(!IxtafenCore.isDebug()){
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("【在线参数条件】\n");
        Iterator<String> it = filtersMap.keySet().iterator();
        while (it.hasNext()){
            String key = it.next();
            Boolean result = filtersMap.get(key);
            if(result != null){
                sb.append("【条件】").append(key).append("=").append(result).append("\n");
            }
        }
        log(sb.toString());
    }
    /**
     * Prints each chosen parameter with its remark. It is called only after every parameter parsed
     * without error.
     */
    private static void logParameters(){
        if(!IxtafenCore.isDebug()){
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("【路由参数】\n");
        Iterator<String> it = valueInfoMap.keySet().iterator();
        while (it.hasNext()){
            String key = it.next();
            ValueInfo valueInfo = valueInfoMap.get(key);
            if(valueInfo != null){
                sb.append("【参数】【").append(valueInfo.remark).append("】").append(key).append("=").append(valueInfo.getString()).append("\n");
            }
        }
        log(sb.toString());
    }
    /**
     * Output needs IxtafenServiceConfig.isDebug. Messages from chooseFilter pass only this gate.
     */
    private static void log(String msg){
        if(IxtafenServiceConfig.isDebug()){
            IxtafenLog.logLibInfo(TAG, msg);
        }
    }
}
