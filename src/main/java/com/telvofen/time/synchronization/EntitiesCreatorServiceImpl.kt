/*
 * Turns JSON responses from the sync server into local entities, reading them token by token with
 * a Jackson streaming parser and saving most of them through the DAOs of the inherited
 * databaseHelper. The search methods only build and return lists, while the validation, entry,
 * capture, exclusion and contact methods write to the database, the larger ones inside a DAO batch
 * task. Every per-entity parse method starts just inside a JSON object and consumes tokens up to
 * and including its END_OBJECT, so callers can loop over arrays element by element. Shared field
 * helpers consume one recognised field value and return true; otherwise they return false, leaving
 * the parser on the field name. Unknown fields are skipped whole with nextValue plus skipChildren.
 */
package com.telvofen.time.synchronization

import android.text.TextUtils
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.telvofen.time.core.model.SyncEntriesResult
import com.telvofen.time.core.model.entity.AbstractEntry
import com.telvofen.time.core.model.entity.Billable
import com.telvofen.time.core.model.entity.BillableCategory
import com.telvofen.time.core.model.entity.CapturedTime
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Color
import com.telvofen.time.core.model.entity.CommonValidation
import com.telvofen.time.core.model.entity.ConflictedEntry
import com.telvofen.time.core.model.entity.Contact
import com.telvofen.time.core.model.entity.CustomColumn
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.Group
import com.telvofen.time.core.model.entity.GroupMember
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.model.entity.Operator
import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.core.model.entity.Setting
import com.telvofen.time.core.model.entity.SyncParameter
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.model.entity.Translation
import com.telvofen.time.core.model.entity.UserFieldEntity
import com.telvofen.time.core.model.entity.UserFieldValue
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.IdUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.IntervalsUtils
import com.telvofen.time.core.utils.RoundingUtils
import com.telvofen.time.core.utils.UDFUtils
import com.telvofen.time.dao.AbstractDatabaseService
import com.telvofen.time.service.EntitiesCreatorService
import com.telvofen.time.service.SearchService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.callback.EntryParserListener
import com.telvofen.time.synchronization.callback.ValidationParseListener
import com.telvofen.time.utils.ExceptionHandler
import com.telvofen.time.utils.comment.strategy.CommentStrategySupplier
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.sql.SQLException
import java.util.TreeMap
import java.util.concurrent.Callable
import org.apache.log4j.Logger
import org.joda.time.DateTimeZone
import org.joda.time.Duration
import org.json.JSONObject

/**
 * Declares no instance state besides the inherited database access, so each public method works on
 * its own stream. The only ordering rule is the parser-position contract between the top-level
 * readers and the per-entity parse methods.
 */
class EntitiesCreatorServiceImpl : AbstractDatabaseService(), SearchService, EntitiesCreatorService {

    companion object {
        /**
         * Logger named by the simple class name and built through the application's logger
         * factory; every parse method logs through it.
         */
        internal val LOG = Logger.getLogger(EntitiesCreatorServiceImpl::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

    /**
     * Short keys that the server uses to tag validation records. Search parsing compares an
     * element's tag value with one of these strings, ignoring case.
     */
    enum class FieldKeyType(val value: String) {
        TIMEKEEPER("tk"),
        OPERATOR("op"),
        MATTER("ma"),
        CLIENT("cl"),
        COLOR("color"),
        TRANSLATION("tr"),
        SETTINGS("settings"),
        NARRATIVE("nc"),
        PRIVATE_NARRATIVE("pnc"),
        BILLABLE("bi"),
        BILLABLE_CATEGORY("bicat"),
        /**
         * This value and the next are regular expressions, for keys such as "u1" or "u12" and "l3"
         * or "l45". They only match those keys when used as a pattern; a case-insensitive equality
         * test against the raw string would not match them.
         */
        USER_FIELD_VALUE("u\\d|u\\d\\d"),
        USER_FIELD("l\\d|l\\d\\d"),
        GROUP("gr"),
        GROUP_MEMBER("gm");
    }

    /**
     * Builds a local, temporary client from a "number:name" string, or returns null when the text
     * does not split into exactly two parts. Trailing empty pieces are dropped first. For example,
     * "T1:Acme" gives Client("T1") named "Acme", while "T1:" becomes ["T1"] and "a:b:c" becomes
     * three parts, so both of those return null.
     */
    private fun createTempClient(tempClient: String): Client? {
        val splitString = tempClient.split(":").dropLastWhile { it.isEmpty() }
        if (splitString.size == 2) {
            val clientNumber = splitString[0]
            val tempClientName = splitString[1]
            // The number part becomes the identifier passed to the constructor. Both flags are
            // set, so callers can tell this client from one that arrived through validation sync.
            return Client(clientNumber)
                    .apply { name = tempClientName }
                    .apply { isLocal = true }
                    .apply { isTemp = true }
        }
        return null
    }

    /**
     * Same split rule and null result as createTempClient, producing a local, temporary Matter
     * whose identifier is the part before the colon.
     */
    private fun createTempMatter(tempMatter: String): Matter? {
        val splitString = tempMatter.split(":").dropLastWhile { it.isEmpty() }
        if (splitString.size == 2) {
            val matterNumber = splitString[0]
            val tempMatterName = splitString[1]
            return Matter(matterNumber)
                    .apply { name = tempMatterName }
                    .apply { isLocal = true }
                    .apply { isTemp = true }
        }
        return null
    }

    // ======================================== VALIDATION SEARCH =============================================

    @Throws(IOException::class)
    override fun parseTimekeeperSearchJson(stream: InputStream): List<Timekeeper> {
        // Collects only the "validation" elements tagged "tk", each parsed by parseTimekeeper.
        // Nothing is written to the database.
        return parseValidationSearchJson(stream, FieldKeyType.TIMEKEEPER.value, object : ParseAction<Timekeeper> {
            @Throws(IOException::class)
            override fun parseValidation(parser: JsonParser): Timekeeper {
                return parseTimekeeper(parser)
            }
        })
    }

    @Throws(IOException::class)
    override fun parseClientSearchJson(stream: InputStream): List<Client> {
        // Same as the timekeeper search, but it keeps elements tagged "cl" and parses them with
        // parseClient.
        return parseValidationSearchJson(stream, FieldKeyType.CLIENT.value, object : ParseAction<Client> {
            @Throws(IOException::class)
            override fun parseValidation(parser: JsonParser): Client {
                return parseClient(parser)
            }
        })
    }

    @Throws(IOException::class)
    override fun parseMatterSearchJson(stream: InputStream): List<Matter> {
        // Handles the matter search separately because matters arrive with their clients in a
        // second array. It reads both the "validation" and the "relatedvalidation" arrays, then
        // attaches the fully parsed client to each matter. The parser is closed by use even when
        // parsing throws.
        JsonUtils.OBJECT_MAPPER.factory.createParser(stream).use { parser ->
            val matters = ArrayList<Matter>()
            // Case-insensitive keys let a matter's client reference "c1" find a related client
            // whose identifier is "C1".
            val clients = TreeMap<String, Validation>(String.CASE_INSENSITIVE_ORDER)

            // Consumes the root START_OBJECT, so the loop below sees top-level field names. The
            // null-token check inside the loop stops parsing when the input ends before the
            // closing brace.
            parser.nextToken()
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                val mainToken = parser.currentToken ?: run {
                    LOG.error("ParseMatterSearchJson token is null #1")
                    break
                }
                val mainTokenItem = parser.currentName
                // nextToken moves onto the array's START_ARRAY. Each pass of the inner loop then
                // lands on an element's START_OBJECT.
                if ("validation" == mainTokenItem) {
                    parser.nextToken()
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // Moves to the element's first field. That field is treated as the type
                        // tag, and nextTextValue reads its value. The rest of the element is
                        // either parsed by parseMatter, which consumes through END_OBJECT, or read
                        // through until the next END_OBJECT.
                        parser.nextToken()
                        val token = parser.currentToken ?: run {
                            LOG.error("ParseMatterSearchJson token is null #2")
                            break
                        }
                        parser.currentName
                        val fieldName = parser.nextTextValue()
                        if (FieldKeyType.MATTER.value.equals(fieldName, ignoreCase = true)) {
                            matters.add(parseMatter(parser))
                        } else {
                            while (parser.nextToken() != JsonToken.END_OBJECT);
                        }
                    }
                } else if ("relatedvalidation" == mainTokenItem) {
                    // Related validations supply the client records that the matters point to.
                    // Only elements tagged "cl" are kept.
                    parser.nextToken()
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // A null element in the array is skipped without moving into it.
                        if (parser.currentToken == JsonToken.VALUE_NULL) {
                            continue
                        }
                        parser.nextToken()
                        val token = parser.currentToken ?: run {
                            LOG.error("ParseMatterSearchJson token is null #3")
                            break
                        }
                        parser.currentName
                        val fieldName = parser.nextTextValue()
                        if (FieldKeyType.CLIENT.value.equals(fieldName, ignoreCase = true)) {
                            val client = parseClient(parser)
                            // If two related clients share an identifier (ignoring case), the
                            // later one replaces the earlier one.
                            clients[client.identifier] = client
                        } else {
                            while (parser.nextToken() != JsonToken.END_OBJECT);
                        }
                    }
                } else if (mainTokenItem != null) {
                    // Any other top-level key is skipped together with its whole value, whether
                    // that value is a scalar, an object or an array.
                    parser.nextValue()
                    parser.skipChildren()
                }
            }

            // Post-pass over the matters. A matter without a client reference is kept as it is. A
            // matter whose reference is found gets the parsed client. A matter whose client is
            // missing from the related list is removed from the result.
            val iterator = matters.iterator()
            while (iterator.hasNext()) {
                val matter = iterator.next()
                val client = matter.client
                if (client != null) {
                    // For example, if a matter points at client "X9" and "relatedvalidation" held
                    // only "C1", that matter is dropped from the returned list.
                    val foundClient = clients[client.identifier] ?: run {
                        iterator.remove()
                        continue
                    }
                    // The map holds Validation values, but only parseClient results are stored in
                    // it, so this cast always receives a Client.
                    matter.client = foundClient as Client
                }
            }
            return matters
        }
    }

    @Throws(IOException::class, SQLException::class)
    override fun parseNarrativeSearchJson(stream: InputStream): List<Narrative> {
        // Parses narrative search results through NarrativeSearchJsonCallable, which fills the
        // given list. The work runs as a narrative DAO batch task, and the parser is closed
        // afterwards by use.
        JsonUtils.OBJECT_MAPPER.factory.createParser(stream).use { parser ->
            val narratives = ArrayList<Narrative>()
            val callable = NarrativeSearchJsonCallable(parser, narratives, this)
            // Runs the callable through the narrative DAO's batch mechanism. The list handed to
            // the callable is what this method returns.
            databaseHelper.narrativeDAO.callBatchTasks(callable)
            return narratives
        }
    }

    @Throws(IOException::class)
    override fun parseUserFieldValueSearchJson(stream: InputStream): List<UserFieldValue> {
        // Unlike the other searches, there is no tag filter here: every element of "validation"
        // becomes a UserFieldValue. The element's tag value is passed to parseUserFieldValue,
        // which derives the level from it.
        JsonUtils.OBJECT_MAPPER.factory.createParser(stream).use { parser ->
            val userFieldValues = ArrayList<UserFieldValue>()

            // Consumes the root START_OBJECT. The loop stops at the root's END_OBJECT, or when the
            // input ends early.
            parser.nextToken()
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                val mainToken = parser.currentToken ?: run {
                    LOG.error("ParseUserFieldValueSearchJson token is null #1")
                    break
                }
                val mainItem = parser.currentName
                if ("validation" == mainItem) {
                    parser.nextToken()
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        parser.nextToken()
                        val token = parser.currentToken ?: run {
                            LOG.error("ParseUserFieldValueSearchJson token is null #2")
                            break
                        }
                        parser.currentName
                        val fieldName = parser.nextTextValue()
                        // fieldName is the element's tag text, or null when the tag is not a
                        // string. It is handed on unchanged.
                        val userFieldValue = parseUserFieldValue(parser, fieldName)
                        userFieldValues.add(userFieldValue)
                    }
                } else if (mainItem != null) {
                    // Top-level keys other than "validation" are skipped together with their
                    // values.
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
            return userFieldValues
        }
    }

    /**
     * Generic search reader used by the timekeeper and client searches. It walks the "validation"
     * array and keeps the elements whose first-field value equals mainKey (ignoring case), parsing
     * them through action. Every other top-level key is skipped. The parser is closed by use.
     */
    @Throws(IOException::class)
    private fun <T : Validation> parseValidationSearchJson(stream: InputStream, mainKey: String, action: ParseAction<T>): List<T> {
        JsonUtils.OBJECT_MAPPER.factory.createParser(stream).use { parser ->
            val validations = ArrayList<T>()

            // The first token is the root START_OBJECT. Reading it here keeps it from being
            // treated as a field by the loop.
            parser.nextToken()
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                val mainToken = parser.currentToken ?: run {
                    LOG.error("ParseValidationSearchJson token is null #1")
                    break
                }
                val mainTokenItem = parser.currentName
                if ("validation" == mainTokenItem) {
                    parser.nextToken()
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        parser.nextToken()
                        val token = parser.currentToken ?: run {
                            LOG.error("ParseValidationSearchJson token is null #2")
                            break
                        }
                        parser.currentName
                        val fieldName = parser.nextTextValue()
                        // A case-insensitive comparison, so a tag of "TK" still matches the "tk"
                        // key.
                        if (mainKey.equals(fieldName, ignoreCase = true)) {
                            validations.add(action.parseValidation(parser))
                        } else {
                            while (parser.nextToken() != JsonToken.END_OBJECT);
                        }
                    }
                } else if (mainTokenItem != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
            return validations
        }
    }

    // ======================================== VALIDATION JSON =============================================

    @Throws(IOException::class, SQLException::class)
    override fun parseValidationJson(stream: InputStream) {
        // Same as the three-argument form, with overwrite false and no listener.
        parseValidationJson(stream, false)
    }

    @Throws(IOException::class, SQLException::class)
    override fun parseValidationJson(stream: InputStream, overwrite: Boolean) {
        // Delegates with a null listener, so no per-record callbacks are made.
        parseValidationJson(stream, overwrite, null)
    }

    @Throws(IOException::class, SQLException::class)
    override fun parseValidationJson(stream: InputStream, overwrite: Boolean, listener: ValidationParseListener?) {
        // All validation records are read and saved inside a single common-validation DAO batch
        // task by ValidationJsonCallable. That callable receives this instance so it can call the
        // parse methods below. The returned Void is not used.
        JsonUtils.OBJECT_MAPPER.factory.createParser(stream).use { parser ->
            val validationVoid: Void? = databaseHelper.getCommonValidationDAO().callBatchTasks(ValidationJsonCallable(parser, this, overwrite, listener))
        }
    }

    /**
     * Parses one operator object, with the parser just inside its START_OBJECT, and consumes
     * through END_OBJECT. Shared validation fields go through findAbstractValidationField. Only
     * "customcolumns" and "iswalled" are read here; anything else is skipped.
     */
    @Throws(IOException::class)
    fun parseOperator(parser: JsonParser): Operator {
        val operator = Operator()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            // currentToken is null only once the input is exhausted. Breaking out here keeps a
            // truncated body from looping forever.
            val token = parser.currentToken ?: run {
                LOG.error("ParseOperator token is null")
                break
            }
            val fieldName = parser.currentName
            if (!findAbstractValidationField(parser, fieldName, operator)) {
                // "customcolumns" is an object of name/value pairs. The first nextToken enters it,
                // and each pass of the loop then reads one key followed by its value.
                if ("customcolumns" == fieldName) {
                    val customColumnsList = ArrayList<CustomColumn>()
                    parser.nextToken()
                    var key: String?
                    var value: String?
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        key = parser.currentName
                        parser.nextToken()
                        // valueAsString gives text for scalar values and null for a JSON null, so
                        // null entries produce no column.
                        value = parser.valueAsString
                        if (value != null) {
                            // Whether the key is nulled depends on the operator's isDeleted state
                            // when this field is read, so it depends on fields parsed earlier in
                            // the object.
                            if (operator.isDeleted) {
                                key = null
                            }
                            customColumnsList.add(CustomColumn(operator.primaryKey, key, value))
                        }
                    }
                    // An empty "customcolumns" object leaves customColumns as it was instead of
                    // setting an empty list.
                    if (customColumnsList.size > 0) {
                        operator.customColumns = customColumnsList
                    }
                } else if ("iswalled" == fieldName) {
                    val walled = parser.nextBooleanValue()
                    operator.isWalled = walled
                } else if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        // A record with no name, or a null name, is flagged for deletion. For example,
        // {"id":"OP1"} yields isDelete true.
        operator.isDelete = operator.name == null
        return operator
    }

    /**
     * Same structure as parseOperator: shared fields first, then "customcolumns" keyed by
     * primaryKey, and a nameless record is flagged for deletion. There is no walled flag.
     */
    @Throws(IOException::class)
    fun parseTimekeeper(parser: JsonParser): Timekeeper {
        val timekeeper = Timekeeper()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseTimekeeper token is null")
                break
            }
            val fieldName = parser.currentName
            if (!findAbstractValidationField(parser, fieldName, timekeeper)) {
                if ("customcolumns" == fieldName) {
                    val customColumnsList = ArrayList<CustomColumn>()
                    parser.nextToken()
                    var key: String?
                    var value: String?
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        key = parser.currentName
                        parser.nextToken()
                        value = parser.valueAsString
                        if (value != null) {
                            if (timekeeper.isDeleted) {
                                key = null
                            }
                            customColumnsList.add(CustomColumn(timekeeper.primaryKey, key, value))
                        }
                    }
                    if (customColumnsList.size > 0) {
                        timekeeper.customColumns = customColumnsList
                    }
                } else if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        timekeeper.isDelete = timekeeper.name == null
        return timekeeper
    }

    /**
     * Client version of the validation parser. It adds the walled, restricted and temp flags to
     * the shared fields and custom columns. A missing name marks the client for deletion.
     */
    @Throws(IOException::class)
    fun parseClient(parser: JsonParser): Client {
        val client = Client()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseClient token is null")
                break
            }
            val fieldName = parser.currentName
            if (!findAbstractValidationField(parser, fieldName, client)) {
                if ("customcolumns" == fieldName) {
                    val customColumnsList = ArrayList<CustomColumn>()
                    parser.nextToken()
                    var key: String?
                    var value: String?
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        key = parser.currentName
                        parser.nextToken()
                        value = parser.valueAsString
                        if (value != null) {
                            if (client.isDeleted) {
                                key = null
                            }
                            customColumnsList.add(CustomColumn(client.primaryKey, key, value))
                        }
                    }
                    if (customColumnsList.size > 0) {
                        client.customColumns = customColumnsList
                    }
                } else if ("iswalled" == fieldName) {
                    val walled = parser.nextBooleanValue()
                    client.isWalled = walled
                } else if ("isrestricted" == fieldName) {
                    val restricted = parser.nextBooleanValue()
                    client.isRestricted = restricted
                } else if ("istemp" == fieldName) {
                    val temp = parser.nextBooleanValue()
                    client.isTemp = temp
                } else if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        client.isDelete = client.name == null
        return client
    }

    /**
     * Unlike the other validation parsers, this one attaches a client on the shared-field path.
     * Every shared field handled after "list" has been read rebuilds a Client reference from
     * matter.list. That reference is what parseMatterSearchJson later resolves against related
     * clients.
     */
    @Throws(IOException::class)
    fun parseMatter(parser: JsonParser): Matter {
        val matter = Matter()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseMatter token is null")
                break
            }
            val fieldName = parser.currentName
            if (findAbstractValidationField(parser, fieldName, matter)) {
                // The placeholder client is marked unsynchronized and carries only the identifier
                // from the list value. Later shared fields replace it with an equal placeholder.
                if (matter.list != null) {
                    val client = Client(matter.list)
                    client.isSynchronized = false
                    matter.client = client
                }
            } else if ("customcolumns" == fieldName) {
                val customColumnsList = ArrayList<CustomColumn>()
                parser.nextToken()
                var key: String?
                var value: String?
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    key = parser.currentName
                    parser.nextToken()
                    value = parser.valueAsString
                    if (value != null) {
                        if (matter.isDeleted) {
                            key = null
                        }
                        // Custom columns of a matter are keyed by the matter's identifier.
                        customColumnsList.add(CustomColumn(matter.identifier, key, value))
                    }
                }
                if (customColumnsList.size > 0) {
                    matter.customColumns = customColumnsList
                }
            } else if ("iswalled" == fieldName) {
                val walled = parser.nextBooleanValue()
                matter.isWalled = walled
            } else if ("isrestricted" == fieldName) {
                val restricted = parser.nextBooleanValue()
                matter.isRestricted = restricted
            } else if ("istemp" == fieldName) {
                val temp = parser.nextBooleanValue()
                matter.isTemp = temp
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        // As with the other validations, a missing name marks the matter for deletion.
        matter.isDelete = matter.name == null
        return matter
    }

    /**
     * Reads the shared validation fields into a Narrative and skips everything else. Unlike the
     * other validation parsers, it does not set isDelete from the name.
     */
    @Throws(IOException::class)
    override fun parseNarrative(parser: JsonParser, isPrivate: Boolean): Narrative {
        val narrative = Narrative()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseNarrative token is null")
                break
            }
            val fieldName = parser.currentName
            if (!findAbstractValidationField(parser, fieldName, narrative)) {
                if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        // Server notes carry HTML line breaks; "<br>" in any case becomes a newline. For example,
        // "a<BR>b" turns into "a", a newline and "b".
        if (narrative.note != null) {
            val note = narrative.note ?: ""
            narrative.note = note.replace("(?i)<br>".toRegex(), "\n")
        }
        // The narrative arrived from the server, so it is marked synchronized. The private flag
        // comes from the caller rather than from the JSON.
        narrative.isSynchronized = true
        narrative.isPrivate = isPrivate
        return narrative
    }

    /**
     * Generic validation parser: shared fields only. A missing name means deletion.
     */
    @Throws(IOException::class)
    fun parseCommonValidation(parser: JsonParser): CommonValidation {
        val commonValidation = CommonValidation()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseCommonValidation token is null")
                break
            }
            val fieldName = parser.currentName
            if (!findAbstractValidationField(parser, fieldName, commonValidation)) {
                if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        commonValidation.isDelete = commonValidation.name == null
        return commonValidation
    }

    /**
     * Copies the identifier, list, name, include, exclude and note fields into a new Setting. All
     * other fields of the common validation are left out.
     */
    fun createSettingFromCommonValidation(commonValidation: CommonValidation): Setting {
        val setting = Setting()
        setting.identifier = commonValidation.identifier
        setting.list = commonValidation.list
        setting.name = commonValidation.name
        setting.include = commonValidation.include
        setting.exclude = commonValidation.exclude
        setting.note = commonValidation.note
        return setting
    }

    /**
     * Parses one user-field value. The level is derived by UDFUtils.parseLevel from the tag text
     * passed in, before the body is read. The walled, restricted and default flags are added to
     * the shared fields.
     */
    @Throws(IOException::class)
    fun parseUserFieldValue(parser: JsonParser, userField: String?): UserFieldValue {
        val userFieldValue = UserFieldValue()
        userFieldValue.level = UDFUtils.parseLevel(userField)
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseUserFieldValue token is null")
                break
            }
            val fieldName = parser.currentName
            if (!findAbstractValidationField(parser, fieldName, userFieldValue)) {
                if ("iswalled" == fieldName) {
                    val walled = parser.nextBooleanValue()
                    userFieldValue.isWalled = walled
                } else if ("isrestricted" == fieldName) {
                    val restricted = parser.nextBooleanValue()
                    userFieldValue.isRestricted = restricted
                } else if ("isdefault" == fieldName) {
                    val default = parser.nextBooleanValue()
                    userFieldValue.isDefault = default
                } else if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        // A value without a name is flagged for deletion.
        userFieldValue.isDelete = userFieldValue.name == null
        return userFieldValue
    }

    /**
     * Reads a user-field definition without the shared validation helper, so only the fields
     * listed here are kept.
     */
    @Throws(IOException::class)
    fun parseUserField(parser: JsonParser, userField: String): UserFieldEntity {
        val userFieldEntity = UserFieldEntity()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseUserField token is null")
                break
            }
            val fieldName = parser.currentName
            if ("name" == fieldName) {
                // The "name" text is mapped to a UserFieldEntity type through
                // UserFieldType.fromString.
                userFieldEntity.type = UserFieldEntity.UserFieldType.fromString(parser.nextTextValue())
            } else if ("minimalnarrative" == fieldName) {
                // Limits are stored as strings of integers. A missing or non-integer value becomes
                // 0, stored as "0"; the same holds for the maximum below.
                userFieldEntity.setMinValue(parser.nextIntValue(0).toString())
            } else if ("maximalnarrative" == fieldName) {
                userFieldEntity.setMaxValue(parser.nextIntValue(0).toString())
            } else if ("note" == fieldName) {
                userFieldEntity.note = parser.nextTextValue()
            } else if ("id" == fieldName) {
                userFieldEntity.identifier = parser.nextTextValue()
                LOG.debug("UserFieldEntity identifier: " + userFieldEntity.identifier)
            } else if ("childitemsnumber" == fieldName) {
                userFieldEntity.childItemsCount = parser.nextIntValue(0)
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        // The level is set after the loop from the caller's tag, so it cannot be overridden by the
        // body.
        userFieldEntity.level = UDFUtils.parseLevel(userField)
        return userFieldEntity
    }

    /**
     * Reads the list, name and id of a colour, then asks the colour service for the target that
     * matches identefier.
     */
    @Throws(IOException::class)
    fun parseColor(parser: JsonParser): Color {
        val color = Color()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseColor token is null")
                break
            }
            val fieldName = parser.currentName
            if ("list" == fieldName) {
                color.theme = parser.nextTextValue()
            } else if ("name" == fieldName) {
                color.setName(parser.nextTextValue())
            } else if ("id" == fieldName) {
                color.identefier = parser.nextTextValue()
                LOG.debug("Color identifier: " + color.identefier)
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        // The target lookup happens only after the whole object has been read, so the id is known
        // by then, whatever the field order.
        val colorService = ServiceManager.getColorService()
        val target = colorService.getColorTargetFromValue(color.identefier)
        color.target = target
        return color
    }

    /**
     * Reads list, name and identefier of a translation. Other fields are skipped, and no lookups
     * are made.
     */
    @Throws(IOException::class)
    fun parseTranslation(parser: JsonParser): Translation {
        val translation = Translation()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseTranslation token is null")
                break
            }
            val fieldName = parser.currentName
            if ("list" == fieldName) {
                translation.list = parser.nextTextValue()
            } else if ("name" == fieldName) {
                translation.name = parser.nextTextValue()
            } else if ("id" == fieldName) {
                translation.identefier = parser.nextTextValue()
                LOG.debug("Translation identifier: " + translation.identefier)
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        return translation
    }

    /**
     * Reads only id and name into a BillableCategory.
     */
    @Throws(IOException::class)
    fun parseBillableCategory(parser: JsonParser): BillableCategory {
        val billableCategory = BillableCategory()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseBillableCategory token is null")
                break
            }
            val fieldName = parser.currentName
            if ("id" == fieldName) {
                billableCategory.identifier = parser.nextTextValue()
                LOG.debug("BillableCategory identifier: " + billableCategory.identifier)
            } else if ("name" == fieldName) {
                billableCategory.name = parser.nextTextValue()
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        return billableCategory
    }

    /**
     * Reads id and name, and turns "list" into a category reference.
     */
    @Throws(IOException::class)
    fun parseBillable(parser: JsonParser): Billable {
        val billable = Billable()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseBillable token is null")
                break
            }
            val fieldName = parser.currentName
            if ("id" == fieldName) {
                billable.identifier = parser.nextTextValue()
                LOG.debug("Billable identifier: " + billable.identifier)
            } else if ("name" == fieldName) {
                billable.name = parser.nextTextValue()
            } else if ("list" == fieldName) {
                // The category is a BillableCategory built from the list text alone, not a full
                // category record. The debug line right after it dereferences this just-assigned
                // value.
                billable.category = BillableCategory(parser.nextTextValue())
                LOG.debug("Billable category: " + billable.category!!.identifier )
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        return billable
    }

    /**
     * Reads only id and name into a Group.
     */
    @Throws(IOException::class)
    fun parseGroup(parser: JsonParser): Group {
        val group = Group()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseGroup token is null")
                break
            }
            val fieldName = parser.currentName
            if ("id" == fieldName) {
                group.identifier = parser.nextTextValue()
                LOG.debug("Group identifier: " + group.identifier)
            } else if ("name" == fieldName) {
                group.name = parser.nextTextValue()
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        return group
    }

    /**
     * Reads list, identifier and member name. The "name" field is stored through setMemberName.
     */
    @Throws(IOException::class)
    fun parseGroupMember(parser: JsonParser): GroupMember {
        val groupMember = GroupMember()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseGroupMember token is null")
                break
            }
            val fieldName = parser.currentName
            if ("list" == fieldName) {
                groupMember.list = parser.nextTextValue()
            } else if ("id" == fieldName) {
                groupMember.identifier = parser.nextTextValue()
                LOG.debug("GroupMember identifier: " + groupMember.identifier)
            } else if ("name" == fieldName) {
                groupMember.setMemberName(parser.nextTextValue())
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }
        return groupMember
    }

    /**
     * Fill fields of the Validation class using JsonParser.
     *
     * @param parser    JsonParser instance
     * @param fieldName The name of the field to parse
     * @param validation Abstract validation entity instance
     * @param <T>       Validation or CommonValidation or inheritors
     * @return True if the provided field exists. False if not.
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun <T : Validation> findAbstractValidationField(parser: JsonParser, fieldName: String?, validation: T): Boolean {
        // Each recognised branch consumes exactly one value token with a typed next*Value call.
        // Text reads give null when the value is not a string. Integer reads fall back to the
        // default shown, for example -1 for the rounding fields and 0 for the limits.
        if ("links" == fieldName) {
            validation.link = parser.nextTextValue()
        } else if ("list" == fieldName) {
            // The list is logged only when it is non-empty, so null and "" lists add no debug
            // line.
            validation.list = parser.nextTextValue()
            if (!TextUtils.isEmpty(validation.list)) {
                LOG.debug(validation.javaClass.simpleName + " list: " + validation.list)
            }
        } else if ("note" == fieldName) {
            validation.note = parser.nextTextValue()
        } else if ("id" == fieldName) {
            validation.identifier = parser.nextTextValue()
            LOG.debug(validation.javaClass.simpleName + " identifier: " + validation.identifier)
        } else if ("name" == fieldName) {
            val name = parser.nextTextValue()
            validation.name = name
            // A null name marks the record for deletion here as well. The caller sets the same
            // flag again after the whole object has been read.
            validation.isDelete = name == null
        } else if ("roundincrement" == fieldName) {
            validation.roundIncrement = parser.nextIntValue(-1)
        } else if ("roundtype" == fieldName) {
            validation.roundType = parser.nextIntValue(-1)
        } else if ("minimalnarrative" == fieldName) {
            validation.minNarrative = parser.nextIntValue(0)
        } else if ("maximalnarrative" == fieldName) {
            validation.maxNarrative = parser.nextIntValue(0)
        } else if ("billable" == fieldName) {
            validation.billable = Billable(parser.nextTextValue())
        } else if ("forcecode" == fieldName) {
            validation.forceCode = parser.nextTextValue()
        } else if ("minimalcomment" == fieldName) {
            validation.minComment = parser.nextIntValue(0)
        } else if ("maximalcomment" == fieldName) {
            validation.maxComment = parser.nextIntValue(0)
        } else if ("startdate" == fieldName) {
            // Dates are turned from JSON text into date values by DateUtils.getJsonDate, and the
            // same call handles "enddate".
            validation.startDate = DateUtils.getJsonDate(parser.nextTextValue())
        } else if ("enddate" == fieldName) {
            validation.endDate = DateUtils.getJsonDate(parser.nextTextValue())
        } else if ("include" == fieldName) {
            validation.include = parser.nextTextValue()
        } else if ("exclude" == fieldName) {
            validation.exclude = parser.nextTextValue()
        } else if ("restricted" == fieldName) {
            validation.restricted = parser.nextTextValue()
        } else if ("unrestricted" == fieldName) {
            validation.unrestricted = parser.nextTextValue()
        } else if ("rightslevel" == fieldName) {
            validation.rightsLevel = parser.nextIntValue(0)
        } else if ("defaultvalue" == fieldName) {
            validation.defaultValue = parser.nextTextValue()
        } else if ("forcecodecomment" == fieldName) {
            validation.forceCodeComment = parser.nextTextValue()
        } else if ("restrictedmessage" == fieldName) {
            validation.restrictedMessage = parser.nextTextValue()
        } else if ("dictionaries" == fieldName) {
            validation.dictionaries = parser.nextTextValue()
        } else if ("intervalsonly" == fieldName) {
            validation.isIntervalsOnly = parser.nextBooleanValue()
        } else if ("displaygroups" == fieldName) {
            validation.displayGroups = parser.nextTextValue()
        } else if ("entrytype" == fieldName) {
            val entryType = parser.nextTextValue()
            // Raw entry type text is converted through the common validation service instead of
            // being stored as text. "ebilling" below is handled the same way.
            validation.entryType = ServiceManager.getCommonValidationService().getEntryTypeFromValue(entryType)
        } else if ("password" == fieldName) {
            validation.password = parser.nextTextValue()
        } else if ("valset" == fieldName) {
            validation.valset = parser.nextTextValue()
        } else if ("notreleasable" == fieldName) {
            validation.isNotReleasable = parser.nextBooleanValue()
        } else if ("rank" == fieldName) {
            validation.rank = parser.nextTextValue()
        } else if ("office" == fieldName) {
            validation.office = parser.nextTextValue()
        } else if ("team" == fieldName) {
            validation.team = parser.nextTextValue()
        } else if ("practicegroup" == fieldName) {
            validation.practiceGroup = parser.nextTextValue()
        } else if ("childitemsnumber" == fieldName) {
            validation.childItemsNumber = parser.nextIntValue(0)
        } else if ("ebilling" == fieldName) {
            val ebilling = parser.nextTextValue()
            validation.ebilling = ServiceManager.getCommonValidationService().getEbillingTypeFromValue(ebilling)
        } else if ("defaultlogin" == fieldName) {
            validation.defaultLogin = parser.nextTextValue()
        } else {
            // Returning false leaves the parser on the field name, so the caller can handle
            // type-specific fields or skip the value.
            return false
        }
        return true
    }

    // ======================================== ENTRY JSON =============================================

    @Throws(SQLException::class, IOException::class)
    override fun parseEntryJson(stream: InputStream, isSingleInterval: Boolean): SyncEntriesResult {
        // Same parse with no per-entry listener.
        return parseEntryJson(stream, isSingleInterval, null)
    }

    /**
     * doesn't parse common validations from entry
     */
    @Throws(SQLException::class, IOException::class)
    override fun parseEntryJson(stream: InputStream, isSingleInterval: Boolean, listener: EntryParserListener?): SyncEntriesResult {
        // The result collects released and unreleased counts, plus the saved entries and
        // templates, while the stream is read.
        val result = SyncEntriesResult()

        // The parser is created outside the batch task and closed in finally, whether or not the
        // batch succeeds.
        val parser = JsonUtils.OBJECT_MAPPER.factory.createParser(stream)
        // The comment strategy and comment field are read once per call and applied to every entry
        // and template in this response.
        val strategy = CommentStrategySupplier.getStrategy()
        val commentField = SettingsService.getCommentField()
        try {
            // All entries and templates of the response are written inside one entry DAO batch
            // task.
            databaseHelper.entryDAO.callBatchTasks(Callable<Void?> {
                val timeStart = System.currentTimeMillis()
                parser.nextToken()
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    val token = parser.currentToken ?: run {
                        LOG.error("ParseEntryJson token is null #1")
                        break
                    }
                    val fieldName = parser.currentName
                    if ("entryref" == fieldName) {
                        val entriesRefJson = SyncParameter()
                        // The entry reference is stored as sync parameter 2. A missing or
                        // non-integer value stores -1.
                        entriesRefJson.id = 2
                        entriesRefJson.value = parser.nextLongValue(-1)
                        databaseHelper.syncParameterDAO.createOrUpdateOrDeleteEntity(entriesRefJson)
                    } else if ("entries" == fieldName) {
                        var entryFresh: Entry
                        LOG.debug("Parsing entries")
                        parser.nextToken()
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            val internalToken = parser.currentToken ?: run {
                                LOG.error("ParseEntryJson token is null #2")
                                break
                            }

                            // Each element is parsed, passed through the comment strategy, and
                            // only then shown to the listener. The listener therefore sees the
                            // entry after comment handling.
                            entryFresh = parseEntry(parser)
                            strategy.afterReceiving(entryFresh, commentField)

                            listener?.onEntryParsed(entryFresh)

                            // Counting uses the server copy, whatever the conflict outcome below.
                            if (entryFresh.isReleased) {
                                result.released++
                            } else {
                                result.unreleased++
                            }

                            // Both lookups use the server entry's id. One checks for a stored
                            // conflict record, the other for the local entry.
                            val isConflicted = ServiceManager.getEntryService().isConflictedEntryExist(entryFresh.id)
                            var entryLocal = ServiceManager.getEntryService().getEntryById(entryFresh.id)
                            // A conflict flagged by the server or an existing local conflict
                            // record triggers a merge attempt when a local entry exists; otherwise
                            // the server copy simply replaces the local one.
                            if ((entryFresh.isConflicted || isConflicted) && entryLocal != null) {
                                // A null result means the two copies could not be merged.
                                val mergedEntry = ServiceManager.getEntryService().tryResolve(entryFresh, entryLocal, isSingleInterval)
                                if (mergedEntry == null) {
                                    // The server copy is saved as a conflict record. The local
                                    // entry is kept, marked conflicted and synchronized, and it is
                                    // the one written below.
                                    val conflictedEntry = ConflictedEntry.fromEntry(entryFresh)
                                    databaseHelper.conflictedEntryDAO.createOrUpdate(conflictedEntry)
                                    entryLocal!!.isConflicted = true
                                    entryLocal.isSynchronized = true
                                } else {
                                    if (isConflicted) {
                                        // A successful merge clears any earlier conflict record.
                                        // The merged entry keeps the local modifyDate and is no
                                        // longer conflicted.
                                        databaseHelper.conflictedEntryDAO.deleteById(entryFresh.id)
                                    }
                                    mergedEntry.modifyDate = entryLocal!!.modifyDate
                                    mergedEntry.isConflicted = false
                                    entryLocal = mergedEntry
                                }
                            } else {
                                // No conflict, or no local entry: the server copy is what gets
                                // saved.
                                entryLocal = entryFresh
                            }

                            // In single-interval mode, a non-conflicted entry takes its interval
                            // data from the server copy. An interval that is still open locally is
                            // kept and appended.
                            if (!entryLocal!!.isConflicted && isSingleInterval) {
                                // The stored entry is read again so its open interval comes from
                                // the database rather than from the merged or server object.
                                val config = ServiceManager.getEntryService().getEntryById(entryFresh.id)
                                if (config != null) {
                                    val openedInterval = config.openedInterval
                                    entryLocal.setIntervals(entryFresh.intervals)
                                    entryLocal.manualAdjustment = entryFresh.manualAdjustment
                                    entryLocal.autoRef = entryFresh.autoRef
                                    if (openedInterval != null) {
                                        // If the server already released the entry, the open
                                        // interval is closed at the server's modifyDate, and the
                                        // entry is marked unsynchronized so the change is sent
                                        // back.
                                        val intervals = ArrayList(entryLocal.intervals)
                                        if (entryFresh.isReleased) {
                                            openedInterval.stopTime = entryFresh.modifyDate
                                            entryLocal.isSynchronized = false
                                        }
                                        intervals.add(openedInterval)
                                        entryLocal.setIntervals(intervals)
                                        // The amount is rounded from manualAdjustment plus the
                                        // interval total, using rounding parameters from the
                                        // entry's validations. For example, a manual adjustment of
                                        // 60 with intervals totalling 1800 gives 1860 as the
                                        // rounding input.
                                        entryLocal.amount = RoundingUtils.roundTime(
                                                RoundingUtils.getRoundingParams(ServiceManager.getUserFieldsService().getEntryValidations(entryLocal)),
                                                entryLocal.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entryLocal.intervals, isSingleInterval))
                                    }
                                }
                            }

                            // Whatever object the steps above produced is saved, whether that is
                            // the server copy, the merged entry or the conflicted local entry.
                            databaseHelper.entryDAO.createOrUpdate(entryLocal)
                            // Client and matter references are taken from the server copy, not
                            // from the saved entry.
                            handleClientMatterValidation(entryFresh)

                            result.savedEntries.add(entryLocal)
                        }
                    } else if ("templates" == fieldName) {
                        var entryTemplate: EntryTemplate
                        LOG.debug("Parsing entry templates")
                        parser.nextToken()
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            val internalToken = parser.currentToken ?: run {
                                LOG.error("ParseEntryJson token is null #3")
                                break
                            }
                            entryTemplate = parseEntryTemplate(parser)
                            // The status text "{(null)}" (any case) is read as no status.
                            if (com.telvofen.time.core.utils.TextUtils.isEqualCaseInsensitive(entryTemplate.status, "{(null)}")) {
                                entryTemplate.status = null
                            }
                            strategy.afterReceiving(entryTemplate, commentField)

                            listener?.onEntryParsed(entryTemplate)

                            // Templates are saved directly, with no conflict or interval handling.
                            // The DAO call can create, update or delete the template.
                            databaseHelper.entryTemplateDAO.createOrUpdateOrDeleteEntity(entryTemplate)
                            handleClientMatterValidation(entryTemplate)
                            result.savedEntryTemplates.add(entryTemplate)
                        }
                    }
                }
                val timeStop = System.currentTimeMillis()
                // Logs the batch duration in seconds.
                LOG.debug("Time parse entry json: " + (timeStop - timeStart) / 1000.0 )
                return@Callable null
            })
        } finally {
            parser.close()
        }
        return result;
    }

    /**
     * Makes sure the client and matter that an entry points to exist locally. Null and deleted
     * entries are ignored. References already present by primary key are left alone.
     */
    override fun handleClientMatterValidation(entry: AbstractEntry?) {
        if (entry == null) {
            return
        }
        if (!entry.isDeleted) {
            val client = entry.client
            if (client != null) {
                val clientService = ServiceManager.getClientService()
                if (!clientService.idExists(client.primaryKey)) {
                    // A non-temporary reference is marked unsynchronized before it is created. A
                    // temporary one keeps the flags it was built with.
                    if (!IdUtils.isValidationTempNumber(client.identifier)) {
                        client.isSynchronized = false
                    }

                    // An insert failure is passed to ExceptionHandler and does not stop the
                    // surrounding parse. The matter below is handled in the same way.
                    try {
                        databaseHelper.clientDAO.create(client)
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(LOG, e)
                    }

                }
            }
            val matter = entry.matter
            if (matter != null) {
                val matterService = ServiceManager.getMatterService()
                if (!matterService.idExists(matter.primaryKey)) {
                    if (!IdUtils.isValidationTempNumber(matter.identifier)) {
                        matter.isSynchronized = false
                    }
                    try {
                        databaseHelper.matterDAO.create(matter)
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(LOG, e)
                    }

                }
            }
        }
    }

    /**
     * Entry parser: generic and abstract entry fields first, then the fields only an Entry has. It
     * consumes through END_OBJECT.
     */
    @Throws(IOException::class)
    override fun parseEntry(parser: JsonParser): Entry {
        val entry = Entry()

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseEntry token is null")
                break
            }
            val fieldName = parser.currentName
            if (!findGenericEntryField(parser, fieldName, entry)) {
                if ("createdintimesaver" == fieldName ) {
                    entry.isCreatedInTimesaver = parser.nextBooleanValue()
                } else if ("workdate" == fieldName) {
                    // The work date goes through getJsonDateInLocal, while the other dates here go
                    // through getJsonDate.
                    entry.workDate = DateUtils.getJsonDateInLocal(parser.nextTextValue())
                } else if ("released" == fieldName) {
                    entry.isReleased = parser.nextBooleanValue()
                } else if ("releasedate" == fieldName) {
                    entry.releasedDate = DateUtils.getJsonDate(parser.nextTextValue())
                } else if ("converted" == fieldName) {
                    entry.isConverted = parser.nextBooleanValue()
                } else if ("convertdate" == fieldName) {
                    entry.convertDate = DateUtils.getJsonDate(parser.nextTextValue())
                } else if ("captureeventtypeid" == fieldName) {
                    entry.captureEventTypeId = parser.nextIntValue(0)
                } else if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        return entry
    }

    /**
     * Template parser on top of the generic entry fields, adding color, group, caption, nickname
     * and last-used.
     */
    @Throws(IOException::class)
    override fun parseEntryTemplate(parser: JsonParser): EntryTemplate {
        val entryTemplate = EntryTemplate()

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseEntryTemplate token is null")
                break
            }

            val fieldName = parser.currentName

            if (!findGenericEntryField(parser, fieldName, entryTemplate)) {
                if ("color" == fieldName) {
                    // A missing or non-integer colour becomes -1.
                    entryTemplate.color = parser.nextIntValue(-1)
                } else if ("group" == fieldName) {
                    entryTemplate.group = parser.nextTextValue()
                } else if ("caption" == fieldName) {
                    entryTemplate.caption = parser.nextTextValue()
                } else if ("nickname" == fieldName) {
                    entryTemplate.nickname = parser.nextTextValue()
                } else if ("lastused" == fieldName) {
                    // lastUsed is assigned only when the date parses to a value, so a null or
                    // unparsable value keeps the template's existing lastUsed.
                    val dateTime = DateUtils.getJsonDate(parser.nextTextValue())
                    if (dateTime != null) {
                        entryTemplate.lastUsed = dateTime
                    }
                } else if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        return entryTemplate
    }

    @Throws(SQLException::class, IOException::class)
    override fun parseCaptureJson(stream: InputStream) {
        // Captures from this call are stored as synchronized.
        parseCaptureJson(stream, false)
    }

    @Throws(SQLException::class, IOException::class)
    override fun parsePendingCaptureJson(stream: InputStream) {
        // Pending captures are stored as unsynchronized.
        parseCaptureJson(stream, true)
    }

    /**
     * Reads capture data inside one entry DAO batch task and saves proposed entries, captured
     * times and contacts. The isPending argument decides the synchronized flag. The parser is
     * closed in finally.
     */
    @Throws(SQLException::class, IOException::class)
    private fun parseCaptureJson(stream: InputStream, isPending: Boolean) {
        val parser = JsonUtils.OBJECT_MAPPER.factory.createParser(stream)
        try {
            databaseHelper.entryDAO.callBatchTasks(Callable<Void?> {
                val timeStart = System.currentTimeMillis()
                parser.nextToken()
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    val token = parser.currentToken ?: run {
                        LOG.error("ParseCaptureJson token is null #1")
                        break
                    }
                    val fieldName = parser.currentName
                    if ("autoref" == fieldName) {
                        val entriesRefJson = SyncParameter()
                        // The capture reference is stored as sync parameter 3. A missing or
                        // non-integer value stores -1.
                        entriesRefJson.id = 3
                        entriesRefJson.value = parser.nextLongValue(-1)
                        databaseHelper.syncParameterDAO.createOrUpdateOrDeleteEntity(entriesRefJson)
                    } else if ("proposedentries" == fieldName) {
                        LOG.debug("Parsing proposed entries")
                        parser.nextToken()
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            val internalToken = parser.currentToken ?: run {
                                LOG.error("ParseCaptureJson token is null #2")
                                break
                            }
                            val proposedEntry = parseProposedEntry(parser)
                            // A pending capture is stored unsynchronized, and a regular one
                            // synchronized.
                            proposedEntry.isSynchronized = !isPending
                            databaseHelper.proposedEntryDAO.createOrUpdate(proposedEntry)
                            handleClientMatterValidation(proposedEntry)

                            // A soft client is created only when its primary key is absent. Unlike
                            // handleClientMatterValidation, its synchronized flag is not changed,
                            // and an insert failure is logged without stopping.
                            val softClient = proposedEntry.softClient
                            if (softClient != null) {
                                val clientService = ServiceManager.getClientService()
                                if (!clientService.idExists(softClient.primaryKey)) {
                                    try {
                                        databaseHelper.clientDAO.create(softClient)
                                    } catch (e: Exception) {
                                        ExceptionHandler.handleException(LOG, e)
                                    }

                                }
                            }
                        }
                    } else if ("capturedtimes" == fieldName) {
                        LOG.debug("Parsing captured times")
                        parser.nextToken()
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            val internalToken = parser.currentToken ?: run {
                                LOG.error("ParseCaptureJson token is null #3")
                                break
                            }
                            val capturedTime = parseCapturedTime(parser)
                            // Same pending rule as for proposed entries.
                            capturedTime.isSynchronized = !isPending
                            databaseHelper.capturedTimeDAO.createOrUpdate(capturedTime)
                        }
                    } else if ("contacts" == fieldName) {
                        LOG.debug("Parsing captured contacts")
                        parser.nextToken()
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            val internalToken = parser.currentToken ?: run {
                                LOG.error("ParseCaptureJson token is null #3")
                                break
                            }
                            val capturedContact = parseCapturedContact(parser)
                            databaseHelper.contactDAO.createOrUpdate(capturedContact)
                        }
                    }
                }
                val timeStop = System.currentTimeMillis()
                LOG.debug("Time parse capture json: " + (timeStop - timeStart) / 1000.0 )
                return@Callable null
            })
        } finally {
            parser.close()
        }
    }

    /**
     * Proposed entry parser built on the abstract entry fields. If the input ends before
     * END_OBJECT, the partly filled entry is returned instead of leaving the loop.
     */
    @Throws(IOException::class)
    override fun parseProposedEntry(parser: JsonParser): ProposedEntry {
        val proposedEntry = ProposedEntry()

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseEntryTemplate token is null")
                return proposedEntry
            }

            val fieldName = parser.currentName

            if (!findAbstractEntryField(parser, fieldName, proposedEntry)) {
                if ( "uid" == fieldName ) {
                    // The id comes from "uid". Proposed entries do not use the generic "id" field.
                    proposedEntry.id = parser.nextTextValue()
                    LOG.debug(ProposedEntry::class.java.simpleName + " ID: " + proposedEntry.id)
                } else if ("actualentry" == fieldName) {
                    proposedEntry.actualEntry = parser.nextTextValue()
                } else if ("assigned" == fieldName) {
                    proposedEntry.isAssigned = parser.nextBooleanValue()
                } else if ("isexcluded" == fieldName) {
                    proposedEntry.setIsExcluded(parser.nextBooleanValue())
                } else if ("eventgroup" == fieldName) {
                    proposedEntry.eventGroup = parser.nextTextValue()
                } else if ("eventtypeid" == fieldName) {
                    proposedEntry.eventTypeId = parser.nextIntValue(0)
                } else if ("eventtype" == fieldName) {
                    proposedEntry.eventType = parser.nextTextValue()
                } else if ("sourceid" == fieldName) {
                    proposedEntry.sourceId = parser.nextTextValue()
                } else if ("contactid" == fieldName) {
                    proposedEntry.contactId = parser.nextIntValue(0)
                } else if ("issoftclient" == fieldName) {
                    proposedEntry.setIsSoftClient(parser.nextBooleanValue())
                } else if ("softclient" == fieldName) {
                    // An empty soft-client value is ignored. A temp number is turned into a temp
                    // client through createTempClient, and when that returns null, softClient
                    // stays unset.
                    val clientNumber = parser.nextTextValue()
                    if (!TextUtils.isEmpty(clientNumber)) {
                        var client: Client? = null
                        if (IdUtils.isValidationTempNumber(clientNumber)) {
                            client = createTempClient(clientNumber)
                        } else {
                            client = Client(clientNumber)
                        }
                        if (client != null) {
                            proposedEntry.softClient = client
                        }
                    }
                } else if (fieldName != null) {
                    parser.nextValue()
                    parser.skipChildren()
                }
            }
        }
        return proposedEntry
    }

    /**
     * Parses a captured time span. The local and UTC start and stop are read separately, and the
     * amount is derived once the object is done.
     */
    @Throws(IOException::class)
    override fun parseCapturedTime(parser: JsonParser): CapturedTime {
        val capturedTime = CapturedTime()

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseCapturedTime token is null")
                break
            }

            val fieldName = parser.currentName
            if ("id" == fieldName) {
                capturedTime.id = parser.valueAsString
            } else if ("autoref" == fieldName) {
                capturedTime.autoRef = parser.nextLongValue(0)
            } else if ("start" == fieldName) {
                // Local times are parsed with a null zone, while the "utc" fields below use
                // DateTimeZone.UTC. DateUtils.getJsonDateIgnoringMillis does the conversion in
                // both cases.
                capturedTime.startTime = DateUtils.getJsonDateIgnoringMillis(parser.nextTextValue(), null)
            } else if ("stop" == fieldName) {
                capturedTime.stopTime = DateUtils.getJsonDateIgnoringMillis(parser.nextTextValue(), null)
            } else if ("utcstart" == fieldName) {
                val utcStartTime = parser.nextTextValue()
                capturedTime.setStartTimeUTC(if (utcStartTime != null) DateUtils.getJsonDateIgnoringMillis(utcStartTime, DateTimeZone.UTC) else null)
            } else if ("utcstop" == fieldName) {
                val utcStopTime = parser.nextTextValue()
                capturedTime.setStopTimeUTC(if (utcStopTime != null) DateUtils.getJsonDateIgnoringMillis(utcStopTime, DateTimeZone.UTC) else null)
            } else if ("entryuid" == fieldName) {
                val entryId = parser.nextTextValue()
                // Server entry ids are wrapped in braces; they are stripped so the id matches the
                // local entry id format. A missing or non-string value makes nextTextValue return
                // null and the entry id is left unset.
                if (entryId != null) capturedTime.entryId = entryId.replace("{", "").replace("}", "")
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }

        if (capturedTime.startTime != null && capturedTime.stopTime != null) {
            // The amount is the whole number of seconds between start and stop. For example,
            // 09:00:00 to 09:30:00 gives 1800. If either time is missing, amount is left as it
            // was.
            capturedTime.amount = Duration(capturedTime.startTime, capturedTime.stopTime).standardSeconds
        }
        return capturedTime
    }

    /**
     * Reads a contact's numeric id (0 if missing or not an integer) and its name. On truncated
     * input it returns what it has so far.
     */
    @Throws(IOException::class)
    override fun parseCapturedContact(parser: JsonParser): Contact {
        val capturedContact = Contact()

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseCapturedContact token is null")
                return capturedContact
            }

            val fieldName = parser.currentName
            if ("id" == fieldName) {
                capturedContact.id = parser.nextLongValue(0)
            } else if ("name" == fieldName) {
                capturedContact.name = parser.nextTextValue()
            } else if (fieldName != null) {
                parser.nextValue()
                parser.skipChildren()
            }
        }

        return capturedContact
    }

    /**
     * This method fill fields of AbstractEntry class using JsonParser.
     *
     * @param parser     JsonParser instance
     * @param fieldName  The name of the field to parse
     * @param entry      Abstract entry entty instance
     * @param <T>        AbstractEntry or inheritors
     * @return           True if the specified entry is one of the abstract entry fields. False otherwise.
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun <T : AbstractEntry> findAbstractEntryField(parser: JsonParser, fieldName: String?, entry: T): Boolean {
        // Shared by every entry type. autoref defaults to 0 when it is missing or not an integer.
        if ("autoref" == fieldName) {
            entry.autoRef = parser.nextLongValue(0)
        } else if ("operator" == fieldName) {
            // An empty or missing operator code leaves the operator unset. The timekeeper is
            // handled the same way.
            val operatorCode = parser.nextTextValue()
            if (!TextUtils.isEmpty(operatorCode)) {
                entry.operator = Operator(operatorCode)
            }
        } else if ("timekeeper" == fieldName) {
            val timekeeper = parser.nextTextValue()
            if (!TextUtils.isEmpty(timekeeper)) {
                entry.timekeeper = Timekeeper(timekeeper)
            }
        } else if ("client" == fieldName) {
            // Client and matter may arrive in either order, and whichever comes second links them.
            // If "matter":"M1" came first, a later "client":"C1" sets M1's list to "C1" and its
            // client to C1.
            val clientNumber = parser.nextTextValue()
            if (!TextUtils.isEmpty(clientNumber)) {
                var client: Client? = null
                if (IdUtils.isValidationTempNumber(clientNumber)) {
                    client = createTempClient(clientNumber)
                } else {
                    client = Client(clientNumber)
                }
                if (client != null) {
                    if (entry.matter != null) {
                        entry.matter!!.list = client.identifier
                        entry.matter!!.client = client
                    }
                    entry.client = client
                }
            }
        } else if ("matter" == fieldName) {
            // The mirror of the client case. When the client was read first, the new matter gets
            // its list and client from it.
            val matterNumber = parser.nextTextValue()
            if (!TextUtils.isEmpty(matterNumber)) {
                var matter: Matter? = null
                if (IdUtils.isValidationTempNumber(matterNumber)) {
                    matter = createTempMatter(matterNumber)
                } else {
                    matter = Matter(matterNumber)
                }
                if (matter != null) {
                    if (entry.client != null) {
                        matter.list = entry.client!!.identifier
                        matter.client = entry.client
                    }
                    entry.matter = matter
                }
            }
        } else if ("narrative" == fieldName) {
            // Narratives get the same case-insensitive "<br>" to newline replacement as narrative
            // notes.
            val narrative = parser.nextTextValue()
            if (narrative != null) {
                entry.narrative = narrative.replace("(?i)<br>".toRegex(), "\n")
            }
        } else if ("deleted" == fieldName) {
            entry.isDeleted = parser.nextBooleanValue()
        } else if ("userfields" == fieldName) {
            // The pending-data backup keeps them as a request sends them, a JSON string.
            if (parser.nextToken() == JsonToken.VALUE_STRING) {
                entry.userFieldHoldersString = parser.text
                return true
            }
            if (parser.currentToken == JsonToken.VALUE_NULL) {
                return true
            }
            // The object form is rebuilt as a JSON string. Only string values are kept, so a field
            // such as "u1":5 is dropped.
            val userFieldHolders = JsonUtils.OBJECT_MAPPER.createObjectNode()
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                val keyName = parser.currentName
                val value = parser.nextTextValue()
                if (value != null) {
                    userFieldHolders.put(keyName, value)
                }
            }
            entry.userFieldHoldersString = userFieldHolders.toString()
        } else {
            return false
        }
        return true
    }

    /**
     * This method fill fields of Generic entry class using JsonParser. (Entry, EntryTemplate).
     *
     * @param parser     JsonParser instance
     * @param fieldName  The name of the field to parse
     * @param entry      Abstract entry entty instance
     * @param <T>        GenericEntry or  inheritors
     * @return           True if the specified entry is one of the abstract entry or generic entry fields. False otherwise.
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun <T : GenericEntry> findGenericEntryField(parser: JsonParser, fieldName: String?, entry: T): Boolean {
        // Abstract entry fields are checked first, so a key handled there never reaches the
        // generic branches.
        if (findAbstractEntryField(parser, fieldName, entry)) {
            return true
        }
        if ("id" == fieldName) {
            entry.id = parser.nextTextValue()
            LOG.debug(entry.javaClass.simpleName + " ID: " + entry.id)
        } else if ("billable" == fieldName) {
            entry.billable = Billable(parser.nextTextValue())
        } else if ("amount" == fieldName) {
            entry.amount = parser.nextLongValue(0)
        } else if ("originapplication" == fieldName) {
            entry.originalApplication = parser.nextTextValue()
        } else if ("entrydate" == fieldName) {
            entry.entryDate = DateUtils.getJsonDate(parser.nextTextValue())
        } else if ("modifydate" == fieldName) {
            entry.modifyDate = DateUtils.getJsonDate(parser.nextTextValue())
        } else if ("status" == fieldName) {
            entry.status = parser.nextTextValue()
        } else if ("ebillingstatus" == fieldName) {
            entry.eBillingStatus = parser.nextTextValue()
        } else if ("conflicted" == fieldName) {
            entry.isConflicted = parser.nextBooleanValue()
        } else if ("application" == fieldName) {
            entry.application = parser.nextTextValue()
        } else if ("releasable" == fieldName) {
            entry.isReleasable = parser.nextBooleanValue()
        } else if ("lastmodifiedby" == fieldName) {
            entry.lastModifiedBy = Operator(parser.nextTextValue())
        } else if ("billing" == fieldName) {
            entry.isBilling = parser.nextBooleanValue()
        } else if ("version" == fieldName) {
            entry.version = parser.nextTextValue()
        } else if ("intervals" == fieldName) {
            val intervals = parser.nextTextValue()
            // A null or non-string "intervals" value becomes an empty intervals string.
            entry.setIntervalsString(StringBuilder(intervals ?: ""))
        } else if ("iswalled" == fieldName) {
            entry.isWalled = parser.nextBooleanValue()
        } else if ("utcoffset" == fieldName) {
            // Int.MAX_VALUE marks a missing or non-integer offset, and that case leaves timezone
            // unchanged. For example, "utcoffset":-300 sets -300, while "utcoffset":"x" leaves
            // timezone as it was.
            val timezone = parser.nextIntValue(Int.MAX_VALUE)
            if (timezone != Int.MAX_VALUE) {
                entry.timezone = timezone
            }
        } else if ("utcintervals" == fieldName) {
            val utcIntervals = parser.nextTextValue()
            // nextTextValue returns null when the next token is not a string, so a null or numeric
            // "utcintervals" value is skipped.
            if (utcIntervals != null && utcIntervals.length > 0) {
                entry.utcIntervalsHolder = IntervalsUtils.IntervalsDataHolder.fromUtcString(utcIntervals)
            }
        } else if ("timecardid" == fieldName) {
            entry.timeCardId = parser.nextTextValue()
        } else if ("comment" == fieldName) {
            entry.comment = parser.nextTextValue()
        } else {
            return false
        }
        return true
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, decodes it as UTF-8, and parses it
     * with org.json rather than the streaming parser.
     */
    @Throws(IOException::class, SQLException::class)
    override fun parseExclusions(inputStream: InputStream) {
        val buffer = ByteArrayOutputStream()
        var nRead: Int
        val data = ByteArray(1024)
        while (inputStream.read(data).also { nRead = it } != -1) {
            buffer.write(data, 0, nRead)
        }
        val content = String(buffer.toByteArray(), StandardCharsets.UTF_8)
        try {
            val receivedObject = JSONObject(content)
            val exclusionResponse = receivedObject.getJSONArray("exclusions")
            // Each element is matched to a local exclusion by its batchid.
            val count = exclusionResponse.length()
            for (i in 0 until count) {
                val exclusionEntry = exclusionResponse.getJSONObject(i)

                val batchid = exclusionEntry.getString("batchid")
                val recordId = exclusionEntry.getInt("exclusionid")
                // Only positive server ids are applied. The matching local exclusion is marked
                // synchronized and stores that id; elements with an unknown batchid change
                // nothing.
                if (recordId > 0) {
                    val exclusion = databaseHelper.exclusionDAO.queryForId(batchid)
                    if (exclusion != null) {
                        exclusion.setIsSynchronized(true)
                        exclusion.exclusionId = recordId
                        databaseHelper.exclusionDAO.update(exclusion)
                    }
                }
            }
        } catch (ex: Exception) {
        }

    }

    /**
     * Saves every element of the top-level "contacts" array through parseCapturedContact. Other
     * keys are not parsed.
     */
    @Throws(IOException::class, SQLException::class)
    override fun parseContacts(stream: InputStream) {
        val parser = JsonUtils.OBJECT_MAPPER.factory.createParser(stream)
        // The root START_OBJECT is read by the first pass of this loop. Its current name is null,
        // so that pass does nothing.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val token = parser.currentToken ?: run {
                LOG.error("ParseCapturedContact token is null")
                return
            }
            val fieldName = parser.currentName
            if ("contacts" == fieldName) {
                parser.nextToken()
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    val internalToken = parser.currentToken ?: run {
                        LOG.error("ParseContactJson token is null #3")
                        break
                    }
                    val capturedContact = parseCapturedContact(parser)
                    databaseHelper.contactDAO.createOrUpdate(capturedContact)
                }
            }
        }
    }

    /**
     * Callback used by parseValidationSearchJson to parse one tagged element into a concrete
     * Validation type. It is called with the parser just after the element's tag value and must
     * consume through the element's END_OBJECT.
     */
    interface ParseAction<T : Validation> {
        @Throws(IOException::class)
        fun parseValidation(parser: JsonParser): T
    }
}
