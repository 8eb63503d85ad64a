/*
 * Writes batches of fragments to the local SQLite database and reports the outcome to a callback.
 * post and write both call dump, which wraps all fragments in one transaction and writes each
 * fragment tree depth-first through writeItem. A fragment's type selects insert, update or delete.
 * On failure the work is rolled back and the waiter or response context is told it failed.
 */
package com.pelvorio.comm.datasource;

import android.content.Context;

import com.pelvorio.comm.session.IResponseContext;

import java.util.Map;

public class SQLiteDataSource extends SQLiteServer implements ISQLServerDataSource {
    public SQLiteDataSource(Context context, String dbPath) {
        super(context, dbPath);
    }

    /**
     * Type 1 inserts, passing the key names as keyFields so the stored row is read back; type 2
     * updates by keys and type 3 deletes by keys. Any other type returns -1 at once, with no
     * result recorded and no children written. The item's result is recorded before its children
     * are written. The first child returning a negative value stops the loop, and that value is
     * returned; with no children the item's own result is returned.
     */
    public int writeItem(Fragment item) {
        Map<String, Object> o = null;
        int rd = 0;
        switch (item.type) {
            case 1:
                o = insert(item.name, item.contents, item.keys.keySet().toArray(new String[0]));
                if (o == null) {
                    rd = -1;
                }
                break;
            case 2:
                rd = update(item.name, item.contents, item.keys);
                break;
            case 3:
                rd = remove(item.name, item.keys);
                break;
            default:
                return -1;
        }
        item.setSyncResult(rd, o);
        for (Fragment child : item.childs) {
            rd = writeItem(child);
            if (rd < 0)
                break;
        }
        return rd;
    }

    /**
     * All fragments are written inside one transaction. A failing item rolls it back and returns
     * -1 before commit, so committed() runs only after a successful commit.
     */
    private int dump(Fragments fragments) {
        if (begin() < 0)
            return -1;
        for (Fragment item : fragments) {
            if (writeItem(item) < 0) {
                rollback();
                return -1;
            }
        }
        if (commit() < 0)
            return -1;
        else
            fragments.committed();
        return 0;
    }

    @Override
    public boolean post(Flash stub, IPostWaitor waitor) {
        final int rd = dump(stub);
        if (rd < 0) {
            if (waitor != null) {
                waitor.onResponse(false, -1, "", 0, null);
            }
            return false;
        }
        if (waitor != null) {
            waitor.onResponse(true, 0, "OK", 0, stub);
        }
        return true;
    }

    @Override
    public boolean write(Flash flash, IResponseContext context) {
        final int rd = dump(flash);
        if (rd < 0) {
            if (context != null) {
                context.onResponse(false, null);
            }
            return false;
        }
        if (context != null) {
            // dump returns 0 on this path, so the payload is always {0}.
            context.onResponse(true, new Object[]{rd});
        }
        return true;
    }
}
