package com.mivorio.dev476632.app478960;

import android.content.ContentProvider;

/**
 * Base content provider holding a per-thread transaction flag.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Each thread gets its own flag. A thread that never set it reads null, not false.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
