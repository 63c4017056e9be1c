/*
 * Stand-in for libsqlcipher_android.so, SQLCipher's native library, which
 * DefaultAvSignatureDBHelper's static block loads before ralsavo. The net.sqlcipher stand-in in
 * stubs/java hands on to android.database.sqlite, so it holds nothing.
 */
