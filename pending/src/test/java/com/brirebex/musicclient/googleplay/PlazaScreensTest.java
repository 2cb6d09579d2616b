package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmNews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the plaza and messages area (#11) through their screens. It waits in pending/ until
 * its screens join the build (TopicUtil for the news screens; the main-screen cycle for the
 * others): then it moves to src/test.
 */
public class PlazaScreensTest extends AppTestBase {

	/** ActivityNews lists the stored news, opens a reply in ActivityNewsInfo and deletes selected ones. */
	@Test
	public void newsListOpensAndDeletes() throws Exception {
		HistoryHelper helper = HistoryHelper.getHelper(RuntimeEnvironment.getApplication());
		OrmNews reply = new OrmNews();
		reply.setType(OrmNews.NEWSTYPE_REPLY);
		reply.setUsercontent("Where is my song?");
		reply.setReply("In the catalogue now.");
		reply.setReplytime(System.currentTimeMillis());
		reply.setSort_key(reply.getReplytime());
		helper.saveNew(reply);
		OrmNews notice = new OrmNews();
		notice.setType(OrmNews.NEWSTYPE_ACTIVITY);
		notice.setTitle("Humming contest");
		notice.setContent("Hum this week.");
		helper.saveNew(notice);

		ActivityController<ActivityNews> c = Robolectric.buildActivity(ActivityNews.class).setup();
		ActivityNews activity = c.get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());

		list.getAdapter().getView(0, null, list).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityNewsInfo.class.getName(), next.getComponent().getClassName());
		assertEquals(1, helper.getUnreadNewCount());
		ActivityNewsInfo info = Robolectric.buildActivity(ActivityNewsInfo.class, next).setup().get();
		assertEquals("In the catalogue now.", ((TextView) info.findViewById(R.id.tv_right_content)).getText().toString());
		assertEquals("Where is my song?", ((TextView) info.findViewById(R.id.tv_left_content)).getText().toString());

		View operate = activity.findViewById(R.id.btn_operate);
		operate.performClick();
		list.getAdapter().getView(1, null, list).performClick();
		operate.performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, helper.getDaoNews().queryForEq(OrmNews.DELTYPE, 1).size());
		assertEquals("Where is my song?", ((OrmNews) list.getAdapter().getItem(0)).getUsercontent());
		assertNotNull(helper.getDaoNews().queryForId(notice.getId()));
	}
}
