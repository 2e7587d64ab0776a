package com.telvofen.time.service.udf.parse

import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.UserFieldEntity
import com.telvofen.time.core.model.udf.UserField
import com.telvofen.time.core.model.udf.UserFieldProperties
import com.telvofen.time.core.model.udf.ValidationUserField
import com.telvofen.time.service.ServiceManager

/**
 * Parse link with template - ".*[\\|].*"
 * If vertical bar exist in link it means that any of split items can be valid.
 * So it traverse links and pick the last one that is found.
 * Items containing $ are parsed by [DollarLinksHandler]
 */
class VerticalBarHandler : LinksHandler {
    override fun parse(entry: GenericEntry, links: String, udfProps: UserFieldProperties): UserField? {
        val items = links.split("|")
        var resultField: UserField? = null
        val dollarHandler = DollarLinksHandler()
        // Every item is looked up and a later hit overrides an earlier one, so "x|y" where both
        // exist returns y.
        items.forEach { itemsLinks ->
            val field = if (itemsLinks.contains("$")) {
                dollarHandler.parse(entry, itemsLinks, udfProps)
            } else {
                getUserFieldBy(itemsLinks, udfProps.level, entry)
            }
            if (field != null && !(itemsLinks.contains("$") && field.isHidden && resultField != null)) {
                resultField = field
            }
        }
        //if resultField is folder and there is no items related then return null
        if (resultField?.type == UserFieldEntity.UserFieldType.LIST) {
            //folder without childs. so regardless of hide properties this item should be hidden
            if ((resultField!! as ValidationUserField).childItemsCount == 0) {
                // A list field with no child items is dropped entirely rather than returned
                // hidden.
                return null
            }
        } else if (resultField == null) {
            // No hit at all becomes a hidden placeholder
            // for this level.
            resultField = ValidationUserField()
            resultField!!.level = udfProps.level
            resultField!!.isHidden = true
        }
        return resultField
    }

    override fun getTemplate(): String {
        // Matches any link containing '|', so links mixing '|' and '$' are handled here item by
        // item.
        return ".*[\\|].*"
    }

    private fun getUserFieldBy(itemsLinks: String, level: Int, entry: GenericEntry): UserField? {
        val userFieldsService = ServiceManager.getUserFieldsService()
        val udfEntityKey = UserFieldEntity.generatePrimaryKey(level, itemsLinks)
        return userFieldsService.getUserFieldById(udfEntityKey, entry)
    }
}
