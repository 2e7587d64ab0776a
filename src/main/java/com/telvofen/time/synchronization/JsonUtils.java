/*
 * Builds the JSON request bodies sent to the synchronization web service and turns its responses
 * back into model objects. Most builders create Jackson ObjectNodes from the shared OBJECT_MAPPER,
 * while the registration and forgot-password bodies and the parsing of pending exclusions use
 * org.json JSONObject. Entries are assembled in layers: getAbstractEntryJson writes the fields
 * every entry has, getGenericEntryJson adds those shared by entries and templates, and the
 * per-type methods add the rest on top of the same node. Device type and device id come from one
 * device-info instance read when the class loads.
 */
package com.telvofen.time.synchronization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvofen.time.core.model.AuthResponse;
import com.telvofen.time.core.model.ForgotPasswordResponse;
import com.telvofen.time.core.model.RegistrationRequest;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.TextUtils;
import com.telvofen.time.model.SearchObject;
import com.telvofen.time.model.StatusResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    public static final String ENTRIES = "entries";
    public static final String ENTRY_TEMPLATES = "templates";
    public static final String VALIDATION = "validation";
    public static final String RELATED_VALIDATION = "relatedvalidation";
    public static final String CAPTURED_TIMES = "capturedtimes";
    public static final String CAPTURED_CONTACTS = "contacts";
    public static final String CAPTURE_ACCESS = "captureaccess";
    public static final String PROPOSED_ENTRIES = "proposedentries";
    /**
     * Flag text values for boolean fields; nothing in this class writes them, since the builders
     * put real JSON booleans.
     */
    public static final String TRUE_VALUE = "Y";
    public static final String FALSE_VALUE = "N";
    public static final String COL_ID = "id";
    public static final String AUTO_REF = "autoref";
    public static final String TIMESTAMP = "timestamp";
    /**
     * Key reused for two values: the entry reference in getEntryRequestJson and the sync timestamp
     * in getSyncEntriesJson.
     */
    public static final String ENTRY_REF = "entryref";
    public static final String VALIDATION_REF = "valref";
    public static final String OPERATOR = "operator";
    public static final String REGISTRATION_ID = "registrationid";
    public static final String USERNAME = "username";
    public static final String DOMAIN = "domain";
    public static final String PASSWORD = "password";
    public static final String DEVICEID = "deviceid";
    public static final String DEVICE_TYPE = "devicetype";
    public static final String APPLICATION_ID = "application";
    public static final String TOKEN = "authtoken";
    public static final String AUTH_TYPE = "authtype";
    public static final int APPLICATION_ID_VALUE = 6;

    private static final String VALIDATION_RELOAD_SUPPORTED = "validationreloadsupported";
    private static final String NARRATIVE_CODES = "narrativecodes";
    private static final String NARRATIVE = "narrative";
    private static final String NARRATIVE_DELETED = "tobedeleted";
    private static final String NARRATIVE_OWNER = "owner";
    private static final String RECENT_DAYS = "recentdays";
    private static final String COMMENT_FIELD_SUPPORTED = "commentfieldsupported";
    private static final Logger LOG = Logger.getLogger(JsonUtils.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    /**
     * One mapper shared by every builder and by mapWebServiceResponse, so any configuration change
     * here affects every request and response format at once.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Fetched once at class initialisation; every registration and forgot-password body reads
     * device type and id from this same instance.
     */
    private static IDeviceInfo deviceInfo = DeviceUtils.getInstance();

    private JsonUtils() {}

    public static Gson createGsonBuilder() {
        // serializeNulls makes Gson write null fields as explicit JSON nulls instead of dropping
        // the keys.
        return new   GsonBuilder()
                                        .serializeNulls()
                                        .create();
    }

    protected static StatusResponse mapStatusResponse(InputStream inputStream) throws JSONException {
        return (StatusResponse) mapWebServiceResponse(inputStream, StatusResponse.class);
    }

    public static AuthResponse mapAuthResponseResponse(InputStream inputStream) throws JSONException {
        return (AuthResponse) mapWebServiceResponse(inputStream, AuthResponse.class);
    }

    public static ForgotPasswordResponse mapForgotPasswordResponse(InputStream inputStream) throws JSONException {
        return (ForgotPasswordResponse) mapWebServiceResponse(inputStream, ForgotPasswordResponse.class);
    }

    /**
     * Reads the whole stream into classType with Jackson. Any failure, whether I/O, malformed JSON
     * or a type mismatch, is rethrown as a JSONException that carries only the original message,
     * so callers see a single checked exception type. The reader is closed in finally, which also
     * closes the wrapped input stream; a failure while closing is logged and not rethrown, so a
     * successful parse still returns.
     */
    private static Object mapWebServiceResponse(InputStream inputStream, Class<?> classType) throws JSONException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            return OBJECT_MAPPER.readValue(reader, classType);
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error("Cannot close stream in ParseManager - mapRegistrationResponse()", e);
                }
            }
        }
    }

    /**
     * Password, device type and application are always written, and domain only when non-empty.
     * The isUserName flag picks the login shape. When it is true the name goes under "username"
     * with no device id. When it is false the same name goes under "operator" and the device id is
     * added.
     */
    public static String serializeRegistration(RegistrationRequest request, boolean isUserName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PASSWORD, request.getUserPass());
        if (!TextUtils.isEmpty(request.getDomain())){
            jsonObject.put(DOMAIN, request.getDomain());
        }
        jsonObject.put(DEVICE_TYPE, deviceInfo.getDeviceType());
        jsonObject.put(APPLICATION_ID, request.getApplication());
        if (isUserName) {
            jsonObject.put(USERNAME, request.getUserName());
        } else {
            jsonObject.put(OPERATOR, request.getUserName());
            jsonObject.put(DEVICEID, deviceInfo.getDeviceId());

        }
        return jsonObject.toString();
    }

    /**
     * Token login body: carries the auth type and token in place of a password, and always
     * includes the device id and type.
     */
    public static String serializeOAuth2Registration(RegistrationRequest request) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(AUTH_TYPE, request.getAuthType());
        jsonObject.put(TOKEN, request.getAuthToken());
        jsonObject.put(DEVICEID, deviceInfo.getDeviceId());
        jsonObject.put(DEVICE_TYPE, deviceInfo.getDeviceType());
        jsonObject.put(APPLICATION_ID, request.getApplication());
        return jsonObject.toString();
    }

    /**
     * The application id is the fixed APPLICATION_ID_VALUE (6), unlike the registration bodies,
     * which take it from the request.
     */
    public static String prepareForgotPasswordRequestJson(String userId) throws JSONException {
        JSONObject rootObject = new JSONObject();
            rootObject.put(OPERATOR, userId);
            rootObject.put(DEVICE_TYPE, deviceInfo.getDeviceType());
            rootObject.put(APPLICATION_ID, APPLICATION_ID_VALUE);
            rootObject.put(DEVICEID, deviceInfo.getDeviceId());
            return rootObject.toString();
    }

    public static String getEntryRequestJson(long entryRef) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        rootNode.put(ENTRY_REF, entryRef);
        return rootNode.toString();
    }

    /**
     * Serialises the whole SearchObject with Jackson. If serialisation fails the error is logged
     * and an empty string is returned, so callers get "" rather than an exception.
     */
    public static String getSearchObjectRequestJson(SearchObject searchObject) {
        try {
            String jsonSearchObject = OBJECT_MAPPER.writeValueAsString(searchObject);
            return jsonSearchObject;
        } catch (JsonProcessingException e) {
            LOG.error("Error getSearchObjectRequestJson", e);
        }
        return "";
    }

    /**
     * Both lists must be non-null because isEmpty is called on them. An empty list leaves its key
     * ("entries" or "templates") out of the body entirely rather than sending an empty array. The
     * timestamp travels under the "entryref" key.
     */
    public static String getSyncEntriesJson(long timeStamp, List<Entry> entries, List<EntryTemplate> entryTemplates,
                                            boolean isCommentFieldSupported, boolean isUtc) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        rootNode.put(ENTRY_REF, timeStamp);
        if (!entries.isEmpty()) {
            rootNode.set(ENTRIES, getEntriesJson(entries, isUtc));
        }
        if (!entryTemplates.isEmpty()) {
            rootNode.set(ENTRY_TEMPLATES, getEntryTemplatesJson(entryTemplates, isUtc));
        }
        if (isCommentFieldSupported) {
            applyCommentFieldSupported(rootNode);
        }
        return rootNode.toString();
    }

    /**
     * The last sync time is sent under "autoref". As in getSyncEntriesJson, an empty list omits
     * its key rather than sending an empty array.
     */
    public static String getSynchronizeCapturedJson(long lastSyncTime, List<ProposedEntry> proposedEntries,
                                                    List<CapturedTime> capturedTimes) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        rootNode.put(AUTO_REF, lastSyncTime);

        if (proposedEntries.size() > 0) {
            rootNode.put(PROPOSED_ENTRIES, getProposedEntriesJson(proposedEntries));
        }
        if (capturedTimes.size() > 0) {
            rootNode.put(CAPTURED_TIMES, getCapturedTimesJson(capturedTimes));
        }

        return rootNode.toString();
    }

    /**
     * Unlike the other builders, the "exclusions" array is always present, even when the list is
     * empty. Each item's uuid is sent under the key "batchid".
     */
    public static String getSyncExcludesJson(List<Exclusion> exclusions) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();

        for (Exclusion exclusion : exclusions) {
            ObjectNode obj = OBJECT_MAPPER.createObjectNode();
            obj.put("batchid", exclusion.getUuid());
            obj.put("eventtypeid", exclusion.getEventTypeId());
            obj.put("exclusionstring", exclusion.getExclusionString());
            obj.put("contactid", exclusion.getContactId());
            arrayNode.add(obj);
        }

        rootNode.put("exclusions", arrayNode);

        return rootNode.toString();
    }

    public static String getSyncContactsJson(long timeStamp) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        rootNode.put(TIMESTAMP, timeStamp);
        return rootNode.toString();
    }

    /**
     * Reads the "exclusions" array back into Exclusion objects marked unsynchronised. A field is
     * set only when its key is present and not JSON null. A contactid that cannot be read as an
     * int becomes a null contact id instead of aborting the parse. Any other JSONException ends
     * the loop silently, and the exclusions read before it are returned. An unparsable body or a
     * missing array therefore gives an empty list.
     */
    public static List<Exclusion> parsePendingExclusions(String syncResult) {
        List<Exclusion> exclusions = new ArrayList<>();
        try {
            JSONObject rootNode = new JSONObject(syncResult);
            JSONArray arrayNode = rootNode.getJSONArray("exclusions");
            for (int i = 0; i < arrayNode.length(); i++) {
                JSONObject obj = arrayNode.getJSONObject(i);
                Exclusion exclusion = new Exclusion();
                exclusion.setIsSynchronized(false);
                if (obj.has("batchid") && !obj.isNull("batchid")) {
                    exclusion.setUuid(obj.getString("batchid"));
                }
                if (obj.has("exclusionstring") && !obj.isNull("exclusionstring")) {
                    exclusion.setExclusionString(obj.getString("exclusionstring"));
                }
                if (obj.has("eventtypeid") && !obj.isNull("eventtypeid")) {
                    exclusion.setEventTypeId(obj.getInt("eventtypeid"));
                }
                if (obj.has("contactid") && !obj.isNull("contactid")) {
                    try {
                        exclusion.setContactId(obj.getInt("contactid"));
                    } catch (JSONException e) {
                        exclusion.setContactId(null);
                    }
                }
                exclusions.add(exclusion);
            }
        } catch (JSONException e) {}

        return exclusions;
    }

    private static ArrayNode getProposedEntriesJson(List<ProposedEntry> proposedEntries) {
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        for (ProposedEntry entry : proposedEntries) {
            arrayNode.add(getProposedEntryJson(entry));
        }
        return arrayNode;
    }

    private static ArrayNode getCapturedTimesJson(List<CapturedTime> capturedTimes) {
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        for (CapturedTime time : capturedTimes) {
            arrayNode.add(getCapturedTimeJson(time));
        }
        return arrayNode;
    }

    /**
     * Delegates each element to getEntryJson in list order, so the array order matches the input
     * list.
     */
    public static ArrayNode getEntriesJson(List<Entry> entries, boolean isUtc) {
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        entries.forEach(entry -> arrayNode.add(getEntryJson(entry, isUtc)));

        return arrayNode;
    }

    public static ArrayNode getEntryTemplatesJson(List<EntryTemplate> entryTemplates, boolean isUtc) {
        ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
        for (EntryTemplate entryTemplate : entryTemplates) {
            arrayNode.add(getEntryTemplateJson(entryTemplate, isUtc));
        }
        return arrayNode;
    }

    /**
     * Builds on the generic entry fields. A null group or nickname is sent as "", and a color of
     * -1 omits the key. lastused is written only when set, formatted with a fixed reference
     * DateTime as the second argument, unlike the other date fields.
     */
    private static ObjectNode getEntryTemplateJson(EntryTemplate entryTemplate, boolean isUtc) {
        ObjectNode rootNode = getGenericEntryJson(entryTemplate, isUtc);

        rootNode.put("caption", entryTemplate.getCaption());
        rootNode.put("group", entryTemplate.getGroup() != null ? entryTemplate.getGroup() : "");
        rootNode.put("nickname", entryTemplate.getNickname() != null ? entryTemplate.getNickname() : "");
        if (entryTemplate.getColor() != -1) {
            rootNode.put("color", entryTemplate.getColor());
        }
        if (entryTemplate.getLastUsed() != null) {
            rootNode.put("lastused", DateUtils.formatDateToJson(entryTemplate.getLastUsed(), new DateTime(1899, 12, 30, 0, 0)));
        }
        rootNode.put("amount", entryTemplate.getAmount());

        return rootNode;
    }

    /**
     * getWorkDate must be non-null, since it is converted to a start-of-day DateTime before
     * formatting. A capture event type id of 0 leaves the key out.
     */
    private static ObjectNode getEntryJson(Entry entry, boolean isUtc) {
        ObjectNode rootNode = getGenericEntryJson(entry, isUtc);

        rootNode.put("createdintimesaver", entry.isCreatedInTimesaver());
        rootNode.put("workdate", DateUtils.formatLocalDateToJson(entry.getWorkDate().toDateTimeAtStartOfDay()));
        rootNode.put("released", entry.isReleased());
        rootNode.put("releasedate", DateUtils.formatDateToJson(entry.getReleasedDate()));
        rootNode.put("converted", entry.isConverted());
        rootNode.put("convertdate", DateUtils.formatDateToJson(entry.getConvertDate()));

        if (entry.getCaptureEventTypeId() != 0) {
            rootNode.put("captureeventtypeid", entry.getCaptureEventTypeId());
        }
        rootNode.put("amount", entry.getAmount());

        return rootNode;
    }

    /**
     * Starts from the abstract-entry fields only; the ProposedEntry itself writes its remaining
     * fields into the same node and returns it.
     */
    private static ObjectNode getProposedEntryJson(ProposedEntry entry) {
        ObjectNode rootNode = getAbstractEntryJson(entry);
        return entry.toJSON(rootNode);
    }

    /**
     * Shared by entries and templates. It starts from getAbstractEntryJson and then adds the id,
     * intervals, dates and optional references, each optional key written only when its value is
     * non-null.
     */
    private static ObjectNode getGenericEntryJson(GenericEntry entry, boolean isUtc) {
        ObjectNode rootNode = getAbstractEntryJson(entry);
        rootNode.put(COL_ID, entry.getId());

        if (entry.getBillable() != null && entry.getBillable().getPrimaryKey() != null) {
            rootNode.put("billable", entry.getBillable().getPrimaryKey());
        }

        rootNode.put("intervals", entry.getIntervalsString(isUtc).toString());
        // Overwrites the plain narrative written by getAbstractEntryJson, because NARRATIVE is the
        // same "narrative" key. Line breaks become <br>: "a\r\nb" gives "a<br>b", because the \r\n
        // alternative is tried first and a CRLF pair yields one tag, not two.
        rootNode.put("narrative", entry.getNarrative() != null ? entry.getNarrative().replaceAll("\\r\\n|\\r|\\n", "<br>") : "");
        rootNode.put("modifydate", DateUtils.formatDateToJson(entry.getModifyDate()));
        rootNode.put("application", entry.getApplication());

        if (entry.getStatus() != null) {
            rootNode.put("status", entry.getStatus());
        }

        if (entry.getOriginalApplication() != null) {
            rootNode.put("originapplication", entry.getOriginalApplication());
        }

        rootNode.put("releasable", entry.isReleasable());
        rootNode.put("entrydate", DateUtils.formatDateToJson(entry.getEntryDate()));
        rootNode.put("billing", entry.isBilling());

        if (entry.getLastModifiedBy() != null) {
            rootNode.put("lastmodifiedby", entry.getLastModifiedBy().getPrimaryKey());
        }
        if (entry.getVersion() != null) {
            rootNode.put("version", entry.getVersion());
        }
        if (entry.getTimezone() != null) {
            rootNode.put("utcoffset", entry.getTimezone());
        }

        IntervalsUtils.IntervalsDataHolder intervalsDataHolder = entry.getUtcIntervalsHolder();
        // UTC intervals are sent only for Entry instances, never for templates, and only when the
        // formatted string is non-empty.
        if (intervalsDataHolder != null && entry instanceof Entry) {
            String utcIntervals = intervalsDataHolder.toUtcFormat();
            if (!TextUtils.isEmpty(utcIntervals)) {
                rootNode.put("utcintervals", utcIntervals);
            }
        }

        if (entry.getTimeCardId() != null) rootNode.put("timecardid", entry.getTimeCardId());
        if (entry.getComment() != null) rootNode.put("comment",entry.getComment());

        return rootNode;
    }

    /**
     * Writes the fields common to every entry kind and returns a fresh node that the callers
     * extend. The operator and timekeeper are sent by primary key. A local client or matter is
     * sent as "identifier:name", for example identifier "C1" and name "Acme" give "C1:Acme", while
     * a non-local one sends only its identifier. A null narrative becomes "".
     */
    private static ObjectNode getAbstractEntryJson(AbstractEntry entry) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();

        rootNode.put(AUTO_REF, entry.getAutoRef());

        if (entry.getOperator() != null) {
            rootNode.put(OPERATOR, entry.getOperator().getPrimaryKey());
        }

        if (entry.getTimekeeper() != null) {
            rootNode.put("timekeeper", entry.getTimekeeper().getPrimaryKey());
        }
        if (entry.getClient() != null) {
            rootNode.put("client", entry.getClient().isLocal()
                    ? String.format("%s:%s", entry.getClient().getIdentifier(), entry.getClient().getName())
                    : entry.getClient().getIdentifier());
        }
        if (entry.getMatter() != null) {
            rootNode.put("matter", entry.getMatter().isLocal()
                    ? String.format("%s:%s", entry.getMatter().getIdentifier(), entry.getMatter().getName())
                    : entry.getMatter().getIdentifier());
        }

        rootNode.put(NARRATIVE, entry.getNarrative() != null ? entry.getNarrative() : "");
        // putPOJO stores the user-field value as a POJO node instead of converting it to a string
        // node here.
        rootNode.putPOJO("userfields", entry.getUserFieldHoldersString());
        rootNode.put("deleted", entry.isDeleted());

        return rootNode;
    }

    /**
     * Only the first column of each row is used, so every row needs at least one element. A null
     * or empty array omits its key, and with both absent the body is "{}".
     */
    protected static String getJsonForValidationIds(String[][] entriesIds, String[][] proposedEntriesIds) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        ArrayNode arrayEntriesNode = OBJECT_MAPPER.createArrayNode();
        ArrayNode arrayProposedNode = OBJECT_MAPPER.createArrayNode();

        if (entriesIds != null && entriesIds.length > 0) {
            for (String[] id: entriesIds) {
                arrayEntriesNode.add(id[0]);
            }
            rootNode.put(ENTRIES, arrayEntriesNode);
        }
        if (proposedEntriesIds != null && proposedEntriesIds.length > 0) {
            for (String[] id: proposedEntriesIds) {
                arrayProposedNode.add(id[0]);
            }
            rootNode.put(PROPOSED_ENTRIES, arrayProposedNode);
        }

        return rootNode.toString();
    }

    /**
     * The list must be non-null. Ids are added in list order, and an empty list omits the
     * "entries" key.
     */
    protected static String getJsonForEntriesIds(List<String> entriesIds, boolean isCommentFieldSupported) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        if (!entriesIds.isEmpty()) {
            ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
            entriesIds.forEach(arrayNode::add);
            rootNode.set(ENTRIES, arrayNode);
        }
        if (isCommentFieldSupported) {
            applyCommentFieldSupported(rootNode);
        }
        return rootNode.toString();
    }

    /**
     * The "validationreloadsupported" flag is always set to true. "narrativecodes" appears only
     * when at least one narrative is given.
     */
    public static String getNarrativesJson(long validationRef, List<com.telvofen.time.core.model.entity.Narrative> narratives) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();

        rootNode.put(VALIDATION_REF, validationRef);

        if (narratives.size() > 0) {
            ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
            for (com.telvofen.time.core.model.entity.Narrative narrative : narratives) {
                arrayNode.add(getNarrativeJson(narrative));
            }
            rootNode.put(NARRATIVE_CODES, arrayNode);
        }

        rootNode.put(VALIDATION_RELOAD_SUPPORTED, true);

        return rootNode.toString();
    }

    private static ObjectNode getNarrativeJson(com.telvofen.time.core.model.entity.Narrative narrative) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();

        rootNode.put(COL_ID, narrative.getIdentifier());
        rootNode.put("isprivate", narrative.isPrivate());
        // Converts line breaks to <br> the same way as the entry narrative, and sends "" for a
        // null note.
        rootNode.put(NARRATIVE, narrative.getNote() != null ? narrative.getNote().replaceAll("\\r\\n|\\r|\\n", "<br>") : "");
        rootNode.put(NARRATIVE_DELETED, narrative.isDelete());
        rootNode.put(NARRATIVE_OWNER, narrative.getList());

        return rootNode;
    }

    /**
     * Only the first search validation supplies "contains", so getSearchValidations must return a
     * non-empty array.
     */
    public static String getSearchTimekeeperRequest(SearchObject searchObject) {
        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();

        rootNode.put("searchpage", searchObject.getSearchPage());
        rootNode.put("searchlimit", searchObject.getLimit());
        rootNode.put("contains", searchObject.getSearchValidations()[0].getContains());

        return rootNode.toString();
    }

    /**
     * The captured time builds its own node from the shared mapper.
     */
    private static ObjectNode getCapturedTimeJson(CapturedTime time) {
        return time.toJSON(OBJECT_MAPPER);
    }

    /**
     * Shared by getSyncEntriesJson and getJsonForEntriesIds, so both request kinds carry the
     * "commentfieldsupported" flag in the same form.
     */
    private static void applyCommentFieldSupported(ObjectNode rootNode) {
        rootNode.put(COMMENT_FIELD_SUPPORTED, true);
    }
}
