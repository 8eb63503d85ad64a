package com.pelvorio.comm.datasource;

import com.pelvorio.comm.session.IResponseContext;

/**
 * Adds asynchronous sending of a Flash's pending changes to the table operations.
 */
public interface ISQLServerDataSource extends ISQLServer {
    boolean post(Flash flash, IPostWaitor waitor);
    boolean write(Flash flash, IResponseContext waitor);
}
