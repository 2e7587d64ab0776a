/*
 * Resolves a link expression for a user-defined field. Each "($key.column)" placeholder is
 * replaced with a value read from the entry's matter, client, timekeeper or operator. The resolved
 * text and the field level then build a primary key for a service lookup. In parse, the regex
 * finds a placeholder, extractParams splits it and getValidation picks the record.
 * getValidationColumn reads the mapped field by reflection, and getCustomColumnValue is the
 * fallback when that read yields null. Any exception is logged and gives a null result.
 */
package com.telvofen.time.service.udf.parse;

import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.model.udf.UserFieldProperties;
import com.telvofen.time.core.model.udf.ValidationUserField;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.ServiceManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DollarLinksHandler implements LinksHandler {

    /**
     * The leading ".*" is greedy, so each find captures the last placeholder left in the string.
     * The group is "(", "$", one or more characters other than "(", ")" or "$", then ")", for
     * example "($ma.name)".
     */
    private static final String VALUE_PATTERN = ".*(\\(\\$[^\\(\\)\\$]+\\)).*";

    private static final Logger LOG = Logger.getLogger(DollarLinksHandler.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Maps a lowercase placeholder column to the Java field read by reflection, e.g. "id" to
     * "identifier". The lookup is case-sensitive, so an unmapped or differently cased column goes
     * to the custom-column lookup.
     */
    private static final Map<String, String> COLUMNS_MAPPING;
    static {
        Map<String, String> mapping = new HashMap<>();
        mapping.put("childitemsnumber", "childItemsNumber");
        mapping.put("defaultlogin", "defaultLogin");
        mapping.put("defaultvalue", "defaultValue");
        mapping.put("dictionaries", "dictionaries");
        mapping.put("displaygroups", "displayGroups");
        mapping.put("exclude", "exclude");
        mapping.put("forcecode", "forceCode");
        mapping.put("forcecodecomment", "forceCodeComment");
        mapping.put("id", "identifier");
        mapping.put("include", "include");
        mapping.put("links", "link");
        mapping.put("list", "list");
        mapping.put("maximalcomment", "maxComment");
        mapping.put("maximalnarrative", "maxNarrative");
        mapping.put("minimalcomment", "minComment");
        mapping.put("minimalnarrative", "minNarrative");
        mapping.put("name", "name");
        mapping.put("note", "note");
        mapping.put("office", "office");
        mapping.put("password", "password");
        mapping.put("practicegroup", "practiceGroup");
        mapping.put("rank", "rank");
        mapping.put("restricted", "restricted");
        mapping.put("restrictedmessage", "restrictedMessage");
        mapping.put("rightslevel", "rightsLevel");
        mapping.put("roundincrement", "roundIncrement");
        mapping.put("roundtype", "roundType");
        mapping.put("team", "team");
        mapping.put("unrestricted", "unrestricted");
        mapping.put("valset", "valset");
        COLUMNS_MAPPING = mapping;
    }

    @Override
    public UserField parse(GenericEntry entry, String links, UserFieldProperties properties) {
        try {
            Pattern pattern = Pattern.compile(VALUE_PATTERN);
            // Each pass replaces every occurrence of one placeholder, so the loop ends once no
            // "($...)" remains.
            while (true) {
                Matcher matcher = pattern.matcher(links);
                if (!matcher.find()) {
                    break;
                }
                String template = matcher.group(1);
                String[] keys = extractParams(template);
                // A null column value makes replace throw, which the catch below turns into a null
                // result.
                links = links.replace(template, getColumnValue(entry, keys[0], keys[1]));
            }
            UserField userField = getUserFieldBy(links, properties.getLevel(), entry);
            if (userField != null) {
                // A list field with no child items yields null instead of a field.
                if (userField.getType() == UserFieldEntity.UserFieldType.LIST && ((ValidationUserField) userField).getChildItemsCount() == 0) {
                    return null;
                }
                return userField;
            }
            // An unmatched resolved key gives a hidden field at the same level rather than null.
            userField = new ValidationUserField();
            userField.setLevel(properties.getLevel());
            userField.setHidden(true);
            return userField;
        } catch (Exception e) {
            LOG.warn("Error while parsing user fields for entry : " + entry.getId() + ". Links:" + links + ". " + e.getMessage());
            return null;
        }
    }

    private String getColumnValue(GenericEntry entry, String key, String columnName) {
        Validation validation = getValidation(key, entry);
        String columnValue = getValidationColumn(validation, columnName);
        return (columnValue == null) ? getCustomColumnValue(validation, columnName) : columnValue;
    }

    private UserField getUserFieldBy(String links, int urlLevel, GenericEntry entry) {
        String key = UserFieldEntity.generatePrimaryKey(urlLevel, links);
        return ServiceManager.getUserFieldsService().getUserFieldById(key, entry);
    }

    /**
     * Keys are compared case-insensitively. Any key other than these four gives null, so the
     * reflective read fails and the custom lookup is used.
     */
    private Validation getValidation(String key, GenericEntry entry) {
        switch (key.toLowerCase()) {
            case "ma":
                return entry.getMatter();
            case "cl":
                return entry.getClient();
            case "tk":
                return entry.getTimekeeper();
            case "op":
                return entry.getOperator();
            default:
                return null;
        }
    }

    /**
     * Returns null when the validation is null, the column has no mapping, no such field exists in
     * the class hierarchy, or the value is null, since each of these throws inside the try.
     */
    private String getValidationColumn(Validation validation, String columnName) {
        try {
            Field field = getFieldFromObject(validation.getClass(), COLUMNS_MAPPING.get(columnName));
            field.setAccessible(true);
            return field.get(validation).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches the class, then each superclass in turn, for a declared field of any visibility.
     * Returns null when the hierarchy runs out without a match.
     */
    private Field getFieldFromObject(Class clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            return field;
        } catch (NoSuchFieldException e) {
            Class superClass = clazz.getSuperclass();
            if (superClass != null) {
                return getFieldFromObject(superClass, name);
            }
        }
        return null;
    }

    private String getCustomColumnValue(Validation validation, String columnName) {
        return ServiceManager.getUserFieldsService().getCustomColumnValue(validation, columnName);
    }

    /**
     * "($ma.name)" becomes "ma.name" and then {"ma", "name"}. parse uses only the first two parts.
     * A placeholder without a dot has no second part, so parse fails and returns null.
     */
    private String[] extractParams(String linkContent) {
        return linkContent.replaceAll("[\\(\\)\\$]", "").split("\\.");
    }

    /**
     * Matches a run of characters without "|" that contains at least one "$".
     */
    @Override
    public String getTemplate() {
        return "[^\\|]*\\$[^\\|]*";
    }
}
