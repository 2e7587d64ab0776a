/*
 * Maps an operator to the "Operator" table, keyed by its bare identifier with no escaping, and
 * reports the OP priority. The custom columns are held in memory only, since that field has no
 * column.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = "Operator")
public class Operator extends WalledValidation {

    private static final long serialVersionUID = -7417927102478816890L;

    private Collection<CustomColumn> customColumns;

    public Operator() {
    }

    public Operator(String id) {
        super(id);
    }

    public Collection<CustomColumn> getCustomColumns() {
        return customColumns;
    }

    public void setCustomColumns(Collection<CustomColumn> customColumns) {
        this.customColumns = customColumns;
    }

    @Override
    protected String generatePrimaryKey() {
        // The identifier is used as is, so a null identifier gives a null key.
        return identifier;
    }



    @Override
    public ValidationPriority getPriority() {
        return Validation.ValidationPriority.OP;
    }
}
