// Stand-in for the T-ID sign-in SDK's DatabaseManager: keeps the one current TokenInfo (as JSON, with
// its code verifier and creation date) in an SQLite table in app storage.
package com.skt.tid.model

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.skt.tid.network.response.TokenInfo
import java.text.SimpleDateFormat
import java.util.Date

class DatabaseManager(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "tid_auth.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE token_info (id INTEGER PRIMARY KEY, json TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Replaces the stored token; creation date is now ("yyyy-MM-dd HH:mm:ss", as AuthRepository reads it). */
    fun insertTokenInfo(tokenInfo: TokenInfo, codeVerifier: String?) {
        val stored = tokenInfo.copy(
            codeVerifier = codeVerifier,
            createDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        )
        val values = ContentValues().apply {
            put("id", 1)
            put("json", Gson().toJson(stored))
        }
        writableDatabase.insertWithOnConflict("token_info", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun loadTokenInfo(): TokenInfo? =
        readableDatabase.rawQuery("SELECT json FROM token_info WHERE id = ?", arrayOf("1")).use {
            if (it.moveToFirst()) Gson().fromJson(it.getString(0), TokenInfo::class.java) else null
        }

    fun deleteTokenInfo() {
        writableDatabase.delete("token_info", "id = ?", arrayOf("1"))
    }
}
