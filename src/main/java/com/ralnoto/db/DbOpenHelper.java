package com.ralnoto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoto.entity.DaoMaster;

import org.greenrobot.greendao.database.Database;

/** Opens the app's database; a schema upgrade drops every table and creates them again. */
public class DbOpenHelper extends DaoMaster.OpenHelper {

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, false);
    }
}
