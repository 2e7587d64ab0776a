/*
 * One search filter entry, serialized as a field key plus optional "contains" and "list" values.
 */
package com.telvofen.time.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SearchValidation {
    @JsonProperty("fieldkey")
    private String fieldKey;
    /**
     * NON_EMPTY drops the key when the value is null or an empty string.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    private String contains;
    /**
     * NON_NULL drops the key only when null, so an empty string is still sent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty
    private String list;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getContains() {
        return contains;
    }

    public void setContains(String contains) {
        this.contains = contains;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }
}
