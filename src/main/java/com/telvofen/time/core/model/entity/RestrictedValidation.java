/*
 * Adds a stored "isrestricted" flag, false by default, to WalledValidation. The id constructor
 * sets the identifier and builds the key at once, so subclasses whose key uses further fields must
 * rebuild it after setting them.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public abstract class RestrictedValidation extends WalledValidation {

        @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = "isrestricted")
        protected boolean isRestricted = false;

        public RestrictedValidation() {
        }

        /**
         * setPrimaryKey runs the subclass's generatePrimaryKey before the subclass's own field
         * initializers have run, so it sees those fields at their default values.
         */
        public RestrictedValidation(String id) {
            this.identifier = id;
            setPrimaryKey();
        }

        public boolean isRestricted() {
            return isRestricted;
        }

        public void setRestricted(boolean isRestricted) {
            this.isRestricted = isRestricted;
        }
    }
