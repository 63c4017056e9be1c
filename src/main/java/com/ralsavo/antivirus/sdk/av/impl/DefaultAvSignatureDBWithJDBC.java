package com.ralsavo.antivirus.sdk.av.impl;

import android.database.sqlite.SQLiteException;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.antivirus.sdk.av.AvSignature;
import com.ralsavo.antivirus.sdk.av.AvSignatureDB;
import com.ralsavo.antivirus.sdk.cipher.HEX;
import com.ralsavo.antivirus.sdk.util.SDKConfig;
import com.ralsavo.antivirus.sdk.util.WuManber;
import com.ralsavo.utility.LCLog;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DefaultAvSignatureDBWithJDBC implements AvSignatureDB
{
    public static final String MALWARE_TABLE = "malware_info";
    public static final String WHITE_TABLE = "white_info";
    /**
     * JDBC column indexes are 1-based and must follow the column order of the malware table,
     * because createAvSignature reads rows fetched with select * by these positions.
     */
    protected static final int MALWARE_COLUMN_PKGNAME = 1;
    protected static final int MALWARE_COLUMN_APPNAME = 2;
    protected static final int MALWARE_COLUMN_VERSION = 3;
    protected static final int MALWARE_COLUMN_VIRUSNAME = 4;
    protected static final int MALWARE_COLUMN_TYPE = 5;
    protected static final int MALWARE_COLUMN_SIGSHA1 = 6;
    protected static final int MALWARE_COLUMN_MD5 = 7;
    protected static final int MALWARE_COLUMN_DEXSHA1 = 8;
    protected static final int WHITE_COLUMN_PKGNAME = 1;
    protected static final int WHITE_COLUMN_SIGSHA1 = 2;
    /**
     * Positions in db_metainfo; getVersion reads the value at METAINFO_COLUMN_VALUE from the row
     * whose key is version.
     */
    protected static final int METAINFO_COLUMN_KEY = 1;
    protected static final int METAINFO_COLUMN_VALUE = 2;
    /**
     * File names under db_location: load opens DB_FILE on the Linux configuration and
     * DB_FILE_PLAIN on the Windows one.
     */
    public static final String DB_FILE = "mallist";
    public static final String DB_FILE_PLAIN = "mallist_plain";
    /**
     * Row limit used by the three-argument string query.
     */
    private static final int DEFAULT_COUNT = 10000;
    public static final String METAINFO_TABLE = "db_metainfo";
    private static final int VER = 1;
    private String key;
    /**
     * Opened by load and closed by cleanup; every query uses it directly, so load must have
     * succeeded first.
     */
    private Connection connection;
    private String db_location;
    public static final String PATTERN_TABLE = "pattern_info";
    /**
     * Built once by load and kept across cleanup, which does not reset it.
     */
    private WuManber wuManber;
    /**
     * 1-based positions in the patternID, patternName query that load runs to fill the matcher.
     */
    protected static final int PATTERN_COLUMN_PATTERNID = 1;
    protected static final int PATTERN_COLUMN_PATTERNNAME = 2;
    protected static final int PATTERN_COLUMN_PATTERNNUM = 3;
    
    public DefaultAvSignatureDBWithJDBC() {
        super();
        this.key = null;
        this.connection = null;
        this.db_location = null;
    }
    
    @Override
    public void init(final Object... args) throws AvException {
        if (!(args[0] instanceof String)) {
            throw new AvException(AvErrorType.AV_SIGNATURE_DATABASE_INIT_FAILURE);
        }
        this.cleanup();
        this.db_location = (String)args[0];
        try {
            // Loading the driver class registers it with DriverManager so the jdbc:sqlite URL in
            // load can be resolved; a missing class is only printed, and the problem then surfaces
            // as a load failure when getConnection finds no driver.
            Class.forName("org.sqlite.JDBC");
        }
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void cleanup() throws AvException {
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        this.connection = null;
        this.db_location = null;
    }
    
    @Override
    public boolean load() throws AvException {
        File file = null;
        if (SDKConfig.configSet == SDKConfig.ConfigSet.ForLinux) {
            file = new File(String.valueOf(this.db_location) + File.separator + "mallist");
        }
        else if (SDKConfig.configSet == SDKConfig.ConfigSet.ForWindows) {
            file = new File(String.valueOf(this.db_location) + File.separator + "mallist_plain");
        }
        if (!file.exists()) {
            return false;
        }
        try {
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            if (SDKConfig.configSet == SDKConfig.ConfigSet.ForLinux) {
                this.connection.setAutoCommit(false);
                final Statement statement = this.connection.createStatement();
                statement.addBatch(String.format("pragma key='%s';", this.key));
                statement.addBatch("pragma cipher_use_hmac=off;");
                statement.addBatch(String.format(Locale.US, "pragma user_version=%d;", 1));
                statement.executeBatch();
                this.connection.commit();
                statement.close();
            }
        }
        catch (SQLException ex) {
            throw new AvException(AvErrorType.AV_SIGNATURE_LOAD_FAILURE, ex);
        }
        try {
            // Probing sqlite_master tells whether this file has a pattern table; the answer goes
            // into the process-wide flag that the byte query checks before searching.
            final PreparedStatement patternTableCheck = this.connection.prepareStatement(String.format("SELECT name FROM sqlite_master WHERE type = 'table' AND name= '%s'", "pattern_info"));
            final ResultSet patternTable = patternTableCheck.executeQuery();
            if (patternTable.next()) {
                SDKConfig.isSupportedPattern = true;
            }
            else {
                SDKConfig.isSupportedPattern = false;
            }
            patternTableCheck.clearParameters();
            patternTable.close();
            // The matcher is filled only when it is null, so a later load keeps the patterns read
            // the first time even if the file changed.
            if (SDKConfig.isSupportedPattern && this.wuManber == null) {
                this.wuManber = new WuManber();
                // group by patternID yields one row per ID, so each ID is added once; names are
                // added as platform-default bytes and the set is compiled before any search.
                final PreparedStatement patternQuery = this.connection.prepareStatement(String.format("select patternID, patternName from %s group by patternID", "pattern_info"));
                final ResultSet patterns = patternQuery.executeQuery();
                while (patterns.next()) {
                    final Integer patternID = patterns.getInt(PATTERN_COLUMN_PATTERNID);
                    final String patternName = patterns.getString(PATTERN_COLUMN_PATTERNNAME);
                    this.wuManber.addPattern(patternName.getBytes(), patternID);
                }
                this.wuManber.compliePattern();
                patternQuery.clearParameters();
                patterns.close();
            }
            // The white table probe works the same way and only sets SDKConfig.isSupportedWhite.
            final PreparedStatement whiteTableCheck = this.connection.prepareStatement(String.format("SELECT name FROM sqlite_master WHERE type = 'table' AND name= '%s'", "white_info"));
            final ResultSet whiteTable = whiteTableCheck.executeQuery();
            if (whiteTable.next()) {
                SDKConfig.isSupportedWhite = true;
            }
            else {
                SDKConfig.isSupportedWhite = false;
            }
            whiteTableCheck.clearParameters();
            whiteTable.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    @Override
    public boolean update(final InputStream inputStream) throws AvException {
        return false;
    }
    
    @Override
    public AvSignature[] query(final QueryType queryType, final String[] condition, final String table) throws AvException {
        return this.query(queryType, condition, DEFAULT_COUNT, table);
    }
    
    @Override
    public AvSignature[] query(final QueryType queryType, final String[] condition, final int limit, final String table) throws AvException {
        PreparedStatement statement = null;
        if (condition == null || condition.length == 0 || condition[0] == null || condition[0].equals("")) {
            return null;
        }
        AvSignature[] avSignatureArray = null;
        try {
            ResultSet resultSet = null;
            if (queryType == QueryType.APP) {
                // Example: condition Android with limit 1000 binds %%Android%%, where the doubled
                // % still acts as a wildcard, so any appName containing Android matches, one row
                // per appName and at most 1000 rows.
                statement = this.connection.prepareStatement("select * from " + table + " where appName like ? group by appName limit ?");
                statement.setString(1, "%%" + condition[0] + "%%");
                statement.setInt(2, limit);
                resultSet = statement.executeQuery();
            }
            else if (queryType == QueryType.DEXSHA1) {
                statement = this.connection.prepareStatement("select * from " + table + " where dexSha1 = ?");
                // Hashes arrive as hex text and are compared as raw bytes, e.g. a 40-character
                // SHA-1 hex string is bound as 20 bytes.
                statement.setBytes(1, HEX.hexStrToBin(condition[0]));
                resultSet = statement.executeQuery();
            }
            else if (queryType == QueryType.MD5) {
                statement = this.connection.prepareStatement("select * from " + table + " where md5 = ?");
                statement.setBytes(1, HEX.hexStrToBin(condition[0]));
                resultSet = statement.executeQuery();
            }
            else if (queryType == QueryType.PACKAGE_SIGSHA1 && condition.length == 2 && condition[1] != null && !condition[1].equals("")) {
                // The package name is bound as text and the signature SHA-1 as bytes; a row must
                // match both.
                statement = this.connection.prepareStatement("select * from " + table + " where pkgName = ? and sig_sha1 = ?");
                statement.setString(1, condition[0]);
                statement.setBytes(2, HEX.hexStrToBin(condition[1]));
                resultSet = statement.executeQuery();
            }
            if (resultSet != null) {
                avSignatureArray = this.createAvSignature(resultSet);
                resultSet.close();
            }
            if (statement != null) {
                statement.clearParameters();
                statement.close();
            }
        }
        catch (SQLiteException ex) {
            // android.database.sqlite.SQLiteException is unchecked and not a
            // java.sql.SQLException, so it needs its own catch; both become scan failures.
            throw new AvException(AvErrorType.AV_SCAN_FAILURE, ex);
        }
        catch (SQLException ex) {
            throw new AvException(AvErrorType.AV_SCAN_FAILURE, ex);
        }
        return avSignatureArray;
    }
    
    @Override
    public AvSignature[] query(final QueryType queryType, final byte[] condition, final String table) throws AvException {
        if (condition == null) {
            return null;
        }
        try {
            if (SDKConfig.isSupportedPattern && queryType == QueryType.DEXPATTERN) {
                // A null matcher is built by calling load, which also reopens the connection.
                if (this.wuManber == null) {
                    this.load();
                }
                final List<WuManber.ResultRecord> wuManberResults = this.wuManber.searchText(condition, WuManber.m_resultType.ALL_MATCH);
                final ArrayList<Integer> patternIDs = new ArrayList<Integer>();
                final Iterator<WuManber.ResultRecord> iterator = wuManberResults.iterator();
                while (iterator.hasNext()) {
                    patternIDs.add(iterator.next().getMatchingPatternID());
                }
                if (patternIDs.size() == 0) {
                    return null;
                }
                // Example: matched IDs 3, 7 and 9 produce where patternID in ( 3,7,9 ) group by
                // virusName, giving per virus how many matched rows it has next to its patternNum.
                String sql = String.format("select virusName, type, count(*), patternNum from %s where patternID in ( ", table);
                for (int i = 0; i < patternIDs.size() - 1; ++i) {
                    sql = String.valueOf(sql) + patternIDs.get(i) + ",";
                }
                final String fullSql = String.valueOf(sql) + patternIDs.get(patternIDs.size() - 1) + " )" + " group by virusName";
                DefaultAvSignature defaultAvSignature = null;
                final PreparedStatement statement = this.connection.prepareStatement(fullSql);
                final ResultSet resultSet = statement.executeQuery();
                if (resultSet != null) {
                    // vType ORs the type of every row read so far, including viruses not reported;
                    // e.g. types 1 then 4 yield 5 for a virus found on the second row.
                    int vType = 0;
                    while (resultSet.next()) {
                        // Only the part before the first underscore is kept, e.g. Foo_2 becomes
                        // Foo.
                        final String virusName = resultSet.getString(1).split("_")[0];
                        vType |= resultSet.getInt(2);
                        // a virus is reported once all of its patterns were matched
                        if (resultSet.getInt(3) == resultSet.getInt(4)) {
                            defaultAvSignature = new DefaultAvSignature(null, null, vType, null, virusName, null, null, null);
                            break;
                        }
                    }
                    statement.clearParameters();
                    resultSet.close();
                }
                statement.close();
                final AvSignature[] avSigs = new AvSignature[1];
                avSigs[0] = defaultAvSignature;
                return avSigs;
            }
            // Reached when the pattern table was absent at load or another query type was passed.
            LCLog.e("Not supported this, please check the version of database!");
            return null;
        }
        catch (SQLiteException ex) {
            throw new AvException(AvErrorType.AV_SCAN_FAILURE, ex);
        }
        catch (SQLException ex) {
            throw new AvException(AvErrorType.AV_SCAN_FAILURE, ex);
        }
    }
    
    /**
     * Reads each remaining row by fixed column position into a signature with app name, package,
     * type, version and virus name; the last three fields stay null. An empty result set gives an
     * empty array rather than null.
     */
    private AvSignature[] createAvSignature(final ResultSet resultSet) throws SQLException {
        if (resultSet == null) {
            return null;
        }
        final List<AvSignature> list = new ArrayList<AvSignature>();
        while (resultSet.next()) {
            list.add(new DefaultAvSignature(resultSet.getString(MALWARE_COLUMN_APPNAME), resultSet.getString(MALWARE_COLUMN_PKGNAME), resultSet.getInt(MALWARE_COLUMN_TYPE), resultSet.getString(MALWARE_COLUMN_VERSION), resultSet.getString(MALWARE_COLUMN_VIRUSNAME), null, null, null));
        }
        return list.toArray(new AvSignature[list.size()]);
    }
    
    @Override
    public String getVersion() throws AvException {
        String version = null;
        ResultSet resultSet = null;
        try {
            PreparedStatement statement = this.connection.prepareStatement("select name from sqlite_master where type = ? and name = ?");
            statement.setString(1, "table");
            statement.setString(2, "db_metainfo");
            resultSet = statement.executeQuery();
            statement.clearParameters();
            resultSet.close();
            statement = this.connection.prepareStatement("select * from db_metainfo where key = ?");
            statement.setString(1, "version");
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                version = resultSet.getString(METAINFO_COLUMN_VALUE);
            }
            statement.clearParameters();
            resultSet.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return version;
    }
    
    @Override
    public int getCounts() throws AvException {
        int counts = -1;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = this.connection.prepareStatement("select name from sqlite_master where type = ? and name = ?");
            statement.setString(1, "table");
            statement.setString(2, "malware_info");
            resultSet = statement.executeQuery();
            statement.clearParameters();
            resultSet.close();
            // a table name cannot be bound as a parameter
            statement = this.connection.prepareStatement("Select count(*) from malware_info");
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                counts = resultSet.getInt(1);
            }
            statement.clearParameters();
            resultSet.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return counts;
    }
}
