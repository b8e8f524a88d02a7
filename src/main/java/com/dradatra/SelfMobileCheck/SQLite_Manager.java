/*
 * Keeps one writable SQLite database handle, opened when the object is built, and passes inserts,
 * updates, deletes, queries and raw SQL straight to it. The nested helper creates six tables the
 * first time the database file is made. Failures come back as values instead of exceptions: false
 * from ExecSQL, -1 from the row-count methods, null from the cursor methods. Close releases the
 * handle, so Open must run again before any further call.
 */
package com.dradatra.SelfMobileCheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLite_Manager 
{
	private static final String DB_NAME = "SelfMobileCheck.db";
	private static final int DB_VERSION = 1;
	private SQLiteDatabase db;
	private final Context m_Context;
	private DatabaseHelper m_DBHelper;
	/**
	 * Instance state written by ExecSQL, so it holds the outcome of the most recent call only.
	 */
	private boolean result=false;
	public SQLite_Manager( Context ctx )
	{
		this.m_Context = ctx;
		m_DBHelper = new DatabaseHelper(m_Context);
		// Opening here means every method can use db as soon as the constructor returns.
		Open();

		
	}
	public void Open()
	{
		db = m_DBHelper.getWritableDatabase();
	}
	public void Close()
		{
			db.close();
		}

		/**
		 * Result is set to true on each call and changed to false only if execSQL throws, so a
		 * statement that runs without error returns true.
		 */
		public boolean ExecSQL( String SQL )
		{
			result=true;
		  	try 
			{
				db.execSQL( SQL );
			}catch(Exception e )
			{
				result=false;
			}
			return result;
		}
		
		/**
		 * Returns the new row id. The value -1 covers both a thrown exception and
		 * SQLiteDatabase.insert's own failure result, so callers cannot tell the two apart.
		 */
		public long Insert( String table, ContentValues Values )
		{
			long lInfo = -1;
			try
			{
				lInfo= db.insert(table, null, Values);
			}catch(Exception e)
			{
				Log.d("hcxw", e.toString());
			}
			return lInfo;
		}
		
		/**
		 * Returns the number of rows changed, so 0 means no row matched the selection. Each ? in
		 * selection takes the next entry of selectionArgs, in order.
		 */
		public long Update( String table, ContentValues Values , String selection, String[] selectionArgs )
		{
			long lInfo = -1;
			try
			{
				lInfo= db.update(table, Values, selection, selectionArgs);
			}catch(Exception e)
			{
				e.getMessage();
			}
			return lInfo ;
		}
		
		/**
		 * Returns the number of rows deleted, or -1 if the call threw.
		 */
		public long Delete( String table, String selection, String[] selectionArgs )
		{
			long lInfo = -1;
			try
			{
				lInfo= db.delete(table, selection, selectionArgs);
			}catch(Exception e){}
			return lInfo; 	
		}
		
		/**
		 * Returns null when the query throws, so callers must check for null and close any cursor
		 * they receive.
		 */
		public Cursor Select( String Table,String [] columns,String selection,String[] selectionArgs )
		{
			Cursor c=null;
			try
			{
				c = db.query(Table, columns, selection, selectionArgs, null, null,null);
			}catch(Exception e)
			{}
			return c;
		}
		
		/**
		 * The groupBy, having and orderBy values are clause bodies without their keywords, for
		 * example "LastLoginTime DESC", and null omits a clause.
		 */
		public Cursor Select( String Table,String [] columns,String selection,String[] selectionArgs,String groupBy,String having,String orderBy )
		{
			Cursor c=null;
			try
			{
				c = db.query(Table, columns, selection, selectionArgs, groupBy, having, orderBy);
			}catch(Exception e)
			{
				
			}
			return c;
		}
		
		public Cursor rawQuery( String sql,String[] selectionArgs )
		{
			Cursor c=null;
			try
			{
				c = db.rawQuery(sql, selectionArgs);
			}catch(Exception e)
			{}
			return c;
		}
		
		/**
		 * SQLiteOpenHelper calls onCreate only when the database file does not exist yet. It calls
		 * onUpgrade when DB_VERSION is greater than the stored version.
		 */
		class DatabaseHelper extends SQLiteOpenHelper 
		{
			public DatabaseHelper( Context context )
			{
				super( context, DB_NAME, null, DB_VERSION );
			}
			
			@Override
			public void onCreate(SQLiteDatabase db) 
			{
				// All the CREATE statements share one try, so if one throws SQLException, the
				// tables after it are not created.
				try 
				{
					  String T_MessageSources="create table if  not exists MessageSources( SMSID INTEGER PRIMARY KEY AUTOINCREMENT,Contents varchar(256),IsRead int,TID int)";
						db.execSQL(T_MessageSources);
					
					  String T_Users="create table if not exists Users( UserName varchar(256) primary key,PassWord varchar(256),LastLoginTime datetime,IsRemember int,UserClass int)";
					  db.execSQL(T_Users);
						String T_Task="create table if  not exists Task(TID INTEGER PRIMARY KEY AUTOINCREMENT,TaskID int,CaseNo varchar(256),IsRiskTask int,CarNum  varchar(50),CarDriver varchar(256),CarOwnerName varchar(256),CarOwnerPhone varchar(256),CaseAddress varchar(512),FrontOperator varchar(256),BackOperator varchar(256),BackCurrentState int,CurrentState int,CurrentStateTime datetime,FilePath varchar(256), TaskType varchar(256),EstMount float(53),AuditMount float(53),FixedMount float(53),Latitude float(53),Longitude float(53),Memo text,BlameRatio varchar(300),CaseType varchar(256),UpLoadTime datetime,SurveyTime datetime,ReportTime datetime,CarType varchar(256),GarageType varchar(256),GarageName varchar(256))";					    db.execSQL(T_Task);
						String T_TaskFlow="create table if  not exists TaskFlow(ID INTEGER PRIMARY KEY AUTOINCREMENT,TID int,TaskStep int,TaskStepCount int,TaskFlowID int,CaseType varchar(256),TaskID int,Reporter varchar(200),ReporterState varchar(200),FrontOperator varchar(200),FrontOperatorState varchar(200),BackOperator varchar(200),BackOperatorState varchar(200),CreateTime datetime,TaskFlowType varchar(200))";
						db.execSQL(T_TaskFlow);
						String T_TaskStep="create table if  not exists TaskStep(TaskStepID INTEGER PRIMARY KEY AUTOINCREMENT, ID int,CurrentStep int,Step0 int,Step1 int,Step2 int,Step3 int,Step4 int,Step5 int,Step6 int,Step7 int,Step8 int,Step9 int,Step10 int,Step11 int,Step12 int,Step13 int,Step14 int,Step15 int,Step16 int,Step17 int,Step18 int,Step19 int,Step20 int)";
						db.execSQL(T_TaskStep);
						// The square brackets quote Values and Level so they are read as column
						// names.
						String T_TaskStack="create table if  not exists TaskStack(StackID INTEGER PRIMARY KEY AUTOINCREMENT,ID int,Action int,StackType int, RequestURL varchar(800),Keys varchar(800),[Values] varchar(800),[Level] int,IsRequest int,Description text,Data text)";					    db.execSQL(T_TaskStack);
						String T_TaskLog="create table if  not exists TaskLog(TaskLogID INTEGER PRIMARY KEY AUTOINCREMENT,LogTime datetime,TID int,S_CurrentState int,S_CurrentStateTime datetime,S_TaskType varchar(256))";					    db.execSQL(T_TaskLog);
			        
				} catch (SQLException e) 
				{
			    }
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				// This branch runs only after DB_VERSION is raised above the version stored in the
				// file.
				if( oldVersion < newVersion )
				{
					// no upgrade statement is defined yet
					String sql="";
					try
					{
						db.execSQL( sql );
					}catch(Exception e)
					{
						Log.d("SelfMobileCheck", "跟新数据库失败");
					}
				}
			}
		}
}
