/*
 * Abstract ContentProvider base holding only a per-thread batch flag.
 */
package com.renlavik.radiopetrecere2016;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();

}
