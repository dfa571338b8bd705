/*
 * Owns the app's SQLite database "jry_db". It holds the table names and CREATE statements, builds
 * every table on first open, and gives subclasses thin wrappers for query, insert, delete, update
 * and raw SQL. Each wrapper asks SQLiteOpenHelper for a readable or writable database on every
 * call. The DAO classes extend this class, so they share these tables and the table-name
 * constants.
 */
package cn.ralrinex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralrinex.tool.LogHelper;

/**
 * 节日约的helper类（创建表）
 */
public class JRYSQLiteHelper extends SQLiteOpenHelper {

    // 数据库名
    private static final String DATABASE_NAME = "jry_db";
    /**
     * With the version at 1, onUpgrade has no earlier version to upgrade from. Raising this number
     * makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Every table name starts with this prefix; for example, DYNAMIC_TYPE is "jry_dynamictype".
     */
    public static final String TABLE_NAME_PRE = "jry_";
    public static final String DYNAMIC_TYPE = TABLE_NAME_PRE + "dynamictype"; // 动态编号列表
    public static final String DYNAMIC_TYPE_LIST = TABLE_NAME_PRE
            + "dynamictypelist";// 动态主题列表

    public static final String YUEJIE_TYPE = TABLE_NAME_PRE + "yuejietype";
    public static final String YUEJIE_CONTENT = TABLE_NAME_PRE + "yuejiecontent";

    public static final String FANS_LIST = TABLE_NAME_PRE + "fanslist";

    public static final String SYSTEM_MESSAGE_LIST = TABLE_NAME_PRE + "systemmessage";

    public static final String FIELD_TEXT = "jry_text";
    public static final String FIELD_id = "_id";
    public static final String NICKNAME = "nicknamelib";// 存放昵称库

    /**
     * Each table has an autoincrement _id as column 0, which is why the DAOs read their payload,
     * such as contentjson, at index 1.
     */
    private static final String CREATE_DYNAMIC_TYPE = "CREATE TABLE IF NOT EXISTS "
            + DYNAMIC_TYPE + " (" + FIELD_id + " INTEGER primary key autoincrement,contentjson TEXT)";

    private static final String CREATE_DYNAMIC_TYPE_LIST = "CREATE TABLE IF NOT EXISTS "
            + DYNAMIC_TYPE_LIST + " (" + FIELD_id + " INTEGER primary key autoincrement,contentjson"
            + " TEXT, type varchar(20))";

    private static final String CREATE_YUEJIE_TYPE = "CREATE TABLE IF NOT EXISTS "
            + YUEJIE_TYPE + " (" + FIELD_id + " INTEGER primary key autoincrement,tid INTEGER)";

    private static final String CREATE_YUEJIE_CONTENT = "CREATE TABLE IF NOT EXISTS "
            + YUEJIE_CONTENT + " (" + FIELD_id + " INTEGER primary key autoincrement,yueid INTEGER,content varchar(25)"
            + ",payment INTEGER,datetype INTEGER)";

    private static final String CREATE_FANS_LIST = "CREATE TABLE IF NOT EXISTS "
            + FANS_LIST + " (" + FIELD_id + " INTEGER primary key autoincrement,contentjson"
            + " TEXT, isfans INTEGER)";

    /*
    创建系统消息的表
     */
    private static final String CREATE_SYSTEM_MESSAGE_LIST = "CREATE TABLE IF NOT EXISTS "
            + SYSTEM_MESSAGE_LIST + " (" + FIELD_id + " INTEGER primary key autoincrement,contentjson"
            + " TEXT, isread INTEGER)";

    public JRYSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建动态主题的表
        db.execSQL(CREATE_DYNAMIC_TYPE);
        // 创建动态列表的表
        db.execSQL(CREATE_DYNAMIC_TYPE_LIST);
        // 创建约界类型的表（因为会是几个值，所以不创建单独一个字段了） [1付款,2转给我,3aa]
        db.execSQL(CREATE_YUEJIE_TYPE);
        // 创建约界内容的表[1付款,2转给我,3aa]
        db.execSQL(CREATE_YUEJIE_CONTENT);
        // The fans and system message tables are created here as well, so all six tables exist
        // after the first open.
        db.execSQL(CREATE_FANS_LIST);
        db.execSQL(CREATE_SYSTEM_MESSAGE_LIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {// 更新数据库表
        // Every CREATE uses IF NOT EXISTS, so this only adds tables that are missing. Existing
        // tables keep their columns and rows.
        onCreate(db);
    }

    /**
     * @param sql  查询语句
     * @param data 查询value
     * @return Cursor 查询内容
     */
    public Cursor select(String sql, String[] data) {
        // The returned cursor is left open, and the caller must close it.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(sql, data);
    }

    /**
     * 插入数据
     *
     * @param tableName 表名
     * @param cv        数值
     * @return 新行的ID
     */
    public long insert(String tableName, ContentValues cv) {
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return this.getWritableDatabase().insert(tableName, null, cv);
    }

    /**
     * 删除数据
     *
     * @param tableName  表名
     * @param where      where语句 （name = ? and age = ?）
     * @param whereValue value值 （1，3）
     * @return 影响行数
     */
    public int delete(String tableName, String where, String[] whereValue) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed; a null where clause removes all rows.
        return db.delete(tableName, where, whereValue);
    }

    /**
     * 更新数据
     *
     * @param tableName  表名
     * @param cv         数值
     * @param where      where语句 （name = ? and age = ?）
     * @param whereValue value值 （1，3）
     * @return 影响行数
     */
    public int update(String tableName, ContentValues cv, String where, String[] whereValue) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns how many rows were changed.
        return db.update(tableName, cv, where, whereValue);
    }

    /**
     * 直接执行sql语句
     *
     * @param sql 要执行的sql语句
     */
    public void ExecSQL(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
    }


    /**
     * 事务处理执行sql语句
     *
     * @param sqls 要执行的sql语句数组
     */
    public void ExecSQL(SQLiteDatabase db, String[] sqls) {
        long curTime = System.currentTimeMillis();
        // Runs the statements inside one transaction on the given database so they commit
        // together, then logs the elapsed milliseconds.
        db.beginTransaction();
        for (int i = 0; i < sqls.length; i++) {
            db.execSQL(sqls[i]);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        LogHelper.e("execsql用时 : ", "----------"
                + (System.currentTimeMillis() - curTime));
    }

    /**
     * 清理表中数据
     *
     * @param TableName 表名
     */
    public void cleanTableContent(String TableName) {
        // Deletes every row but keeps the table and its autoincrement counter. For example,
        // cleanTableContent(FANS_LIST) runs "delete from jry_fanslist;".
        String sql = "delete from " + TableName + ";";
        this.ExecSQL(sql);
    }
}
