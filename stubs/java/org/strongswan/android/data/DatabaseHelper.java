// Stand-in for strongSwan's org.strongswan.android.data.DatabaseHelper (the strongSwan Android
// frontend cannot be had here): the SQLite database holding the IKEv2 profiles.
package org.strongswan.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "strongswan.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_VPNPROFILE = "vpnprofile";
    public static final String KEY_UUID = "_uuid";
    public static final String KEY_NAME = "name";
    public static final String KEY_GATEWAY = "gateway";
    public static final String KEY_VPN_TYPE = "vpn_type";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_CERTIFICATE = "certificate";
    public static final String KEY_REMOTE_ID = "remote_id";
    public static final String KEY_LOCAL_ID = "local_id";
    public static final String KEY_MTU = "mtu";
    public static final String KEY_PORT = "port";
    public static final String KEY_NAT_KEEPALIVE = "nat_keepalive";
    public static final String KEY_FLAGS = "flags";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_VPNPROFILE + " ("
                + KEY_UUID + " TEXT PRIMARY KEY, "
                + KEY_NAME + " TEXT, "
                + KEY_GATEWAY + " TEXT, "
                + KEY_VPN_TYPE + " TEXT, "
                + KEY_USERNAME + " TEXT, "
                + KEY_PASSWORD + " TEXT, "
                + KEY_CERTIFICATE + " TEXT, "
                + KEY_REMOTE_ID + " TEXT, "
                + KEY_LOCAL_ID + " TEXT, "
                + KEY_MTU + " INTEGER, "
                + KEY_PORT + " INTEGER, "
                + KEY_NAT_KEEPALIVE + " INTEGER, "
                + KEY_FLAGS + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table, and with it every stored profile, then recreates it empty; strongSwan's
        // helper instead upgrades its table version by version and keeps the profiles.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VPNPROFILE);
        onCreate(db);
    }
}
