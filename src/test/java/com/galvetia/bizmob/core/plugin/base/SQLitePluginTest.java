/*
 * Exercises the SQLite commands a page sends, each through FilePluginTest.call on a host started
 * by open. open also opens a named database file under the data() folder and creates table t(id
 * INTEGER, name TEXT). The sql helper builds the command JSON, ok reads its result flag, and rows
 * turns a select answer into a single-quoted string for comparison. Every test must call open
 * first, because sql uses the host field that open sets, and the After method sends CLOSE_DATABASE
 * on that host after each test.
 */
package com.galvetia.bizmob.core.plugin.base;

import static com.galvetia.bizmob.core.plugin.base.FilePluginTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.skshieldus.skcs.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J12: the SQLite calls of a page, on a database in the folder Init sets. */
@RunWith(RobolectricTestRunner.class)
public class SQLitePluginTest {
    /**
     * Set by open; sql and close both send their commands through it.
     */
    private AppHost host;

    /**
     * The second argument is the command id plus System.nanoTime(), so repeated commands with the
     * same id each get a distinct name. The param text is spliced in as is and must be valid JSON
     * members written with single quotes.
     */
    private JSONObject sql(String id, String param) {
        return FilePluginTest.call(host, id + System.nanoTime(), "{'id':'" + id + "','param':{" + param + "}}");
    }

    private boolean ok(String id, String param) throws Exception {
        return sql(id, param).getBoolean("result");
    }

    /**
     * Returns only the rows array of result_set, with double quotes turned into single so expected
     * values can be written inside Java strings. Column values come back as strings, for example
     * 'id':'1'.
     */
    private String rows(String query) throws Exception {
        return sql("EXECUTE_SELECT", query).getJSONObject("result_set").getJSONArray("rows").toString().replace('"', '\'');
    }

    /**
     * Each test gets a new host and its own database file. The file must exist under data() once
     * OPEN_DATABASE answers true, and table t is created before any row command.
     */
    private void open(String name) throws Exception {
        host = AppHost.start();
        assertTrue(ok("OPEN_DATABASE", "'db_name':'" + name + "'"));
        assertTrue(new File(data() + name).exists());
        assertTrue(ok("EXECUTE_SQL", "'query':'CREATE TABLE t(id INTEGER, name TEXT)'"));
    }

    @After
    public void close() {
        sql("CLOSE_DATABASE", "");
    }

    @Test
    public void twoRowsInsertedThenSelectedUpdatedAndDeleted() throws Exception {
        open("rows.db");
        // Each inner array of bind_array is one execution of the statement, so two rows give
        // affected_number 2.
        assertEquals(2, sql("EXECUTE_BATCH_SQL", "'query':'INSERT INTO t VALUES(?, ?)','bind_array':[[1,'one'],[2,'two']]").getInt("affected_number"));
        assertTrue(ok("INSERT", "'table':'t','args':[{'id':3,'name':'three'},{'id':4,'name':'four'}]"));
        // Rows 1 and 2 come from the batch and rows 3 and 4 from INSERT, so id > 2 selects only
        // three and four, in insert order.
        assertEquals("[{'name':'three'},{'name':'four'}]", rows("'query':'SELECT name FROM t WHERE id > ?','bind_array':[2]"));

        assertTrue(ok("UPDATE", "'table':'t','where':'id = ?','bind_array':[1],'args':[{'name':'uno'}]"));
        // A string bind of '2' still matches ids 3 and 4, so rows 1 and 2 remain. The DELETE that
        // follows then removes row 2 with affected_number 1, leaving the single renamed row 1.
        assertTrue(ok("DELETE", "'table':'t','where':'id > ?','bind_array':['2']"));
        assertEquals(1, sql("EXECUTE_SQL", "'query':'DELETE FROM t WHERE id = ?','bind_array':[2]").getInt("affected_number"));
        assertEquals("[{'id':'1','name':'uno'}]", rows("'query':'SELECT * FROM t'"));
    }

    @Test
    public void aRolledBackTransactionLeavesNoRowAndACommittedOneKeepsIt() throws Exception {
        open("tx.db");
        // The first transaction is rolled back, so its row must not be seen. The second is ended
        // after SET_TRANSACTION_SUCCESSFUL, and the third uses COMMIT_TRANSACTION; rows 2 and 3
        // must both remain.
        assertTrue(ok("BEGIN_TRANSACTION", ""));
        sql("EXECUTE_SQL", "'query':'INSERT INTO t VALUES(?, ?)','bind_array':[1,'gone']");
        assertTrue(ok("ROLLBACK_TRANSACTION", ""));
        assertEquals("[]", rows("'query':'SELECT * FROM t'"));

        sql("BEGIN_TRANSACTION", "");
        sql("EXECUTE_SQL", "'query':'INSERT INTO t VALUES(?, ?)','bind_array':[2,'kept']");
        assertTrue(ok("SET_TRANSACTION_SUCCESSFUL", ""));
        assertTrue(ok("END_TRANSACTION", ""));
        // That transaction has ended: a new one begins and commits.
        assertTrue(ok("BEGIN_TRANSACTION", ""));
        sql("EXECUTE_SQL", "'query':'INSERT INTO t VALUES(?, ?)','bind_array':[3,'also']");
        assertTrue(ok("COMMIT_TRANSACTION", ""));
        assertEquals("[{'id':'2'},{'id':'3'}]", rows("'query':'SELECT id FROM t ORDER BY id'"));
    }

    @Test
    public void longDecimalAndNullValuesAreStoredWhole() throws Exception {
        open("values.db");
        // 1700000000000 is above the int maximum of 2147483647, so it must be bound as a long. 2.5
        // must keep its fraction, and null must reach the column as SQL NULL, reported by the
        // query as n '1'.
        assertTrue(ok("EXECUTE_BATCH_SQL", "'query':'INSERT INTO t VALUES(?, ?)','bind_array':[[1700000000000,null],[2.5,'b']]"));
        assertTrue(ok("INSERT", "'table':'t','args':[{'id':1700000000001,'name':null},{'id':3.5,'name':'c'}]"));
        assertEquals("[{'id':'1700000000000','n':'1'},{'id':'2.5','n':'0'},{'id':'1700000000001','n':'1'},{'id':'3.5','n':'0'}]",
                rows("'query':'SELECT id, name IS NULL AS n FROM t'"));
    }

    @Test
    public void transactionCallsOutOfTurnAnswerAndLeaveTheDatabaseUsable() throws Exception {
        open("turns.db");
        // Neither commit nor end has a transaction to act on yet, so both answer false. A plain
        // statement must still succeed afterwards.
        assertFalse(ok("COMMIT_TRANSACTION", ""));
        assertFalse(ok("END_TRANSACTION", ""));
        assertTrue(ok("EXECUTE_SQL", "'query':'REPLACE INTO t VALUES(?, ?)','bind_array':[1,'one']"));
        assertTrue(ok("BEGIN_TRANSACTION", ""));
        sql("EXECUTE_SQL", "'query':'INSERT INTO t VALUES(?, ?)','bind_array':[2,'kept']");
        assertFalse(ok("OPEN_DATABASE", "'db_name':'other.db'"));   // refused while the transaction is open
        assertTrue(ok("COMMIT_TRANSACTION", ""));
        assertTrue(ok("BEGIN_TRANSACTION", ""));
        sql("EXECUTE_SQL", "'query':'INSERT INTO t VALUES(?, ?)','bind_array':[3,'dropped']");
        assertTrue(ok("CLOSE_DATABASE", ""));                       // rolls the open transaction back
        assertTrue(ok("OPEN_DATABASE", "'db_name':'turns.db'"));
        // Row 1 was written outside any transaction and row 2 was committed. Row 3 was in the
        // transaction that CLOSE_DATABASE dropped, so it is absent after reopening.
        assertEquals("[{'id':'1'},{'id':'2'}]", rows("'query':'SELECT id FROM t ORDER BY id'"));

        new File(data() + "sdcard").mkdirs();                        // a full path stays the file after a rollback
        // db_name here is an absolute path, not a name under the data folder. The rollback below
        // must leave table f in that same file, and empty.
        assertTrue(ok("OPEN_DATABASE", "'db_name':'" + data() + "sdcard/full.db'"));
        assertTrue(ok("EXECUTE_SQL", "'query':'CREATE TABLE f(id INTEGER)'"));
        assertTrue(ok("BEGIN_TRANSACTION", ""));
        assertTrue(ok("ROLLBACK_TRANSACTION", ""));
        assertEquals("[]", rows("'query':'SELECT * FROM f'"));
    }

    @Test
    public void aBadQueryAnswersFalseWithTheDatabaseError() throws Exception {
        open("bad.db");
        JSONObject answer = sql("EXECUTE_SELECT", "'query':'SELECT * FROM missing'");
        assertFalse(answer.getBoolean("result"));
        // The answer carries SQLite's own error text in exception_msg, next to result false.
        assertTrue(answer.getString("exception_msg").contains("no such table: missing"));
        assertFalse(ok("EXECUTE_BATCH_SQL", "'query':'INSERT INTO missing VALUES(?)','bind_array':[[1]]"));
        // A database in a folder that does not exist cannot be opened: the page still hears so.
        assertFalse(ok("OPEN_DATABASE", "'db_name':'nofolder/x.db'"));
    }
}
