package com.telvofen.time.service

import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.UserFieldValue
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.model.entity.Validation.ValidationPriority
import com.telvofen.time.core.model.udf.UFResultHolder
import com.telvofen.time.core.model.udf.UserField

/**
 * Service to manage User Fields entries
 */
interface UserFieldsService : BaseValidationService {
    /**
     * Creates UserFieldsValue if record with the same [UserFieldValue.getCId] doesn't exist. If DB contains record
     * with the same cId it will be returned with same values.
     */
    fun createIfNotExists(userFieldsValue: UserFieldValue): UserFieldValue

    /**
     * Get all available user fields for properly detecting user field count on machine.
     *
     * @return The amount of available user fields
     */
    val count: Long

    /**
     * Get available user fields for entry
     */
    fun getUserFields(entry: GenericEntry): UFResultHolder

    /**
     * Retrieve UserField for a given entry by its id
     */
    fun getUserFieldById(userFieldId: String,
                         entry: GenericEntry): UserField?

    /**
     * Get available matter user fields number for properly detecting user field number on machine.
     *
     * @return The number of available matter user fields
     */
    val userFieldsCount: Long

    /**
     * Get user field values
     *
     * @param otherOptions whether search should be whole string or part of string:
     * when otherOptions is '1' equality of codes are present
     * otherwise list of codes are provided; like is used on code, i.e. userFieldValue
     */
    fun getUserFieldValueResults(userFieldId: String,
                                 otherOptions: Int,
                                 userFieldValue: String): List<UserFieldValue>?

    /**
     * Retrieve Validations of entry
     *
     * @return Map of [Validation] value for each [ValidationPriority]
     * @description Validation priority explanation:
     *
     *
     * ENTRY    - Actually this is a Client and Matter validations,
     * CHECK UF table for Matter, if not present CHECK UF table for Client,
     * return NULL if not present.
     * If found then the correspond UF Validation entries are returned.
     *
     * LOCAL    - Returns first matched Validation based on client and matter local udf validations.
     * If none found return null or blank.
     *
     * GLOBAL   - Returns first matched Validation based on matter and client udf global validations.
     * If none found return null or blank.
     *
     * If entry name is different from matter or client,
     * then finds the correspond EntryName validation and returns it.
     *
     * If entry doesn't have any validations, then it receives one from client
     */
    fun getEntryValidations(entry: GenericEntry): Map<ValidationPriority, Validation?>?

    /**
     * Retrieve Validations of entry
     *
     * @return Map of [Validation] value for each [ValidationPriority]
     */
    fun getEntryValidations(entry: GenericEntry,
                            resultHolder: UFResultHolder): Map<ValidationPriority, Validation?>


    /**
     * Update system validation with local
     */
    fun updateValidation(entry: GenericEntry,
                         systemValidation: Validation,
                         localValidation: Validation?,
                         udfResultHolder: UFResultHolder)

    /**
     * Clear validation dependencies for entry
     */
    fun clearDependencies(curEntry: GenericEntry,
                          validation: Validation?, udfResultHolder: UFResultHolder)

    /**
     * Returns custom column value of the validation by the specified column
     */
    fun getCustomColumnValue(validation: Validation, column: String): String?
}
