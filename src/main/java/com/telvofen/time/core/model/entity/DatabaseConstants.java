/*
 * Holds the table and column names that the ORMLite entity classes put in their @DatabaseTable and
 * @DatabaseField annotations, keeping each name in one place. The top-level fields name the
 * tables, and each nested class gathers the column names of one table or family of tables. Nested
 * classes extend each other, so a subclass reaches every inherited constant by its own name:
 * ClientCols.COL_NAME, for example, resolves to the ValidationCols value. Changing any value
 * changes the name the mapping expects in the database.
 */
package com.telvofen.time.core.model.entity;

public class DatabaseConstants
{
    /**
     * Single-character flag values, '1' for true and '0' for false. They are char rather than
     * String, so they compare with == against a char.
     */
    public static final char TRUE = '1';
    public static final char FALSE = '0';
    public static final String SEPARATOR = ":";

    // Table names.
    public static final String TABLE_CAPTURED_TIME = "CapturedTime";
    public static final String TABLE_CLIENT = "Client";
    public static final String TABLE_COLOR = "Color";
    public static final String TABLE_CONFLICTED_ENTRY = "ConflictedEntry";
    public static final String TABLE_CONTACTS = "Contacts";
    public static final String TABLE_ENTRY_TEMPLATE = "EntryTemplate";
    public static final String TABLE_ENTRY = "Entry";
    public static final String TABLE_EVENT_LOG = "EventLog";
    public static final String TABLE_PROPOSED_ENTRY = "ProposedEntry";
    public static final String TABLE_SYNC_PARAMETER = "SyncParameter";
    public static final String TABLE_TIMEKEEPER = "Timekeeper";
    public static final String TABLE_TRANSLATION = "Translation";
    public static final String TABLE_USER_FIELD = "UserField";
    public static final String TABLE_USER_FIELD_VALUE = "UserFieldValue";
    public static final String TABLE_MATTER = "Matter";
    public static final String TABLE_BILLABLE = "Billable";
    public static final String TABLE_BILLABLE_CATEGORY = "BillableCategory";
    public static final String TABLE_GROUP_MEMBER = "GroupMember";
    public static final String TABLE_GROUP = "Group";
    public static final String TABLE_NARRATIVE = "Narrative";
	public static final String TABLE_EXCLUSION = "Exclusion";
    public static final String TABLE_CUSTOM_COLUMN = "CustomColumn";
    public static final String TABLE_SETTING = "Setting";
    public static final String TABLE_OPERATOR = "Operator";
    /**
     * The constant's name and its value differ here: TABLE_VALIDATION maps to CommonValidation.
     */
    public static final String TABLE_VALIDATION = "CommonValidation";

    /**
     * Base column set for the validation lists. WalledValidationCols, RestrictedValidationCols and
     * several per-table classes below extend it, so its constants are reachable through each of
     * them.
     */
    public static class ValidationCols
    {
    	/**
    	 * The "id" column. The local primary key is the separate "_id" column declared below.
    	 */
    	public static final String COL_IDENTEFIER = "id";
    	public static final String COL_NAME = "name";
    	public static final String COL_ROUND_TYPE = "roundtype";
    	public static final String COL_ROUND_INCREMENT = "roundincrement";
    	public static final String COL_MIN_COMMENT = "minimalcomment";
    	public static final String COL_MAX_COMMENT = "maximalcomment";
    	public static final String COL_MIN_NARRATIVE = "minimalnarrative";
    	public static final String COL_MAX_NARRATIVE = "maximalnarrative";
    	public static final String COL_CHILD_ITEMS_NUMBER = "childitemsnumber";
    	public static final String COL_RANK = "rank";
    	public static final String COL_TYPE = "type";
    	public static final String COL_ENTRY_TYPE = "entrytype";
    	public static final String COL_OFFICE = "office";
    	public static final String COL_PRACTICE_GROUP = "practicegroup";
    	public static final String COL_TEAM = "team";
    	public static final String COL_RIGHTS_LEVEL = "rightslevel";
    	public static final String COL_START_DATE = "startdate";
    	public static final String COL_END_DATE = "enddate";
    	public static final String COL_RESTRICTED = "restricted";
    	public static final String COL_PASSWORD = "password";
    	public static final String COL_NOTE = "note";
    	public static final String COL_CUSTOM_COLUMNS = "customcolumns";
    	public static final String COL_EBILLING = "ebilling";
    	public static final String COL_BILLABLE = "billable";
    	public static final String COL_INCLUDE = "include";
    	public static final String COL_EXCLUDE = "exclude";
    	public static final String COL_LIST = "list";
    	public static final String COL_FIELDKEY = "fieldkey";
    	public static final String COL_DICTIONARIES = "dictionaries";
    	/**
    	 * The constant's name is singular, but the column it maps to is "links".
    	 */
    	public static final String COL_LINK = "links";
    	public static final String COL_DEFAULT_LOGIN = "defaultlogin";
    	public static final String COL_FORCECODE = "forcecode";
    	public static final String COL_FORCECODE_COMMENT = "forcecodecomment";
    	public static final String COL_DISPLAY_GROUPS = "displaygroups";
    	public static final String COL_INTERVALS_ONLY = "intervalsonly";
    	public static final String COL_DEFAULT_VALUE = "defaultvalue";
    	public static final String COL_RESTRICTED_MESSAGE = "restrictedmessage";
    	public static final String COL_NOT_RELEASABLE = "notreleasable";
    	public static final String COL_UNRESTRICTED = "unrestricted";
        public static final String COL_VALSET="valset";
        public static final String COL_DELETE = "deleted";
        public static final String COL_IS_TEMP = "istemp";

        // local
        public static final String COL_PRIMARY_KEY = "_id";
        /**
         * Has the same "isSynchronized" value as AbstractEntryCols.COL_SYNCHRONIZED and
         * CapturedTimeCols.COL_SYNCHRONIZED, but each is declared separately, so a rename must be
         * made in all three.
         */
        public static final String COL_SYNCHRONIZED = "isSynchronized";
    	
    }

    /**
     * Adds the iswalled flag. OperatorCols uses this level as it is, while
     * RestrictedValidationCols builds on it.
     */
    public static class WalledValidationCols extends ValidationCols {
        public static final String COL_IS_WALLED = "iswalled";
    }

    /**
     * Adds "isrestricted", a different column from the inherited COL_RESTRICTED ("restricted") and
     * COL_UNRESTRICTED.
     */
    public static class RestrictedValidationCols extends WalledValidationCols
    {
    	public static final String COL_IS_RESTRICTED = "isrestricted";
    }

    /**
     * Adds no columns; operators use exactly the walled validation set under their own class name.
     */
    public static class OperatorCols extends WalledValidationCols
    {
    	
    }

    /**
     * Stands alone, outside the ValidationCols hierarchy. COL_CATEGORY maps to the "list" column,
     * the same string as ValidationCols.COL_LIST.
     */
    public static class BillableCols {
        public static final String COL_IDENTIFIER = "id";
        public static final String COL_NAME = "name";
    	public static final String COL_CATEGORY = "list";
    }

    public static class BillableCategoryCols {
        public static final String COL_IDENTIFIER = "id";
        public static final String COL_NAME = "name";
    }

    public static class ClientCols extends RestrictedValidationCols
    {

    	/**
    	 * ClientCols and MatterCols each declare their own create_date constant with the same
    	 * value.
    	 */
    	public static final String COL_CREATION_DATE = "create_date";
        @Deprecated
    	public static final String COL_IS_LOCAL = "isLocal";

    }
    
    /**
     * Extends ValidationCols directly, so it has neither the walled nor the restricted flags, and
     * adds theme and value columns.
     */
    public static class ColorCols extends ValidationCols
    {
        public static final String COL_TARGET = "create_date";
        public static final String COL_THEME = "theme";
        public static final String COL_VALUE = "value";
    }

    /**
     * Inherits nothing; it declares its own id, validation_id, name and value columns.
     */
    public static class CustomColumnCols
    {
        public static final String COL_ID = "id";
        public static final String COL_VALIDATION_ID = "validation_id";
        public static final String COL_NAME = "name";
        public static final String COL_VALUE = "value";
    }
    
    /**
     * May be declared before GenericEntryCols because nested classes can refer to later ones. It
     * inherits every generic and abstract entry column and adds caption, nickname, group and
     * color, so EntryCols.COL_LAST_USED, which EntryTemplate uses, is also reachable here.
     */
    public static class EntryTemplateCols extends GenericEntryCols
    {
        public static final String COL_CAPTION = "caption";
        public static final String COL_NICKNAME = "nickname";
        public static final String COL_GROUP = "group";
        public static final String COL_COLOR = "color";
    }
    
    public static class ContactCols
    {
    	public static final String COL_ID = "id";
        public static final String COL_NAME = "name";
    }
    
    /**
     * COL_CLIENT here is "client", the same string as AbstractEntryCols.COL_CLIENT, which entries
     * use.
     */
    public static class MatterCols extends RestrictedValidationCols
    {
    	public static final String COL_CLIENT = "client";
    	public static final String COL_CREATION_DATE = "create_date";
        @Deprecated
    	public static final String COL_IS_LOCAL = "isLocal";
    }

    public static class NarrativeCols extends ValidationCols
    {
        public static final String COL_NARRATIVE_MODIFY = "narrative_modity";
    	public static final String COL_PRIVATE = "isprivate";
    }
    
    /**
     * A stand-alone set of id, ref_name and ref_value columns.
     */
    public static class SyncParamterCols
    {
        public static final String COL_ID = "id";
        public static final String COL_REF_NAME = "ref_name";
        public static final String COL_REF_VALUE = "ref_value";
    }
    
    /**
     * Several constants here repeat ValidationCols names with identical values and simply hide the
     * inherited ones. COL_MIN_VALUE, COL_MAX_VALUE, COL_MARK and COL_LEVEL are new.
     */
    public static class UserFieldCols extends ValidationCols
    {
    	public static final String COL_IDENTEFIER = "id";
    	public static final String COL_CHILD_ITEMS_NUMBER = "childitemsnumber";
    	public static final String COL_NOTE = "note";
    	public static final String COL_TYPE = "type";
    	public static final String COL_MIN_VALUE = "minValue";
    	public static final String COL_MAX_VALUE = "maxValue";
    	public static final String COL_MARK = "mark";
    	public static final String COL_LEVEL = "level";

        /**
         * Hides the inherited COL_PRIMARY_KEY ("_id") with "primary_key".
         * UserFieldCols.COL_PRIMARY_KEY and ValidationCols.COL_PRIMARY_KEY therefore name
         * different columns.
         */
        public static final String COL_PRIMARY_KEY = "primary_key";


    }
    
    /**
     * Extends the restricted set, unlike UserFieldCols, so it also carries the walled and
     * restricted flags. Its COL_LEVEL repeats UserFieldCols.COL_LEVEL.
     */
    public static class UserFieldValuesCols extends RestrictedValidationCols
    {
    	public static final String COL_LEVEL = "level";
    	public static final String COL_IS_DEFAULT = "isdefault";
    }

    /**
     * Stands alone. It holds a generic_entry_id column plus key and value columns.
     */
    public static class UserFieldKeyValueCols
    {
        public static final String COL_ID = "id";
        public static final String COL_GENERIC_ENTRY_ID = "generic_entry_id";
        public static final String COL_KEY = "key";
        public static final String COL_VALUE = "value";
    }
    
    public static class EventLogCols
    {
    	public static final String COL_ID = "id";
    	public static final String COL_TAG = "tag";
    	public static final String COL_DATE = "date";
    	public static final String COL_TYPE = "type";
    	public static final String COL_DESCRIPTION = "description";
    	public static final String COL_STACKTRACE = "stack_trace";
    }

    /**
     * Columns common to every entry kind; GenericEntryCols and ProposedEntryCols both extend it.
     * Its COL_ID is "_id", the same string as ValidationCols.COL_PRIMARY_KEY, while the validation
     * identifier column is "id".
     */
    public static class AbstractEntryCols
    {
        public static final String COL_ID = "_id";
    	public static final String COL_CLIENT = "client";
    	public static final String COL_TIMEKEEPER = "timekeeper";
    	public static final String COL_MATTER = "matter";
    	public static final String COL_NARRATIVE = "narrative";
    	public static final String COL_OPERATOR = "operator";
        public static final String COL_SYNCHRONIZED = "isSynchronized";
    	public static final String COL_AUTOREF = "autoref";
    	public static final String COL_USER_FIELDS = "userfields";
    	public static final String COL_DELETED = "deleted";
    }

    /**
     * Interval, date, billing and workflow columns. EntryCols and EntryTemplateCols extend this
     * class. Entry maps its work date, approval, closing, conversion and release fields through
     * names inherited from here.
     */
    public static class GenericEntryCols extends AbstractEntryCols
    {
    	public static final String COL_INTERVALS = "intervals";
    	public static final String COL_UTC_INTERVALS = "utcintervals";
    	public static final String COL_MANUAL_ADJUSTMENT = "manual_adjustment";
    	public static final String COL_WORK_DATE = "workdate";
    	public static final String COL_APPLICATION = "application";
    	public static final String COL_MODIFY_DATE = "modifydate";
    	/**
    	 * Same "iswalled" value as WalledValidationCols.COL_IS_WALLED, declared again because the
    	 * entry classes do not extend the validation hierarchy.
    	 */
    	public static final String COL_IS_WALLED = "iswalled";
    	public static final String COL_AMOUNT = "amount";
    	public static final String COL_ISEXPENSE = "isExpense";
    	/**
    	 * The timezone is stored in the "utcoffset" column. Entry handles it as an Integer offset
    	 * and turns it into a zone with DateUtils.fromOffset.
    	 */
    	public static final String COL_TIMEZONE = "utcoffset";
    	public static final String COL_ENTRY_DATE = "entrydate";
    	public static final String COL_LAST_USED = "lastused";
    	public static final String COL_STATUS = "status";
    	public static final String COL_COMMENT = "comment";
    	public static final String COL_BILLING = "billing";
    	public static final String COL_VERSION = "version";
    	public static final String COL_CREATED_IN_TIMESAVER = "createdintimesaver";
    	public static final String COL_EBILLING_STATUS = "ebillingstatus";
    	public static final String COL_WALLED_UPDATE_REQUIRED = "walledupdaterequired";
    	public static final String COL_RELEASED = "released";
    	public static final String COL_RELEASED_DATE = "releasedate";
    	public static final String COL_CAPTURE_EVENT_TYPE_ID = "captureeventtypeid";
    	public static final String COL_LAST_MODIFIED_BY = "lastmodifiedby";
    	public static final String COL_CONVERTED = "converted";
    	public static final String COL_APPROVED = "approved";
    	public static final String COL_RELEASABLE = "releasable";
    	public static final String COL_BILLABLE = "billable";
    	public static final String COL_CLOSED = "closed";
    	public static final String COL_CONVERT_DATE = "convertdate";
    	public static final String COL_CONFLICTED = "conflicted";
    	public static final String COL_TIME_CARD_ID = "timecardid";
    	public static final String COL_ORIGINAL_APPLICATION = "originapplication";
    }

    /**
     * Adds nothing; Entry refers to its columns through this name.
     */
    public static class EntryCols extends GenericEntryCols
    {
    }
    
    /**
     * Extends only AbstractEntryCols, so it has none of the interval, date or billing columns from
     * GenericEntryCols.
     */
    public static class ProposedEntryCols extends AbstractEntryCols
    {
    	public static final String COL_UID = "uid";
    	public static final String COL_CONTACT_ID = "contactid"; // contact id
    	public static final String COL_ACTUAL_ENTRY = "actualentry";
    	public static final String COL_EVENT_GROUP = "eventgroup";
    	public static final String COL_EVENT_TYPE = "eventtype";
    	public static final String COL_EVENT_TYPE_ID = "eventtypeid";
    	public static final String COL_SOFT_CLIENT = "softclient";
    	public static final String COL_IS_SOFT_CLIENT = "issoftclient";
    	public static final String COL_SOURCE_ID = "sourceid";
    	public static final String COL_ASSIGNED = "assigned";
    	public static final String COL_IS_EXCLUDED = "isexcluded";
    }
    
    /**
     * Stands alone, with start and stop times kept both as plain columns and as UTC columns.
     */
    public static class CapturedTimeCols
    {
    	public static final String COL_ID = "id";
    	public static final String COL_START_TIME = "start";
    	public static final String COL_STOP_TIME = "stop";
    	public static final String COL_UTC_START = "utcstart";
    	public static final String COL_UTC_STOP = "utcstop";
    	public static final String COL_AMOUNT = "amount";
        public static final String COL_SYNCHRONIZED = "isSynchronized";
        public static final String COL_ENTRY_ID = "entryuid";
        /**
         * Taken from AbstractEntryCols, so captured time and entries use the same autoref column
         * name.
         */
        public static final String COL_AUTOREF = AbstractEntryCols.COL_AUTOREF;
    }
}
