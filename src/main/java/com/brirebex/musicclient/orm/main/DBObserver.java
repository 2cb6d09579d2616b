/*
 * Callback contract for hearing that one record, or a list of records, was saved or deleted.
 */
package com.brirebex.musicclient.orm.main;

import java.util.List;

public interface DBObserver<T> {
	public void onSave(T t);
	public void onSaveList(List<T> list);
	public void onDelete(T t, boolean isRel);
	public void onDeleteList(List<T> list, boolean isRel);
}
