/*
 * Holds a name, id and parent id, where equality ignores case on all three fields. hashCode
 * lowercases each field with the default locale, so values that compare equal also hash alike.
 */
package com.telvofen.time.common.smartmemo

import java.util.Locale
import java.util.Objects

class Validation(val name: String, val id: String, val parentId: String) {

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null || javaClass != obj.javaClass) {
            return false
        }
        val validation = obj as Validation?
        return name.equals(other = validation!!.name, ignoreCase = true) &&
               id.equals(other = validation.id, ignoreCase = true) &&
               parentId.equals(other = validation.parentId, ignoreCase = true)
    }

    override fun hashCode(): Int {
        // Example: ("ACME", "A1", "") and ("acme", "a1", "") compare equal and hash the same
        // lowercased triple.
        return Objects.hash(name.lowercase(Locale.getDefault()), id.lowercase(Locale.getDefault()), parentId.lowercase(Locale.getDefault()))
    }
}
