/*
 * Stores type ids (tid) and content rows for each date type in two tables of the shared database.
 * Content is looked up and updated by datetype. getTypeId and getYJContent return open cursors
 * that the caller must close.
 */
package cn.ralrinex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/*
**约界收款表的Dao类
 */
public class YuejieDao extends JRYSQLiteHelper {
    private String sql;

    public YuejieDao(Context context) {
        super(context);
    }

    /**
     * 向约界类型表插入数据
     *
     * @param id tid（收款类型id）
     * @return
     */
    public long insertTypeId(int id) {
        ContentValues cv = new ContentValues();
        cv.put("tid", id);
        return insert(YUEJIE_TYPE, cv);
    }

    /**
     * 清理表
     *
     * @param table  0：约界内容表 1：约界类型
     */
    public void clearTypeRecord(int table) {
        // Values other than 0 and 1 clear nothing.
        switch (table) {
            case 0:
                cleanTableContent(YUEJIE_CONTENT);
                break;
            case 1:
                cleanTableContent(YUEJIE_TYPE);
                break;
        }
    }

    /*
       插入对应类型的值
     */
    public long insertYuejieContent(int yueid, String content, int payment, int datetype) {
        ContentValues cv = new ContentValues();
        cv.put("yueid", yueid);
        cv.put("content", content);
        cv.put("payment", payment);
        cv.put("datetype", datetype);
        return insert(YUEJIE_CONTENT, cv);
    }

    /*
    **获取约界的type类型
     */
    public Cursor getTypeId() {
        sql = "select * from " + YUEJIE_TYPE;
        return select(sql, null);
    }


    /*
    **根据类型获取值
     */
    public Cursor getYJContent(int type) {
        sql = "select * from " + YUEJIE_CONTENT + " where datetype=" + type;
        return select(sql, null);
    }

    /*
    **为对应类型内容更新值
     */
    public void updateYJContent(String content, int classid, int payid) {
        ContentValues cv = new ContentValues();
        // String.valueOf turns a null content into the text "null" before it is stored.
        cv.put("content", String.valueOf(content));
        cv.put("payment", payid);
        // Updates every row with this datetype, not just one. When nothing matches, nothing
        // changes and no row is added.
        update(YUEJIE_CONTENT, cv, "datetype=" + classid, null);

    }
}
