/*
 * Keeps a one-row session record in a local SQLite database and reads or writes one named column
 * of that row at a time. The row is created with default values when the database is first made.
 * Any version change drops and recreates the table, so an upgrade resets every stored value to
 * those defaults.
 */
package id.torsalin.ehremployee;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME ="session.db";
    private static final int DATABASE_VERSION =10;
    public DataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table session(cust_type integer, cust_id integer, emp_id integer, nofacecheck integer, session_count integer, rate_status integer, emp_email varchar(255), pin varchar(255), emp_token varchar(255))"); //Create table
        db.execSQL("insert into session values (2,0,0,0,0,0,null,0,0)"); //insert nilai pertama
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists session");
        onCreate(db);
    }

    /**
     * Reads the named column from the first row as a string. Returns "" when the table has no
     * rows, so callers see an empty string rather than null in that case.
     */
    public String getData(String field) {
        String hasil = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM session", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                hasil = c.getString(c.getColumnIndex(field));
            }
        }finally {
            c.close();
        }
        return hasil;
    }

    public void updateData(String field, String isi) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The column name is joined into the SQL text while the value is bound as a parameter.
        // With no WHERE clause every row is updated, and onCreate writes exactly one row.
        String sql = "update session set "+field+" = ?";
        db.execSQL(sql, new Object[]{isi});
    }

}
