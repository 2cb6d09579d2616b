/*
 * Shows an artist's name, photo and a text description fetched by artist name. toActivity starts
 * it with the name in the "toartistinfo" extra; onCreate finds the views in initView, then
 * bindData reads that name, loads the photo and requests the description, and the response handler
 * manages a progress dialog that onDestroy drops.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import org.apache.http.Header;

public class ActivityArtistinfo extends ActivityBase implements OnClickListener
{
    private TextView tv_artist;
    private TextView tv_artistinfo;
    private ImageView iv_artist;
    /**
     * Puts the name under the same key bindData reads, so callers need not know the key.
     */
    public static void toActivity(Context packageContext,String artistname)
    {
        Intent intent = new Intent(packageContext,ActivityArtistinfo.class);
        intent.putExtra("toartistinfo", artistname);
        packageContext.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artistinfo);
        initView();
        // Runs after initView because it writes into the views found there.
        bindData();
    }
    
    private void bindData()
    {
        String artist = getIntent().getStringExtra("toartistinfo");
        tv_artist.setText(artist);
        String url="http://music.musicapi.example/apptest/v2.php/image/get_artist?size=mid&artistname="+MRadarUtil.encode(artist);
        AppMRadar.getInstance().getFinalBitmap().display(iv_artist, url,true);
        
        RequestParams params = new RequestParams();
        params.add("artist", MRadarUtil.encode(artist));
        MRadarRestClient.get("http://music.musicapi.example/apptest/v2.php/music/artist?md5=", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                super.onStart();
                // Created and shown together by ProgressDialog.show only when no dialog object
                // exists yet, so a later onStart does not show it again.
                if (progress == null)
                {
                    progress = ProgressDialog.show(ActivityArtistinfo.this, "", MRadarUtil.getString(getApplicationContext(),R.string.loading));
                    progress.setCancelable(true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // The whole response body, decoded with the platform default charset, becomes the
                // description; an empty body shows the no-info text instead.
                String result = new String(responseBody);
                if (!TextUtils.isEmpty(result))
                {
                    tv_artistinfo.setText(result);
                } else
                {
                    tv_artistinfo.setText(MRadarUtil.getString(getApplicationContext(), R.string.noinfo));
                }
                if (progress != null)
                {
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // Failure shows the same no-info text as an empty response.
                tv_artistinfo.setText(MRadarUtil.getString(getApplicationContext(), R.string.noinfo));
                if (progress != null)
                {
                    progress.dismiss();
                }
            }
        });
    }
    
    private void initView()
    {
        tv_artist = (TextView) findViewById(R.id.tv_artist);
        tv_artistinfo = (TextView) findViewById(R.id.tv_artistinfo);
        iv_artist = (ImageView) findViewById(R.id.iv_artist);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the field makes a callback that arrives after destruction skip the dismiss
        // through the null checks.
        progress = null;
    }
    /**
     * Used by the request callbacks and onDestroy; null until the first request starts.
     */
    private ProgressDialog progress;
}
