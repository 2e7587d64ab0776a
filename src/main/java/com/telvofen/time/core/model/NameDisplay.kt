/*
 * Two name display orders, each with a numeric id and a string value.
 */
package com.telvofen.time.core.model

import java.util.NoSuchElementException

enum class NameDisplay  (val id:Int, val value:String){
    NAME_ID(0,"NameId"),
    ID_NAME(1,"IdName");

    companion object {
        /**
         * Maps a stored id back to its constant; any id other than 0 or 1 throws instead of
         * returning null.
         */
        fun getById(value: Int): NameDisplay = when (value) {
            0 -> NAME_ID
            1 -> ID_NAME
            else -> throw NoSuchElementException("NameDisplay with this ID not found")
        }
    }
}
