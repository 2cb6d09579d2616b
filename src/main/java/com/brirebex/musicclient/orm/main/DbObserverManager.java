/*
 * Keeps one process-wide set of observer lists, one list for each record type code, and passes
 * save and delete events on to them. Callers get the single instance from getInstance and register
 * an observer under a type code. Code that reports a change calls the matching on* method with the
 * same code. That method calls the same callback on each observer listed under the code, in the
 * order they were registered.
 */
package com.brirebex.musicclient.orm.main;

import java.util.ArrayList;
import java.util.List;

public class DbObserverManager {
	/**
	 * Created the first time getInstance runs and never reset, so every caller shares the same
	 * lists.
	 */
	private static DbObserverManager mManager = null;
	
	//Db type
	public static final int TYPE_HISTORY = 0;
	public static final int TYPE_AUTO_HISTORY = 1;
	public static final int TYPE_DOWNLOAD = 2;
	public static final int TYPE_SONGLIST = 3;
	public static final int TYPE_SONGLIST_SONG = 4;
	
	/**
	 * Each list holds the observers for one of the type codes above; the contains checks in
	 * regeditObserver keep any observer at most once per list.
	 */
	public List<DBObserver> mDBHistoryObservers = new ArrayList<DBObserver>();
	public List<DBObserver> mDBAutoHistoryObservers = new ArrayList<DBObserver>();
	public List<DBObserver> mDBDownloadObservers = new ArrayList<DBObserver>();
	public List<DBObserver> mDBSonglistObservers = new ArrayList<DBObserver>();
	public List<DBObserver> mDBSonglistSongObservers = new ArrayList<DBObserver>();
	
	private DbObserverManager() {
	}
	
	/**
	 * Synchronized so that two threads calling it first at the same time cannot each build an
	 * instance; later calls return the stored one.
	 */
	synchronized public static DbObserverManager getInstance() {
		if (mManager == null) {
			mManager = new DbObserverManager();
		}
		return mManager;
	}
	
	/**
	 * Adds the observer only if no equal one is already listed, so registering twice still gives
	 * one callback per event. A type code outside 0 to 4 matches no case and is silently ignored.
	 */
	public void regeditObserver(int type, DBObserver dbObserver) {
		switch (type) {
		case TYPE_HISTORY:
			if (!mDBHistoryObservers.contains(dbObserver)) {
				mDBHistoryObservers.add(dbObserver);
			}
			break;
		case TYPE_AUTO_HISTORY:
			if (!mDBAutoHistoryObservers.contains(dbObserver)) {
				mDBAutoHistoryObservers.add(dbObserver);
			}
			break;
		case TYPE_DOWNLOAD:
			if (!mDBDownloadObservers.contains(dbObserver)) {
				mDBDownloadObservers.add(dbObserver);
			}
			break;
		case TYPE_SONGLIST:
			if (!mDBSonglistObservers.contains(dbObserver)) {
				mDBSonglistObservers.add(dbObserver);
			}
			break;
		case TYPE_SONGLIST_SONG:
			if (!mDBSonglistSongObservers.contains(dbObserver)) {
				mDBSonglistSongObservers.add(dbObserver);
			}
			break;
		}
	}
	/**
	 * Because of the contains check, removing an observer that was never added does nothing, and
	 * so does an unknown type code.
	 */
	public void unRegeditObserver(int type, DBObserver dbObserver) {
		switch (type) {
		case TYPE_HISTORY:
			if (mDBHistoryObservers.contains(dbObserver)) {
				mDBHistoryObservers.remove(dbObserver);
			}
			break;
		case TYPE_AUTO_HISTORY:
			if (mDBAutoHistoryObservers.contains(dbObserver)) {
				mDBAutoHistoryObservers.remove(dbObserver);
			}
			break;
		case TYPE_DOWNLOAD:
			if (mDBDownloadObservers.contains(dbObserver)) {
				mDBDownloadObservers.remove(dbObserver);
			}
			break;
		case TYPE_SONGLIST:
			if (mDBSonglistObservers.contains(dbObserver)) {
				mDBSonglistObservers.remove(dbObserver);
			}
			break;
		case TYPE_SONGLIST_SONG:
			if (mDBSonglistSongObservers.contains(dbObserver)) {
				mDBSonglistSongObservers.remove(dbObserver);
			}
			break;
		}
	}
	
	/**
	 * The raw types mean nothing here checks that the object fits what an observer registered
	 * under this type expects.
	 */
	public void onSave(int type, Object object) {
		switch (type) {
		case TYPE_HISTORY:
			// The for-each loop walks the live list, so an observer must not register or
			// unregister for this type from inside its own callback.
			for (DBObserver observer:mDBHistoryObservers) {
				observer.onSave(object);
			}
			break;
		case TYPE_AUTO_HISTORY:
			for (DBObserver observer:mDBAutoHistoryObservers) {
				observer.onSave(object);
			}
			break;
		case TYPE_DOWNLOAD:
			for (DBObserver observer:mDBDownloadObservers) {
				observer.onSave(object);
			}
			break;
		case TYPE_SONGLIST:
			for (DBObserver observer:mDBSonglistObservers) {
				observer.onSave(object);
			}
			break;
		case TYPE_SONGLIST_SONG:
			for (DBObserver observer:mDBSonglistSongObservers) {
				observer.onSave(object);
			}
			break;
		}
	
	}
	/**
	 * Every observer receives the same list instance, so any change one observer makes to it is
	 * seen by the observers after it.
	 */
	public void onSaveList(int type, List list) {
		switch (type) {
		case TYPE_HISTORY:
			for (DBObserver observer:mDBHistoryObservers) {
				observer.onSaveList(list);
			}
			break;
		case TYPE_AUTO_HISTORY:
			for (DBObserver observer:mDBAutoHistoryObservers) {
				observer.onSaveList(list);
			}
			break;
		case TYPE_DOWNLOAD:
			for (DBObserver observer:mDBDownloadObservers) {
				observer.onSaveList(list);
			}
			break;
		case TYPE_SONGLIST:
			for (DBObserver observer:mDBSonglistObservers) {
				observer.onSaveList(list);
			}
			break;
		case TYPE_SONGLIST_SONG:
			for (DBObserver observer:mDBSonglistSongObservers) {
				observer.onSaveList(list);
			}
			break;
		}
	}
	/**
	 * isRel is passed through exactly as given; this class never reads it.
	 */
	public void onDelete(int type, Object object, boolean isRel) {
		switch (type) {
		case TYPE_HISTORY:
			for (DBObserver observer:mDBHistoryObservers) {
				observer.onDelete(object, isRel);
			}
			break;
		case TYPE_AUTO_HISTORY:
			for (DBObserver observer:mDBAutoHistoryObservers) {
				observer.onDelete(object, isRel);
			}
			break;
		case TYPE_DOWNLOAD:
			for (DBObserver observer:mDBDownloadObservers) {
				observer.onDelete(object, isRel);
			}
			break;
		case TYPE_SONGLIST:
			for (DBObserver observer:mDBSonglistObservers) {
				observer.onDelete(object, isRel);
			}
			break;
		case TYPE_SONGLIST_SONG:
			for (DBObserver observer:mDBSonglistSongObservers) {
				observer.onDelete(object, isRel);
			}
			break;
		}
	}
	/**
	 * An empty list is still delivered to every observer under the type.
	 */
	public void onDeleteList(int type, List list, boolean isRel) {	
		switch (type) {
		case TYPE_HISTORY:
			for (DBObserver observer:mDBHistoryObservers) {
				observer.onDeleteList(list, isRel);
			}
			break;
		case TYPE_AUTO_HISTORY:
			for (DBObserver observer:mDBAutoHistoryObservers) {
				observer.onDeleteList(list, isRel);
			}
			break;
		case TYPE_DOWNLOAD:
			for (DBObserver observer:mDBDownloadObservers) {
				observer.onDeleteList(list, isRel);
			}
			break;
		case TYPE_SONGLIST:
			for (DBObserver observer:mDBSonglistObservers) {
				observer.onDeleteList(list, isRel);
			}
			break;
		case TYPE_SONGLIST_SONG:
			for (DBObserver observer:mDBSonglistSongObservers) {
				observer.onDeleteList(list, isRel);
			}
			break;
		}
	}
}
