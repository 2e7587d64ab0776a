/*
 * Collects user fields per level, keeping at each level a set of candidates ordered by the ordinal
 * of the validation priority they came from; the read methods always pick the last,
 * highest-ordinal candidate. addUserField and addAll fill the map, the remove methods and
 * cleanDepended prune it, and getUserFieldsMap, getUserFieldsList and getUserFieldValidations
 * return one winning field per level in ascending level order. cleanDepended removes a
 * validation's fields and then, transitively, fields whose parent is a list value it has removed.
 */
package com.telvofen.time.core.model.udf;

import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.UserFieldValue;
import com.telvofen.time.core.model.entity.Validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Model for holding user fields by level based of validation priority
 *
 */
public class UFResultHolder implements Serializable {

	private static final long					serialVersionUID	= -84388636406611674L;

	/**
	 * Keyed by user field level; HashMap gives no key order, so the read methods sort the keys
	 * themselves.
	 */
	private Map<Integer, TreeSet<UserField>>	userFields			= new HashMap<>();

	public Map<Integer, TreeSet<UserField>> getUserFields() {
		return userFields;
	}

	public void setUserFields(Map<Integer, TreeSet<UserField>> userFields) {
		this.userFields = userFields;
	}

	/**
	 * Keys are sorted ascending and the LinkedHashMap keeps that order; a level whose set is empty
	 * maps to null.
	 */
	public Map<Integer, UserField> getUserFieldsMap() {
		Map<Integer, UserField> map = new LinkedHashMap<>();
		List<Integer> list = new ArrayList<>(this.getUserFields().keySet());
		Collections.sort(list);
		for (Integer level : list) {
			map.put(level, this.getUserField(level));
		}

		return map;
	}

	public void addUserField(int level, UserField userField) {
		// A hidden field clears the whole level given by its own getLevel, not the level argument,
		// and is itself not stored.
		if (userField.isHidden()) {
			userFields.remove(userField.getLevel());
		} else {
			TreeSet<UserField> levelUserFields = userFields.get(level);

			if (levelUserFields == null) {
				// Orders by parent priority ordinal, so a U3 field sorts after an MR field. A
				// second field with the same priority compares equal and is not added, so the
				// first one stays. When either side has no priority the comparator returns 1, so
				// such fields are always added.
				levelUserFields = new TreeSet<>((uf1, uf2) -> {
					if (uf1.getParentValidationPriority() == null || uf2.getParentValidationPriority() == null) {
						return 1;
					}

					return Integer.compare(uf1.getParentValidationPriority().ordinal(), uf2.getParentValidationPriority().ordinal());
				});
			}

			levelUserFields.add(userField);

			userFields.put(level, levelUserFields);
		}
	}

	public void addAll(Map<Integer, UserField> userFields) {
		for (Map.Entry<Integer, UserField> userFieldEntry : userFields.entrySet()) {
			addUserField(userFieldEntry.getKey(), userFieldEntry.getValue());
		}
	}

	public UserField getUserField(int level) {
		TreeSet<UserField> levelUserFields = userFields.get(level);

		// Takes the highest-ordered candidate, e.g. with MR and U2 fields at a level the U2 field
		// wins; a missing or empty level gives null.
		return levelUserFields != null && !levelUserFields.isEmpty() ? levelUserFields.last() : null;
	}

	/**
	 * The level must be present: otherwise get returns null and calling iterator on it throws
	 * NullPointerException. A set emptied here stays in the map.
	 */
	public void removeUserField(int level, Validation.ValidationPriority validationPriority) {
		Iterator<UserField> iterator = userFields.get(level).iterator();
		while (iterator.hasNext()) {
			UserField userField = iterator.next();
			if (userField.getParentValidationPriority() == validationPriority) {
				iterator.remove();
			}
		}
	}

	/**
	 * Removes candidates whose parent string equals parentEntity; a null parentEntity removes
	 * nothing. The level must be present, as in the overload above.
	 */
	public void removeUserField(int level, String parentEntity) {
		Iterator<UserField> iterator = userFields.get(level).iterator();
		while (iterator.hasNext()) {
			UserField userField = iterator.next();
			if (parentEntity != null && parentEntity.equals(userField.getParent())) {
				iterator.remove();
			}
		}
	}

	public void removeUserField(int level) {
		userFields.remove(level);
	}

	/**
	 * Removes, at each level, every field that shares the entity's priority or whose parent is
	 * among the collected keys, starting from the entity's own primary key. A removed LIST field
	 * holding a value adds that value's key, so fields hanging off it are removed too: removing a
	 * level-2 list value with key K also removes a level-5 field whose parent is K. Levels are
	 * scanned upward once, so a child at a lower level than its parent is not caught.
	 */
	public void cleanDepended(Validation entity) {
		if (entity == null) {
			return;
		}

		List<Object> parents = new ArrayList<>();

		if (entity.getPrimaryKey() != null) {
			parents.add(entity.getPrimaryKey());
		}

		Validation.ValidationPriority validationPriority = entity.getPriority();

		if (validationPriority == null && parents.isEmpty()) {
			return;
		}

		// Only keys 1 to 20 are scanned; entries under any other key are left untouched.
		for (int level = 1; level <= 20; level++) {
			TreeSet<UserField> userFields = this.userFields.get(level);

			if (userFields == null) {
				continue;
			}

			Iterator<UserField> iterator = userFields.iterator();
			while (iterator.hasNext()) {
				UserField field = iterator.next();

				// Skip the field unless its parent priority matches the entity's or its parent is
				// one of the collected keys.
				if ((validationPriority == null || validationPriority != field.getParentValidationPriority()) && !parents.contains(field.getParent())) {
					continue;
				}

				iterator.remove();

				if (field.getType() == UserFieldEntity.UserFieldType.LIST) {
					UserFieldValue ufValue = (UserFieldValue) field.getValue();
					if (ufValue != null) {
						parents.add(ufValue.getPrimaryKey());
					}
				}
			}

			// Emptied levels are dropped so the read methods do not return null entries for them.
			if (userFields.isEmpty()) {
				this.userFields.remove(level);
			}
		}
	}

	/**
	 * Winning field per level in ascending level order; a level with an empty set contributes a
	 * null element.
	 */
	public List<UserField> getUserFieldsList() {
		List<Integer> list = new ArrayList<>(this.getUserFields().keySet());
		Collections.sort(list);
		return list.stream().map(this::getUserField).collect(Collectors.toList());
	}

	/**
	 * Maps each level's winning LIST field value to the priority U plus its level, e.g. a level-3
	 * list field becomes key U3. Non-list fields and null values are skipped, entries follow
	 * ascending level, and a field level outside 1 to 20 makes fromLevel throw.
	 */
	public Map<Validation.ValidationPriority, Validation> getUserFieldValidations() {
		Map<Validation.ValidationPriority, Validation> map = new LinkedHashMap<>();
		for (UserField userField : getUserFieldsList()) {
			if (userField.getType() == UserFieldEntity.UserFieldType.LIST) {
				UserFieldValue ufValue = (UserFieldValue) userField.getValue();
				if (ufValue != null) {
					map.put(Validation.ValidationPriority.fromLevel(userField.getLevel()), ufValue);
				}
			}
		}

		return map;
	}
}
