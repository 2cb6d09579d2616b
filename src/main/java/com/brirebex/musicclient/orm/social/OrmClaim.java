package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜的一行：用户和他的分数。
 * OrmClaimAll and OrmClaimDay keep these columns in their own tables; the hum rank uses it as is.
 */
@DatabaseTable(tableName = OrmClaim.TABLENAME)
public class OrmClaim {
	public static final String TABLENAME = "claim";

	public static final String ID = "_id";
	public static final String SCORE = "score";
	public static final String IDESC = "idesc";
	public static final String NICKNAME = "nickname";
	public static final String PHOTOURL = "photourl";
	public static final String UID = "uid";

	/** Generated on insert, so the cached rows come back in rank order. */
	@DatabaseField(columnName = ID, generatedId = true)
	private int id;
	@DatabaseField(columnName = SCORE)
	private int score;
	/** The user's signature. */
	@DatabaseField(columnName = IDESC)
	private String idesc;
	@DatabaseField(columnName = NICKNAME)
	private String nickname;
	@DatabaseField(columnName = PHOTOURL)
	private String photoUrl;
	@DatabaseField(columnName = UID)
	private String uid;

	public OrmClaim() {
	}

	/**
	 * Reads a rank answer, data.result[] with score and meta{idesc, nickname, photourl, uid} (the
	 * shape ActivityHumRank reads too), into rows of cls in the server's order. Items without meta
	 * are skipped; with no data or result the list is empty.
	 */
	public static <T extends OrmClaim> List<T> parseJsonClaimList(JSONObject response, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		JSONObject data = response == null ? null : response.optJSONObject("data");
		JSONArray result = data == null ? null : data.optJSONArray("result");
		if (result == null) {
			return list;
		}
		for (int i = 0; i < result.length(); i++) {
			JSONObject obj = result.optJSONObject(i);
			JSONObject meta = obj == null ? null : obj.optJSONObject("meta");
			if (meta == null) {
				continue;
			}
			T claim;
			try {
				claim = cls.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return list;
			}
			claim.setScore(obj.optInt("score", 0));
			claim.setIdesc(meta.optString("idesc", ""));
			claim.setNickname(meta.optString("nickname", ""));
			claim.setPhotoUrl(meta.optString("photourl", ""));
			claim.setUid(meta.optString("uid", ""));
			list.add(claim);
		}
		return list;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getIdesc() {
		return idesc;
	}

	public void setIdesc(String idesc) {
		this.idesc = idesc;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
