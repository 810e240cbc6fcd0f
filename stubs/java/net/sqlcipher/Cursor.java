// Stand-in for SQLCipher's net.sqlcipher.Cursor (stand-in, no encryption): the cursor type its rawQuery returns.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
