/*
 * Friend entry in table friends, extending the shared person record with an update stamp and a
 * friendship id as columns. Relation and approval state come only from JSON and are not persisted.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "friends")
public class Friend extends AbstractGuy implements Serializable {
    @DatabaseField
    private long updated;
    @DatabaseField
    private long friendshipId;
    private Relation relation;
    private int isApproved;


    /**
     * Approval is an int mapped from JSON is_approved, not a boolean.
     */
    @JsonProperty("is_approved")
    public int isApproved() {
        return isApproved;
    }

    public Relation getRelation() {
        return relation;
    }

    @JsonProperty("friendship_id")
    public long getFriendshipId() {
        return friendshipId;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public long getUpdated() {
        return updated;
    }


    public enum Relation {
        NONE, FRIEND, REQUESTED, RECEIVED;

        @JsonCreator
        public static Relation create(String type) {
            Relation friendType;
            try {
                // Matching ignores case, so "received" gives RECEIVED; unknown or null input falls
                // back to NONE.
                friendType = Relation.valueOf(type.toUpperCase());
            } catch (Exception e) {
                friendType = NONE;
            }
            return friendType;
        }
    }
}
