/*
 * Keeps system messages as JSON strings with a read flag. Incoming messages are stored as unread;
 * they can then be counted, listed newest first, marked read, or deleted by _id.
 */
package cn.ralrinex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/*
**系统通知的Dao类
 */
public class SystemMessageDao extends JRYSQLiteHelper {
    private String sql="";
    //查询系统未读消息辅助字段
    private static final int MSG_READ_STATUS=1;
    private static final int MSG_NOT_READ_STATUS=0;

    public SystemMessageDao (Context context) {
        super(context);
    }

    public void insertSystemMessage(JSONArray jsonArray) {
        // insert() fetches the writable database again; SQLiteOpenHelper returns the same open
        // database, so each insert joins this transaction.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject info = jsonArray.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("contentjson", info.toString());
                cv.put("isread", MSG_NOT_READ_STATUS);
                insert(SYSTEM_MESSAGE_LIST, cv);
            }
            // Reached only when every element has been read. If getJSONObject throws, the
            // exception is swallowed and endTransaction rolls back every row of the batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /*
    **未读消息的数量 MSG_NOT_READ_STATUS
     */
    public int getNotReadCount(){
        int count=0;
        // Counts by fetching all unread rows and reading the cursor size, giving 0 when there are
        // none.
        sql = "select * from " + SYSTEM_MESSAGE_LIST +" where isread="+ MSG_NOT_READ_STATUS;
        Cursor cu = select(sql,null);
        if(cu.getCount()>0){
            count=cu.getCount();
        }
        cu.close();
        return count;
    }


    /*
    取出系统用户消息的表
     */
    public Cursor getSystemMessage(){
        sql = "select * from " + SYSTEM_MESSAGE_LIST+" order by "+FIELD_id+" desc";
        Cursor cursor = select(sql, null);
        // Returns null instead of an empty cursor; a non-null cursor must be closed by the caller.
        if (cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /*
   **设置第几项消息为已读
    */
    public void setSystemMessageRead(int id){
        sql="update "+SYSTEM_MESSAGE_LIST+" set isread="+MSG_READ_STATUS+" where "+FIELD_id+"="+id;
        this.ExecSQL(sql);
    }

    /*
    **删除某一条系统消息
     */
    public void deleteOneSystemMessage(int id){
        sql = "delete from " + SYSTEM_MESSAGE_LIST+" where "+FIELD_id+"="+id;
        this.ExecSQL(sql);
    }


    /*
 **清除系统消息
  */
    public void cleanSystemMessage(){
        sql = "delete from " + SYSTEM_MESSAGE_LIST;
        this.ExecSQL(sql);
    }
}
