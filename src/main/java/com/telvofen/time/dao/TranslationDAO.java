/*
 * DAO for Translation rows: checks whether any rows exist for a list value and looks up single
 * translations by primary key or by the id column.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Translation;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TranslationDAO extends BaseDteDAO<Translation, String> {
    protected TranslationDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Translation.class);
    }

    public boolean isLanguageAvailable(String list) throws SQLException {
        QueryBuilder<Translation, String> builder = queryBuilder();
        // setCountOf makes the builder a COUNT query, so only the number of rows with the given
        // list is fetched; any count above zero means available.
        builder.setCountOf(true);
        long count = countOf(builder.where().eq("list", list).prepare());
        return count > 0;
    }

    /**
     * Primary-key lookup that returns null when no row exists.
     */
    public Translation getTranslationByPK(String pk) throws SQLException {
        return queryForId(pk);
    }

    public Translation getTranslationById(String id) throws SQLException {
        QueryBuilder<Translation, String> builder = queryBuilder();
        // Matches the id column, bound as a parameter, and only rows whose list column is the
        // empty string; returns the first match or null.
        return builder.where().eq("id", new SelectArg(SqlType.STRING, id))
                .and().eq("list", "")
                .queryForFirst();
    }
}
