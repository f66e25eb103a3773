/*
 * Runs SQLite requests from a web page through SqliteInterface and reports each outcome to the
 * plugin listener. handle takes the executor from SqliteInterface and hands runDbRequest to it, or
 * answers at once with result false when there is none. runDbRequest reads the param fields with
 * empty defaults and picks the SqliteInterface call by the request id. For the raw SQL ids it also
 * checks the query's leading keyword, then sends the resulting JSON object as a callback event.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.db.SqliteInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SQLitePlugin : BMCPlugin() {

    private fun runDbRequest(data: JSONObject?, plugin: SQLitePlugin) {
        try {
            var result = JSONObject()
            val action = data!!.getString("id")
            var callbackId = ""
            // Without param the reply is an empty JSON object sent with an empty callback id. An
            // unrecognised id likewise answers an empty object.
            if (data.has("param")) {
                val param = data.getJSONObject("param")
                var dbname = ""
                var sql = ""
                var table = ""
                var where = ""
                var bindArray = JSONArray()
                var args = JSONArray()
                if (param.has("db_name")) dbname = param.getString("db_name")
                if (param.has("query")) sql = param.getString("query")
                if (param.has("table")) table = param.getString("table")
                if (param.has("where")) where = param.getString("where")
                if (param.has("bind_array")) bindArray = param.getJSONArray("bind_array")
                if (param.has("args")) args = param.getJSONArray("args")
                if (param.has("callback")) callbackId = param.getString("callback")
                // Missing fields reach SqliteInterface as empty strings or arrays. The keyword
                // test is case-insensitive but needs the keyword at the very start: INSERT INTO t
                // VALUES (?) takes the batch insert path, while a query starting with a space goes
                // to executeBatchSimple.
                when (action) {
                    "EXECUTE_BATCH_SQL" ->
                        if (sql.lowercase().startsWith("insert")) {
                            result = JSONObject(SqliteInterface.getInstance()!!.executeBatchSql(sql, bindArray))
                        } else {
                            val resultMsg = SqliteInterface.getInstance()!!.executeBatchSimple(sql, bindArray)
                            result.put("result", true)
                            result.put("data", resultMsg)
                        }
                    "EXECUTE_SQL" -> when {
                        // For example, UPDATE t SET a=? lowercases to update and goes to
                        // executeUpdateDelete with bindArray. The returned string is parsed as a
                        // JSON object.
                        sql.lowercase().startsWith("insert") ->
                            result = JSONObject(SqliteInterface.getInstance()!!.executeBindSql(sql, bindArray))
                        sql.lowercase().startsWith("update") ->
                            result = JSONObject(SqliteInterface.getInstance()!!.executeUpdateDelete(sql, bindArray))
                        sql.lowercase().startsWith("delete") ->
                            result = JSONObject(SqliteInterface.getInstance()!!.executeUpdateDelete(sql, bindArray))
                        else -> {
                            // A non-empty bind_array selects the transactional bound call, while
                            // an empty or missing one runs the query as raw SQL.
                            val resultMsg = if (bindArray.length() > 0 && !bindArray.equals("")) {
                                SqliteInterface.getInstance()!!.executeSqlInTransaction(sql, bindArray)
                            } else {
                                SqliteInterface.getInstance()!!.executeRawSql(sql)
                            }

                            // The returned string must be JSON; otherwise the JSONException
                            // answers result false.
                            result = JSONObject(resultMsg)
                        }
                    }
                    "EXECUTE_SELECT" -> {
                        // Selects make the same choice: bound arguments go to
                        // executeSelectWithArgs and none go to executeSelect. The string returned
                        // must parse as a JSON object.
                        val resultMsg = if (bindArray.length() > 0 && !bindArray.equals("")) {
                            SqliteInterface.getInstance()!!.executeSelectWithArgs(sql, bindArray)
                        } else {
                            SqliteInterface.getInstance()!!.executeSelect(sql)
                        }

                        result = JSONObject(resultMsg)
                    }
                    "INSERT" -> result.put("result", SqliteInterface.getInstance()!!.insertData(table, args))
                    "UPDATE" -> result.put("result",
                            SqliteInterface.getInstance()!!.updateData(table, where, bindArray, args))
                    "DELETE" -> result.put("result", SqliteInterface.getInstance()!!.delete(table, where, bindArray))
                    "BEGIN_TRANSACTION" -> result.put("result", SqliteInterface.getInstance()!!.beginTransaction())
                    "SET_TRANSACTION_SUCCESSFUL" -> result.put("result",
                            SqliteInterface.getInstance()!!.markTransactionSuccessful())
                    "END_TRANSACTION" -> result.put("result", SqliteInterface.getInstance()!!.endTransaction())
                    "ROLLBACK_TRANSACTION" -> result.put("result", SqliteInterface.getInstance()!!.rollback())
                    "COMMIT_TRANSACTION" -> result.put("result", SqliteInterface.getInstance()!!.commitTransaction())
                    "OPEN_DATABASE" -> result.put("result", SqliteInterface.getInstance()!!.openDatabase(dbname))
                    "CLOSE_DATABASE" -> result.put("result", SqliteInterface.getInstance()!!.closeDatabase())
                }
            }

            // Any exception answers result false with its exception_msg.
            plugin.listener!!.onPluginEvent("callback", callbackId, result)
        } catch (e: Exception) {
            e.printStackTrace()
            // This error reply is addressed with the plugin's callback field rather than the
            // callbackId parsed above, and reports e.toString() as exception_msg.
            plugin.listener!!.onPluginEvent("callback", plugin.callback ?: "", JSONObject().put("result", false).put("exception_msg", e.toString()))
        }
    }

    override fun handle(data: JSONObject?) {
        // When an executor exists, the query runs through it, and handle returns without waiting
        // for the result.
        val queueExecutor = SqliteInterface.getInstance()!!.getExecutor()
        if (queueExecutor != null) {
            queueExecutor.execute { runDbRequest(data, this@SQLitePlugin) }
        } else {
            try {
                var callbackId = ""
                val errorResult = JSONObject()
                errorResult.put("result", false)
                errorResult.put("exception_msg", "Excutor is null")
                // The error reply still needs param. If param is missing, the JSONException is
                // only printed and no reply is sent.
                val param = data!!.getJSONObject("param")
                if (param.has("callback")) callbackId = param.getString("callback")

                listener!!.onPluginEvent("callback", callbackId, errorResult)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
