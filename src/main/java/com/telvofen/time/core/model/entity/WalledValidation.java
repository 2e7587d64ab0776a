/*
 * Adds a non-null persisted walled flag, starting false, to Validation; its identifier constructor
 * repeats the parent's assign-then-setPrimaryKey sequence.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public abstract class WalledValidation extends Validation {

	@DatabaseField(canBeNull = false, columnName = "iswalled", dataType = DataType.BOOLEAN)
	protected boolean isWalled = false;
	
	public WalledValidation() {
	}
	
	public WalledValidation(String identifier) {
		this.identifier = identifier;
		this.setPrimaryKey();
	}
	
	public boolean isWalled() {
		return isWalled;
	}

	public void setWalled(boolean isWalled) {
		this.isWalled = isWalled;
	}
}
