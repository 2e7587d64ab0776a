/*
 * Resolves one plain link to the user field stored under the properties' level and that link,
 * creating a placeholder field when none is stored.
 */
package com.telvofen.time.service.udf.parse

import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.UserFieldEntity
import com.telvofen.time.core.model.udf.UserField
import com.telvofen.time.core.model.udf.UserFieldProperties
import com.telvofen.time.core.model.udf.ValidationUserField
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.service.ServiceManager

class BasicHandler :
    LinksHandler {
    override fun parse(
        entry: GenericEntry,
        links: String,
        udfProps: UserFieldProperties
    ): UserField? {
        val userFieldsService = ServiceManager.getUserFieldsService()
        val udfEntityKey = UserFieldEntity.generatePrimaryKey(udfProps.level, links)
        var userField = userFieldsService.getUserFieldById(udfEntityKey, entry)
        // On a miss, a new ValidationUserField with the level and its translated note is returned,
        // so this handler never yields null.
        if (userField == null) {
            userField = ValidationUserField()
            userField.level = udfProps.level
            userField.note = TranslationService.getUserFieldTranslation(udfProps.level)
        }
        return userField
    }

    override fun getTemplate(): String {
        // Matches non-empty links without any vertical bar or dollar sign, e.g. "abc" but not
        // "a|b".
        return "^[^|$]+$"
    }
}
