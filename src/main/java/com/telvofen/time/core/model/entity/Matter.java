/*
 * Maps a matter to the "Matter" table through ORMLite annotations, with flags for sync state,
 * temporary status and a deprecated local flag, plus an owning client. Its primary key joins the
 * escaped identifier and list values with ':'. Setting a client copies the client's identifier
 * into list and rebuilds the key, so the key reflects the client only once setClient has run. The
 * priority is fixed at MA.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = "Matter")
public class Matter extends RestrictedValidation {

    private static final long serialVersionUID = 1683772278924487196L;

    @Deprecated
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = "isLocal")
    private boolean isLocal;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = "isSynchronized")
    private boolean isSynchronized = true;

    @DatabaseField(dataType = DataType.DATE, columnName = "create_date")
    private Date createDate = new Date();

    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "istemp")
    private boolean isTemp = false;

    /**
     * foreignAutoRefresh loads the client when the matter is read, and foreignAutoCreate lets
     * ORMLite insert a client that has no id yet when the matter is created.
     */
    @DatabaseField(columnName = "client", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private Client client;

    /**
     * This field has no column, so it is never stored and must be filled by callers.
     */
    private Collection<CustomColumn> customColumns;

    public Matter() {
    }

    public Matter(String id) {
        super(id);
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
        if (client != null) {
            // A null client leaves list unchanged, but the key is still rebuilt.
            this.list = client.getIdentifier();
        }
        setPrimaryKey();
    }

    @Override
    protected String generatePrimaryKey() {
        return generatePrimaryKey(identifier, list);
    }

    public static String generatePrimaryKey(String id, String list) {
        // An id of "A:1" and a list of "C~2" give "A~:1:C~~2"; escaping keeps the ':' between the
        // parts unambiguous.
        return getEscapedString(id) + ":" + getEscapedString(list);
    }

    @Override
    public Validation.ValidationPriority getPriority() {
        return Validation.ValidationPriority.MA;
    }

    @Override
    public String toString() {
        // Returns the name, which may be null.
        return name;
    }
}
