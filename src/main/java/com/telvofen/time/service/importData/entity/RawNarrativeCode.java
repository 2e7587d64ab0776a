/*
 * Holds one narrative code as read from import JSON. Jackson fills each public field from the
 * lowercase key in its annotation and leaves absent keys null.
 */
package com.telvofen.time.service.importData.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RawNarrativeCode {
    @JsonProperty("id")
    public String id;
    @JsonProperty("owner")
    public String owner;
    @JsonProperty("narrative")
    public String narrative;
    @JsonProperty("isprivate")
    public Boolean isprivate;
    @JsonProperty("tobedeleted")
    public Boolean tobedeleted;

}
