package com.ixtafen.service.core.info;

/**
 * One parameter of the cloud rule config as RuleConfig chose it: the value of the first
 * conditional value that passed (index in valueTitle), with the A/B test it belongs to.
 */
public class ValueInfo {
    public String remark;
    public String valueType;
    public Object defaultValue;
    public String valueTitle;
    public String exp;
    public String name;
    public String variant;
    public boolean isABTest;
    public String abTestName;
    public Object value;

    /**
     * The chosen value as text; the parameter's default when no conditional value passed.
     */
    public String getString() {
        Object v = value != null ? value : defaultValue;
        return v == null ? null : String.valueOf(v);
    }
}
