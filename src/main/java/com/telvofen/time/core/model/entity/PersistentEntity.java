/*
 * Base for stored entities that holds the string primary key in the "_id" column and lets each
 * subclass define how that key is built from its own fields. Equality and hashing rest on the key
 * alone. Subclasses call setPrimaryKey after changing any field that feeds the key, and
 * getEscapedString lets them join parts with ':' without ambiguity.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.utils.EqualsUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public abstract class PersistentEntity implements Serializable {

    private static final long serialVersionUID = 9043073260869684778L;

    @DatabaseField(canBeNull = false
        , dataType = DataType.STRING
        , columnDefinition = "COLLATE NOCASE"
        , columnName = "_id"
        , id = true)
    private String primaryKey;


    public abstract boolean isDeleted();

    protected abstract String generatePrimaryKey();

    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * Final, so the stored key changes only through the subclass's generatePrimaryKey and only
     * when this method is called.
     */
    protected final void setPrimaryKey() {
        this.primaryKey = generatePrimaryKey();

    }

    private static final String ESCAPE_SYMBOL = "~";

    protected static String getEscapedString(String value) {
        // Doubling '~' must come first, or the '~' added before each ':' would be doubled too;
        // "a:b~" becomes "a~:b~~", and null or "" gives "".
        return (!(value == null || value.isEmpty()))
                ? value
                .replace(ESCAPE_SYMBOL, ESCAPE_SYMBOL + ESCAPE_SYMBOL)
                .replace(":", ESCAPE_SYMBOL + ":")
                : "";
    }

    @Override
    public boolean equals(Object o) {
        if ( o == null ) return false;

        if ( o == this ) return true;

        // Because instanceof accepts any subclass, entities of different subclasses with the same
        // key compare equal.
        if (!(o instanceof PersistentEntity)) {
            return false;
        }

        PersistentEntity other = (PersistentEntity)o;

        return EqualsUtil.areEqual(getPrimaryKey(), other.getPrimaryKey());
    }

    @Override
    public int hashCode() {
        String key = getPrimaryKey();
        return key == null ? 0 : key.hashCode();
    }
}
