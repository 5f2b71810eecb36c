/*
 * Gives the app a SQLite database file that starts out as a copy of the bundled mine.db asset.
 * openDatabase copies the asset into the app's data directory on first use, opens the file and
 * keeps the handle in database. getDatabase returns that handle and closeDatabase closes it, so
 * closeDatabase needs a prior successful open.
 */
package com.android.yunhuisou;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
    private final int BUFFER_SIZE = 400000;
    public static final String PACKAGE_NAME = "com.android.yunhuisou";
    /**
     * With the usual /data data directory this gives /data/data/com.android.yunhuisou.
     */
    public static final String DB_PATH = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME; //获取系统数据存放的主目录
    public static final String DB_NAME = "mine.db"; //保存的数据库文件名
    public static final String DB_PATH_NAME = DB_PATH + "/" + DB_NAME;
    private SQLiteDatabase database;
    private Context context;
    public DBManager(Context context)
    {
        this.context = context;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void openDatabase()
    {
        System.out.println(DB_PATH + "/" + DB_NAME);
        this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
    }

    private SQLiteDatabase openDatabase(String dbfile)
    {
        try
        {
            // The copy runs only while the file is absent, so an existing database and the rows
            // written to it are never replaced by the asset.
            if(!(new File(dbfile).exists()))
            {
                try (InputStream is = this.context.getAssets().open("mine.db"); // 欲导入的数据库
                     FileOutputStream fos = new FileOutputStream(dbfile))
                {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at end of stream, ending the loop; each pass writes only the
                // count bytes just read.
                while ((count = is.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, count);
                }
                }
            }
            return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        }
        catch (FileNotFoundException e)
        {
            Log.e("Database", "File not found");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e("Database", "IO exception");
            e.printStackTrace();
            // A copy broken off halfway is removed, so the next start copies the asset again.
            new File(dbfile).delete();
        }
        // On any I/O failure the database field becomes null.
        return null;
    }

    public void closeDatabase() {
        this.database.close();
    }
}
