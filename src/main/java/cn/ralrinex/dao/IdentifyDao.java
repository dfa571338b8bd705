/*
 * Reads identity strings by sex from the jieriyue_identity table. The database file is opened
 * directly by path when the object is created, not through JRYSQLiteHelper.
 */
package cn.ralrinex.dao;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 身份表的Dao
 *
 */
@SuppressLint("SdCardPath")
public class IdentifyDao {

    String DB_PATH = "/data/data/cn.ralrinex/databases/";
    String DB_NAME = "weike_school.db";
    private String sql;

    /**
     * Opened in the field initializer, so the database stays open until close() is called.
     */
    private SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH
            + DB_NAME, null);

    /**
     * 根据性别取出身份数据
     *
     * @param isman 性别（0:女，1:男）
     * @return
     */
    public ArrayList<String> getIdentify(int isman) {
        ArrayList<String> list = new ArrayList<String>();
        sql = "select * from jieriyue_identity where is_man=" + isman;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(1));
            }
        } else
            list = null;
        cursor.close();
        return list;
    }

    /**
     * 关闭数据库
     */
    public void close() {
        db.close();
    }
}
