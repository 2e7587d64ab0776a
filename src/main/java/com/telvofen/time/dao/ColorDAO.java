/*
 * Reads the Color table by theme, giving either the distinct theme names or all colors of one
 * theme. Both methods catch SQLException, log it and return a list instead of throwing.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ColorDAO extends BaseDteDAO<Color, String> {
    private static final Logger LOG = Logger.getLogger(ColorDAO.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    protected ColorDAO(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Color.class);
    }

    /**
     * Iterates a DISTINCT select of the theme column and collects each theme. On a query error,
     * the themes gathered so far are returned, possibly none.
     */
    public List<String> getAllThemes() {
        List<String> themesList = new ArrayList<String>();
        CloseableIterator<Color> iterator = null;

        try {
            iterator = queryBuilder()
                    .distinct()
                    .selectColumns("theme")
                    .iterator();

            while (iterator.hasNext()) {
                themesList.add(iterator.nextThrow().getTheme());
            }

        } catch (SQLException e) {
            LOG.error("Unable to get themes list", e);
        } finally {
            // A failure to close is only logged, so it never replaces the result.
            try {
                lastIterator.close();
            } catch (Exception e) {
                LOG.error("Unable to close iterator", e);
            }
        }
        return themesList;
    }

    /**
     * Returns the rows whose theme equals the argument, or an immutable empty list when the query
     * fails.
     */
    public List<Color> getAllColorsFromTheme(final String theme) {
        String logMsg = "Unable to get colors from theme [" + theme + "]";
        try {
            return queryForEq("theme", theme);
        } catch (SQLException e) {
            LOG.error(logMsg, e);
        }
        return Collections.emptyList();
    }
}
