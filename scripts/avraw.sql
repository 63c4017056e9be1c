-- The signature database that ships as src/main/assets/avraw (RalsaVo antivirus SDK), in its
-- plainest working form: a plain SQLite file with the tables that DefaultAvSignatureDBHelper reads.
-- SDKManager installs it as the database "mallist" on first use (the raw updater writes it as is).
-- It holds the industry's harmless EICAR test signature only. Rebuild after editing:
--   rm -f src/main/assets/avraw && sqlite3 src/main/assets/avraw < scripts/avraw.sql
-- and keep src/main/assets/av_ver (the signature file version the cloud update compares) equal to
-- db_metainfo's 'version'.
PRAGMA user_version = 3;

-- key/value: 'version' is the signature version, 'db_version' the format version (at most 3).
CREATE TABLE db_metainfo (key TEXT, value TEXT);
INSERT INTO db_metainfo VALUES ('version', '1.0');
INSERT INTO db_metainfo VALUES ('db_version', '3');

-- one row per known file; the digests are binary (MD5 of the whole file, SHA-1 of classes.dex,
-- SHA-1 of the signing certificate); type is an AvScanType id (0x08 = VIRUS).
CREATE TABLE malware_info (pkgName TEXT, appName TEXT, version TEXT, virusName TEXT, type INTEGER,
                           sig_sha1 BLOB, md5 BLOB, dexSha1 BLOB);
INSERT INTO malware_info VALUES ('eicar.test.file', 'EICAR Test File', '1', 'EICAR-Test-File', 8,
                                 NULL, X'44d88612fea8a8f36de82e1278abb02f', NULL);

-- a signature matches a dex when all patternNum of its patterns occur in the dex string data;
-- virusName is reported up to its first '_'.
CREATE TABLE pattern_info (patternID INTEGER, patternName TEXT, patternNum INTEGER, virusName TEXT,
                           type INTEGER);
INSERT INTO pattern_info VALUES (1, 'EICAR-STANDARD-ANTIVIRUS-TEST-FILE', 1, 'EICAR-Test-File_1', 8);

-- trusted package/certificate pairs (none shipped).
CREATE TABLE white_info (pkgName TEXT, sig_sha1 BLOB);
