/*
 * Converts between JSON strings and maps through one shared Jackson ObjectMapper: a general map
 * for user fields and a map of strings. Each method catches failures and returns a fallback value
 * instead of throwing.
 */
package com.telvofen.time.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * Utility class to map between different objects 
 */
public class MappingUtils {

    private static final Logger LOG = Logger.getLogger(MappingUtils.class.getSimpleName(),
            TelvoFenLoggerFactory.getInstance());
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Input that cannot be parsed is logged and gives an empty LinkedHashMap.
     */
    public static Map<String, Object> userFieldValueHoldersToMap(String str) {
        try{
            TypeReference<Map<String, Object>> mapType = new TypeReference<Map<String, Object>>() {};
            return objectMapper.readValue(str, mapType);
        }
        catch (Exception e){
            LOG.error("Can't parse JSON UserFields", e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Drops null values and stores the rest as String.valueOf text in insertion order, so {a=1,
     * b=null} becomes {"a":"1"}. A null map or a write failure returns null, whereas fromMap
     * returns an empty string.
     */
    public static String userFieldsValueHoldersToJson(Map<String, Object> userFields){
        try{
            final Map<String, String> userFieldsForJson = new LinkedHashMap<>(userFields.size());
            for(Map.Entry<String, Object> userFieldValue : userFields.entrySet()){
                if(userFieldValue.getValue()!=null){
                    userFieldsForJson.put(userFieldValue.getKey(), String.valueOf(userFieldValue.getValue()));
                }
            }

            return objectMapper.writeValueAsString(userFieldsForJson);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects a JSON object of string values; on failure only the exception message is logged and
     * an empty HashMap is returned.
     */
    public static Map<String, String> toMap(String unSerialisedString){

        try {
            TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
            return objectMapper.readValue(unSerialisedString, typeRef);
        }
        catch (Exception ex) {
            LOG.error(ex.getMessage());
            return new HashMap<>();
        }
    }

    public static String fromMap(Map<String, String> serialisedValues){
        try {
            return objectMapper.writeValueAsString(serialisedValues);
        }
        catch (Exception ex) {
            LOG.error(ex.getMessage());
            return "";
        }
    }

}
