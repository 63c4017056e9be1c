// Stand-in for SQLCipher's net.sqlcipher.Cursor (its Java classes need an Android-only native
// library): the cursors of the net.sqlcipher.database stand-in, plain android.database cursors.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
