/*
 * Keeps run records, each a name and a runtime text, in the app_recoder_t table of child_app.db
 * and returns them as AppRecord objects. A lazily created shared instance serves three jobs: full
 * reads, paged prefix searches on runtime, and deletes by a raw SQL condition.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.AppRecord;

import java.util.ArrayList;
import java.util.List;

/******************************************
 ************* * 类  名：RecordDbHelper
 ************* *****************************************/
public class RecordDbHelper extends SQLiteOpenHelper {

    public static RecordDbHelper instance;

    /**
     * Created once on the first call with that context; every later call returns the same helper.
     */
    public static RecordDbHelper getInstance(Context context){
        if(instance == null){
            instance = new RecordDbHelper(context, "child_app.db", null, 1);
        }
        return instance;
    }

    public RecordDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS app_recoder_t(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name VARCHAR,runtime VARCHAR)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public List<AppRecord> queryAll(){
        List<AppRecord> datas = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("app_recoder_t", new String[]{
                "id","name","runtime"
        },null,null,null,null,"id desc");
        while (cursor.moveToNext()){
            // The table has no package column, so an empty string fills that constructor argument.
            datas.add(new AppRecord(cursor.getInt(cursor.getColumnIndex("id"))
                    ,"",cursor.getString(cursor.getColumnIndex("name"))
                    ,cursor.getString(cursor.getColumnIndex("runtime"))));
        }
        cursor.close();
        return datas;
    }

    /**
     * Returns one zero-based page of records whose runtime starts with name, newest id first.
     */
    public List<AppRecord> queryPage(int page, int pageSize, String name){
        List<AppRecord> datas = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("app_recoder_t", new String[]{
                "id","name","runtime"
        },"runtime like ?",new String[]{name+"%"}, null
                ,null,"id desc limit "+(page*pageSize)+","+pageSize);
        while (cursor.moveToNext()){
            datas.add(new AppRecord(cursor.getInt(cursor.getColumnIndex("id"))
                    ,"",cursor.getString(cursor.getColumnIndex("name"))
                    ,cursor.getString(cursor.getColumnIndex("runtime"))));
        }
        cursor.close();
        return datas;
    }

    public void deleteWhere(String where) {
        // Deletes the rows that match the caller's SQL condition text, which is appended as is
        // after WHERE.
        getWritableDatabase().execSQL("delete from app_recoder_t where " + where);
    }
}
