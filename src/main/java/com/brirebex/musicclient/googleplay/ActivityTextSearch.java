/*
 * Runs a typed song search screen with three lists: recent keywords, live suggestions and search
 * results. Each edit of the keyword field hides the results, shows the history and starts a
 * TipTask whose parsed suggestions fill the tip list. search() is reached from the search icon, a
 * history row or a suggestion. It stores the keyword as the newest of five history rows and
 * fetches tracks into the result list. Tapping a result reports it and opens ActivitySingle. The
 * adapters read the shared lists mHistory, list_autotip and mTracks, so every in-place change is
 * followed by notifyDataSetChanged.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.orm.texthistory.OrmTextHistory;
import com.brirebex.musicclient.orm.texthistory.TextHistoryHelper;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.PullUpRefreshListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTextSearch extends ActivityBase implements View.OnClickListener
{
	public static final String TAG = "ActivityTextSearch";

	private ListView mHistoryListView;
	private PullUpRefreshListView mResultListView;
	private ListView mTipListView;

	private HistoryAdapter mHistoryAdapter;
	private SearchResultAdapter mResultAdapter;
	private AutoTipAdapter mAutoTipAdapter;

	private EditText mEtKeywords;
	private ImageView mIvSearch;
	private RelativeLayout mRlClear;

	/**
	 * These three lists are only mutated in place and never reassigned, because each adapter keeps
	 * the reference it was built with.
	 */
	private List<OrmTextHistory> mHistory = new ArrayList<>();
	private List<String> list_autotip = new ArrayList<>();
	private List<DoresoMusicTrack> mTracks = new ArrayList<>();

	private ProgressDialog mProgressDialog;

	private TextHistoryHelper mTextHistoryHelper;
	private PreparedQuery<OrmTextHistory> mPreparedQueryTop5;

	public static void toActivity(Context context)
	{
		Intent intent = new Intent(context, ActivityTextSearch.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_text_search);

		mTextHistoryHelper = TextHistoryHelper.getHelper(this);
		try
		{
			// Returns the five rows with the highest _id, newest first, since addHistory uses the
			// clock as the id; with ids 1000 through 7000 it yields 7000, 6000, 5000, 4000, 3000.
			// If preparing fails the field stays null and refreshHistory's catch absorbs the
			// failed query.
			mPreparedQueryTop5 = mTextHistoryHelper.getDaoTextHistory().queryBuilder().limit(5l).orderBy("_id", false).prepare();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}

		mHistoryAdapter = new HistoryAdapter(this, mHistory);
		mHistoryListView = (ListView) findViewById(R.id.search_history_listview);
		mHistoryListView.setAdapter(mHistoryAdapter);
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Takes the keyword from the row's HistoryViewHoler tag rather than indexing
				// mHistory by position.
				HistoryViewHoler vh = (HistoryViewHoler) view.getTag();
				mEtKeywords.setText(vh.mTextView.getText());
				mEtKeywords.setSelection(vh.mTextView.getText().length());

				// Routes through onClick into search(), so a picked history entry is validated and
				// moved to the top exactly like a typed one.
				mIvSearch.performClick();
			}
		});

		mTipListView = (ListView) findViewById(R.id.search_auto_tip);
		mAutoTipAdapter = new AutoTipAdapter(this, list_autotip);
		mTipListView.setAdapter(mAutoTipAdapter);
		mTipListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String text = list_autotip.get(position);

				mEtKeywords.setText(text);
				mEtKeywords.setSelection(text.length());

				mIvSearch.performClick();
			}
		});

		mRlClear = (RelativeLayout) findViewById(R.id.clear_history);
		mRlClear.setOnClickListener(this);

		mResultAdapter = new SearchResultAdapter(this, mTracks);
		mResultListView = (PullUpRefreshListView) findViewById(R.id.search_result_listview);
		mResultListView.setAdapter(mResultAdapter);
		mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions at or past the end of mTracks are ignored, so get(position) below
				// cannot go out of range.
				if (mTracks.size() == 0 || position >= mTracks.size())
					return;

				// Records the tap locally, then reports it to the server, then opens the track;
				// the report reads mTracks before navigation.
				MRadarUtil.Action.saveAction(ActivityTextSearch.this, 1, mTracks.get(position).getMd5());

				sendAction(position);

				ActivitySingle.toActivitySingle(ActivityTextSearch.this, mTracks.get(position), false, 8, 0l);
			}
		});

		ImageView ivBack = (ImageView) findViewById(R.id.back);
		ivBack.setOnClickListener(this);

		mIvSearch = (ImageView) findViewById(R.id.search);
		mIvSearch.setOnClickListener(this);

		mEtKeywords = (EditText) findViewById(R.id.keyword);
		mEtKeywords.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Any edit returns to the history view, so results never stay visible for text
				// other than the searched keyword.
				hideResult();
				showHistory();

				if (list_autotip.size() > 0)
				{
					list_autotip.clear();
					mAutoTipAdapter.notifyDataSetChanged();
					mTipListView.setSelection(0);
				}

				// reqCancel only sets a flag; the old request still finishes but its result is
				// dropped, so only the newest task can fill the tip list.
				if (mTipTask != null)
				{
					mTipTask.reqCancel();
				}

				String text = mEtKeywords.getText().toString();
				// Clearing the field starts no task, leaving the tip list empty.
				if (text.length() > 0)
				{
					mTipTask = new TipTask(text);
					mTipTask.execute();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		ImageView ivDislike = (ImageView) findViewById(R.id.dislike);
		ivDislike.setOnClickListener(this);

		refreshHistory();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Nulling the helper after close keeps it from being closed a second time.
		if (mTextHistoryHelper != null)
		{
			mTextHistoryHelper.close();
			mTextHistoryHelper = null;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
			{
				finish();
				break;
			}
			case R.id.search:
			{
				search();
				break;
			}
			case R.id.clear_history:
			{
				clearHistory();
				break;
			}

		}
	}

	/**
	 * Deletes every row whose desc column equals the keyword, so with addHistory a repeated
	 * keyword moves to the top instead of being duplicated.
	 */
	private void deleteHistory(String content)
	{
		try
		{
			DeleteBuilder<OrmTextHistory, Long> deleteBuilder = mTextHistoryHelper.getDaoTextHistory().deleteBuilder();
			deleteBuilder.where().eq("desc", content);
			deleteBuilder.prepare();
			deleteBuilder.delete();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}

	}

	private void addHistory(String keyword)
	{
		OrmTextHistory history = new OrmTextHistory();
		// The current time doubles as the ordering key for mPreparedQueryTop5.
		history.setId(System.currentTimeMillis());
		history.setContent(keyword);

		try
		{
			mTextHistoryHelper.getDaoTextHistory().create(history);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	private void refreshHistory()
	{
		try
		{
			// Clearing first means any failed query leaves the history empty rather than stale.
			mHistory.clear();
			mHistory.addAll(mTextHistoryHelper.getDaoTextHistory().query(mPreparedQueryTop5));
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		mHistoryAdapter.notifyDataSetChanged();

		if (mHistory.size() > 0)
		{
			mHistoryListView.setVisibility(View.VISIBLE);
			mRlClear.setVisibility(View.VISIBLE);
		} else
		{
			mHistoryListView.setVisibility(View.INVISIBLE);
			mRlClear.setVisibility(View.INVISIBLE);
		}
	}

	private void clearHistory()
	{
		try
		{
			// Empties the whole table; the refresh then hides both the list and the clear button.
			TableUtils.clearTable(mTextHistoryHelper.getConnectionSource(), OrmTextHistory.class);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}

		refreshHistory();
	}

	private void search()
	{
		// Offline searches return here, before the keyword is read or saved to history.
		if (!NetUtil.isNetworkEnable(ActivityTextSearch.this))
		{
			Toast.makeText(this, R.string.connect_error, Toast.LENGTH_SHORT).show();
			return;
		}

		// remove space
		final String content = mEtKeywords.getEditableText().toString().trim();

		if (TextUtils.isEmpty(content))
		{
			Toast.makeText(this, R.string.text_search_invalid_keyword, Toast.LENGTH_SHORT).show();
			return;
		}

		// Setting the text from a history row or suggestion fires onTextChanged, which starts a
		// TipTask; cancelling it here keeps suggestions from reappearing over the results.
		if (mTipTask != null)
		{
			mTipTask.reqCancel();
		}

		closeInput();

		list_autotip.clear();
		mAutoTipAdapter.notifyDataSetChanged();

		// Delete, add, then refresh: with history c, b, a and a search for b, the old b row goes,
		// a new b row gets the newest id, and the list reads b, c, a.
		deleteHistory(content);
		addHistory(content);
		refreshHistory();

		// The dialog cannot be cancelled by the user; onFinish dismisses it after both success and
		// failure.
		showProgressDialog();
		hideHistory();

		RequestParams params = new RequestParams();
		params.put("kw", content);
		String url = "https://app.musicsearch.example/v4/search/text";
		MRadarRestClient.get(url, params, new TextHttpResponseHandler()
		{

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				// The parsed tracks replace the previous results; an empty list still shows the
				// result view, with a no-info message.
				List<DoresoMusicTrack> tracks = DoresoJSON.getTrackList(responseString);
				mTracks.clear();
				mTracks.addAll(tracks);
				mResultAdapter.notifyDataSetChanged();

				mResultListView.setSelection(0);
				showResult();
				if (mTracks.size() == 0)
				{
					MRadarUtil.show(getApplicationContext(), R.string.noinfo);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				// Failure leaves mTracks and the list visibility unchanged and only logs and shows
				// a message.
				Logger.e(TAG, "onFailure throwable = " + throwable.toString());
				MRadarUtil.show(getApplicationContext(), R.string.loadfail);
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
				hideProgressDialog();
			}

		});
	}

	/**
	 * Reports a tapped result: sort is 1-based, so position 0 sends "1", and result is name and
	 * artist joined by a dash, for example "Song-Band". kw is the field's current text, which may
	 * differ from the searched keyword by the spaces search() trimmed.
	 */
	private void sendAction(int position)
	{
		DoresoMusicTrack track = mTracks.get(position);
		RequestParams params = new RequestParams();
		params.put("kw", mEtKeywords.getText().toString());
		params.put("uid", MRadar.Login.UID);
		params.put("sort", String.valueOf(position + 1));
		params.put("result", new StringBuilder(String.valueOf(track.getName())).append("-").append(track.getArtist()).toString());
		params.put("md5sum", track.getMd5());
		// The reply is only logged, so a failed report never affects navigation.
		MRadarRestClient.post("https://app.musicsearch.example/v4/search/text", params, new TextHttpResponseHandler()
		{

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				Logger.e(TAG, "sendAction  onSuccess:" + responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				Logger.e(TAG, "sendAction  onFailure:" + responseString);
			}

		});
	}

	private void showProgressDialog()
	{
		// Created lazily once and reused for every later search.
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
	}

	private void hideProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}

	private void showHistory()
	{
		if (mHistory.size() > 0)
		{
			mHistoryListView.setVisibility(View.VISIBLE);
			mRlClear.setVisibility(View.VISIBLE);
		} else
		{
			mHistoryListView.setVisibility(View.INVISIBLE);
			mRlClear.setVisibility(View.INVISIBLE);
		}
	}

	private void hideHistory()
	{
		mHistoryListView.setVisibility(View.INVISIBLE);
		mRlClear.setVisibility(View.INVISIBLE);
	}

	private void showResult()
	{
		mResultListView.setVisibility(View.VISIBLE);
	}

	private void hideResult()
	{
		mResultListView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Holds the most recent suggestion task so the next edit or search can flag it as cancelled.
	 */
	private TipTask mTipTask;

	/**
	 * Fetches suggestions with a blocking request on the background thread. The cancel flag is
	 * checked only in onPostExecute on the main thread, where reqCancel is also called.
	 */
	class TipTask extends AsyncTask<Void, Void, String>
	{
		private String text;
		private boolean cancel;

		public TipTask(String text)
		{
			super();
			this.text = text;
		}

		public void reqCancel()
		{
			cancel = true;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			RequestParams tipParams = new RequestParams();
			tipParams.put("kw", text);
			String url = "https://app.musicsearch.example/v4/search/suggest";
			return MRadarRestClient.getSync_A(url, tipParams);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (!cancel)
			{
				list_autotip.clear();
				list_autotip.addAll(parseJsonTip(result));
				mAutoTipAdapter.notifyDataSetChanged();

				mTipListView.setSelection(0);
			}
		}

	}

	/**
	 * Flattens every content array inside every element of all into one list;
	 * {"all":[{"content":["a",""]},{"content":["b"]}]} gives a, b. Elements without the expected
	 * shape are skipped. If the text is not valid JSON, the caught exception leaves the list
	 * empty.
	 */
	private List<String> parseJsonTip(String result)
	{
		List<String> list = new ArrayList<>();
		// getSync_A answers null when the request fails: no suggestions then.
		if (result == null)
			return list;
		// expected form: {"all":[{"content":["...", "..."]}]}
		try
		{
			JSONObject response = new JSONObject(result);

			JSONArray all = response.optJSONArray("all");

			if (all == null)
				return list;

			for (int i = 0; i < all.length(); i++)
			{
				JSONObject json = all.optJSONObject(i);

				if (json == null)
				{
					continue;
				}

				JSONArray content = json.optJSONArray("content");

				if (content == null)
					continue;

				for (int j = 0; j < content.length(); j++)
				{
					// optString yields an empty string for a missing entry, which the check below
					// drops.
					String text = content.optString(j);

					if (!TextUtils.isEmpty(text))
					{
						list.add(text);
					}
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return list;

	}

	private void closeInput()
	{
		// With no focused view there is no window token, so the keyboard is left as is.
		if (getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
