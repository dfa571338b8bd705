/*
 * Stores and reads JSON strings in the fan table, split by an isfans flag so both lists sit side
 * by side in one table. A read returns the contentjson of the last matching row, or "0" when
 * nothing matches. Deletes remove every row carrying the given flag.
 */
package cn.ralrinex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/*
**jry_fanslist表的dao类
 */
public class FansDao extends JRYSQLiteHelper {
    private String sql;

    public FansDao(Context context) {
        super(context);
    }

    /**
     * 向jry_fanslist插入数据
     *
     * @param contentJson JSONArray的String
     * @param isfans      （是否是粉丝：0:否，1:是）
     * @return
     */
    public long insertFansList(String contentJson, int isfans) {
        ContentValues cv = new ContentValues();
        cv.put("contentjson", contentJson);
        cv.put("isfans", isfans);
        return insert(FANS_LIST, cv);
    }

    /**
     * 根据isfans取jry_fanslist
     *
     * @param isfans 是否是粉丝 0:否，1:是
     * @return
     */
    public String getFansList(int isfans) {
        // The int flag is joined into the SQL text; because it is an int, only a number can appear
        // there.
        sql = "select * from " + FANS_LIST + " where isfans=" + isfans;
        Cursor cursor = select(sql, null);
        String content = "";
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                content = cursor.getString(1);
            }
            cursor.close();
            return content;
        } else {
            cursor.close();
            return "0";
        }
    }

    /**
     * 删除数据
     *
     * @param isfans 是否是粉丝 0:否，1:是
     */
    public void deleteFans(int isfans) {
        sql = "delete from " + FANS_LIST + " where isfans=" + isfans;
        ExecSQL(sql);
    }

}
