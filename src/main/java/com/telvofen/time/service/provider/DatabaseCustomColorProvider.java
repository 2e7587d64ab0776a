/*
 * Supplies entry colors per ColorTarget, loading them from the color DAO on first use and caching
 * them in mColorsMap. The first getColor fills the map from one chosen theme, and
 * completeColorsMap then adds resource colors for targets the theme left out. Any target still
 * missing is delegated to CustomColorService.DEFAULT_PROVIDER. Calling clear empties the cache, so
 * the next getColor reloads from the database.
 */
package com.telvofen.time.service.provider;

import android.content.Context;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.core.model.entity.Color.ColorTarget;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.R;
import com.telvofen.time.ui.utils.CustomColorProvider;
import com.telvofen.time.ui.utils.CustomColorService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseCustomColorProvider extends AbstractDatabaseService implements CustomColorProvider {
	
	private final Map<ColorTarget, Integer> mColorsMap;
	
	private static final String THEME_PRIMARY = "";
	
	private static final String THEME_SECONDARY = "Default";
	
	public DatabaseCustomColorProvider() {
		super();
		mColorsMap = new HashMap<ColorTarget, Integer>();
	}

	@Override
	public Integer getColor(Context context, ColorTarget target) {
		
		// An empty map means the colors are not loaded yet. After a load the map is never empty,
		// because completeColorsMap always puts TEMPORARY, so the load runs once until clear is
		// called.
		if (mColorsMap.isEmpty()) {
			List<String> themes = getDatabaseHelper().getColorDAO().getAllThemes();
			// The HashSet collapses duplicate theme names, so a list of ["Dark", "Dark"] counts as
			// one theme and getProperTheme picks it.
			String properTheme = getProperTheme(new HashSet<String>(themes));
			if (properTheme != null) {
				List<Color> colors = getDatabaseHelper().getColorDAO().getAllColorsFromTheme(properTheme);
				for (Color color : colors) {
					Integer name = color.getName();
					// Colors whose name is -1 are skipped, which leaves that target to the
					// resource fallback.
					if (name != -1) {
						mColorsMap.put(color.getTarget(), name);
					}
				}
			}
			
			completeColorsMap(context);
		}
		
		Integer color = mColorsMap.get(target);
		if (color != null) {
			return color;
		}
		
		return CustomColorService.DEFAULT_PROVIDER.getColor(context, target);
	}
	
	@Override
	public void clear() {
		mColorsMap.clear();
	}
	
	private void completeColorsMap(Context context) {
		for (ColorTarget target : ColorTarget.values()) {
			
			if (mColorsMap.containsKey(target)) {
				continue;
			}
			
			int colorResId = 0;
			
			switch (target) {
			case BILLABLE:
				colorResId = R.color.entry_billable;
				break;
			case NONBILLABLE:
				colorResId = R.color.entry_nonbillable;
				break;
			case OTHER:
				colorResId = R.color.entry_probono;
				break;
			case UNRELEASED:
				colorResId = R.color.entry_unreleased;
				break;
			case RELEASED:
				colorResId = R.color.entry_released;
				break;
			case CONVERTED:
				colorResId = R.color.entry_converted;
				break;
			// Targets outside these six get no resource color here and later go to the default
			// provider, except TEMPORARY, which is handled below.
			default:
				continue;
			}
			
			mColorsMap.put(target, context.getResources().getColor(colorResId));

		}
		
		// TEMPORARY takes the UNRELEASED color, whether that color came from the theme or from
		// resources.
		if (!mColorsMap.containsKey(ColorTarget.TEMPORARY)) {
			mColorsMap.put(ColorTarget.TEMPORARY, mColorsMap.containsKey(ColorTarget.UNRELEASED) ? mColorsMap.get(ColorTarget.UNRELEASED) : context.getResources().getColor(R.color.entry_unreleased));
		}
	}
	
	/**
	 * Picks THEME_PRIMARY, then THEME_SECONDARY, then the only theme if exactly one exists. For
	 * example, {"Dark", "Light"} gives null, so only resource colors are used.
	 */
	private static String getProperTheme(Set<String> themes) {
		if (themes.contains(THEME_PRIMARY)) {
			return THEME_PRIMARY;
		}
		
		if (themes.contains(THEME_SECONDARY)) {
			return THEME_SECONDARY;
		}
		
		if (themes.size() == 1) {
			return themes.iterator().next();
		}
		
		return null;
	}
}
