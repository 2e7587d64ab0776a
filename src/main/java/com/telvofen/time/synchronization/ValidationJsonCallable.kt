/*
 * Applies a validation payload to the local database. An optional reset runs first. Then the root
 * object's fields are read in stream order, and each recognised entry is parsed by the service and
 * written through its DAO. The top-level "valref" and "captureaccess" fields update a sync
 * parameter and a cached setting. The "validation" array holds objects whose first field names
 * their kind, which selects the parser and DAO; private narratives are also reported to the
 * optional listener. The parser must sit just before the root object, and the elapsed time is
 * logged at the end.
 */
package com.telvofen.time.synchronization

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.telvofen.time.core.model.entity.Setting
import com.telvofen.time.core.model.entity.SyncParameter
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.callback.ValidationParseListener
import java.io.IOException
import java.sql.SQLException
import java.util.concurrent.Callable

internal class ValidationJsonCallable(val parser: JsonParser, val service: EntitiesCreatorServiceImpl, val reloadValidations: Boolean, val parseListener: ValidationParseListener?) : Callable<Void> {

    @Throws(IOException::class, SQLException::class)
    override fun call(): Void? {
        val startTime = System.currentTimeMillis()
        // With reloadValidations set, the clear and the delete of unused validations both run
        // before any payload data is written.
        if (reloadValidations) {
            ServiceManager.getRegistrationService().clearValidations()
            ServiceManager.getEntryService().deleteNotUsedValidations()
        }
        parser.nextToken()
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            if (parser.currentToken == null) {
                EntitiesCreatorServiceImpl.LOG.error("ParseValidationJson token is null #1")
                break
            }

            val fieldName = parser.currentName
            if ("valref" == fieldName) {
                val syncParameter = SyncParameter()
                syncParameter.id = 1
                // Stored as sync parameter 1, the same id that SyncRefStruct.init reads as
                // validationRef. A value that is not an integer is stored as -1.
                syncParameter.value = parser.nextLongValue(-1L)
                service.databaseHelper.syncParameterDAO.createOrUpdateOrDeleteEntity(syncParameter)
            } else if ("captureaccess" == fieldName) {
                val setting = Setting()
                setting.identifier = "timekeeper_capture_time_access"
                // The access level is kept as the setting's name in text form, so 3 becomes "3". A
                // value that is not an integer gives "0".
                setting.name = parser.nextIntValue(0).toString()
                service.databaseHelper.settingDAO.createOrUpdate(setting)

                // Refreshes the in-memory settings after the database write, so that readers of
                // the cache see the stored value.
                SettingsService.updateSettingsCache(setting)
            } else if ("validation" == fieldName) {
                parser.nextToken()
                while (parser.nextToken() !== JsonToken.END_ARRAY) {
                    // Steps from the element's START_OBJECT to its first field name, so the kind
                    // key must be that first field.
                    parser.nextToken()
                    if (parser.currentToken == null) {
                        EntitiesCreatorServiceImpl.LOG.error("ParseValidationJson token is null #2")
                        break
                    }

                    parser.currentName
                    // nextTextValue yields null when the value is not a string. Such an element
                    // throws NullPointerException here and ends the whole call.
                    val fieldKey = parser.nextTextValue()!!
                    EntitiesCreatorServiceImpl.LOG.debug("Parsing fieldkey: $fieldKey")

                    if (EntitiesCreatorServiceImpl.FieldKeyType.TIMEKEEPER.value.equals(fieldKey, ignoreCase = true)) {
                        val timekeeper = service.parseTimekeeper(parser)
                        service.databaseHelper.timekeeperDAO.createOrUpdateOrDeleteEntity(timekeeper)
                        // Custom columns are written after their owning timekeeper, each through
                        // the shared custom column DAO. A null list writes none.
                        timekeeper.customColumns?.forEach { column ->
                            service.databaseHelper.customColumnDAO.createOrUpdateOrDeleteEntity(column)
                        }
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.OPERATOR.value.equals(fieldKey, ignoreCase = true)) {
                        val operator = service.parseOperator(parser)
                        service.databaseHelper.operatorDAO.createOrUpdateOrDeleteEntity(operator)
                        // Same parent-then-columns order as for timekeepers.
                        operator.customColumns?.forEach { column ->
                            service.databaseHelper.customColumnDAO.createOrUpdateOrDeleteEntity(column)
                        }
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.CLIENT.value.equals(fieldKey, ignoreCase = true)) {
                        val client = service.parseClient(parser)
                        service.databaseHelper.clientDAO.createOrUpdateOrDeleteEntity(client)
                        client.customColumns?.forEach { column ->
                            service.databaseHelper.customColumnDAO.createOrUpdateOrDeleteEntity(column)
                        }
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.MATTER.value.equals(fieldKey, ignoreCase = true)) {
                        val matter = service.parseMatter(parser)
                        service.databaseHelper.matterDAO.createOrUpdateOrDeleteEntity(matter)
                        matter.customColumns?.forEach { column ->
                            service.databaseHelper.customColumnDAO.createOrUpdateOrDeleteEntity(column)
                        }
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.SETTINGS.value.equals(fieldKey, ignoreCase = true)) {
                        val commonValidation = service.parseCommonValidation(parser)
                        // The "master" validation is stored as is, all others become settings
                        if (commonValidation.identifier == "master") {
                            service.databaseHelper.commonValidationDAO.createOrUpdateOrDeleteEntity(commonValidation)
                        } else {
                            val setting = service.createSettingFromCommonValidation(commonValidation)
                            service.databaseHelper.settingDAO.createOrUpdateOrDeleteEntity(setting)
                            SettingsService.updateSettingsCache(setting)
                        }
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.NARRATIVE.value.equals(fieldKey, ignoreCase = true)) {
                        val narrative = service.parseNarrative(parser, false)
                        service.databaseHelper.narrativeDAO.createOrUpdateOrDeleteEntity(narrative)
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.PRIVATE_NARRATIVE.value.equals(fieldKey, ignoreCase = true)) {
                        val narrative = service.parseNarrative(parser, true)
                        // The listener sees only private narratives, and it sees each one before
                        // it is saved.
                        parseListener?.onValidationParsed(narrative)
                        service.databaseHelper.narrativeDAO.createOrUpdateOrDeleteEntity(narrative)
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.COLOR.value.equals(fieldKey, ignoreCase = true)) {
                        service.databaseHelper.colorDAO.createOrUpdateOrDeleteEntity(service.parseColor(parser))
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.TRANSLATION.value.equals(fieldKey, ignoreCase = true)) {
                        service.databaseHelper.translationDAO.createOrUpdateOrDeleteEntity(service.parseTranslation(parser))
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.BILLABLE_CATEGORY.value.equals(fieldKey, ignoreCase = true)) {
                        service.databaseHelper.billableCategoryDAO.createOrUpdateOrDeleteEntity(service.parseBillableCategory(parser))
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.BILLABLE.value.equals(fieldKey, ignoreCase = true)) {
                        service.databaseHelper.billableDAO.createOrUpdateOrDeleteEntity(service.parseBillable(parser))
                    } else if (fieldKey.lowercase().matches(EntitiesCreatorServiceImpl.FieldKeyType.USER_FIELD_VALUE.value.toRegex())) {
                        service.databaseHelper.userFieldValueDAO.createOrUpdateOrDeleteEntity(service.parseUserFieldValue(parser, fieldKey))
                    } else if (fieldKey.lowercase().matches(EntitiesCreatorServiceImpl.FieldKeyType.USER_FIELD.value.toRegex())) {
                        service.databaseHelper.userFieldDAO.createOrUpdateOrDeleteEntity(service.parseUserField(parser, fieldKey))
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.GROUP.value.equals(fieldKey, ignoreCase = true)) {
                        service.databaseHelper.groupDAO.createOrUpdateOrDeleteEntity(service.parseGroup(parser))
                    } else if (EntitiesCreatorServiceImpl.FieldKeyType.GROUP_MEMBER.value.equals(fieldKey, ignoreCase = true)) {
                        service.databaseHelper.groupMemberDAO.createOrUpdateOrDeleteEntity(service.parseGroupMember(parser))
                    } else {
                        EntitiesCreatorServiceImpl.LOG.debug("Fieldkey not recognized: $fieldKey")
                        // Skip the remaining fields of the unknown validation object
                        while (parser.nextToken() != JsonToken.END_OBJECT){
                            parser.nextValue()
                            parser.skipChildren()
                        }
                    }
                }
            } else if (fieldName != null) {
                // Unrecognised top-level fields are skipped together with any nested content.
                parser.nextValue()
                parser.skipChildren()
            }
        }

        // Elapsed milliseconds are divided by 1000.0, so 2500 ms is logged as 2.5.
        EntitiesCreatorServiceImpl.LOG.debug("Time parse validation json: " + ((System.currentTimeMillis() - startTime)/1000.0))
        // A Callable of Void can only return null.
        return null
    }
}
