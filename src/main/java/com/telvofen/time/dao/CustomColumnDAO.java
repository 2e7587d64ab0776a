/*
 * Finds the first CustomColumn that belongs to a validation id and whose name matches a LIKE
 * pattern, with both values bound as parameters.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.CustomColumn;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CustomColumnDAO extends BaseDteDAO<CustomColumn, String> {
    protected CustomColumnDAO(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CustomColumn.class);
    }

    /**
     * Because name is compared with LIKE, any % or _ in it act as wildcards; null is returned when
     * no row matches.
     */
    public CustomColumn getCustomColumn(final String validationId, final String name) throws SQLException {
        return queryBuilder().where()
                .eq("validation_id", new SelectArg(SqlType.STRING, validationId))
                .and()
                .like("name", new SelectArg(SqlType.STRING, name))
                .queryForFirst()
                ;
    }
}
