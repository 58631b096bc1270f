/*
 * Polls the working directory once a minute for files whose name contains ALL_ACCOUNTS and loads
 * each one into the ALL_ACCOUNTS SQL Server table. The thread started by main runs run, which
 * sleeps and then calls checkdirectory. checkdirectory sets the shared filename field and calls
 * process_csv_file, which opens the shared reader br and writes the table in one transaction.
 * checkdirectory then closes br and deletes the file only when loading returned true, so a file
 * that failed is tried again on the next scan.
 */
package read;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.net.ftp.FTPClient;

public class Read_filesql extends Thread {
    FTPClient ftpClient = new FTPClient();
    /**
     * Set by checkdirectory to the absolute path, then reshaped by process_csv_file after the file
     * is already open, so the reshaping never changes which file is read or deleted.
     */
    String filename;
    /**
     * Opened by process_csv_file and left open for checkdirectory to close.
     */
    BufferedReader br;

    public Read_filesql() {
    }

    public static void main(String[] args) {
        // run never returns, so the process keeps polling until it is stopped from outside.
        new Read_filesql().start();
    }

    private boolean process_csv_file(String file) {
        //Empties the ALL_ACCOUNTS table on the first line, then inserts every following line of the file as a record,
        //all in one transaction; returns false, after a rollback, if the file could not be loaded
        Connection conn = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line = "";

            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            // The JDBC URL comes from the db.url system property, with a built-in default when
            // that property is unset.
            conn = DriverManager.getConnection(System.getProperty("db.url", "jdbc:sqlserver://192.168.12.6\\sql2008;user=t24;password=<password>;database=krepanalyis"));
            // With auto-commit off, the truncate and all inserts take effect only at the commit
            // below.
            conn.setAutoCommit(false);

            System.out.println("Connection to db established");
            Statement st = conn.createStatement();

            int counter = 1;


            while (line != null) {
                line = br.readLine();
                if (line != null) {

                    // Apostrophes become spaces so that each value can be wrapped in single
                    // quotes, e.g. it's becomes it s.
                    line = line.replace("'", " ").trim();
                    // split drops trailing empty fields, so "a,b,," yields only two values, which
                    // the padding then fills.
                    String det[] = line.split(",");
                    Vector v = new Vector();
                    for (int x = 0; x < det.length; x++) {
                        v.add(det[x]);
                    }
                    //Pad short rows to the 31 columns of the table
                    if (v.size() < 31) {
                        // A row of 28 values grows to 31, and indices 28 to 30 hold a single space
                        // instead of null.
                        for (int x = v.size(); x < 31; x++) {
                            v.setSize(31);
                            v.setElementAt(" ", x);
                        }
                        System.out.println(v);
                    }
                    // For /data/ALL_ACCOUNTS.CSV, ".csv" does not match the upper-case extension,
                    // so this gives /data/all_accounts_csv; repeating it on later lines changes
                    // nothing more.
                    filename = filename.replace(".csv", "");
                    filename = filename.toLowerCase();
                    filename = filename.replace(".", "_");

                    filename = filename.replace("'", "");

                    // The first line is only used to trigger the truncate and is never inserted.
                    if (counter == 1) {
                        String sql = "TRUNCATE TABLE [KrepReporting].[dbo].[ALL_ACCOUNTS]";
                        System.out.println(sql);
                        st.executeUpdate(sql);
                    }

                    System.out.println("Processing..." + counter);
                    if (counter >= 2) {
                        String sql = "INSERT INTO [KrepReporting].[dbo].[ALL_ACCOUNTS] VALUES (";
                        System.err.println(v.size());
                        // Every value but the last gets a trailing comma, and the last one closes
                        // the list, e.g. ('a','b').
                        for (int x = 0; x < v.size() - 1; x++) {
                            sql = sql.concat("'" + v.elementAt(x) + "'" + ",");
                        }

                        sql = sql.concat("'" + v.elementAt(v.size() - 1) + "'" + ");");
                        sql = sql.replace(" null", " ");

                        System.out.println(sql);
                        st.executeUpdate(sql);
                    }
                    counter++;
                }
            }
            conn.commit();
            return true;

        } catch (ClassNotFoundException ex) {
            Logger.getLogger(Read_filesql.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Read_filesql.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Read_filesql.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(Read_filesql.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // The rollback runs on every path, so after a successful commit there is nothing left
            // for it to undo.
            if (conn != null) {
                try {
                    conn.rollback();
                    conn.close();
                } catch (SQLException ex) {
                    Logger.getLogger(Read_filesql.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return false;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The wait comes before each scan, so the first scan happens one minute after
                // start. An interrupt is logged and the loop carries on.
                sleep(60 * 1000);
                checkdirectory();
            } catch (InterruptedException ex) {
                Logger.getLogger(Read_filesql.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void connect_ftp() {
        try {
            String server = "192.168.12.96";
            String uname = "T24R10MB";
            String pass = "<password>";
            // A refused login shows a dialog, while an IOException from connecting is ignored and
            // leaves the client unconnected.
            ftpClient.connect(server);
            System.out.println("Connected to " + server);
            boolean login = ftpClient.login(uname, pass);
            if (!login) {
                JOptionPane.showMessageDialog(null, "Error connectiong to " + uname + "@" + server);
            }
        } catch (IOException ex) {
        }
    }

    void checkdirectory() {
        File folder = new File("./");
        System.out.println("Checking directory-------->" + folder.getAbsolutePath());
        File[] listOfFiles = folder.listFiles();

        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {
                System.out.println("File " + listOfFiles[i].getName());
                // The match ignores case, so all_accounts.csv is picked up as well.
                if (listOfFiles[i].getName().toUpperCase().contains("ALL_ACCOUNTS")) {
                    try {
                        File fl = new File(listOfFiles[i].getAbsolutePath());
                        this.filename = listOfFiles[i].getAbsolutePath();
                        boolean loaded = process_csv_file(filename);

                        if (br != null) {
                            br.close();
                        }
                        if (loaded) {
                            fl.delete();
                        }
                        System.err.println(filename);
                    } catch (IOException ex) {
                        Logger.getLogger(Read_filesql.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } else if (listOfFiles[i].isDirectory()) {
                System.out.println("Directory " + listOfFiles[i].getName());
            }
        }
    }
}
