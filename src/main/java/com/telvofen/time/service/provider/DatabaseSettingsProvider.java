/*
 * Reads settings through the setting DAO, except for one id that is answered from the
 * billable-category DAO instead. Failures go to ExceptionHandler and turn into null or an empty
 * list.
 */
package com.telvofen.time.service.provider;

import com.telvofen.time.core.model.entity.Setting;
import com.telvofen.time.core.settings.SettingsProvider;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.utils.ExceptionHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Settings provider class.
 * 
 */
public class DatabaseSettingsProvider extends AbstractDatabaseService implements SettingsProvider {

	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(DatabaseSettingsProvider.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
	
    /** 
     *  {@inheritDoc}
     */
    @Override
    public Setting getSetting(String id) {
    	try {
    		// The id match ignores case. The built Setting carries "Y" or "N" as its name,
    		// depending on whether category "3" exists, and it is never stored.
    		if ("probono_category_exist".equalsIgnoreCase(id)) {
    			Setting setting = new Setting();
    			setting.setName(getDatabaseHelper().getBillableCategoryDAO().categoryExist("3") ? "Y" : "N");
    			return setting;
			}
    		return getDatabaseHelper().getSettingDAO().getSettingById(id);
    	}
    	catch (Exception ex) {
    		ExceptionHandler.handleException(LOG, ex);
    		return null;
    	}
    }

	@Override
	public List<Setting> getAllSettings() {
    	try {
    		return getDatabaseHelper().getSettingDAO().queryForAll();
    	}
    	catch (SQLException ex) {
    		ExceptionHandler.handleException(LOG, ex);
    		return Collections.emptyList();
    	}
	}
}
