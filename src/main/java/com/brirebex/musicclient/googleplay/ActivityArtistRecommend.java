/*
 * Shows an artist's photo and a list of that artist's songs, for the track passed in the
 * "toartistrecommand" extra. onCreate runs initView, bindData and getData in that order: initView
 * finds the views and builds the progress dialog, bindData reads the track and the isFromRank
 * flag, and getData fetches the songs from one of two services chosen by that flag. Tapping a song
 * records an action and opens the single-song screen; tapping the header opens the artist info
 * screen.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.LocalSongListAdapter;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.FloatImageView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityArtistRecommend extends ActivityBase implements OnClickListener
{
    private FloatImageView iv_artist;
    private TextView tv_artist;
    private ListView listview;
    private LocalSongListAdapter adapter;

    /**
     * Set by getData's callback and read by the item click listener; the adapter is built from
     * this same array, so a row position indexes it directly.
     */
    private DoresoMusicTrack[] tracks;
    private DoresoMusicTrack track;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artistrecommand_ch);
        // Order matters: bindData writes into views found by initView, and getData needs the track
        // bindData reads and the dialog initView builds.
        initView();
        bindData();
        getData();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The dialog is closed with the screen. Clearing it makes late network callbacks skip
        // show and dismiss through the null checks below.
        dismissDialog();
        progress = null;
    }
    
    private void initView()
    {
        setTitle(R.string.artist_recommand_title);
        showBackBtn();
        iv_artist = (FloatImageView) findViewById(R.id.iv_artist);
        tv_artist = (TextView) findViewById(R.id.tv_artist);
        findViewById(R.id.linear).setOnClickListener(this);
        
        // Built once up front; getData's callbacks only show and dismiss it, and the back key may
        // cancel it.
        progress = new ProgressDialog(this);
        progress.setMessage(MRadarUtil.getString(getApplicationContext(),R.string.loading));
        progress.setCancelable(true);
    }

    private void bindData()
    {
        track = getIntent().getParcelableExtra("toartistrecommand");
        // Chooses both the songs service and the response parser in getData.
        isFromRank=getIntent().getBooleanExtra("isFromRank", false);
        String url="";
        if (track != null)
        {
            url = "http://music.musicapi.example/apptest/v2.php/image/get_artist?size=mid&artistname="+MRadarUtil.encode(track.getArtist());
            tv_artist.setText(track.getArtist());
        }
        AppMRadar.getInstance().getFinalBitmap().display(iv_artist, url,true);
        listview = (ListView) findViewById(R.id.listview);
        listview.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // tracks is non-null here because the list only gets an adapter after a successful
                // load.
                MRadarUtil.Action.saveAction(ActivityArtistRecommend.this, 10, tracks[position].getMd5());
                ActivitySingle.toActivitySingle(ActivityArtistRecommend.this, tracks[position], false, 6, 0L);
            }
        });
    }
    private ProgressDialog progress;
    private boolean isFromRank;

    private void getData()
    {   
        // Returns without a request when no track was passed, or when songs are already loaded, so
        // a second call does not refetch.
        if(track == null || tracks!=null)return;
        RequestParams params = new RequestParams();
        params.put("artist", MRadarUtil.encode(track.getArtist()));
        
        // The rank service answers with a plain JSON array read by parseJsonFromRank; the other
        // response is parsed by DoresoJSON.GetJSONString.
        String url=isFromRank?"http://music.musicapi.example/musicData/get_artist_radio_hot_songs.php":"http://music.musicapi.example/apptest/v2.php/music/artist_music";
        MRadarRestClient.get(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                super.onStart();
                // Shown at request start rather than in initView, so it is up only while a request
                // runs.
                showDialog();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // Decoded with the platform default charset.
                String result = new String(responseBody);
                if (isFromRank)
                {
                    tracks = parseJsonFromRank(result);
                } else
                {
                    tracks = DoresoJSON.GetJSONString(result);
                }
                // An empty result leaves the list without an adapter and shows a no-info message
                // instead.
                if (tracks.length > 0)
                {
                    adapter = new LocalSongListAdapter(getApplicationContext(),null,tracks);
                    listview.setAdapter(adapter);
                } else
                {
                    MRadarUtil.show(getApplicationContext(), R.string.noinfo);
                }
                dismissDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // A failure closes the dialog and shows a load-failure message; tracks stays null,
                // so a later getData call would request again.
                dismissDialog();
                MRadarUtil.show(getApplicationContext(), R.string.loadfail);
            }
        });
    }
    
    /**
     * Parses the rank service's JSON array into tracks; returns an empty array on error.
     */
    private DoresoMusicTrack[] parseJsonFromRank(String result)
    {
        DoresoMusicTrack[] tracks = null;
        try
        {
            JSONArray jsonArray = new JSONArray(result);
            tracks = new DoresoMusicTrack[jsonArray.length()];
            // Each element becomes one track; a non-object element still yields an empty track in
            // that slot, and missing fields become empty strings. Example:
            // [{"song":"A","artist":"B"}] gives one track named A by B with an empty md5.
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jo = jsonArray.optJSONObject(i);
                tracks[i] = new DoresoMusicTrack();
                if (jo != null)
                {
                    tracks[i].setName(jo.optString("song", ""));
                    tracks[i].setArtist(jo.optString("artist", ""));
                    tracks[i].setMd5(jo.optString("md5sum", ""));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            tracks = new DoresoMusicTrack[0];
        }
        return tracks;
    }
    
    private void showDialog()
    {
        if (progress != null)
        {
            progress.show();
        }
    }
    
    private void dismissDialog()
    {
        if (progress != null)
        {
            progress.dismiss();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.linear:
                // Without a track there is no artist to show.
                if (track == null) break;
                Intent intent = new Intent(getApplicationContext(), ActivityArtistinfo.class);
                intent.putExtra("toartistinfo", track.getArtist());
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
