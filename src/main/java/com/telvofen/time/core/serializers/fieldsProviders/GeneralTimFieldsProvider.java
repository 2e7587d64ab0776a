/*
 * Reports an entry's persisted database columns by reflection, walking from the entry's runtime
 * class up through every superclass. Only fields whose ORMLite column name appears in the mapping
 * reach the handler. Each is sent under its mapped short name, with the field's declared type and
 * its current value.
 */
package com.telvofen.time.core.serializers.fieldsProviders;

import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Entry;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class GeneralTimFieldsProvider implements IEntryFieldsProvider {

	/**
	 * Maps column name to output name: "client" becomes "cl" and "_id" becomes "ref", while some,
	 * such as "closed", keep their own name. Columns not listed here are never reported.
	 */
	private Map<String,String> propertiesMapping = new HashMap<String, String>();

	public GeneralTimFieldsProvider() {

		propertiesMapping.put("createdintimesaver", "createdintimesaver");
		propertiesMapping.put("originapplication", "originapplication");
		propertiesMapping.put("closed", "closed");
		propertiesMapping.put("client", "cl");
		propertiesMapping.put("matter", "ma");
		propertiesMapping.put("timekeeper", "tk");
		propertiesMapping.put("operator", "op");
		propertiesMapping.put("isExpense", "ex");
		propertiesMapping.put("amount", "am");
		propertiesMapping.put("workdate", "wd");
		propertiesMapping.put("captureeventtypeid", "captureeventtypeid");
		propertiesMapping.put("released", "re");
		propertiesMapping.put("billing", "billing");
		propertiesMapping.put("converted", "co");
		propertiesMapping.put("releasedate", "rd");
		propertiesMapping.put("releasable", "releasable");
		propertiesMapping.put("convertdate", "cd");
		propertiesMapping.put("_id", "ref");
		propertiesMapping.put("modifydate", "md");
		propertiesMapping.put("entrydate", "ed");
		propertiesMapping.put("intervals", "ss");
		propertiesMapping.put("deleted", "del");
		propertiesMapping.put("status", "st");
		propertiesMapping.put("ebillingstatus", "ebst");
		propertiesMapping.put("autoref", "ar");
		propertiesMapping.put("lastmodifiedby", "lmb");
		propertiesMapping.put("version", "version");
		propertiesMapping.put("lastused", "lastused");
		propertiesMapping.put("timecardid", "timecardid");
	}

	/**
	 * Calls the passed handler for each field contained in the entry
	 */
	public void getFields(Entry entry, IFieldHandler handler) throws SerializationException {
		Class entryClass = entry.getClass();
		Field[] fields;
		// The loop ends after Object, whose getSuperclass() is null. Fields of the subclass are
		// reported before inherited ones.
		while(entryClass != null) {
			fields = entryClass.getDeclaredFields();
			for (Field field: fields) {
				DatabaseField annotation = field.getAnnotation(DatabaseField.class);
				// Fields without the annotation, or marked as not persisted, are skipped even if
				// their name would match.
				if(annotation != null && annotation.persisted()){
					// Matching uses the annotation's columnName, not the Java field name.
					String fieldName = annotation.columnName();
					if(propertiesMapping.containsKey(fieldName)) {
						// Needed so that private fields can be read through reflection.
						field.setAccessible(true);
						try {
							// field.getType() is the declared type, which drives the serializer's
							// formatter lookup; a primitive long field, for example, gives "long".
							// A column declared at two levels of the hierarchy is reported once
							// per level.
							handler.handleField(field.getType(), field.get(entry), propertiesMapping.get(fieldName));
						} catch (IllegalAccessException e) {
							// Wraps the reflection failure so callers only deal with
							// SerializationException.
							throw new SerializationException("Can't serialize field " + field.toString(), e);
						}
					}
				}
			}

			entryClass = entryClass.getSuperclass();
		}
	}	
}
