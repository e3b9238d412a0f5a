/*
 * Keeps the stored friend list: queryForIds reads back every friend's id, and replace swaps the
 * whole table for a new list.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.Friend;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FriendDAO extends BaseDaoImpl<Friend, Long> {
    protected FriendDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Friend.class);
    }

    public List<Long> queryForIds(){
        List<Friend> friendList = null;
        try {
            friendList = queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // If the query fails, friendList stays null, so the method returns an empty list instead
        // of throwing.
        List<Long> list = new ArrayList<>(friendList==null?0:friendList.size());
        if(friendList!=null){
            for(Friend friend : friendList){
                list.add(friend.getId());
            }
        }
        return list;
    }

    public void replace(final List<Friend> friends) throws SQLException {
        // Clearing and refilling run in one transaction, so an exception from any insert rolls
        // back to the previous friends. An empty list leaves the table empty.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TableUtils.clearTable(getConnectionSource(), Friend.class);
                for(Friend friend : friends){
                    FriendDAO.this.create(friend);
                }
                return null;
            }
        });
    }
}
