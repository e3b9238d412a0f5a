/*
 * Person record shared by friend-style entities: the same fields are persisted as ORMLite columns
 * and mapped to JSON, with getter annotations renaming keys such as first_name and signature. As
 * an ErrorContainer it reports AuthError as its error type, and equality and hashing rest only on
 * id.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class AbstractGuy extends ErrorContainer<AuthError> {
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String midName;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String region;
    @DatabaseField
    private String status;
    @DatabaseField
    private String nickname;
    @DatabaseField
    private String badge;
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Gender gender;


    public long getId() {
        return id;
    }

    @JsonProperty("first_name")
    public String getFirstName() {
        return firstName;
    }

    @JsonProperty("mid_name")
    public String getMidName() {
        return midName;
    }

    @JsonProperty("last_name")
    public String getLastName() {
        return lastName;
    }

    public String getRegion() {
        return region;
    }

    /**
     * The JSON key signature feeds status, so the wire name differs from the Java name.
     */
    @JsonProperty("signature")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNickname() {
        return nickname;
    }

    @JsonProperty("gender")
    public Gender getGender() {
        return gender;
    }

    public String getBadge() {
        return badge;
    }

    @JsonProperty("badge")
    public void setBadge(String badge) {
        // Strips every ".png" occurrence so only the bare name is stored, e.g. "gold.png" becomes
        // "gold"; null stays null.
        this.badge = badge == null ? null : badge.replace(".png", "");
    }

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a Friend never equals a plain AbstractGuy or
        // another subclass, even with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractGuy friend = (AbstractGuy) o;

        return id == friend.id;

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the 64-bit id into the low ones, matching Long.hashCode.
        return (int) (id ^ (id >>> 32));
    }


    public enum Gender {
        MALE, FEMALE, NOT_SET;

        @JsonCreator
        public static Gender create(String type) {
            Gender friendType;
            try {
                // Matching ignores case, so "female" gives FEMALE; an unknown value, or null
                // (whose toUpperCase throws), falls back to NOT_SET.
                friendType = Gender.valueOf(type.toUpperCase());
            } catch (Exception e) {
                friendType = NOT_SET;
            }
            return friendType;
        }
    }
}
