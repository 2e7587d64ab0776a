/*
 * Builds and maintains the user-defined fields of a GenericEntry, one per level, reading
 * definitions and values through the DAOs on databaseHelper. getUserFields seeds a UFResultHolder
 * with default list fields and parses the entry's basic validations through ValidationLinksParser.
 * It then applies the entry's stored value at each level from 1 to 20. updateValidation and
 * clearDependencies let a caller swap one validation: dependents are removed from the holder, the
 * entry's value holder is rebuilt from the fields that still hold values, and the new validation's
 * links are parsed again. Most DAO failures are logged and turned into a fallback such as 0, null,
 * false or the input.
 */
package com.telvofen.time.service.impl

import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.UserFieldEntity
import com.telvofen.time.core.model.entity.UserFieldValue
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.model.entity.Validation.ValidationPriority
import com.telvofen.time.core.model.udf.BooleanUserField
import com.telvofen.time.core.model.udf.DateUserField
import com.telvofen.time.core.model.udf.FloatUserField
import com.telvofen.time.core.model.udf.FreeFormUserField
import com.telvofen.time.core.model.udf.IntegerUserField
import com.telvofen.time.core.model.udf.UFResultHolder
import com.telvofen.time.core.model.udf.UserField
import com.telvofen.time.core.model.udf.ValidationUserField
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.UDFUtils
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.UserFieldsService
import com.telvofen.time.service.udf.parse.ValidationLinksParser
import com.telvofen.time.utils.ExceptionHandler

import org.apache.log4j.Logger

/**
 * The private constructor keeps construction inside this class; all DAO access goes through the
 * databaseHelper reachable from the base class.
 */
internal class UserFieldsServiceImpl private constructor() : BaseValidationServiceImpl(), UserFieldsService {

    /**
     * Counts user field definitions; any DAO exception goes to ExceptionHandler and 0 is returned,
     * so 0 may mean a failure rather than an empty table.
     */
    override val count: Long
        get() = try {
            databaseHelper.userFieldDAO.countOf()
        } catch (e: Exception) {
            ExceptionHandler.handleException(LOG, e)
            0
        }

    /**
     * Same pattern as count, but it counts stored user field values rather than definitions.
     */
    override val userFieldsCount: Long
        get() = try {
            databaseHelper.userFieldValueDAO.countOf()
        } catch (e: Exception) {
            ExceptionHandler.handleException(LOG, e)
            0
        }

    /**
     * Any exception is logged only as a warning and becomes null, so callers cannot tell a missing
     * id from a failure. This includes the IllegalArgumentException that fromUserFieldEntity
     * throws for an unsupported type.
     */
    override fun getUserFieldById(id: String, entry: GenericEntry): UserField? {
        return try {
            fromUserFieldEntity(databaseHelper.userFieldDAO.queryForId(id))
        } catch (e: Exception) {
            LOG.warn(e.message)
            null
        }

    }

    /**
     * If the DAO throws, the argument is returned unchanged, so callers always get a non-null
     * object even when nothing was stored.
     */
    override fun createIfNotExists(value: UserFieldValue): UserFieldValue {
        var userFieldValue = value
        try {
            userFieldValue = databaseHelper.userFieldValueDAO.createIfNotExists(userFieldValue)
        } catch (e: Exception) {
            ExceptionHandler.handleException(LOG, e)
        }
        return userFieldValue
    }

    /**
     * Picks the UserField subclass from the stored type. FLOAT bounds are stored scaled by 100, so
     * a minValue of 250 becomes min 2.5, while INT bounds are copied as is. LIST maps to
     * ValidationUserField, and any other type throws.
     */
    private fun fromUserFieldEntity(entity: UserFieldEntity): UserField {
        var field: UserField? = null
        when (entity.type) {
            UserFieldEntity.UserFieldType.BOOLEAN -> field = BooleanUserField()
            UserFieldEntity.UserFieldType.DATE -> field = DateUserField()
            UserFieldEntity.UserFieldType.FLOAT -> {
                field = FloatUserField()
                if (entity.minValue != null) {
                    field.min = entity.minValue!!.toFloat() / 100
                }
                if (entity.maxValue != null) {
                    field.max = entity.maxValue!!.toFloat() / 100
                }
            }
            UserFieldEntity.UserFieldType.INT -> {
                field = IntegerUserField()
                if (entity.minValue != null) {
                    field.min = entity.minValue!!.toInt()
                }
                if (entity.maxValue != null) {
                    field.max = entity.maxValue!!.toInt()
                }
            }
            UserFieldEntity.UserFieldType.FREEFORM -> field = FreeFormUserField()
            UserFieldEntity.UserFieldType.LIST -> field = ValidationUserField()
            else -> throw IllegalArgumentException("Invalid type for user field")
        }
        field.identifier = entity.identifier
        field.level = entity.level
        field.childItemsCount = entity.childItemsCount
        val note = entity.note
        // A null or empty note falls back to the translated label for the field's level.
        field.note = if (note == null || note.isEmpty()) TranslationService.getUserFieldTranslation(entity.level) else note
        return field
    }

    /**
     * Returns false both when the id is absent and when the DAO throws.
     */
    override fun idExists(id: String): Boolean {
        try {
            return databaseHelper.userFieldValueDAO.idExists(id)
        } catch (e: Exception) {
            ExceptionHandler.handleException(LOG, e)
        }

        return false
    }

    /**
     * null is returned only when the DAO throws; otherwise the DAO's list is passed through as is.
     */
    override fun getUserFieldValueResults(list: String, i: Int, constraint: String): List<UserFieldValue>? {
        try {
            return databaseHelper.userFieldValueDAO.getUserFieldValueResults(list, i, constraint)
        } catch (e: Exception) {
            ExceptionHandler.handleException(LOG, e)
        }

        return null
    }

    /**
     * Generate list of [UserField] for [GenericEntry]
     * First step find default fields using [.getDefaultUserFields].
     * Second step find basic validations using
     * [EntryService.getBasicValidationsForEntry] and add it to holder.
     * Third step process each filled user field to get next user fields.
     *
     * @param entry for data will be get user fields.
     * @return [UFResultHolder].
     */
    override fun getUserFields(entry: GenericEntry): UFResultHolder {
        val holder = UFResultHolder()
        // Defaults go in first so that the basic validations parsed next, and the per-level loop,
        // work on a holder that already has the default list fields.
        addDefaultUserFieldsForEntry(holder, entry)
        addBasicValidationsForEntry(holder, entry)
        // Levels 1 to 20 inclusive; a level with no field in the holder is skipped by
        // processUserField.
        for (i in 1..20) {
            processUserField(holder, entry, i)
        }
        return holder
    }

    private fun processUserField(holder: UFResultHolder, entry: GenericEntry, i: Int) {
        val userField = holder.getUserField(i)
        userField?.let {
            processNotEmptyUserField(holder, entry, i, userField)
        }
    }

    /**
     * Only a non-empty String is applied. Any other type, or an empty string, leaves the field as
     * the holder built it.
     */
    private fun processNotEmptyUserField(holder: UFResultHolder, entry: GenericEntry, i: Int, userField: UserField) {
        val userFieldValue = entry.getUserFieldValue(i)
        if (userFieldValue is String && userFieldValue.isNotEmpty()) {
            processNotEmptyUserFieldValue(holder, entry, i, userField, userFieldValue)
        }
    }

    /**
     * LIST and FLOAT values need extra handling and return early; every other type gets the raw
     * string through setValue.
     */
    private fun processNotEmptyUserFieldValue(holder: UFResultHolder, entry: GenericEntry, i: Int, userField: UserField,
                                              item: String) {
        when (userField.type) {
            UserFieldEntity.UserFieldType.LIST -> {
                processListUserFieldValue(holder, entry, i, userField, item)
                return
            }
            UserFieldEntity.UserFieldType.FLOAT -> {
                processFloatUserFieldValue(userField, item)
                return
            }
            else -> {}
        }
        userField.setValue(item)
    }

    private fun addDefaultUserFieldsForEntry(holder: UFResultHolder, entry: GenericEntry) {
        val defaultUserFields = getDefaultUserFields(entry)
        holder.addAll(defaultUserFields)
        // Chaining starts at level 1, so every default field with a linked value can pull in
        // further fields.
        processParsedResults(1, entry, holder, defaultUserFields)
    }

    private fun addBasicValidationsForEntry(holder: UFResultHolder, entry: GenericEntry) {
        val validations = ServiceManager.getEntryService().getBasicValidationsForEntry(entry)
        // Each non-null basic validation is parsed from the start level that UDFUtils derives from
        // its priority.
        for (validation in validations.values.filterNotNull()) {
            parse(entry, holder, UDFUtils.getStartLevel(validation.priority), validation)
        }
    }

    private fun processListUserFieldValue(holder: UFResultHolder, entry: GenericEntry, i: Int, userField: UserField,
                                          item: String) {
        val valueUserField = userField as ValidationUserField
        // The value is looked up by the entry's identifier at this level. If none is found, the
        // field's default-based value is used instead. Any DAO exception makes it null, and that
        // null is still assigned to the field and handed to parse.
        var holderValidation = try {
            val userFieldValueDAO = databaseHelper.userFieldValueDAO
            val value = userFieldValueDAO.findValueByIdentifier(item, valueUserField.identifier, i)
            value ?: userFieldValueDAO.getDefaultBasedValue(valueUserField.identifier, valueUserField.level)
        } catch (e: Exception) {
            null
        }
        valueUserField.value = holderValidation
        parse(entry, holder, i, holderValidation)
    }

    /**
     * Stored float strings are scaled by 100: "1250" becomes 12.5, and setValue receives "12.5". A
     * non-numeric string throws NumberFormatException, which is caught, so the field keeps its
     * previous value.
     */
    private fun processFloatUserFieldValue(userField: UserField, item: String?) {
        try {
            val floatValue = if (item != null) item.toFloat() / 100 else null
            userField.setValue(floatValue?.toString())
        } catch (e: Exception) {
            LOG.debug("processFloatUserFieldValue failed")
        }

    }

    /**
     * When [Validation] updating we need clear all validations that depended on updating.
     * Also the user field values held by [GenericEntry] are cleared.
     *
     * @param entry      from what should be clear values.
     * @param validation from what should be started clearing.
     */
    override fun clearDependencies(entry: GenericEntry, validation: Validation?, ufHolder: UFResultHolder) {
        // With a null validation, only the entry's value holder is rebuilt from the current
        // fields.
        if (validation != null) {
            clearValidation(validation, ufHolder)
        }
        clearEntry(entry, ufHolder)
    }

    private fun clearValidation(validation: Validation, holder: UFResultHolder) {
        // Dependents are cleaned before the field is reset. For a UserFieldValue, the field at
        // that level must be a ValidationUserField or the cast throws. That field gets a
        // placeholder with the same level and an empty identifier, so it keeps a non-null value.
        holder.cleanDepended(validation)
        if (validation is UserFieldValue) {
            val userField = holder.getUserField(validation.level) as ValidationUserField
            val userFieldValue = UserFieldValue()
            userFieldValue.level = validation.level
            userFieldValue.identifier = ""
            userField.value = userFieldValue
        }
    }

    private fun clearEntry(entry: GenericEntry, holder: UFResultHolder) {
        // The holder is emptied and refilled from each field with a non-null value. LIST fields
        // contribute their valueIdentifier, and other fields the toString of their value. The
        // placeholder set by clearValidation is non-null, so a cleared level is written back too.
        entry.clearUserFieldValueHolder()
        val userFields = holder.userFieldsList.filter { it.value != null }
        for (userField in userFields) {
            val value = if (userField.type == UserFieldEntity.UserFieldType.LIST)
                (userField as ValidationUserField).valueIdentifier
            else
                userField.value.toString()
            entry.addUserFieldValueHolder(userField.level, value)
        }
    }

    /**
     * This method used to swap UserField values.
     *
     * @param entry      GenericEntry for getting values
     * @param validation previous Validation
     */
    override fun updateValidation(entry: GenericEntry, newValidation: Validation,
                                  validation: Validation?, ufHolder: UFResultHolder) {
        // With no previous validation, this matches only when the new identifier is null as well;
        // otherwise the swap always proceeds.
        if (validation?.identifier == newValidation.identifier) {
            // Do nothing because no changes.
            return
        }
        clearDependencies(entry, validation, ufHolder)

        // For basic priorities, the entry's current basic validations whose priority ordinal is at
        // least the new one's are re-parsed in map order, all from the new validation's start
        // level. For example, with a new ordinal of 1, entries with ordinals 1 and 2 are parsed
        // again and ordinal 0 is not.
        val startLevel = UDFUtils.getStartLevel(newValidation.priority)
        if (newValidation.priority.isBasicValidation) {
            val basicValidations = ServiceManager.getEntryService().getBasicValidationsForEntry(entry).toMutableMap()
            val filteredValues = LinkedHashMap<ValidationPriority, Validation>()

            for ((priority, value) in basicValidations) {
                if (newValidation.priority.ordinal <= priority.ordinal) {
                    filteredValues[priority] = value
                }
            }

            for (filteredValue in filteredValues.values) {
                parse(entry, ufHolder, startLevel, filteredValue)
            }
        } else {
            // For non-basic priorities, newValidation must be a UserFieldValue and the field at
            // its start level a ValidationUserField; otherwise a cast throws.
            val userField = ufHolder.getUserField(startLevel) as ValidationUserField
            userField.value = (newValidation as UserFieldValue)
            parse(entry, ufHolder, startLevel, newValidation)
        }
    }

    private fun parse(entry: GenericEntry, holder: UFResultHolder, i: Int, validation: Validation?) {
        // Parsed fields are merged into the holder and then chained from level i. Since
        // processParsedResults can call updateValidation, which calls parse again, this recursion
        // ends only when parsed values carry no further links.
        val result = ValidationLinksParser.parse(entry, validation)
        holder.addAll(result)
        processParsedResults(i, entry, holder, result)
    }

    /**
     * Generate default user fields for the levels returned by the DAO.
     *
     * Default values are then applied to the fields the entry has no value for.
     *
     * @param entry for what need replace default values.
     * @return [Map] of level to [UserField]
     */
    private fun getDefaultUserFields(entry: GenericEntry): Map<Int, UserField> {
        val fields = HashMap<Int, UserField>()
        try {
            // The first column of each row is read as a level; rows whose first column is missing
            // or not numeric are skipped.
            val defaultRows = databaseHelper.userFieldValueDAO.getDefaultUserField()

            val levels = ArrayList<Int>()
            for (userField in defaultRows) {
                val query = userField.getOrNull(0)
                val level = query?.toIntOrNull()
                if (level != null) {
                    levels.add(level)
                }
            }

            // Each listed level gets a fresh ValidationUserField. If anything throws, the warning
            // is logged and the fields built so far are returned; when applyDefaultValue itself
            // fails, the fields are all present but without defaults.
            for (i in levels) {
                val field = createUserField(i, entry.getUserFieldValue(i))
                fields[i] = field
            }
            applyDefaultValue(entry, fields)
        } catch (e: Exception) {
            LOG.warn(e.message)
        }
        return fields
    }

    /**
     * The field's own identifier is empty, which later feeds the primary key built in
     * applyDefaultValue.
     */
    private fun createUserField(i: Int, item: Any?): UserField {
        val field = ValidationUserField()
        field.level = i
        field.identifier = ""
        field.note = TranslationService.getUserFieldTranslation(i)
        // If the entry already holds something at this level, a placeholder with an empty
        // identifier is set. Otherwise the value stays null, which lets applyDefaultValue fill it.
        if (item != null) {
            val userFieldValue = UserFieldValue()
            userFieldValue.level = i
            userFieldValue.identifier = ""
            field.value = userFieldValue
        }
        return field
    }

    /**
     * Set default values on list user fields for levels the entry has no value for.
     *
     * @param entry from where get values
     * @param map   with [UserField] instances
     * */
    private fun applyDefaultValue(entry: GenericEntry, map: Map<Int, UserField>) {
        // Each row holds a level, an identifier and a flag. Only the first row seen for a level
        // the entry has no value for is considered, and only if same-level rows are adjacent. A
        // flagged first row still marks the level as handled: with rows (3, A, "1") then (3, B,
        // "0"), level 3 gets no default.
        var previousLevel = 0
        for (row in databaseHelper.userFieldValueDAO.getIdentifiersOfDefaultUserFields()) {
            // A non-numeric level throws here, and getDefaultUserFields catches it.
            val level = row[0].toInt()
            val item = entry.getUserFieldValue(level)
            if (item == null && level != previousLevel) {
                val identifier = row[1]
                if (('1').toString() != row[2]) {
                    val userField = map[level] as? ValidationUserField
                    if (userField != null) {
                        // The key combines the field level, the row's identifier and the field's
                        // empty identifier. If queryForId finds nothing, the value may stay null,
                        // and the field is then ignored by the chaining step.
                        val key = UserFieldValue.generatePrimaryKey(userField.level, identifier, userField.identifier)
                        userField.value = databaseHelper.userFieldValueDAO.queryForId(key)
                    }
                }
                previousLevel = level
            }
        }
    }

    /**
     * This method is depended from [.getDefaultUserFields].
     * It can start new chain from last default [UserField].
     *
     * @param start     level for start finding.
     * @param entry     for what has been parsed user fields.
     * @param holder    [UFResultHolder]
     * @param todo         list of [UserField] for find next values
     */
    private fun processParsedResults(start: Int, entry: GenericEntry, holder: UFResultHolder,
                                     todo: Map<Int, UserField>) {
        // Scans levels from start up to 19. Only LIST fields whose value has a non-empty link
        // start a chain: the value is recorded on the entry first, so that the clearEntry run
        // inside updateValidation keeps it, and then it is applied with no previous validation.
        for (i in start until 20) {
            val userField = todo[i]
            if (userField != null && userField.type == UserFieldEntity.UserFieldType.LIST && userField.value != null) {
                val userFieldValue = userField.value as UserFieldValue
                val parents = userFieldValue.link
                if (!parents.isNullOrEmpty()) {
                    entry.addUserFieldValueHolder(userFieldValue.level, userFieldValue.identifier)
                    updateValidation(entry, userFieldValue, null, holder)
                }
            }
        }
    }

    /**
     * Get all [Validation] that set to [GenericEntry]
     *
     * @param e for what find validations
     * @return [Map] of [ValidationPriority] to [Validation].
     */
    override fun getEntryValidations(e: GenericEntry, ufHolder: UFResultHolder): Map<ValidationPriority, Validation?> {
        val result = LinkedHashMap<ValidationPriority, Validation?>()
        // Basic validations go in first, and user field validations second; when both share a
        // priority key, the user field entry wins.
        result.putAll(ServiceManager.getEntryService().getBasicValidationsForEntry(e))
        result.putAll(ufHolder.userFieldValidations)
        return result
    }

    override fun getEntryValidations(e: GenericEntry): Map<ValidationPriority, Validation?> {
        // Rebuilds the whole field set on every call, so each call goes back to the database.
        return getEntryValidations(e, getUserFields(e))
    }

    override fun getCustomColumnValue(v: Validation, column: String): String? {
        var value: String? = null
        try {
            // Any exception, including a missing column, leaves the result null.
            val fromTable = databaseHelper.customColumnDAO.getCustomColumn(v.primaryKey, column)
            value = fromTable.value
        } catch (ignored: Exception) {

        }

        return value
    }

    companion object {

        /**
         * The logger is named by the simple class name and created through the project's logger
         * factory.
         */
        private val LOG = Logger.getLogger(UserFieldsServiceImpl::class.java.simpleName, TelvoFenLoggerFactory.getInstance())

    }
}
