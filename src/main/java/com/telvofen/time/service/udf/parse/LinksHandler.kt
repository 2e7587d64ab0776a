package com.telvofen.time.service.udf.parse

import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.udf.UserField
import com.telvofen.time.core.model.udf.UserFieldProperties

/**
 * Implementation of this interface contains logic of parsing of [links]
 */
interface LinksHandler {
    /**
     * [entry] - entry to find userfields related to
     * [links] - udf links
     * [udfProps] - link properties
     * return UserField that related to links
     */
    fun parse(entry: GenericEntry, links: String, udfProps: UserFieldProperties): UserField?

    /**
     * return regular expression template that identify acceptable link format
     */
    fun getTemplate(): String
}
