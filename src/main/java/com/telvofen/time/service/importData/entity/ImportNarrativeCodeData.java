/*
 * Holds one deserialized narrative-code import. Jackson maps the JSON keys
 * validationreloadsupported, valref and narrativecodes onto the public fields below.
 */
package com.telvofen.time.service.importData.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ImportNarrativeCodeData {
    @JsonProperty("validationreloadsupported")
    public Boolean validationreloadsupported;
    @JsonProperty("valref")
    public Integer valref;
    @JsonProperty("narrativecodes")
    public List<RawNarrativeCode> narrativecodes = null;
}
