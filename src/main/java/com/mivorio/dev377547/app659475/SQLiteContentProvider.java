/*
 * Abstract content provider base that keeps a transaction flag per thread.
 */
package com.mivorio.dev377547.app659475;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    /** The thread-local transaction flag. */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
