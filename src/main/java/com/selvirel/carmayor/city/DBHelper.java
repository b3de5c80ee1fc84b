/*
 * Keeps a one-table SQLite database, "city.db", of city names and their pinyin. onCreate creates
 * the table empty, and createDataBase fills it from the asset city.csv; callers run createDataBase
 * before they query. The version stays 1 and onUpgrade does nothing.
 */
package com.selvirel.carmayor.city;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The city database: table city (name, pinyin), filled from assets/city.csv ("name,pinyin" a line) on first use.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "city.db";

	private Context mContext;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table city (name text, pinyin text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Fills table city from the asset unless it already holds rows.
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		// A non-empty table means an earlier call already imported the file, so repeated calls
		// return at once and add no duplicate rows.
		if (DatabaseUtils.queryNumEntries(db, "city") > 0) {
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(mContext.getAssets().open("city.csv"), "UTF-8"));
		// All inserts share one transaction: either the whole file lands, or a read error commits
		// nothing and the next call retries from an empty table.
		db.beginTransaction();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split(",");
				// Lines without exactly two fields are skipped; e.g. "Beijing," splits to one
				// field because split drops trailing empty strings.
				if (fields.length == 2) {
					db.execSQL("insert into city (name, pinyin) values (?, ?)", fields);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			in.close();
		}
	}
}
