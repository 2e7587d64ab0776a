/*
 * Resolves display text for translation names from the translation DAO and caches hits in
 * translationsCache, keyed by locale and name. Each enum-based lookup first maps the enum name
 * through DefaultTranslationProvider, and that provider's text is the name searched in the
 * database. When the current language is available, the locale-specific primary key is tried
 * before the id. Month names come straight from DefaultTranslationProvider.
 */
package com.telvofen.time.service.provider;

import android.content.Context;
import android.text.TextUtils;

import com.telvofen.time.core.model.entity.Translation;
import com.telvofen.time.core.translations.DefaultTranslationProvider;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.translations.TranslationsProvider;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Provides translations from the database for the current locale, with a fallback lookup by id.
 * Translations are cached; clearCache must be called when the language changes.
 * 
 */
public class TelvofenTranslationsProvider extends AbstractDatabaseService implements TranslationsProvider {

	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(TelvofenTranslationsProvider.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
	
	private DefaultTranslationProvider defaultTranslationProvider;
	private final Map<String, String> translationsCache;
	
	/**
	 * Computed in the constructor and again only through refreshLanguageAvailable. It follows the
	 * default locale at that moment, not at lookup time.
	 */
	private boolean isLanguageAvailable;
		
	public TelvofenTranslationsProvider(Context context) {
		translationsCache = new ConcurrentHashMap<String, String>();
		defaultTranslationProvider =new DefaultTranslationProvider(context);
		refreshLanguageAvailable();
	}
	
    @Override
    public void clearCache() {
    	translationsCache.clear();
    }

    /**
     * read localized translations
     * 
     * @param id translation id for get caption
     */
    @Override
    public String getTranslation(Translations id) {
      return getTranslationByName(id.name());
    }
    
    /**
     * 
     * @param monthNumber number of month
     */
    @Override
    public String getMonthTranslation(int monthNumber) {
    	return defaultTranslationProvider.getMonthTranslation(monthNumber);
    }

    @Override
    public String getUserFieldTranslation(int index) {
    	// Builds the enum constant name from the index, so 2 gives ENTRY_USERFIELD2_CAPTION. An
    	// index with no such constant makes valueOf throw IllegalArgumentException.
    	return getTranslation(Translations.valueOf("ENTRY_USERFIELD" + index + "_CAPTION"));
    }

    @Override
    public String getShortMonthTranslation(int monthNumber) {
    	return defaultTranslationProvider.getShortMonthTranslation(monthNumber);
   }

	@Override
	public String getTranslation(String translationName) {
      // Both parts are lowercased with Locale.US so the key does not vary with locale casing
      // rules. The locale is read on each call, so after a locale change the old cache entries are
      // simply missed.
      String key = Translation.generatePrimaryKey(Locale.getDefault().toString().toLowerCase(Locale.US), translationName.toLowerCase(Locale.US));
      
	  String result = translationsCache.get(key);
	  if (result != null) {
	    return result;
	  }
      Translation value = null;
	  if (isLanguageAvailable) {
		value = getTranslationByPK(escape(key));
		if (value == null || TextUtils.isEmpty(value.getName())) {
		  value = getTranslationById(escape(translationName));
		}
	  }
      else {
    	  value = getTranslationById(escape(translationName));
      }
	  
      // Only found, non-empty values are cached. A miss returns translationName itself and queries
      // the database again on the next call.
      if (value != null && !TextUtils.isEmpty(value.getName())) {
    	//unescape string after reading it from the database
        translationsCache.put(key, unescape(value.getName()));
        return unescape(value.getName());
      }
      else {
    	return translationName;
      }
	}

	private String unescape(String name) {
		// Turns each stored two-character backslash-n sequence back into a newline.
		return name.replaceAll("\\\\n", "\\\n");
	}
	
	private String escape(String str) {
		// Turns each newline into a literal backslash followed by n, so the lookup string matches
		// the stored form.
		return str.replaceAll("\\n", "\\\\n");
	}
	
	public String getTranslationByName(String id) {
		return getTranslation(defaultTranslationProvider.getTranslation(id));
	}

	private Translation getTranslationByPK(String PK) {
		Translation translation = null;
		try {
			translation = getDatabaseHelper().getTranslationDAO().getTranslationByPK(PK);
		} catch (Exception e) {
			// Errors are logged and yield null, which getTranslation treats as not found.
			LOG.error(e.getMessage(), e);
		}
		
		return translation;
	}
	
	private Translation getTranslationById(String id) {
		Translation translation = null;
		try {
			translation = getDatabaseHelper().getTranslationDAO().getTranslationById(id);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return translation;
	}

	public void refreshLanguageAvailable() {
		isLanguageAvailable = isLanguageAvailable();
	}

	private boolean isLanguageAvailable() {
		boolean result = false;
		try {
			result = getDatabaseHelper().getTranslationDAO().isLanguageAvailable(Locale.getDefault().toString());
		} catch (Exception e) {
			// A failure counts as the language being unavailable, so lookups go by id only.
			LOG.error(e.getMessage(), e);
		}
		
		return result;
	}
	}
