package com.telvofen.time.service.udf.parse

import com.telvofen.time.core.exception.ParseLinkException
import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.model.udf.UserField
import com.telvofen.time.core.model.udf.UserFieldProperties
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import org.apache.log4j.Logger

/**
 * Parse [Validation.link]. [Validation.link] represents set of UserFields with different levels
 */
object ValidationLinksParser {
    private val LOG = Logger.getLogger(ValidationLinksParser::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    private val linksParsers: MutableMap<String, LinksHandler> = mutableMapOf()

    init {
        registerParser(BasicHandler())
        registerParser(VerticalBarHandler())
        registerParser(DollarLinksHandler())
    }

    /**
     * [validation] - validation contains link string in [Validation.link]
     * [entry] - entry related to
     * return map of UserFields with keys as UserField level and values as UserField.
     */
    fun parse(entry: GenericEntry, validation: Validation?): Map<Int, UserField> {
        val links = validation?.link
        // A null validation or blank link gives an empty map, which also lets validation be used
        // without a null check below.
        if (links.isNullOrEmpty()) return mapOf()
        val result = mutableMapOf<Int, UserField>()
        links.split(',').forEach {
            try {
                val parts = it.split('=')
                // Everything before '=' holds the properties, everything after it holds the links;
                // a piece without '=' throws on parts[1] and is only logged.
                val udfProps = UserFieldProperties.fromString(parts[0].trim { c -> c <= ' ' })
                val udfLinks = parts[1].trim { c -> c <= ' ' }
                //fields of type 'e' are not added to result
                if (udfProps.type == 'e') return@forEach
                val linksHandler = findParser(udfLinks)
                val genericField = linksHandler.parse(entry, udfLinks, udfProps)
                if (genericField != null) {
                    genericField.parent = validation.primaryKey
                    genericField.parentValidationPriority = validation.priority
                    // A later piece with the same level replaces an earlier one, e.g. "a=1, b=2"
                    // where both give level 3 keeps the second.
                    result[genericField.level] = genericField
                }
            } catch (e: Exception) {
                // A malformed piece or one no handler accepts is skipped, so one bad link never
                // drops the other levels.
                LOG.warn(e.message)
            }

        }
        return result
    }

    /**
     * return LinksHandler that can parse [link]
     * throws [ParseLinkException] if link cannot be parsed by any of registered parser
     */
    private fun findParser(link: String): LinksHandler {
        // Each template is compiled per call and the first matching entry wins; the templates are
        // disjoint for '|' and plain links, so map order only matters if a new template overlaps
        // them.
        return linksParsers.entries.find { link.matches(Regex(it.key)) }?.value
                ?: throw ParseLinkException("Unable to find parser for link")
    }

    private fun registerParser(parser: LinksHandler) {
        linksParsers[parser.getTemplate()] = parser
    }

}
