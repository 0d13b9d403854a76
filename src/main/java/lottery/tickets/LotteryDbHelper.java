/*
 * Opens loteria.db at version 1 and creates its single decimos table the first time the database
 * is opened.
 */
package lottery.tickets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the user's décimos. A ticket scanned twice has the same numero, ano, fraccion,
 * serie and sorteo, and the table refuses the second row; several rows may share a numero.
 */
public class LotteryDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "loteria.db";
    public static final int DATABASE_VERSION = 1;

    public LotteryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT, so a number such as "00123" keeps its leading zeros. SQLite treats
        // NULLs as distinct in a UNIQUE constraint, so rows with a NULL in one of those columns
        // never clash. A refused insert makes SQLiteDatabase.insert return -1.
        db.execSQL("CREATE TABLE decimos (numero TEXT, ano TEXT, fraccion TEXT, serie TEXT, "
                + "jugado TEXT, sorteo TEXT, descripcion TEXT, "
                + "UNIQUE (numero, ano, fraccion, serie, sorteo))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one so far.
    }
}
