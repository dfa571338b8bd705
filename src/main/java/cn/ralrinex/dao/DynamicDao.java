/*
 * Caches JSON strings in two tables of the database opened by JRYSQLiteHelper: one for the dynamic
 * type list and one keyed by a type string. Reads return the contentjson column of the last row
 * found. When the query finds no rows they return the string "0", so callers can tell a missing
 * cache from stored text.
 */
package cn.ralrinex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/*
动态表操作的Dao类
 */
public class DynamicDao extends JRYSQLiteHelper {
    /**
     * Holds the last query that was built; each read method reassigns it.
     */
    private String sql;

    public DynamicDao(Context context) {
        super(context);
    }

    /**
     * 向jry_dynamictype插入数据
     *
     * @param contentJson JSONArray的String
     * @return
     */
    public long insertDynamicType(String contentJson) {
        ContentValues cv = new ContentValues();
        cv.put("contentjson", contentJson);
        return insert(DYNAMIC_TYPE, cv);
    }

    public String getDynamicType() {
        sql = "select * from " + DYNAMIC_TYPE;
        Cursor cursor = select(sql, null);
        String contentString = "";
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Column 1 is contentjson, because column 0 is _id. When there are several rows,
                // the loop leaves the last one.
                contentString = cursor.getString(1);
            }
            cursor.close();
            return contentString;
        } else {
            cursor.close();
            return "0";
        }
    }

    /**
     * 向jry_dynamictypelist插入数据
     *
     * @param contentJson JOSNArray的String
     * @param type        (选择动态主题的类型：全部、唱歌游玩等)
     * @return
     */
    public long insertDynamicTypeList(String contentJson, String type) {
        ContentValues cv = new ContentValues();
        cv.put("contentjson", contentJson);
        cv.put("type", type);
        return insert(DYNAMIC_TYPE_LIST, cv);
    }

    /**
     * 根据类型取jry_dynamictypelist
     *
     * @param type 动态主题的类型
     * @return
     */
    public String getDynamicTypeList(String type) {
        sql = "select * from " + DYNAMIC_TYPE_LIST + " where type=?";
        // The type is bound as a ? argument. String.valueOf turns a null type into the text
        // "null", which is then matched.
        Cursor cursor = select(sql, new String[]{String.valueOf(type)});
        String contentString = "";
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                contentString = cursor.getString(1);
            }
            cursor.close();
            return contentString;
        } else {
            cursor.close();
            return "0";
        }
    }

    /**
     * 清理表
     *
     * @param table 0：dynamictype 1：dynamictypelist
     */
    public void clearRecord(int table) {
        // Any value other than 0 or 1 matches no case and clears nothing.
        switch (table) {
            case 0:
                cleanTableContent(DYNAMIC_TYPE);
                break;
            case 1:
                cleanTableContent(DYNAMIC_TYPE_LIST);
                break;
        }
    }

    public void deleteListBytype(String type) {
        delete(DYNAMIC_TYPE_LIST, "type=?", new String[]{String.valueOf(type)});
    }
}
