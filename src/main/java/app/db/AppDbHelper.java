/*
 * Stores app usage rows in the app_t table of their own SQLite file and reads them back as
 * AppUsage objects, newest id first. One shared helper is created lazily by getInstance. queryAll
 * opens a readable connection on demand and deleteWhere a writable one.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.AppUsage;

import java.util.ArrayList;
import java.util.List;

/******************************************
 ************* * 类  名：AppDbHelper
 ************* *****************************************/
public class AppDbHelper extends SQLiteOpenHelper {

    public static AppDbHelper instance;

    /**
     * Builds the helper on the first call only, on the child_app2.db file at schema version 1; any
     * context passed on a later call is ignored.
     */
    public static AppDbHelper getInstance(Context context){
        if(instance == null){
            instance = new AppDbHelper(context, "child_app2.db", null, 1);
        }
        return instance;
    }
    public AppDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                       int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table is created only when the file is first made, since SQLiteOpenHelper runs
        // onCreate for a new database only.
        String sql = "CREATE TABLE IF NOT EXISTS app_t(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name VARCHAR,package VARCHAR,type INTEGER,starttime VARCHAR,endtime VARCHAR)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public List<AppUsage> queryAll(){
        List<AppUsage> datas = new ArrayList<>();
        // Reads every column of every row sorted by id descending, so the latest insert comes
        // first; an empty table gives an empty list.
        Cursor cursor = getReadableDatabase().query("app_t", new String[]{
                "id","name","package","type","starttime","endtime"
        },null,null,null,null,"id desc");
        while (cursor.moveToNext()){
            datas.add(new AppUsage(cursor.getInt(cursor.getColumnIndex("id"))
            ,cursor.getString(cursor.getColumnIndex("name"))
            ,cursor.getString(cursor.getColumnIndex("package"))
                    ,cursor.getInt(cursor.getColumnIndex("type"))
                    ,cursor.getString(cursor.getColumnIndex("starttime"))
                    ,cursor.getString(cursor.getColumnIndex("endtime"))));
        }
        cursor.close();
        return datas;
    }

    public void deleteWhere(String where) {
        // The argument is appended as raw SQL after WHERE, so it must be a whole condition such as
        // id = 3.
        getWritableDatabase().execSQL("delete from app_t where " + where);
    }
}
