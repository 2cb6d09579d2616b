package com.brirebex.musicclient.orm.main;

/**
 * A row that the account sync (package synchronization) mirrors to the server. uid is the account
 * the row belongs to ("" = made while logged out: it stays on this device and is never sent).
 * syn tells what the next push has to do with it: SYN_DONE nothing, SYN_ADD send it (new or
 * changed), SYN_DELETE send its deletion (the row is kept, hidden from every list, until the
 * server has it).
 */
public interface SyncRow {
	public static final String UID = "uid";
	public static final String SYN = "syn";

	public static final int SYN_DONE = 0;
	public static final int SYN_ADD = 1;
	public static final int SYN_DELETE = 2;

	public String getUid();

	public void setUid(String uid);

	public int getSyn();

	public void setSyn(int syn);
}
