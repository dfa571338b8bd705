/*
 * Runs queries supplied by the caller against a database file that is opened by path when the
 * object is created.
 */
package cn.ralrinex.dao;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/*
**系统中昵称库的Dao
 */
@SuppressLint("SdCardPath")
public class NickNameDao {
    String DB_PATH = "/data/data/cn.ralrinex/databases/";
    String DB_NAME = "weike_school.db";

    private SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH
            + DB_NAME, null);

    /**
     * 获取昵称库的昵称
     *
     * @return cursor
     */
    public Cursor getNickName(String sqls) {
        Cursor cursor = db.rawQuery(sqls, null);
        // An empty result is closed and returned as null, so callers get either null or a cursor
        // with at least one row.
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * 关闭数据库（取出的游标先关闭）
     */
    public void close() {
        db.close();
    }
}
