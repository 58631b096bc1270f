/*
 * Runs Read_filesql.checkdirectory against files in the working directory and the database named
 * by the db.url system property, then reads the ALL_ACCOUNTS table back. Each run should empty the
 * table, load every CSV whose name contains ALL_ACCOUNTS in any case, skip its header line, and
 * delete the file. Other CSVs are left alone. The row and rows helpers share the table's fixed
 * 31-column shape.
 */
package read;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class Read_filesqlTest {

    @Test
    void loadsEachAllAccountsFileIntoTheEmptiedTableAndDeletesIt() throws Exception {
        // Removed up front so a file left by an earlier failed run is not loaded in the first
        // pass.
        Path malformed = Path.of("bad_ALL_ACCOUNTS.csv");
        Files.deleteIfExists(malformed);
        Path csv = Files.writeString(Path.of("Daily_ALL_ACCOUNTS.csv"),
                "ID,NAME,BRANCH\n1,O'Brien,Main\n2,Smith\n");
        Path other = Files.writeString(Path.of("other.csv"), "9,Other\n");

        new Read_filesql().checkdirectory();

        // The apostrophe in O'Brien comes back as a space, and missing trailing fields come back
        // as single spaces.
        assertEquals(List.of(row("1", "O Brien", "Main"), row("2", "Smith")), rows());
        assertFalse(Files.exists(csv));
        assertTrue(Files.exists(other));

        Files.writeString(Path.of("all_accounts_2.csv"), "ID,NAME\n3,Jones\n");
        new Read_filesql().checkdirectory();

        // Only Jones remains, so the table is emptied before each file is loaded.
        assertEquals(List.of(row("3", "Jones")), rows());

        // The last line holds 32 values, one more than the table's 31 columns.
        Files.writeString(malformed,
                "ID,NAME\n4,Brown\n" + "x,".repeat(32) + "\n");
        new Read_filesql().checkdirectory();

        assertTrue(Files.exists(malformed));
        assertFalse(rows().contains(row("4", "Brown")));
        // A count of 1 is this query's own session, so checkdirectory left no connection open.
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"));
                ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    /**
     * For example, row("3", "Jones") gives the 2 values plus 29 single-space fields.
     */
    private static List<String> row(String... fields) {
        List<String> row = new ArrayList<>(Arrays.asList(fields));
        while (row.size() < 31) {
            row.add(" ");
        }
        return row;
    }

    private static List<List<String>> rows() throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"));
                PreparedStatement st = conn.prepareStatement(
                        "SELECT * FROM [KrepReporting].[dbo].[ALL_ACCOUNTS] ORDER BY C1")) {
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int x = 1; x <= 31; x++) {
                    row.add(rs.getString(x));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
