/*
 * Stores saved route plans in one SQLite table of brief and detail text, and gives the history
 * screen insert, delete and raw-query access to it. The helper creates the table on first open. On
 * any version change it drops and rebuilds the table, so stored plans do not survive an upgrade.
 */
package com.lorvivex.dorneto;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DorneToDBService extends SQLiteOpenHelper 
{
  // db
  private static final int DATABASE_VERSION = 2;
  private static final String DATABASE_NAME = "dorneto.db";

  // table
  public static final String TB_NAME = "t_dorneto_history";
  public static final String ID = "_id";
  public static final String BRIEF_PLAN = "briefPlan";
  public static final String DETAIL_PLAN = "detailPlan";
	
  @Override
  public void onCreate(SQLiteDatabase db) 
  {
    String sql = "";
    
    // Every name is wrapped in square brackets, SQLite's identifier quoting, giving CREATE TABLE
    // [t_dorneto_history] ([_id] AUTOINC, ...).
    sql =	"CREATE TABLE ";
    sql +=	"[";
    sql +=	TB_NAME;
    sql +=	"]";
    sql +=	" (";
    sql +=	"[";
    sql +=	ID;
    sql +=	"]";
    sql +=	" AUTOINC,";
    sql +=	"[";
    sql +=	BRIEF_PLAN;
    sql +=	"]";
    sql +=	" VARCHAR(1024) NOT NULL ON CONFLICT FAIL,";
    sql +=	"[";
    sql +=	DETAIL_PLAN;
    sql +=	"]";
    sql +=	" VARCHAR(1024) NOT NULL ON CONFLICT FAIL,";
    sql +=	"CONSTRAINT [sqlite_autoindex_t_test_1] PRIMARY KEY ([_id])";    
    sql +=	")";
    
    db.execSQL(sql);
  }
  
  public DorneToDBService(Context context) 
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
  {
    String sql = "";

    sql =	"DROP TABLE IF EXISTS ";
    sql +=	"[";
    sql +=	TB_NAME;
    sql +=	"]";
    db.execSQL(sql);
    
    onCreate(db);
  }
  
  public void insert(String briefPlan, String detailPlan)
  {
    SQLiteDatabase sqlitedb = getReadableDatabase();
    
    String sql = "insert into " + TB_NAME + "(" + BRIEF_PLAN + ", " + DETAIL_PLAN + ") " + "values(?,?)";
    // String.valueOf turns a null argument into the text "null", so the NOT NULL constraint never
    // rejects a row inserted here.
    sqlitedb.execSQL(sql, new Object[] { String.valueOf(briefPlan), String.valueOf(detailPlan) });
  }
  
  public void delete(String briefPlan)
  {
    SQLiteDatabase sqlitedb = getReadableDatabase();
    
    // Matches on the brief text, so every row that shares that text is removed, not just one.
    String sql = "delete from " + TB_NAME + " where " + BRIEF_PLAN + " = ?;";
    sqlitedb.execSQL(sql, new Object[] { String.valueOf(briefPlan) });
  }

  public Cursor query(String sql, String[] selectionArgs)
  {
	SQLiteDatabase sqlitedb = getReadableDatabase();
	// The cursor is returned open, and the caller has to close it.
	Cursor c = sqlitedb.rawQuery(sql, selectionArgs);
	
	return c;
  }
}
