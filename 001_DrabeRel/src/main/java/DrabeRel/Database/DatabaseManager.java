package DrabeRel.Database;

import DrabeRel.Filler.FillerSQLDatabase;
import DrabeRel.Main;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseManager 
{
    /**
     * Class name loaded by reflection in loadDriver; needs the sqlite-jdbc jar on the classpath.
     */
    private static final String DRIVER = "org.sqlite.JDBC";
    private static final String DB_REL_PATH = "data/db/AKDJDB.sqlite";
    
    /**
     * Shared lock object for database writes.
     */
    public static final Object DB_WRITE_LOCK = new Object();

    private boolean driverLoaded = false;

    public MediaDatabase mdb;
    public SingerDatabase sdb;
    public TriceraDatabase tdb;
    public QupDatabase qdb;
    public EQPresetDatabase eqdb;
    public FillerSQLDatabase fdb;

    /**
     * Static, so every DatabaseManager instance shares and replaces the same connection.
     */
    private static Connection conn = null;
    private Logger logger = Main.logNoticeToWebserver;

    ArrayList statements = new ArrayList();
    PreparedStatement psInsert = null;
    PreparedStatement psUpdate = null;
    Statement st = null;
    ResultSet rs = null;
    
    /**
     * Create a new manager class
     */
    public DatabaseManager()
    {
        initDatabaseManager();
    }
    
    /**
     * Loads the driver, opens the connection and verifies every database.
     * @return false if the driver could not be loaded or the connection could not be opened
     */
    public boolean initDatabaseManager()
    {
        //Driver load
        boolean b = loadDriver();
        
        if(!b)
        {
            return false;
        }
            
        // The result is kept but not checked; the database objects below are built and verified
        // even when opening failed, and they then receive a null connection.
        b = openDatabaseConnection();
             qdb = new QupDatabase(conn);
             mdb = new MediaDatabase(conn);
             sdb = new SingerDatabase(conn);
             tdb = new TriceraDatabase(conn);
            eqdb = new EQPresetDatabase(conn);
            fdb  = new FillerSQLDatabase(conn);

        //Database verification startup
         verifyQUPDatabase();
        verifyMediaDatabase();
       verifySingerDatabase();
    verifyTricerasoftDatabase();
           eqdb.verifyDatabase();
            fdb.verifyDatabase();

        return b;
    }
    
    /**
     * Loads the SQLite JDBC driver
     * @return true if the driver was loaded
     */
    private boolean loadDriver() 
    {
        try 
        {
            // Instantiating the driver registers it with DriverManager before getConnection is
            // called.
            Class.forName(DRIVER).getDeclaredConstructor().newInstance();
            System.out.println("Loaded SQLite JDBC driver");
            driverLoaded = true;
        } 
        catch (ClassNotFoundException cnfe) 
        {
        	System.err.println("SQLite driver not found - ensure sqlite-jdbc.jar is in lib/");
            driverLoaded = false;
        } 
        catch (Exception e) 
        {
            System.err.println("SQLite driver load error: " + e.getMessage());
        	driverLoaded = false;
        }
        return driverLoaded;
    }
    
    /**
     * Opens the SQLite database file and applies the connection settings
     * @return true if the connection was opened
     */
    private boolean openDatabaseConnection() 
    {
        try 
        {
            // SQLite creates the file automatically if it doesn't exist.
            // Resolved against the app root, not the working directory.
            File dbFile = Main.appFile(DB_REL_PATH);
            // Without this, SQLite cannot create the file on first start because its directory
            // does not exist.
            dbFile.getParentFile().mkdirs();  // ensure data/db/ exists
            String dbUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            conn = DriverManager.getConnection(dbUrl);

            // Optimise SQLite for concurrent read/write
            try (Statement st = conn.createStatement()) 
            {
                // WAL lets readers keep working while a write is in progress; the WAL file is
                // folded back into the database at shutdown by closeMediaDatabase.
                st.execute("PRAGMA journal_mode=WAL");
                // SQLite turns foreign key enforcement off on each new connection, so it has to be
                // switched on here.
                st.execute("PRAGMA foreign_keys=ON");
                st.execute("PRAGMA synchronous=NORMAL");  // good safety/performance tradeoff
                st.execute("PRAGMA busy_timeout=5000");   // wait 5s on lock rather than fail immediately
            }
            // Explicit auto-commit so every statement is committed immediately.
            conn.setAutoCommit(true);
            System.out.println("SQLite database opened: " + dbFile.getAbsolutePath());
            return true;
        } 
        catch (SQLException sqle) 
        {
            logger.log(Level.SEVERE, "Could not open SQLite database", sqle);
            printSQLException(sqle);
            return false;
        }
    }
    
    /**
     * Helper function: Return active database connection
     * @return the shared connection, or null if none was opened
     */
    public static Connection getConnection()
    {
        return conn;
    }
    
    /**
     * Helper function: Protocol string for SQLite
     * @return the JDBC URL prefix
     */
    public static String getProtocol()
    {
        return "jdbc:sqlite:";
    }
    
    /**
     * Helper function: Returns empty Properties (SQLite requires no credentials)
     * @return an empty Properties object
     */
    public static Properties getProperties()
    {
        return new Properties();
    }
    
    /**
     * Main verification check for QUPDatabase at startup
     */
    private boolean verifyQUPDatabase()
    {
        boolean b = true;
        System.out.println("Now verifying QUP-DB");
        b = qdb.verifyDatabase();
        
        if(b == true) 
        {
            System.out.println("QUPDatabase verified"); 
        }
        else
        {
           System.out.println("ERROR - QUPDatabase verification failed");
        }
        return b;
    }
    
    /**
     * Main verification check for MediaDatabase at startup
     */
    private boolean verifyMediaDatabase()
    {
        boolean b = true;
        System.out.println("Now verifying MediaDB");
        b = mdb.verifyDatabase();
        
        if(b == true) 
        {
            System.out.println("MediaDatabase verified"); 
        }
        else
        {
           System.out.println("ERROR - MediaDatabase verification failed");
        }
        return b;
    }
    
    /**
     * Main verification check for singerDB at startup
     */
    private boolean verifySingerDatabase()
    {
        boolean b = true;
        System.out.println("Now verifying SingerDB");
        b = sdb.verifyDatabase();
        
        if(b == true) 
        {
            System.out.println("SingerDatabase verified"); 
        }
        else
        {
           System.out.println("ERROR - SingerDatabase verification failed");
        }
        return b;
    }
    
    /**
     * Main verification check for tricerasoftDB at startup
     */
    private boolean verifyTricerasoftDatabase()
    {
        boolean b = true;
        System.out.println("Now verifying TricerasoftDB");
        b = tdb.verifyDatabase();
        
        if(b == true) 
        {
            System.out.println("TricerasoftDatabase verified"); 
        }
        else
        {
           System.out.println("ERROR - TricerasoftDatabase verification failed");
        }
        return b;
    }
    
    /**
     * Shutdown: checkpoints the WAL into the database file, then closes the connection.
     *
     * @return true only when both the checkpoint and the close succeeded
     */
    public boolean closeMediaDatabase()
    {
        // The checkpoint runs before the close because it needs the open connection; a failed
        // checkpoint still lets the close go ahead.
        boolean checkpointed = true;
        if (mdb != null)
        {
            checkpointed = mdb.walCheckpoint();
        }
        boolean closed = true;
        if (conn != null)
        {
            try
            {
                conn.close();
                System.out.println("SQLite database connection closed");
            }
            catch (SQLException e)
            {
                closed = false;
                System.out.println("Error closing database: " + e.getMessage());
            }
        }
        // Both steps always run; the result is false if either one failed.
        return checkpointed && closed;
    }

    /**
     * Helper function: Prints SQL exceptions to stderr
     * @param e the exception, followed through its chain
     */
    public static void printSQLException(SQLException e)
    {
        // Walks the whole chain, because batch errors can hang further exceptions off the first
        // one.
        for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException())
        {
            System.err.println("\n----- SQLException -----");
            System.err.println("  SQL State:  " + sqle.getSQLState());
            System.err.println("  Error Code: " + sqle.getErrorCode());
            System.err.println("  Message:    " + sqle.getMessage());
        }
    }
}
