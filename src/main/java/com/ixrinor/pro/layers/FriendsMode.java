/*
 * Three mutually exclusive mode values with no data attached.
 */
package com.ixrinor.pro.layers;

public enum FriendsMode {
    DISABLED, FRIENDS_ONLY, ALL;
}
