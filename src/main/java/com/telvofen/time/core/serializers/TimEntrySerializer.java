/*
 * Turns time entries into text. A chain of field providers reports each entry's fields, and each
 * value is formatted according to the Java type it was reported with. The providers run in order:
 * general mapped columns, then user fields u1 to u20, then the narrative as "na". Each non-empty
 * formatted value is added to a fresh TimFormat under the short name its provider chose. Several
 * entries are joined with CRLF.
 */
package com.telvofen.time.core.serializers;

import com.telvofen.time.core.entity.TimFormat;
import com.telvofen.time.core.exception.SerializationException;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.serializers.fieldsProviders.CompositeEntryFieldsProvider;
import com.telvofen.time.core.serializers.fieldsProviders.GeneralTimFieldsProvider;
import com.telvofen.time.core.serializers.fieldsProviders.IEntryFieldsProvider;
import com.telvofen.time.core.serializers.fieldsProviders.IFieldHandler;
import com.telvofen.time.core.serializers.fieldsProviders.NarrativeFieldProvider;
import com.telvofen.time.core.serializers.fieldsProviders.UserFieldsTimProvider;
import com.telvofen.time.core.serializers.typeFormatters.BooleanValueFormatter;
import com.telvofen.time.core.serializers.typeFormatters.ITypeFormatter;
import com.telvofen.time.core.serializers.typeFormatters.NumerableFormatter;
import com.telvofen.time.core.serializers.typeFormatters.StringBuilderFormatter;
import com.telvofen.time.core.serializers.typeFormatters.StringValueFormatter;
import com.telvofen.time.core.serializers.typeFormatters.TimDateTimeFormatter;
import com.telvofen.time.core.serializers.typeFormatters.TimLocalDateTimeFormatter;
import com.telvofen.time.core.serializers.typeFormatters.ValidationFormatter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class TimEntrySerializer implements IEntrySerializer {

	/**
	 * Keyed by Class.getName() of the reported field type. A field whose type has no entry here is
	 * left out of the output.
	 */
	private Map<String,ITypeFormatter> formatters = new HashMap<String, ITypeFormatter>();
	IEntryFieldsProvider fieldsProvider;

	public TimEntrySerializer() {

		// Provider order sets the order in which values reach the TimFormat.
		fieldsProvider = new CompositeEntryFieldsProvider(Arrays.asList(new IEntryFieldsProvider[]{
				new GeneralTimFieldsProvider(),
				new UserFieldsTimProvider(),
				new NarrativeFieldProvider("na")}));

		// Field types come from reflection, so a primitive boolean field reports "boolean" rather
		// than "java.lang.Boolean". Both names are therefore registered, and the same is done for
		// long and int below.
		formatters.put(Boolean.class.getName(), new BooleanValueFormatter());
		formatters.put(boolean.class.getName(), new BooleanValueFormatter());
		formatters.put(String.class.getName(), new StringValueFormatter());
		formatters.put(StringBuilder.class.getName(), new StringBuilderFormatter());

		formatters.put(Long.class.getName(), new NumerableFormatter<Long>());
		formatters.put(long.class.getName(), new NumerableFormatter<Long>());
		formatters.put(Integer.class.getName(), new NumerableFormatter<Integer>());
		formatters.put(int.class.getName(), new NumerableFormatter<Integer>());

		// Client and Matter references are both formatted by ValidationFormatter.
		formatters.put(Client.class.getName(), new ValidationFormatter());
		formatters.put(Matter.class.getName(), new ValidationFormatter());

		formatters.put(LocalDate.class.getName(), new TimLocalDateTimeFormatter());
		formatters.put(DateTime.class.getName(), new TimDateTimeFormatter());
	}
	


	/**
	 * Serialize entries collection into string representation
	 */
	public String serialize(List<Entry> entries)
			throws SerializationException {
		StringBuilder result = new StringBuilder();
		for (Entry e: entries) {
			// The separator goes only between entries: two entries give "A\r\nB", one entry gives
			// no separator, and an empty list gives an empty string.
			if (result.length() > 0) {
				result.append("\r\n");
			}
			result.append(serialize(e));
		}
		return result.toString();
	}

	/**
	 * Serialize entry into string representation
	 */	
	public String serialize(Entry entry)
			throws SerializationException {

		// Each entry gets its own TimFormat, filled by the anonymous handler below as the
		// providers report fields.
		final TimFormat tim = new TimFormat();

		fieldsProvider.getFields(entry, new IFieldHandler() {
			@Override
			public void handleField(Class fieldType, Object val, String customName) throws SerializationException {
				// Null values produce nothing, so unset fields are absent from the output rather
				// than written as empty.
				if (val == null){
					return;
				}

				// Types with no registered formatter are skipped silently; no exception is raised.
				if(formatters.containsKey(fieldType.getName())) {
					String formattedVal = formatters.get(fieldType.getName()).format(val);

					// Formatter results that are null or empty are dropped as well, so the
					// TimFormat only receives non-empty text.
					if(formattedVal == null || formattedVal.isEmpty()) {
						return;
					}

					// customName is the short name chosen by the provider, for example "cl" for
					// the client column or "u3" for user field 3.
					tim.addValue(customName, formattedVal);
				}
			}
		});

		return tim.toString();
	}


}
