/*
 * Describes a list filter as a bit mask over billing and release categories plus a map of string
 * parameters. The need methods test single bits, and the Apply methods report whether any bit in a
 * group is cleared. needReleaseable and needNonReleaseable also read a parameter that counts as
 * "true" when absent. reset restores every flag and empties the parameters, so isApplyed is false
 * afterwards.
 */
package com.telvofen.time.core.model;

import com.telvofen.time.core.utils.BitwiseUtils;
import com.telvofen.time.core.utils.HashCodeUtil;
import com.telvofen.time.core.utils.MappingUtils;

import java.util.HashMap;
import java.util.Map;

public class DataFilter {
    public static final String CATEGORY_CONVERTED = "converted";
    public static final String CATEGORY_RELEASED = "released";
    public static final String CATEGORY_UNRELEASED = "unreleased";
    public static final String CATEGORY_BILLABLE = "billable";
    public static final String CATEGORY_NONBILLABLE = "nonbillable";
    public static final String CATEGORY_OTHER = "probono";

    /**
     * Parameter keys read by needReleaseable and needNonReleaseable; each narrows the unreleased
     * category further.
     */
    public static final String PARAM_RELEASEABLE = "unreleasedReleasable";
    public static final String PARAM_NONRELEASEABLE = "unreleasedNonReleasable";

    /**
     * Replaced wholesale by setParams, so a reference held from getParams may no longer be the
     * live map.
     */
    private Map<String, String> params = new HashMap<>();

    /**
     * One bit per category, so categories combine with OR. For example, billable plus released is
     * 1 | 16 = 17.
     */
    public class FilterFlags {
        public static final int FLAG_BILLABLE = 1;
        public static final int FLAG_NON_BILLABLE = 2;
        public static final int FLAG_PRO_BONO = 4;
        public static final int FLAG_UNRELEASED = 8;
        public static final int FLAG_RELEASED = 16;
        public static final int FLAG_CONVERTED = 32;
        /**
         * 255 sets bits 0 to 7, which covers the six defined flags and two more bits.
         */
        public static final int ALL_FLAGS = 255;
    }
    /**
     * Starts with every bit set, meaning nothing is filtered out.
     */
    private int filterMask = FilterFlags.ALL_FLAGS;

    public DataFilter() {
    }

    public boolean needReleased() {
        return BitwiseUtils.hasFlag(FilterFlags.FLAG_RELEASED, filterMask);
    }
    public boolean needUnreleased() {
        return BitwiseUtils.hasFlag(FilterFlags.FLAG_UNRELEASED, filterMask);
    }

    public boolean needConverted() {
        return BitwiseUtils.hasFlag(FilterFlags.FLAG_CONVERTED, filterMask);
    }

    public boolean needBillable() {
        return BitwiseUtils.hasFlag(FilterFlags.FLAG_BILLABLE, filterMask);
    }
    public boolean needNonbillable() {
        return BitwiseUtils.hasFlag(FilterFlags.FLAG_NON_BILLABLE, filterMask);
    }
    public boolean needOther() {
        return BitwiseUtils.hasFlag(FilterFlags.FLAG_PRO_BONO, filterMask);
    }

    public boolean needReleaseable() {
        // Boolean.valueOf is true only for "true" in any case, so a stored "yes" or "1" counts as
        // false. An absent key falls back to "true".
        return needUnreleased() && Boolean.valueOf(getParam(DataFilter.PARAM_RELEASEABLE, "true"));
    }
    public boolean needNonReleaseable() {
        return needUnreleased() && Boolean.valueOf(getParam(DataFilter.PARAM_NONRELEASEABLE, "true"));
    }

    /**
     * True when any of the six category bits is cleared or any parameter is present. For example,
     * setMask(255 & ~32) = 223 clears converted and makes this true.
     */
    public boolean isApplyed() {
        return !needReleased() || !needUnreleased() || !needConverted() ||
               !needBillable() || !needNonbillable() || !needOther() || !(params.isEmpty());
    }

    public boolean isBillableStatusApply() {
        // True if any billing bit (billable, non-billable or pro bono) is cleared.
        return !(needBillable() && needNonbillable() && needOther());
    }

    public boolean isReleasedStatusApplyed() {
        // Also true when either releasable parameter is set to something other than "true", even
        // with all three release bits set.
        return !(needReleased() && needUnreleased() && needConverted() &&
                 needReleaseable() && needNonReleaseable()
                );
    }

    /**
     * Stores the mask as given, so bits outside the six defined flags are kept.
     */
    public void setMask(int mask) {
        this.filterMask = mask;
    }

    public void reset() {
        filterMask = FilterFlags.ALL_FLAGS;
        params.clear();
    }

    public void clearParams() {
        params.clear();
    }

    public void deleteParam(String key) {
        params.remove(key);
    }

    public boolean paramExist(String key) {
        return params.containsKey(key);
    }

    public void setParams(String json) {
        // Discards every current parameter and uses the map built by MappingUtils.toMap.
        this.params = MappingUtils.toMap(json);
    }

    public String getParam(String key) {
        return this.params.get(key);
    }

    public void setParam(String key, String value) {
        this.params.put(key, value);
    }

    public int getMask() {
        return filterMask;
    }
    public Map<String, String> getParams() {
        // Returns the field itself, so callers that change it change this filter.
        return this.params;
    }

    public void resetBillableStatus() {
        // Sets only the three billing bits (1 | 2 | 4 = 7) and leaves the rest. For example, a
        // mask of 8 becomes 15.
        filterMask |= FilterFlags.FLAG_BILLABLE;
        filterMask |= FilterFlags.FLAG_NON_BILLABLE;
        filterMask |= FilterFlags.FLAG_PRO_BONO;
    }

    public void resetReleaseStatus() {
        // Sets bits 32, 16 and 8 and leaves the others, without touching the releasable
        // parameters.
        filterMask |= FilterFlags.FLAG_CONVERTED;
        filterMask |= FilterFlags.FLAG_RELEASED;
        filterMask |= FilterFlags.FLAG_UNRELEASED;
    }

    public String getParam(String key, String defaultValue) {
        String result = getParam(key);
        return result != null ? result: defaultValue;
    }

    @Override
    public int hashCode() {
        // Combines the mask first and then the parameter map's own hash, so filters with the same
        // mask and the same entries hash alike.
        int result = 23;

        result = HashCodeUtil.hash(result, filterMask);
        result = result * 31 + params.hashCode();
        return result;
    }
}
