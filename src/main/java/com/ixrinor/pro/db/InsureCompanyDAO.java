/*
 * Holds the list of insurance companies: the list is replaced as a whole, looked up by alias, and
 * checked for emptiness.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.InsureCompany;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class InsureCompanyDAO extends BaseDaoImpl<InsureCompany, Integer>{

	protected InsureCompanyDAO(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, InsureCompany.class);

	}

    public InsureCompany queryForAlias(String alias) throws SQLException {
        final QueryBuilder<InsureCompany, Integer> queryBuilder = queryBuilder();
        // This is an equality match on alias, so only the first of several rows with the same
        // alias is returned; the result is null when none matches.
        queryBuilder.orderBy("gps_time", true).where().eq("alias", alias);
        return queryForFirst(queryBuilder.prepare());
    }

    public void replace(final List<InsureCompany> companies) throws SQLException {
        // The clear and the inserts share one transaction, so a failure part way through restores
        // the previous list.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                TableUtils.clearTable(getConnectionSource(), InsureCompany.class);
                for(InsureCompany company : companies){
                    InsureCompanyDAO.this.create(company);
                }
                return null;
            }
        });
    }

    public boolean isEmpty() {
        try {
            // A failed query counts as empty, so callers treat an unreadable table like one with
            // no rows.
            return queryForFirst(queryBuilder().prepare()) == null;
        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }
    }
}
