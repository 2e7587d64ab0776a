/*
 * Stores a translation in the "Translation" table with name, list and identifier columns. Its key
 * is the list followed directly by the identifier, and both of their setters rebuild it. A null
 * name marks the row as deleted.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Translation")
public class Translation  extends PersistentEntity  {

    private static final long serialVersionUID = -9144655012473007332L;

    @DatabaseField(dataType = DataType.STRING, columnName = "name")
    protected String name;

    @DatabaseField(dataType = DataType.STRING
        , columnDefinition = "COLLATE NOCASE"
        , columnName = "list"
        , index = true)
    protected String list;

    @DatabaseField(canBeNull = false
        , dataType = DataType.STRING
        , columnDefinition = "COLLATE NOCASE"
        , columnName = "id"
        , index = true)
    protected String identefier;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
        setPrimaryKey();
    }

    public String getIdentefier() {
        return identefier;
    }

    public void setIdentefier(String identefier) {
        this.identefier = identefier;
        setPrimaryKey();
    }

    @Override
    protected String generatePrimaryKey() {
        return generatePrimaryKey(list, identefier);
    }

    public static String generatePrimaryKey(String list, String identefier){
        // There is no separator or escaping, so a list of "ab" with an id of "c" and a list of "a"
        // with an id of "bc" both give "abc"; null parts count as "".
        return ((list == null) ? "" : list) + ((identefier == null) ? "" : identefier);
    }

    @Override
    public boolean isDeleted() {
        return name == null;
    }
}
