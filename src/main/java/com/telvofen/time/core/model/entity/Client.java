/*
 * Maps a client validation row with a temporary flag, a deprecated local flag, a creation date and
 * a sync flag, on top of the inherited identifier and name. Its primary key is the identifier, its
 * validation priority is CL, and its text form is its name.
 */
package com.telvofen.time.core.model.entity;

import com.telvofen.time.core.utils.DateTimePersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "Client")
public class Client extends RestrictedValidation {

    private static final long serialVersionUID = 7135347115680992075L;

    /**
     * Not annotated, so ORMLite neither stores nor loads it; callers fill it separately.
     */
    private Collection<CustomColumn> customColumns;

    @DatabaseField(columnName = "istemp", dataType = DataType.BOOLEAN)
    private boolean isTemp = false;

    @Deprecated
    @DatabaseField(canBeNull = false, columnName = "isLocal", dataType = DataType.BOOLEAN)
    private boolean isLocal = false;

    /**
     * Set to the current time whenever an instance is built, including the no-argument
     * construction ORMLite uses, until a stored value or setCreationDate replaces it.
     */
    @DatabaseField(columnName = "create_date", persisterClass = DateTimePersister.class)
    private DateTime creationDate = DateTime.now();

    @DatabaseField(canBeNull = false, columnName = "isSynchronized", dataType = DataType.BOOLEAN)
    private boolean isSynchronized = true;

    public Client(String identifier) {
        super(identifier);
    }

    /**
     * Delegates with a null identifier. ORMLite needs this no-argument form to build rows read
     * from the table.
     */
    public Client() {
        this(null);
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public Collection<CustomColumn> getCustomColumns() {
        return customColumns;
    }

    public void setCustomColumns(Collection<CustomColumn> customColumns) {
        this.customColumns = customColumns;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public void setTemp(boolean isTemp) {
        this.isTemp = isTemp;
    }

    @Deprecated
    public boolean isLocal() {
        return isLocal;
    }

    @Deprecated
    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    protected String generatePrimaryKey() {
        return identifier;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public ValidationPriority getPriority() {
        return ValidationPriority.CL;
    }
}
