/*
 * Contract for the object that owns the database ConnectionSource and hands out one DAO per entity
 * table, plus clearAllTables to empty them. Callers obtain DAOs through it rather than
 * constructing them, since DAO constructors such as GroupDAO's are protected.
 */
package com.telvofen.time.dao;

import com.j256.ormlite.support.ConnectionSource;

public interface IDatabaseHelper {

	void clearAllTables();

	ConnectionSource getConnectionSource();

	CapturedTimeDAO getCapturedTimeDAO();

	SettingDAO getSettingDAO();

	EntryDAO getEntryDAO();

	ProposedEntryDAO getProposedEntryDAO();

	SyncParameterDAO getSyncParameterDAO();

	NarrativeDAO getNarrativeDAO();

	ColorDAO getColorDAO();

	MatterDAO getMatterDAO();

	ClientDAO getClientDAO();

	BillableDAO getBillableDAO();

	ConflictedEntryDAO getConflictedEntryDAO();

	TranslationDAO getTranslationDAO();
	
	BillableCategoryDAO getBillableCategoryDAO();

	EntryTemplateDAO getEntryTemplateDAO();
	
	TimekeeperDAO getTimekeeperDAO();
	
	OperatorDAO getOperatorDAO();
	
	EventLogDAO getEventLogDAO();
	
	CommonValidationDAO getCommonValidationDAO();
	
	GroupDAO getGroupDAO();
	
	GroupMemberDAO getGroupMemberDAO();

	ContactDAO getContactDAO();

    UserFieldDAO getUserFieldDAO();

    UserFieldValueDAO getUserFieldValueDAO();

    CustomColumnDAO getCustomColumnDAO();

	ExclusionDAO getExclusionDAO();
	
}
