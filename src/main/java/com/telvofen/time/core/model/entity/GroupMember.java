/*
 * Maps a GroupMember row that links an identifier to a member kind (tk, op or gr) within a list.
 * The primary key combines all three, escaped and joined with colons, so every setter that changes
 * one of them refreshes the key. A null member kind contributes an empty string to the key and
 * also marks the row deleted.
 */
package com.telvofen.time.core.model.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GroupMember")
public class GroupMember extends PersistentEntity {

    @SuppressWarnings("PMD")
	private static final long serialVersionUID = 4295414988741876875L;

    @DatabaseField(columnName = "id", dataType = DataType.STRING)
    protected String identifier;

    @DatabaseField(columnName = "name", dataType = DataType.ENUM_STRING)
    protected MemberName memberName;
    
	@DatabaseField(columnName = "list", dataType = DataType.STRING)
    protected String list;

    @Override
    protected String generatePrimaryKey() {
        // For example, identifier g1, member TK and list L1 give g1:tk:L1, assuming escaping
        // leaves those values unchanged.
        String value = memberName == null ? "" : memberName.getName();
        return PersistentEntity.getEscapedString(identifier) + ":" + PersistentEntity.getEscapedString(value) + ":" + PersistentEntity.getEscapedString(list);
    }

    @Override
    public boolean isDeleted() {
        return memberName == null;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        this.setPrimaryKey();
    }

    public MemberName getMemberName() {
        return memberName;
    }

    /**
     * Names that match no member kind, compared case-insensitively, become null, which makes
     * isDeleted true.
     */
    public void setMemberName(String memberName) {
        this.memberName = MemberName.getForName(memberName);
        this.setPrimaryKey();
    }

    public void setMemberName(MemberName name) {
        this.memberName = name;
        this.setPrimaryKey();
    }
    
    public String getList() {
        return this.list;
    }

    public void setList(String list) {
        this.list = list;
        this.setPrimaryKey();
    }

    public enum MemberName {
        TK("tk"), OP("op"), GR("gr");

        String name;

        MemberName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Case-insensitive lookup by short name, so "TK" and "tk" both give TK; it returns null
         * when nothing matches, including for null input.
         */
        public static MemberName getForName(String name) {
            for (MemberName value : values()) {
                if (value.getName().equalsIgnoreCase(name)) {
                    return value;
                }
            }

            return null;
        }
    }
}
