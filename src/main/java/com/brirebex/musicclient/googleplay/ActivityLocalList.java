package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brirebex.musicclient.adapter.AdapterCommonList;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;

import java.sql.SQLException;

/**
 * Lists the songs saved in the localdir table, building on ActivityCommonList's shared list,
 * adapter, helper and list view. Taps toggle a row's selection in delete mode and otherwise open
 * the song in ActivitySingle. The bottom buttons add the selected songs to a playlist or delete
 * them after a confirmation dialog. The scan button starts ActivityLocal for a result, and the
 * list is reloaded whenever that activity returns.
 */
public class ActivityLocalList extends ActivityCommonList implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to reload after a scan.
     */
    private static final int LOCAL_SCAN = 1;
    public static final String TAG = "ActivityLocalList";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locallist);
        // The layout must be set first, because initView looks up views by id.
        initView();

    }

    @Override
    public void initView() {
        super.initView();

        findViewById(R.id.btn_scan).setOnClickListener(this);

        // list_common is filled before the adapter wraps that same list.
        loadData();
        findViewById(R.id.btn_bottom_del).setOnClickListener(this);
        findViewById(R.id.btn_bottom_fav).setOnClickListener(this);

        adapter_common = new AdapterCommonList(this, list_common);
        listView.setAdapter(adapter_common);
        listView.setOnItemClickListener(onItemClickListener);

    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In delete mode a tap toggles selection. Otherwise it opens the song.
            if (adapter_common.isDel())
                adapter_common.setCheck(position);
            else
                ActivitySingle.toActivitySingle(ActivityLocalList.this, list_common.get(position), false, 11, 0);

        }
    };

    private void loadData() {
        list_common.clear();
        // All rows of localdir, ordered by its "first" column. That column sets the order in which
        // songs are listed.
        Cursor cursor_song = mHelper.getReadableDatabase().query("localdir", null, null, null, null,
                null, "first");


        try {
            while (cursor_song.moveToNext()) {
                // Each row's id is loaded again through the DAO, so there is one extra query per
                // row. A SQLException stops the loop, and the songs added so far stay in the list.
                OrmLocal song_info = mHelper.getDao_local().queryForId(
                        cursor_song.getInt(cursor_song.getColumnIndex("id")));
                list_common.add(MRadarUtil.getDoresoMusicTrack(song_info));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, even when loading stops on an exception.
            if (cursor_song != null)
                cursor_song.close();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_bottom_fav:
                if (adapter_common.isDel()) {
                    addToGedan();
                }
                break;
            case R.id.btn_bottom_del:
                // With a selection, the user is asked to confirm. With nothing selected, the
                // bottom bar is hidden.
                if (adapter_common.getDelArray().size()>0) {
                    MyDialog dialog = new MyDialog(mContext,
                            R.style.TransparentDialog);
                    dialog.setMsg(getString(R.string.delete_local_confirm_tip), false);
                    dialog.setCheckBox(getString(R.string.delete_local_file_tip));
                    dialog.setCancelText(MRadarUtil.getString(this, R.string.local_cancel));
                    dialog.setSureText(MRadarUtil.getString(this, R.string.local_sure));
                    dialog.setTextColor(0xFF2F99F2);
                    dialog.setListener(new MyDialog.TVOnClickListener() {
                        @Override
                        public void onSureListener() {
                            // The checkbox state in the dialog is passed to deleteLocalSong.
                            deleteLocalSong(dialog.isSelect());
                            dialog.dismiss();
                        }

                        @Override
                        public void onCancelListener() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    setBottomViewStatus(View.GONE);

                }
                break;
            case R.id.btn_scan:
                Intent i = new Intent(getApplicationContext(), ActivityLocal.class);
                // Started for a result only so that onActivityResult runs when the scan screen
                // closes.
                startActivityForResult(i, LOCAL_SCAN);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored, so the list is reloaded however ActivityLocal was closed.
        switch (requestCode) {
            case LOCAL_SCAN:
                loadData();
                adapter_common.notifyDataSetChanged();
                break;
        }
    }

}
