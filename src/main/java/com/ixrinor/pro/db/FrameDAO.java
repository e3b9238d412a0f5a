/*
 * Reads and writes frame rows: queryToSend pages frames by id in blocks of at most 100, and
 * create(List) inserts many frames as one batch.
 */
package com.ixrinor.pro.db;

import com.ixrinor.pro.data.Frame;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class FrameDAO extends BaseDaoImpl<Frame, Integer> {
    protected FrameDAO(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, Frame.class);
    }

    public List<Frame> queryToSend(long lastIndex) throws SQLException {
        QueryBuilder<Frame, Integer> builder = queryBuilder();
        builder.limit((long) 100);
        // Keeps frames whose server_video_id is -1 or higher and whose id exceeds lastIndex; no
        // ordering is applied.
        builder.where()
                .ge("server_video_id", -1)
                .and()
                .gt("id", lastIndex);
        return query(builder.prepare());
    }

    public void create(final List<Frame> frames) throws SQLException {
        // callBatchTasks runs all the inserts as one batch; an empty list inserts nothing.
        this.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Frame frame : frames) {
                    FrameDAO.this.create(frame);
                }
                return null;
            }
        });
    }
}
