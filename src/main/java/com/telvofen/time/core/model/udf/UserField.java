package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.Validation;

import java.io.Serializable;

/**
 * Base of typed user fields; level identifies the U1 to U20 slot.
 */
public abstract class UserField implements Serializable {

	private static final long serialVersionUID = 9031139653138486731L;

	protected String identifier;

	protected String note;

	protected int level;

	private int childItemsCount;

	protected String parent;

	private boolean hidden;

	/**
	 * Decides the field's order within a level in UFResultHolder; null sorts last.
	 */
	private Validation.ValidationPriority parentValidationPriority;

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Gets identifier of the user field
	 *
	 * @return The identifier of the user field
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the identifier of the user field
	 *
	 * @param identifier
	 *            The identifier to be set
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Gets level of the user field
	 *
	 * @return The level of the user field (from 1 to 20)
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Sets the level of the user field
	 *
	 * @param level
	 *            The level of the user field (from 1 to 20)
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getChildItemsCount() {
		return childItemsCount;
	}

	public void setChildItemsCount(int childItemsCount) {
		this.childItemsCount = childItemsCount;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public Validation.ValidationPriority getParentValidationPriority() {
		return parentValidationPriority;
	}

	public void setParentValidationPriority(Validation.ValidationPriority parentValidationPriority) {
		this.parentValidationPriority = parentValidationPriority;
	}

	/**
	 * Gets the type of the user field
	 *
	 * @return The type of the user field
	 */
	public abstract UserFieldEntity.UserFieldType getType();

	/**
	 * Gets value of the user field
	 *
	 * @return The value of the user field or null
	 */
	public abstract Object getValue();

	/**
	 * Gets string representation of value identifier (primary key)
	 *
	 * @return The value identifier of the user field
	 */
	public abstract String getValueIdentifier();

	/**
	 * Sets the value of the user field from string
	 *
	 * @param value
	 *            The value of the user field
	 */
	public abstract void setValue(String value);

}
