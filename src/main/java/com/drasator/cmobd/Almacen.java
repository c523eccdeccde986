/*
 * Keeps the sessions and readings in SQLite until the team's server confirms them. There is one
 * per process, shared by the reading thread, the sending thread, the send job and the main thread,
 * so every method takes the object's lock. Readings arrive ten times a second: lectura gathers
 * them in memory and vaciar writes the batch in one transaction. pendientes is a running count of
 * the readings not yet confirmed, buffered ones included, so it never needs a COUNT(*).
 */
package com.drasator.cmobd;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Almacén local de sesiones y lecturas pendientes de enviar a CM.
 */
final class Almacen extends SQLiteOpenHelper {

    /** Lecturas en memoria que se escriben juntas: un segundo a 10 por segundo. */
    private static final int TANDA = 10;

    private static Almacen unico;

    /** Lecturas aún sin escribir: {sesion, t, datos}. */
    private final List<Object[]> tanda = new ArrayList<>();
    /** Lecturas sin confirmar, las de la tanda incluidas; -1 hasta la primera cuenta. */
    private long cuenta = -1;

    private Almacen(Context ctx) {
        super(ctx, "cmobd.db", null, 1);
    }

    public static synchronized Almacen de(Context ctx) {
        if (unico == null) unico = new Almacen(ctx.getApplicationContext());
        return unico;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE lecturas(id INTEGER PRIMARY KEY AUTOINCREMENT, sesion TEXT, t INTEGER, datos TEXT)");
        db.execSQL("CREATE TABLE sesiones(id TEXT PRIMARY KEY, inicio INTEGER, fin INTEGER, adaptador TEXT, "
                + "elm TEXT, vin TEXT, protocolo TEXT, pids TEXT, averias TEXT, fijos TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int antes, int ahora) {}

    /** Guarda la sesión al momento; su fin empieza en el inicio. */
    public synchronized void sesion(String id, long inicio, String adaptador, String elm, String vin,
                                    String protocolo, String pids, String averias, String fijos) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("inicio", inicio);
        v.put("fin", inicio);
        v.put("adaptador", adaptador);
        v.put("elm", elm);
        v.put("vin", vin);
        v.put("protocolo", protocolo);
        v.put("pids", pids);
        v.put("averias", averias);
        v.put("fijos", fijos);
        getWritableDatabase().insertWithOnConflict("sesiones", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void lectura(String sesion, long t, String datos) {
        pendientes();
        tanda.add(new Object[]{sesion, t, datos});
        cuenta++;
        if (tanda.size() >= TANDA) vaciar();
    }

    public synchronized void averias(String sesion, String averias) {
        ContentValues v = new ContentValues();
        v.put("averias", averias);
        getWritableDatabase().update("sesiones", v, "id=?", new String[]{sesion});
    }

    public synchronized long pendientes() {
        if (cuenta < 0) cuenta = DatabaseUtils.queryNumEntries(getWritableDatabase(), "lecturas") + tanda.size();
        return cuenta;
    }

    /** Escribe la tanda en memoria y lleva el fin de cada sesión a su última lectura. */
    public synchronized void vaciar() {
        if (tanda.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object[] l : tanda) {
                ContentValues v = new ContentValues();
                v.put("sesion", (String) l[0]);
                v.put("t", (Long) l[1]);
                v.put("datos", (String) l[2]);
                db.insert("lecturas", null, v);
                db.execSQL("UPDATE sesiones SET fin=? WHERE id=? AND fin<?", new Object[]{l[1], l[0], l[1]});
            }
            db.setTransactionSuccessful();
            tanda.clear();
        } finally {
            db.endTransaction();
        }
    }

    /** Borra las lecturas que CM confirmó y las sesiones que se quedan sin ninguna, salvo la viva. */
    public synchronized void confirmadas(List<Long> ids, String sesionViva) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int borradas = 0;
            for (Long id : ids) borradas += db.delete("lecturas", "id=?", new String[]{String.valueOf(id)});
            db.delete("sesiones", "id<>? AND NOT EXISTS (SELECT 1 FROM lecturas WHERE lecturas.sesion=sesiones.id)",
                    new String[]{sesionViva == null ? "" : sesionViva});
            db.setTransactionSuccessful();
            if (cuenta >= 0) cuenta -= borradas;
        } finally {
            db.endTransaction();
        }
    }
}
