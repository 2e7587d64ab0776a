/*
 * Holds one search request as a JSON body, with a page size, a page index, a flag and an array of
 * filter entries written under the lower-case keys set in the annotations. The search type is kept
 * only on the Java object.
 */
package com.telvofen.time.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SearchObject {
    @JsonIgnore
    private SearchType searchType;
    /**
     * Defaults to 25 entries per page until setLimit changes it.
     */
    @JsonProperty("searchlimit")
    private int limit = 25;
    /**
     * Starts at 0 by default.
     */
    @JsonProperty("searchpage")
    private int searchPage = 0;
    @JsonProperty("sendrelatedvalidation")
    private boolean sendRelatedValidation = true;
    @JsonProperty("filters")
    private SearchValidation[] searchValidations;

    /**
     * Keeps the given array reference as is, and the limit, page and flag keep their defaults.
     */
    public SearchObject(SearchValidation[] searchValidations) {
        this.searchValidations = searchValidations;
    }

    public SearchValidation[] getSearchValidations() {
        return searchValidations;
    }

    public void setSearchValidations(SearchValidation[] searchValidations) {
        this.searchValidations = searchValidations;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public int getSearchPage() {
        return searchPage;
    }

    public void setSearchPage(int searchPage) {
        this.searchPage = searchPage;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public boolean isSendRelatedValidation() {
        return sendRelatedValidation;
    }

    public void setSendRelatedValidation(boolean sendRelatedValidation) {
        this.sendRelatedValidation = sendRelatedValidation;
    }

    public enum SearchType {
        CLIENT,
        MATTER,
        NARRATIVE,
        USERFIELDS,
        TIMEKEEPER
    }
}
