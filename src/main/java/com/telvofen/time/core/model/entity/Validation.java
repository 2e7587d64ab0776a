/*
 * Abstract ORMLite-mapped base for validation records, where each annotated field is stored in the
 * named column and identifier, entry type, e-billing type and the deleted flag are non-null
 * columns. The identifier constructor, setIdentifier and setList call the inherited setPrimaryKey
 * after assigning, so that step runs against the new identifier and list values. Each concrete
 * subclass reports a ValidationPriority, which UFResultHolder compares with user fields' parent
 * priority when it prunes fields. isDeleted is derived from name being null, not from the stored
 * deleted flag.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.utils.DateTimePersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.joda.time.DateTime;

public abstract class Validation extends PersistentEntity implements Serializable {

	private static final long	serialVersionUID			= -9097424926712279484L;

	/**
	 * Initial value for roundIncrement, so a new instance writes -1 to the column instead of
	 * Java's default 0.
	 */
	public static final int		ROUND_INCREMENT_DEFAULT		= -1;

	/**
	 * Initial value for roundType, so a new instance writes -1 to the column instead of Java's
	 * default 0.
	 */
	public static final int		ROUND_TYPE_DEFAULT			= -1;

	@DatabaseField(columnName = "note", dataType = DataType.STRING)
	protected String			note;

	/**
	 * The field is named link but the column is links, so raw queries must use the column name.
	 */
	@DatabaseField(columnName = "links", dataType = DataType.STRING)
	protected String			link;

	@DatabaseField(columnName = "name", dataType = DataType.STRING)
	protected String			name;

	/**
	 * Starts at ROUND_INCREMENT_DEFAULT, not 0; nothing in this class checks the range of values
	 * passed to the setter.
	 */
	@DatabaseField(columnName = "roundincrement", dataType = DataType.INTEGER)
	private int					roundIncrement				= ROUND_INCREMENT_DEFAULT;

	@DatabaseField(columnName = "roundtype", dataType = DataType.INTEGER)
	private int					roundType					= ROUND_TYPE_DEFAULT;

	/**
	 * Like the other int limits here, it defaults to 0 when never set, and no setter checks that
	 * the minimum stays below the maximum.
	 */
	@DatabaseField(columnName = "maximalnarrative", dataType = DataType.INTEGER)
	private int					maxNarrative;

	@DatabaseField(columnName = "minimalnarrative", dataType = DataType.INTEGER)
	private int					minNarrative;

	/**
	 * Non-null column holding the enum constant's name; starting at ALL lets a new instance meet
	 * that constraint without a setter call.
	 */
	@DatabaseField(canBeNull = false, columnName = "entrytype", dataType = DataType.ENUM_STRING)
	private EntryType			entryType					= EntryType.ALL;

	@DatabaseField(columnName = "maximalcomment", dataType = DataType.INTEGER)
	private int					maxComment;

	@DatabaseField(columnName = "minimalcomment", dataType = DataType.INTEGER)
	private int					minComment;

	@DatabaseField(columnName = "password", dataType = DataType.STRING)
	protected String			password;

	@DatabaseField(columnName = "defaultvalue", dataType = DataType.STRING)
	protected String			defaultValue;

	/**
	 * Read and written through the custom DateTimePersister rather than a built-in DataType;
	 * endDate uses the same persister.
	 */
	@DatabaseField(columnName = "startdate", persisterClass = DateTimePersister.class)
	protected DateTime			startDate;

	@DatabaseField(columnName = "enddate", persisterClass = DateTimePersister.class)
	private DateTime			endDate;

	@DatabaseField(columnName = "include", dataType = DataType.STRING)
	protected String			include;

	@DatabaseField(columnName = "exclude", dataType = DataType.STRING)
	protected String			exclude;

	@DatabaseField(columnName = "restricted", dataType = DataType.STRING)
	private String				restricted;

	@DatabaseField(columnName = "unrestricted", dataType = DataType.STRING)
	private String				unrestricted;

	@DatabaseField(columnName = "rightslevel", dataType = DataType.INTEGER)
	private int					rightsLevel;

	/**
	 * A foreign field, so ORMLite writes only the referenced Billable's id to this column.
	 */
	@DatabaseField(columnName = "billable", foreign = true)
	protected Billable			billable;

	@DatabaseField(columnName = "forcecode", dataType = DataType.STRING)
	private String				forceCode;

	@DatabaseField(columnName = "forcecodecomment", dataType = DataType.STRING)
	private String				forceCodeComment;

	@DatabaseField(columnName = "restrictedmessage", dataType = DataType.STRING)
	private String				restrictedMessage;

	@DatabaseField(columnName = "intervalsonly", dataType = DataType.BOOLEAN)
	private boolean				intervalsOnly;

	@DatabaseField(columnName = "displaygroups", dataType = DataType.STRING)
	private String				displayGroups;

	@DatabaseField(columnName = "dictionaries", dataType = DataType.STRING)
	private String				dictionaries;

	/**
	 * Non-null and indexed; the NOCASE collation makes SQL comparisons on this column ignore
	 * letter case, so lookups by identifier match regardless of case.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "COLLATE NOCASE", columnName = "id", dataType = DataType.STRING, index = true)
	protected String			identifier;

	/**
	 * Indexed with the same case-insensitive collation as identifier, but nullable; it is the
	 * other field whose setter calls setPrimaryKey.
	 */
	@DatabaseField(columnDefinition = "COLLATE NOCASE", columnName = "list", dataType = DataType.STRING, index = true)
	protected String			list;

	@DatabaseField(columnName = "valset", dataType = DataType.STRING)
	private String				valset;

	@DatabaseField(columnName = "notreleasable", dataType = DataType.BOOLEAN)
	private boolean				notReleasable;

	@DatabaseField(columnName = "rank", dataType = DataType.STRING)
	private String				rank;

	@DatabaseField(columnName = "office", dataType = DataType.STRING)
	private String				office;

	@DatabaseField(columnName = "team", dataType = DataType.STRING)
	private String				team;

	@DatabaseField(columnName = "practicegroup", dataType = DataType.STRING)
	private String				practiceGroup;

	@DatabaseField(columnName = "childitemsnumber", dataType = DataType.INTEGER)
	private int					childItemsNumber;

	/**
	 * Non-null enum stored by name; DISABLE is the starting value so new instances can be saved
	 * without setting it.
	 */
	@DatabaseField(canBeNull = false, columnName = "ebilling", dataType = DataType.ENUM_STRING)
	private EbillingType		ebilling					= EbillingType.DISABLE;

	/**
	 * Stored in the deleted column; only setDelete changes it, and isDeleted below does not read
	 * it.
	 */
	@DatabaseField(canBeNull = false, columnName = "deleted", dataType = DataType.BOOLEAN)
	protected boolean			delete						= false;

	/**
	 * Stays null until setDefaultLogin is called.
	 */
	@DatabaseField(columnName = "defaultlogin", dataType = DataType.STRING)
	private String				defaultLogin				= null;

	/**
	 * No-arg constructor used when ORMLite builds instances from rows; by default ORMLite fills
	 * annotated fields directly, so loaded rows do not pass through setIdentifier or setList.
	 */
	public Validation() {
	}

	/**
	 * list is still null when setPrimaryKey runs here; a later setList call runs it again.
	 */
	public Validation(String identifier) {
		this.identifier = identifier;
		this.setPrimaryKey();
	}

	public String getIdentifier() {
		return this.identifier;
	}

	/**
	 * The assignment must come before setPrimaryKey so that call sees the new identifier.
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
		this.setPrimaryKey();
	}

	/**
	 * UFResultHolder.cleanDepended removes every user field whose parent priority equals this
	 * value.
	 */
	public abstract ValidationPriority getPriority();

	public String getList() {
		return list;
	}

	/**
	 * Calls setPrimaryKey after assigning for the same reason setIdentifier does.
	 */
	public void setList(String list) {
		this.list = list;
		this.setPrimaryKey();
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getRoundIncrement() {
		return this.roundIncrement;
	}

	public void setRoundIncrement(int roundIncrement) {
		this.roundIncrement = roundIncrement;
	}

	public int getRoundType() {
		return this.roundType;
	}

	public void setRoundType(int roundType) {
		this.roundType = roundType;
	}

	public int getMaxNarrative() {
		return this.maxNarrative;
	}

	public void setMaxNarrative(int maxNarrative) {
		this.maxNarrative = maxNarrative;
	}

	public int getMinNarrative() {
		return this.minNarrative;
	}

	public void setMinNarrative(int minNarrative) {
		this.minNarrative = minNarrative;
	}

	public Billable getBillable() {
		return this.billable;
	}

	public void setBillable(Billable billable) {
		this.billable = billable;
	}

	public String getForceCode() {
		return this.forceCode;
	}

	public void setForceCode(String forceCode) {
		this.forceCode = forceCode;
	}

	public int getMaxComment() {
		return maxComment;
	}

	public void setMaxComment(int maxComment) {
		this.maxComment = maxComment;
	}

	public int getMinComment() {
		return minComment;
	}

	public void setMinComment(int minComment) {
		this.minComment = minComment;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}

	public String getInclude() {
		return include;
	}

	public void setInclude(String include) {
		this.include = include;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public String getRestricted() {
		return restricted;
	}

	public void setRestricted(String restricted) {
		this.restricted = restricted;
	}

	public String getUnrestricted() {
		return unrestricted;
	}

	public void setUnrestricted(String unrestricted) {
		this.unrestricted = unrestricted;
	}

	public int getRightsLevel() {
		return rightsLevel;
	}

	public void setRightsLevel(int rightsLevel) {
		this.rightsLevel = rightsLevel;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getRestrictedMessage() {
		return restrictedMessage;
	}

	public void setRestrictedMessage(String restrictedMessage) {
		this.restrictedMessage = restrictedMessage;
	}

	public String getForceCodeComment() {
		return forceCodeComment;
	}

	public void setForceCodeComment(String forceCodeComment) {
		this.forceCodeComment = forceCodeComment;
	}

	public String getDictionaries() {
		return dictionaries;
	}

	public void setDictionaries(String dictionaries) {
		this.dictionaries = dictionaries;
	}

	public boolean isIntervalsOnly() {
		return intervalsOnly;
	}

	public void setIntervalsOnly(boolean intervalsOnly) {
		this.intervalsOnly = intervalsOnly;
	}

	public String getDisplayGroups() {
		return displayGroups;
	}

	public void setDisplayGroups(String displayGroups) {
		this.displayGroups = displayGroups;
	}

	public EntryType getEntryType() {
		return entryType;
	}

	public void setEntryType(EntryType entryType) {
		this.entryType = entryType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getValset() {
		return valset;
	}

	public void setValset(String valset) {
		this.valset = valset;
	}

	public boolean isNotReleasable() {
		return notReleasable;
	}

	public void setNotReleasable(boolean notReleasable) {
		this.notReleasable = notReleasable;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getOffice() {
		return office;
	}

	public void setOffice(String office) {
		this.office = office;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public String getPracticeGroup() {
		return practiceGroup;
	}

	public void setPracticeGroup(String practiceGroup) {
		this.practiceGroup = practiceGroup;
	}

	public int getChildItemsNumber() {
		return childItemsNumber;
	}

	public void setChildItemsNumber(int childItemsNumber) {
		this.childItemsNumber = childItemsNumber;
	}

	public EbillingType getEbilling() {
		return ebilling;
	}

	public void setEbilling(EbillingType ebilling) {
		this.ebilling = ebilling;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public String getDefaultLogin() {
		return defaultLogin;
	}

	public void setDefaultLogin(String defaultLogin) {
		this.defaultLogin = defaultLogin;
	}

	@Override
	public boolean isDeleted() {
		// True whenever name is null, regardless of the delete flag.
		return name == null;
	}

	/**
	 * Persisted by constant name, so renaming a constant makes stored rows unreadable as that
	 * constant.
	 */
	public enum EntryType {
		TIME, EXPENSE, ALL
	}

	public enum EbillingType {
		ENABLE, DISABLE, WARNING
	}

	/**
	 * The five basic priorities come first, then U1 to U20; UFResultHolder orders candidate fields
	 * by ordinal, so reordering constants changes which field wins at a level.
	 */
	public enum ValidationPriority {
		MR("mr"), OP("op"), TK("tk"), CL("cl"), MA("ma"), U1("u1"), U2("u2"), U3("u3"), U4("u4"), U5("u5"), U6("u6"), U7("u7"), U8("u8"), U9("u9"), U10("u10"), U11("u11"), U12("u12"), U13("u13"), U14("u14"), U15("u15"), U16("u16"), U17("u17"), U18("u18"), U19("u19"), U20("u20");

		private String value;

		private ValidationPriority(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Builds the constant name from an upper-case U plus the number, e.g. level 7 gives U7; a
		 * level outside 1 to 20, such as 0 or 21, makes valueOf throw IllegalArgumentException.
		 */
		public static ValidationPriority fromLevel(int level) {
			return ValidationPriority.valueOf("u".toUpperCase() + level);
		}

		/**
		 * True only for MR, OP, TK, CL and MA; every U constant returns false.
		 */
		public boolean isBasicValidation() {
			return this == MR || this == OP || this == TK || this == CL || this == MA;
		}
	}
}
