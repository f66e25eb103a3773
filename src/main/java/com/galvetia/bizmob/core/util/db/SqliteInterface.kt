/*
 * Wraps one shared SQLite database handle and exposes it as string- and JSON-based operations:
 * opening and closing a file by name, explicit transaction control, insert, update and delete from
 * JSON data, and raw or parameter-bound SQL whose outcome comes back as a JSON string. All state
 * sits in the companion object, so every instance works on the same handle, transaction flag and
 * file name. openDatabase must run first; the other methods read the handle and report failure
 * when it is null. Transactions run beginTransaction, then the work, then
 * markTransactionSuccessful plus endTransaction, or commitTransaction, or rollback, with
 * transactionActive tracking whether one is open. The JSON-returning methods start from a result
 * of true and switch it to false, with an exception_msg, when a step throws.
 */
package com.galvetia.bizmob.core.util.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.galvetia.bizmob.core.def.CoreDefaults
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.log.Logger2
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SqliteInterface  {

    /**
     * Text placed in exception_msg by the JSON-returning methods when no handle is open.
     */
    private val notOpenMessage = "Database open required."

    companion object {
        /**
         * Created eagerly when the companion is initialized; getInstance only builds another one
         * if this reference is null.
         */
        private var instance: SqliteInterface? = SqliteInterface()


        /**
         * Any instance acts on the same database, because the handle, flag and name all live in
         * the companion.
         */
        fun getInstance(): SqliteInterface? {
            if (instance == null) {
                instance = SqliteInterface()
            }
            return instance
        }

        /**
         * The one handle used by every method; null before openDatabase and after closeDatabase.
         */
        private var database: SQLiteDatabase? = null
        /**
         * Tracks whether a transaction begun through this class is still open. Android's own
         * transaction state is never read, so the flag only matches reality when transactions are
         * begun and ended through these methods and not directly on the handle from getDatabase().
         */
        private var transactionActive = false
        /**
         * Re-read from BMCLocalFileProvider on every access, and joined directly in front of any
         * file name that does not contain "sdcard".
         */
        private val basePath get() = BMCLocalFileProvider.baseDirectory
        /**
         * The last name passed to openDatabase; rollback reuses it to reopen the same file.
         */
        private var dbName = "bizMOB"
        /**
         * A single worker thread, so tasks handed out through getExecutor run one at a time in
         * submission order.
         */
        private val executor: Executor = Executors.newSingleThreadExecutor()
    }

    /**
     * Transaction 시작<br></br>
     * 
     */
    fun beginTransaction(): Boolean {
        // Returns false when no handle is open, so openDatabase has to come first.
        if (null == database) {
            Logger2.info("SqliteInterface", "beginTransaction sqliteDb==null")

            return false
        }
        try {
            // Transactions do not nest here. A second begin ends the open transaction first, which
            // commits it if it was marked successful and rolls it back otherwise, and then starts
            // a fresh one.
            if (transactionActive) {
                Logger2.info("SqliteInterface", "already started!!")
                database!!.endTransaction()
            }
            transactionActive = true
            database!!.beginTransaction()
            Logger2.info("SqliteInterface", "beginTransaction!!")

        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

        return true
    }

    /**
     * 데이터베이스 닫기<br></br>
     * 데이터베이스 참조 변수를 null로 설정한다.
     * 
     */
    fun closeDatabase(): Boolean {
        if (null == database) {
            Logger2.info("SqliteInterface", "already closed!!")

            // Closing twice is not an error; the second call just returns true.
            return true
        }

        // An open transaction is ended first (rolled back unless marked successful).
        if (transactionActive) endTransaction()
        database!!.close()

        // Clearing the reference sends every later call down its null-handle path until
        // openDatabase runs again.
        database = null

        Logger2.info("SqliteInterface", "closeDatabase!!")

        return true
    }

    /**
     * Transaction이 시작된 후에 변경 내용 Commit<br></br>
     * 
     */
    fun commitTransaction(): Boolean {
        if (null == database) {
            Logger2.info("SqliteInterface", "commit sqliteDb == null")

            return false
        }
        // A missing transaction is only logged. If no transaction is open on the handle, the call
        // below throws and the method returns false.
        if (!transactionActive) {
            Logger2.info("SqliteInterface", "commit  btransaction == false")
        }

        try {
            // Marks the work successful, so the endTransaction in the finally block commits it
            // instead of rolling it back.
            database!!.setTransactionSuccessful()
            Logger2.info("SqliteInterface", "commit")
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        } finally {
            // This runs even when setTransactionSuccessful throws, so an open transaction is
            // always closed and the flag cleared. In that case the changes roll back.
            if (transactionActive) database!!.endTransaction()

            transactionActive = false
        }

        return true
    }

    /**
     * 테이블 값 삭제<br></br>
     * 
     *
     * @param table
     * 테이블 이름
     * @param whereClause
     * 해당 값을 제외한 모든 값 삭제하게 할 때<br></br>
     * 해당 값만 삭제하게 할 때
     * @param whereArgs
     * @return 성공/실패
     */
    fun delete(table: String?, whereClause: String?,
               whereArgs: JSONArray): Boolean {
        try {
            // Each whereArgs entry becomes a string by type: a String as is, an Int or Boolean
            // through toString. Any other value, such as a Long, a Double or JSON null, leaves its
            // slot null. Each entry fills the ? at the same position in whereClause.
            val arrWhereArgs = arrayOfNulls<String>(whereArgs
                .length())
            for (i in 0 until whereArgs.length()) {
                if (whereArgs.get(i) is String) {
                    arrWhereArgs[i] = whereArgs.getString(i)
                } else if (whereArgs.get(i) is Int) {
                    arrWhereArgs[i] = whereArgs.getInt(i)
                        .toString()
                } else if (whereArgs.get(i) is Boolean) {
                    arrWhereArgs[i] = java.lang.Boolean
                        .toString(whereArgs
                            .getBoolean(i))
                }
            }

            // The count of deleted rows is discarded. True means only that nothing threw, so a
            // clause that matches no rows still returns true.
            database!!.delete(table!!, whereClause, arrWhereArgs)

            return true
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

    }

    /**
     * Transaction이 시작된 후에 rollback할 때 Transaction Begin 이전 상태로 돌린다<br></br>
     * 
     */
    fun endTransaction(): Boolean {
        if (null == database) {
            Logger2.info("SqliteInterface", "endTransaction sqliteDb==null")

            return false
        }
        Logger2.info("SqliteInterface", "endTransaction")

        // This commits if the transaction was marked successful and rolls back otherwise. With no
        // open transaction there is nothing to end.
        if (!transactionActive) return false
        database!!.endTransaction()
        transactionActive = false

        return true
    }

    /**
     * Runs one compiled statement once per element of strBindArray, where each element is itself a
     * JSON array holding that row's parameter values in placeholder order. affected_number counts
     * the rows that executed before the loop stopped. Example: for three rows where the second
     * fails to bind, the result is false with affected_number 1. The first row stays applied
     * unless an open transaction is rolled back.
     */
    fun executeBatchSql(query: String, strBindArray: JSONArray): String {
        // Query and parameters are logged only while CoreDefaults.getSocketTimeout() is below 3;
        // every logging gate in this class uses this same test.
        if (CoreDefaults.getSocketTimeout() < 3) {
            Logger2.info("SqliteInterface", "executeBatchSql:" + query
                    + "   " + strBindArray)
        }
        val JObj = JSONObject()
        try {
            JObj.put("result", true)
            JObj.put("exception_msg", "")
            JObj.put("affected_number", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (null == database) {
            Logger2.info("SqliteInterface", "executeSelect need to open db!!")
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", notOpenMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val rowCount = strBindArray.length()
        // An empty batch keeps this false result and message, because the loop below runs zero
        // times and nothing resets result.
        if (rowCount < 1) {
            Logger2.info("SqliteInterface", "rowCount is 0!!")
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", "binding values is 0")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        var affectedRowCount = 0
        var pStmt: SQLiteStatement? = null
        try {
            // The statement is compiled once and reused for every row. Bindings are not cleared
            // between rows, so each row should supply every parameter; otherwise a shorter row
            // reuses the previous row's trailing values.
            pStmt = database!!.compileStatement(query)

            for (i in 0 until rowCount) {
                val rowArray = strBindArray.getJSONArray(i)

                val columnCount = rowArray.length()
                for (j in 0 until columnCount) {
                    // Parameter positions are 1-based, so element j fills placeholder j + 1. JSON
                    // null (JSONObject.NULL) binds as SQL NULL.
                    if (rowArray.get(j) is String) {
                        pStmt!!.bindString(j + 1, rowArray.getString(j))
                    } else if (rowArray.isNull(j)) {
                        pStmt!!.bindNull(j+1);
                    } else if (rowArray.get(j) is Double) {
                        pStmt!!.bindDouble(j + 1, rowArray.getDouble(j))
                    } else {
                        // Any other number binds as a long. A boolean throws, which stops the batch
                        // and reports result false.
                        pStmt!!.bindLong(j + 1, rowArray.getLong(j))
                    }
                }
                pStmt!!.execute()
                // Incremented only after execute returns, so the row that failed is not counted.
                affectedRowCount++
            }
        } catch (e1: Exception) {
            e1.printStackTrace()

            try {
                JObj.put("result", false)
                JObj.put("exception_msg", e1.message)
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }
        } finally {
            try {
                // Written in finally so the count is reported on both success and failure.
                JObj.put("affected_number", affectedRowCount);

                pStmt!!.close()
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        return JObj.toString()
    }
    /**
     * Uses the same per-row binding and execution as executeBatchSql, but the JSON holds only
     * result and exception_msg, with no row count. An empty batch gets no message.
     */
    fun executeBatchSimple(query: String, strBindArray: JSONArray): String {
        if (CoreDefaults.getSocketTimeout() < 3) {
            Logger2.info("SqliteInterface", "executeBatchSql:" + query
                    + "   " + strBindArray)
        }
        val JObj = JSONObject()

        try {
            JObj.put("result", true)
            JObj.put("exception_msg", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (null == database) {
            Logger2.info("SqliteInterface", "executeSelect need to open db!!")
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", notOpenMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val rowCount = strBindArray.length()
        if (rowCount < 1) {
            Logger2.info("SqliteInterface", "rowCount is 0!!")
            try {
                JObj.put("result", false)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        var pStmt: SQLiteStatement? = null
        try {
            pStmt = database!!.compileStatement(query)

            for (i in 0 until rowCount) {
                val rowArray = strBindArray.getJSONArray(i)

                val columnCount = rowArray.length()
                for (j in 0 until columnCount) {
                    if (rowArray.get(j) is String) {
                        pStmt!!.bindString(j + 1, rowArray.getString(j))
                    } else if (rowArray.isNull(j)) {
                        pStmt!!.bindNull(j+1);
                    } else if (rowArray.get(j) is Double) {
                        pStmt!!.bindDouble(j + 1, rowArray.getDouble(j))
                    } else {
                        pStmt!!.bindLong(j + 1, rowArray.getLong(j))
                    }
                }
                pStmt!!.execute()
            }
            // Reached only after every row executed. It also replaces the false set for an empty
            // batch, so zero rows reports success.
            JObj.put("result", true)
        } catch (e1: Exception) {
            e1.printStackTrace()

            try {
                JObj.put("result", false)
                JObj.put("exception_msg", e1.message)
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }
        } finally {
            try {
                pStmt!!.close()
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        return JObj.toString()
    }
    /**
     * @param query
     * @param strBindArray bind sql statement values
     * @return
     */
    fun executeBindSql(query: String, strBindArray: JSONArray): String {
        if (CoreDefaults.getSocketTimeout() < 3) {
            Logger2.info("SqliteInterface", "executeSql:" + query
                    + "   " + strBindArray)
        }
        // Binds strBindArray as a single set of parameters and runs the statement once.
        // affected_number is not a real row count: it ends as 1 whenever execute returned and as 0
        // when anything threw, whatever the statement changed.
        val jObj = JSONObject()

        try {
            jObj.put("result", true)
            jObj.put("exception_msg", "")
            jObj.put("affected_number", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (null == database) {
            Logger2.info("SqliteInterface", "executeSelect need to open db!!")
            try {
                jObj.put("result", false)
                jObj.put("exception_msg", notOpenMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // One parameter per element; element i fills placeholder i + 1.
        val columnCount = strBindArray.length()

        var pStmt: SQLiteStatement? = null
        var bException = false
        try {
            pStmt = database!!.compileStatement(query)
            for (i in 0 until columnCount) {
                if (strBindArray.get(i) is String) {
                    pStmt!!.bindString(i + 1, strBindArray.getString(i))
                } else if (strBindArray.isNull(i)) {
                    pStmt!!.bindNull(i + 1)
                } else if (strBindArray.get(i) is Double) {
                    pStmt!!.bindDouble(i + 1, strBindArray.getDouble(i))
                } else {
                    // Integer and Long values bind through getLong; a Boolean fails here, and the
                    // method reports result false.
                    pStmt!!.bindLong(i + 1, strBindArray.getLong(i))
                }
            }
            pStmt!!.execute()

            jObj.put("result", true)
        } catch (e1: Exception) {
            e1.printStackTrace()

            try {
                jObj.put("result", false)

                // toString() puts the exception class name before the text, unlike the plain
                // message used by the select and batch methods.
                jObj.put("exception_msg", e1.toString())
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }

            bException = true
        } finally {
            try {
                // This 0 is always overwritten by the branch below, which runs after finally.
                jObj.put("affected_number", 0);
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }

            pStmt?.close()
        }

        if (bException) {
            try {
                jObj.put("affected_number", 0);
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else {
            try {
                jObj.put("affected_number", 1);
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return jObj.toString()
    }

    /**
     * @param query
     * @return
     */
    fun executeSelect(query: String): String {
        Logger2.info("SqliteInterface", "executeSelect:$query")
        // Runs query without parameters and returns each row as a JSON object keyed by column
        // name, inside result_set.rows. Every value is read with getString, so numbers arrive as
        // text and SQL NULL becomes the text "null", which cannot be told apart from a stored
        // string "null". Example: a row with id 7 and a NULL name gives {"id":"7","name":"null"}.
        val JObj = JSONObject()

        val JObjRS = JSONObject()
        // rows is attached to result_set before it is filled. Rows appended later still appear,
        // because the same array object is referenced.
        val JarrRows = JSONArray()
        try {
            JObjRS.put("rows", JarrRows)
            JObj.put("result", true)
            JObj.put("exception_msg", "")
            JObj.put("result_set", JObjRS)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (null == database) {
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", notOpenMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        var cursor: Cursor? = null
        try {
            cursor = database!!.rawQuery(query, null)

            val cName = cursor!!.columnNames

            // Column indices are looked up once, before the row loop. With duplicate column names,
            // getColumnIndex finds the first match and put replaces the earlier key, so such
            // columns need aliases to keep both.
            var arr_cIndex = IntArray(cName.size)
            for (idx in cName.indices) {
                arr_cIndex[idx] = cursor!!.getColumnIndex(cName[idx])
            }

            while (cursor!!.moveToNext()) {
                val JObjRow = JSONObject()
                for (idx in cName.indices) {
                    // getString throws on a BLOB column. That ends the read with result false, and
                    // the rows gathered so far stay in the response.
                    if (null != cursor!!.getString(arr_cIndex[idx])) {
                        JObjRow.put(cName[idx], cursor!!.getString(arr_cIndex[idx]))
                    } else {
                        JObjRow.put(cName[idx], "null")
                    }
                }
                if (CoreDefaults.getSocketTimeout() < 3) {
                    Logger2.info("SqliteInterface", JObjRow.toString())
                }

                JarrRows.put(JObjRow)
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", e1.message)
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }

        } finally {
            try {
                // The cursor is closed whether reading finished or failed.
                cursor?.close()

            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        return JObj.toString()
    }

    /**
     * @param query
     * @param strBindArray
     * @return
     */
    fun executeSelectWithArgs(query: String, strBindArray: JSONArray): String {
        // Produces the same row format as executeSelect, with strBindArray supplying the ? values
        // in order.
        val JObj = JSONObject()

        val JObjRS = JSONObject()
        val JarrRows = JSONArray()
        try {
            JObjRS.put("rows", JarrRows)
            JObj.put("result", true)
            JObj.put("exception_msg", "")
            JObj.put("result_set", JObjRS)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (null == database) {
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", notOpenMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        Logger2.info("SqliteInterface", "executeSelect:$query    $strBindArray")

        var cursor: Cursor? = null

        var arrParam: Array<String?>? = null
        try {
            // Each argument is passed as the toString() of its JSON value, so 5 becomes "5", true
            // becomes "true", and JSON null becomes the text "null" rather than SQL NULL. An empty
            // array leaves arrParam null, so the query runs with no arguments.
            val valueCnt = strBindArray.length()
            if (valueCnt > 0) {
                arrParam = arrayOfNulls<String>(valueCnt)
                for (j in 0 until valueCnt) {
                    arrParam[j] = strBindArray.get(j).toString()
                }
            }
        } catch (e1: JSONException) {
            e1.printStackTrace()
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", e1.message)
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }

        }

        try {
            cursor = database!!.rawQuery(query, arrParam)

            val cName = cursor!!.columnNames

            var arr_cIndex = IntArray(cName.size)
            for (idx in cName.indices) {
                arr_cIndex[idx] = cursor!!.getColumnIndex(cName[idx])
            }

            // A counter for the log lines only; it advances only while rows are being logged.
            var idx = 0L
            Logger2.info("SqliteInterface", "getCount:" + cursor!!.count)
            while (cursor!!.moveToNext()) {
                val JObjRow = JSONObject()
                for (i in cName.indices) {
                    if (null != cursor!!.getString(arr_cIndex[i])) {
                        JObjRow.put(cName[i], cursor!!.getString(arr_cIndex[i]))
                    } else {
                        JObjRow.put(cName[i], "null")
                    }
                }
                if (CoreDefaults.getSocketTimeout() < 3) {
                    Logger2.info("SqliteInterface", "$idx:$JObjRow")
                    idx++
                }
                JarrRows.put(JObjRow)
            }
            JObj.put("result", true)
        } catch (e1: Exception) {
            e1.printStackTrace()
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", e1.message)
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }


        } finally {
            try {
                cursor?.close()

            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        if (CoreDefaults.getSocketTimeout() < 3) {
            Logger2.info("SqliteInterface", JObj.toString())
        }
        return JObj.toString()
    }

    /**
     * 쿼리문을 수행하고 결과를 반환<br></br>
     * 
     *
     * @param query
     * 쿼리문
     *
     * @return 성공/실패 결과 JSON 문자열
     */
    fun executeRawSql(query: String): String {
        if (CoreDefaults.getSocketTimeout() < 3) {
            Logger2.info("SqliteInterface", "executeSql:$query")
        }

        // Runs one statement through execSQL, which gives back no rows and no count, so only
        // success or the exception text is reported. exception_msg again uses toString().
        val JObj = JSONObject()
        try {
            JObj.put("result", true)
            JObj.put("exception_msg", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (null == database) {
            Logger2.info("SqliteInterface", "executeSelect need to open db!!")
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", notOpenMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        try {
            database!!.execSQL(query)
        } catch (e1: Exception) {
            e1.printStackTrace()

            try {
                JObj.put("result", false)
                JObj.put("exception_msg", e1.toString())
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }
        }

        return JObj.toString()
    }

    /**
     * 쿼리문을 수행하고 결과를 반환<br></br>
     * 
     * 사용자가 추가한 인자를 쿼리문에 적용하고, 수행 후 Transaction을 종료한다.
     *
     * @param query
     * 쿼리문
     * @param strBindArray
     * 적용할 인자
     * 지정한 인자 번호순서대로 integer, string 중 하나
     *
     * @return 성공/실패 결과 JSON 문자열
     */
    fun executeSqlInTransaction(query: String, strBindArray: JSONArray): String {
        if (CoreDefaults.getSocketTimeout() < 3) {
            Logger2.info("SqliteInterface", "executeSql:" + query
                    + "   " + strBindArray)
        }
        // Binds and runs one statement like executeBindSql, then always ends the current
        // transaction in finally, even when execution failed. Whether that commits depends on an
        // earlier markTransactionSuccessful. Without it, this statement and everything since
        // beginTransaction roll back.
        val JObj = JSONObject()

        try {
            JObj.put("result", true)
            JObj.put("exception_msg", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (null == database) {
            Logger2.info("SqliteInterface", "executeSelect need to open db!!")
            try {
                JObj.put("result", false)
                JObj.put("exception_msg", notOpenMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val columnCount = strBindArray.length()

        var pStmt: SQLiteStatement? = null
        try {
            pStmt = database!!.compileStatement(query)
            for (i in 0 until columnCount) {
                if (strBindArray.get(i) is String) {
                    pStmt!!.bindString(i + 1, strBindArray.getString(i))
                } else if (strBindArray.isNull(i)) {
                    pStmt!!.bindNull(i+1);
                } else if (strBindArray.get(i) is Double) {
                    pStmt!!.bindDouble(i + 1, strBindArray.getDouble(i))
                } else {
                    pStmt!!.bindLong(i + 1, strBindArray.getLong(i))
                }
            }
            pStmt!!.execute()
        } catch (e1: Exception) {
            e1.printStackTrace()

            try {
                JObj.put("result", false)
                JObj.put("exception_msg", e1.toString())
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }
        } finally {
            pStmt?.close()

            // Goes through this class's endTransaction, so transactionActive is cleared too. When
            // no transaction is open, that call just returns false.
            endTransaction()
        }

        return JObj.toString()
    }

    /**
     * 실행 쓰레드 반환
     *
     * @return Executor
     */
    fun getExecutor(): Executor {
        // Hands out the shared single-thread executor. Nothing in this class submits work to it,
        // so what runs there is up to the callers.
        return executor
    }

    /**
     * Returns the raw handle, or null when none is open, and logs the handle at debug level on
     * each call.
     */
    fun getDatabase(): SQLiteDatabase? {
        Logger2.debug("SqliteInterface", "Handle : $database")
        return database
    }

    /**
     * SQLite에 데이타세트를 가지고 insert 한다.
     *
     * @param table
     * @param data
     * @return 성공/실패
     */
    fun insertData(table: String?, data: JSONArray): Boolean {
        // Each JSONObject in data becomes one inserted row, with its keys used as column names.
        // SQLiteDatabase.insert signals a failed row by returning -1 instead of throwing, so such
        // a row is skipped and true is still returned. False means a JSON read, a null handle or a
        // null table threw. Rows inserted before a failure stay unless an open transaction is
        // rolled back.
        var dataCount = 0
        try {
            dataCount = data.length()

            for (i in 0 until dataCount) {
                val cv = ContentValues()
                val jObj = data.getJSONObject(i)

                val arrKey = jObj.keys()
                while (arrKey.hasNext()) {
                    val key = arrKey.next()

                    // Values other than String, a number, Boolean or JSONObject.NULL are left out
                    // of the row, so that column takes its default. This covers nested objects.
                    if (jObj.get(key) is String) {
                        cv.put(key, jObj.getString(key))
                    } else if (jObj.get(key) is Int) {
                        // JSON text parses numbers into Integer, Long or Double, which match these
                        // three checks.
                        cv.put(key, jObj.getInt(key))
                    } else if (jObj.get(key) is Long) {
                        cv.put(key, jObj.getLong(key))
                    } else if (jObj.get(key) is Double) {
                        cv.put(key, jObj.getDouble(key))
                    } else if (jObj.isNull(key)) {
                        cv.putNull(key)
                    } else if (jObj.get(key) is Boolean) {
                        // SQLite stores a Boolean as the integer 1 or 0.
                        cv.put(key, jObj.getBoolean(key))
                    }
                }
                database!!.insert(table!!, null, cv)
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

    }

    /**
     * Database 초기화 <br></br>
     * 
     *
     * @param name
     * DB명
     * @return DB정상초기화여부
     */
    fun openDatabase(name: String): Boolean {
        // The method refuses to switch databases while transactionActive is set, and the open
        // database stays as it is.
        if (transactionActive) {
            return false
        }
        // An open handle is closed before the new one replaces it, so this class holds at most one
        // open file.
        if (null != database) {
            database!!.close()
            Logger2.info("SqliteInterface", "already open!!  - close and reopen")
        }
        dbName = name
        // A name containing "sdcard" is used as a full path as given; any other name is appended
        // to basePath. Example: "orders.db" opens basePath + "orders.db".
        if (name.contains("sdcard")) {
            // CREATE_IF_NECESSARY creates a missing file instead of failing. If the open still
            // fails, SQLiteException propagates out of this method instead of it returning false.
            database = SQLiteDatabase.openDatabase(dbName, null,
                SQLiteDatabase.CREATE_IF_NECESSARY)
            Logger2.info("SqliteInterface", "openDatabase ($dbName) : $database")
        } else {
            database = SQLiteDatabase.openDatabase(
                basePath + dbName, null,
                SQLiteDatabase.CREATE_IF_NECESSARY)
            Logger2.info("SqliteInterface", "openDatabase (" + basePath
                    + dbName + ") : " + database)
        }

        return database != null
    }

    /**
     * Transaction이 시작된 후에 rollback할 때 Transaction Begin 이전 상태로 돌린다<br></br>
     * 
     */
    fun rollback(): Boolean {
        Logger2.info("SqliteInterface", "rollback Enter")
        if (null == database) {
            Logger2.info("SqliteInterface", "rollback sqliteDb == null")
            return false
        }
        try {
            // With no transaction open on the handle, endTransaction throws and the method returns
            // false without reopening; the flag has already been cleared by then. If
            // markTransactionSuccessful ran earlier, ending the transaction commits rather than
            // discards.
            if (!transactionActive) {
                Logger2.info("SqliteInterface",
                    "rollback  btransaction == false")
            }
            transactionActive = false
            // Ending without setTransactionSuccessful discards the changes. The handle is then
            // closed and replaced with a fresh one on the same file, as openDatabase named it.
            database!!.endTransaction()
            database!!.close()
            database = SQLiteDatabase.openDatabase(
                if (dbName.contains("sdcard")) dbName else basePath + dbName, null,
                SQLiteDatabase.CREATE_IF_NECESSARY)
            Logger2.info("SqliteInterface", "rollback")
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

        return true

    }

    /**
     * Transaction이 시작된 후에 성공으로 마킹한다<br></br>
     * 
     */
    fun markTransactionSuccessful(): Boolean {
        if (null == database) {
            Logger2.info("SqliteInterface", "endTransaction sqliteDb==null")
            return false
        }
        try {
            // This only marks the transaction; nothing is committed until endTransaction or
            // commitTransaction ends it. Without a transaction begun here, it returns false and
            // leaves the handle alone.
            if (!transactionActive) {
                Logger2.info("SqliteInterface", "btransaction is null!!")
                return false
            }

            database!!.setTransactionSuccessful()
            Logger2.info("SqliteInterface", "setTransactionSuccessful!!")
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

        return true
    }

    /**
     * Applies each JSONObject in data as an UPDATE of the rows matched by whereClause and
     * whereArgs. Data values follow the same type rules as insertData, and whereArgs the same
     * rules as delete. Every object targets the same rows, so for a key found in several objects
     * the last one wins: data [{"qty":1},{"qty":2}] leaves qty at 2. The updated-row count is
     * discarded.
     */
    fun updateData(table: String?, whereClause: String?,
                   whereArgs: JSONArray, data: JSONArray): Boolean {
        try {
            val arrWhereArgs = arrayOfNulls<String>(whereArgs
                .length())
            for (i in 0 until whereArgs.length()) {
                if (whereArgs.get(i) is String) {
                    arrWhereArgs[i] = whereArgs.getString(i)
                } else if (whereArgs.get(i) is Int) {
                    arrWhereArgs[i] = whereArgs.getInt(i)
                        .toString()
                } else if (whereArgs.get(i) is Boolean) {
                    arrWhereArgs[i] = java.lang.Boolean
                        .toString(whereArgs
                            .getBoolean(i))
                }
            }

            val dataCount = data.length()

            for (i in 0 until dataCount) {
                val cv = ContentValues()
                val jObj = data.getJSONObject(i)

                val arrKey = jObj.keys()
                while (arrKey.hasNext()) {
                    val key = arrKey.next()

                    if (jObj.get(key) is String) {
                        cv.put(key, jObj.getString(key))
                    } else if (jObj.get(key) is Int) {
                        cv.put(key, jObj.getInt(key))
                    } else if (jObj.get(key) is Long) {
                        cv.put(key, jObj.getLong(key))
                    } else if (jObj.get(key) is Double) {
                        cv.put(key, jObj.getDouble(key))
                    } else if (jObj.isNull(key)) {
                        cv.putNull(key)
                    } else if (jObj.get(key) is Boolean) {
                        cv.put(key, jObj.getBoolean(key))
                    }
                }
                database!!.update(table!!, cv, whereClause,
                    arrWhereArgs)
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

    }

    /**
     * 바인딩 인자를 적용해 SQL INSERT, UPDATE, DELETE 수행
     *
     * @param strQuery
     * @param strBindArray
     * @return
     */
    fun executeUpdateDelete(strQuery: String?, strBindArray: JSONArray?): String {
        // Binds strBindArray the same way as executeBindSql but runs executeUpdateDelete, which
        // returns the number of rows changed, so affected_number here is a real count. A null
        // strBindArray means no parameters. There is no separate null-handle check: a missing
        // handle throws at compileStatement and is reported through the catch as result false.
        val jResult = JSONObject()

        val columnCount = strBindArray?.length() ?: 0

        var pStmt: SQLiteStatement? = null
        try {
            pStmt = database!!.compileStatement(strQuery)
            for (i in 0 until columnCount) {
                if (strBindArray!!.get(i) is String) {
                    pStmt!!.bindString(i + 1, strBindArray.getString(i))
                } else if (strBindArray.isNull(i)) {
                    pStmt!!.bindNull(i+1)
                } else if (strBindArray.get(i) is Double) {
                    pStmt!!.bindDouble(i + 1, strBindArray.getDouble(i))
                } else {
                    pStmt!!.bindLong(i + 1, strBindArray.getLong(i))
                }
            }
            val affectedRowCnt = pStmt!!.executeUpdateDelete()
            jResult.put("affected_number", affectedRowCnt)
            jResult.put("result", true)
            jResult.put("exception_msg", "")
        } catch (e1: Exception) {
            e1.printStackTrace()

            try {
                jResult.put("result", false)
                jResult.put("exception_msg", e1.message)
                // On failure, affected_number is an empty string rather than a number, so readers
                // of the JSON cannot assume a numeric type.
                jResult.put("affected_number", "");
            } catch (e2: JSONException) {
                e2.printStackTrace()
            }
        } finally {
            pStmt?.close()
        }

        return jResult.toString()
    }
}
