// Stand-in for strongSwan's org.strongswan.android.data.VpnProfileSource (the strongSwan Android
// frontend cannot be had here): reads and writes IKEv2 profiles in the profile database.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

public class VpnProfileSource {
    private final DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public VpnProfileSource(Context context) {
        this.dbHelper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * Each data method below calls this itself, so a caller may skip open(); strongSwan's source
     * needs open() before its queries.
     */
    public VpnProfileSource open() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (database != null) {
            dbHelper.close();
            database = null;
        }
    }

    /**
     * Gives back the same object on success and null when the insert fails; unlike strongSwan's
     * source, it sets no database id on the profile.
     */
    public VpnProfile insertProfile(VpnProfile profile) {
        open();
        long id = database.insert(DatabaseHelper.TABLE_VPNPROFILE, null, toValues(profile));
        return id == -1 ? null : profile;
    }

    public boolean updateVpnProfile(VpnProfile profile) {
        open();
        return database.update(DatabaseHelper.TABLE_VPNPROFILE, toValues(profile),
                DatabaseHelper.KEY_UUID + " = ?", new String[] { profile.getUUID().toString() }) > 0;
    }

    /** The stored profile with this id, or null when there is none. */
    public VpnProfile getVpnProfile(UUID uuid) {
        open();
        Cursor cursor = database.query(DatabaseHelper.TABLE_VPNPROFILE, null,
                DatabaseHelper.KEY_UUID + " = ?", new String[] { uuid.toString() }, null, null, null);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues toValues(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.KEY_UUID, profile.getUUID().toString());
        values.put(DatabaseHelper.KEY_NAME, profile.getName());
        values.put(DatabaseHelper.KEY_GATEWAY, profile.getGateway());
        values.put(DatabaseHelper.KEY_VPN_TYPE, profile.getVpnType() == null ? null : profile.getVpnType().getIdentifier());
        values.put(DatabaseHelper.KEY_USERNAME, profile.getUsername());
        values.put(DatabaseHelper.KEY_PASSWORD, profile.getPassword());
        values.put(DatabaseHelper.KEY_CERTIFICATE, profile.getCertificateAlias());
        values.put(DatabaseHelper.KEY_REMOTE_ID, profile.getRemoteId());
        values.put(DatabaseHelper.KEY_LOCAL_ID, profile.getLocalId());
        values.put(DatabaseHelper.KEY_MTU, profile.getMTU());
        values.put(DatabaseHelper.KEY_PORT, profile.getPort());
        values.put(DatabaseHelper.KEY_NAT_KEEPALIVE, profile.getNATKeepAlive());
        values.put(DatabaseHelper.KEY_FLAGS, profile.getFlags());
        return values;
    }

    private static VpnProfile fromCursor(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        profile.setUUID(UUID.fromString(string(cursor, DatabaseHelper.KEY_UUID)));
        profile.setName(string(cursor, DatabaseHelper.KEY_NAME));
        profile.setGateway(string(cursor, DatabaseHelper.KEY_GATEWAY));
        profile.setVpnType(VpnType.fromIdentifier(string(cursor, DatabaseHelper.KEY_VPN_TYPE)));
        profile.setUsername(string(cursor, DatabaseHelper.KEY_USERNAME));
        profile.setPassword(string(cursor, DatabaseHelper.KEY_PASSWORD));
        profile.setCertificateAlias(string(cursor, DatabaseHelper.KEY_CERTIFICATE));
        profile.setRemoteId(string(cursor, DatabaseHelper.KEY_REMOTE_ID));
        profile.setLocalId(string(cursor, DatabaseHelper.KEY_LOCAL_ID));
        profile.setMTU(integer(cursor, DatabaseHelper.KEY_MTU));
        profile.setPort(integer(cursor, DatabaseHelper.KEY_PORT));
        profile.setNATKeepAlive(integer(cursor, DatabaseHelper.KEY_NAT_KEEPALIVE));
        profile.setFlags(integer(cursor, DatabaseHelper.KEY_FLAGS));
        return profile;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static Integer integer(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : Integer.valueOf(cursor.getInt(index));
    }
}
