/*
 * Copies a prebuilt SQLite database from the app's assets into the app's databases directory when
 * the file is missing, and opens it by path. The path and name are static and set by each
 * constructor, so the most recently built helper decides which file every instance checks, copies
 * and opens. openExternalDatabase keeps the handle it opens so that close can release it.
 */
package com.zaltedex.dishari.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExternalDbOpenHelper extends SQLiteOpenHelper {
    private static String dbPath;

    private static String dbName;

    private SQLiteDatabase database;
    private final Context context;

    public ExternalDbOpenHelper(Context context, String dbName) {
        // Version 1 with empty onCreate and onUpgrade: the schema comes entirely from the copied
        // file.
        super(context, dbName, null, 1);
        ExternalDbOpenHelper.dbPath = context.getApplicationInfo().dataDir + "/databases/";
        this.context = context;
        ExternalDbOpenHelper.dbName = dbName;
        createDatabase();
        getReadableDatabase();
    }

    private boolean checkDatabase() {
        return (new File(dbPath + dbName)).exists();
    }

    private void copyDatabase() throws IOException {
        InputStream inputStream = this.context.getAssets().open(dbName);
        String outFileName = dbPath + dbName;
        OutputStream outputStream = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read returns -1 at the end of the asset.
        while ((length = inputStream.read(buffer)) > 0)
            outputStream.write(buffer, 0, length);
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    // Copies the bundled database from assets on first run
    private void createDatabase() {
        if(!checkDatabase()){
            // Opening and closing through the helper first makes the database file, and with it
            // the databases directory, which the copy then overwrites.
            getReadableDatabase();
            close();
            try {
                copyDatabase();
            } catch (IOException e) {
                // A failed copy is raised as an Error, so the constructor fails.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    @Override
    public synchronized void close() {
        if(this.database != null) {
            this.database.close();
        }
        super.close();
    }

    public SQLiteDatabase openExternalDatabase() {
        String myPath = dbPath + dbName;
        this.database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return this.database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
