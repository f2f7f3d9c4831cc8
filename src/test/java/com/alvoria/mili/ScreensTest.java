package com.alvoria.mili;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alvoria.mili.activities.ContactsListActivity;
import com.alvoria.mili.activities.ContactsMatchingActivity;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.activities.commons.MiliSelectUsersActivity;
import com.alvoria.mili.activities.circle.SearchCircleActivity;
import com.alvoria.mili.activities.profile.BlackListActivity;
import com.alvoria.mili.activities.profile.InviteContactFriendActivity;
import com.alvoria.mili.activities.profile.InviteFriendsListActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.profile.UserItemListActivity;
import com.alvoria.mili.activities.publish.NewModifyActivity;
import com.alvoria.mili.activities.publish.NewPublishActivity;
import com.alvoria.mili.activities.publish.NewRepublishActivity;
import com.alvoria.mili.activities.publish.ShareActivity;
import com.alvoria.mili.activities.ugc.BidlistActivity;
import com.alvoria.mili.activities.ugc.SellerLocationActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.chat.chatting.ActivityChatting;
import com.alvoria.mili.chat.commen.KXActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import model.Global;

import server.MiliServer;
import server.Seed;

/** Every screen of the manifest opens with its callers' extras, every layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Activity host;
	private long me, oid;

	@Test
	public void everyActivityOpensWithTheExtrasItsCallersPut() throws Exception {
		MiliServer s = AppHost.server();
		long other = AppHost.login("出价人");
		me = AppHost.login("屏幕");
		Object profile = Seed.call(s, me, "/user/login_info.json", "user_id", me);
		oid = Seed.publish(s, me, "旧书", 10, 1);
		Seed.call(s, other, "/object/bid.json", "object_id", oid, "bid_price", 10);
		Seed.call(s, other, "/object/comment.json", "object_id", oid, "content", "还在吗");
		// a device tells of a gallery's selection after its layout, not within setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		host = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> failed = new ArrayList<String>();
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			try {
				Intent intent = AppHost.parcelled(intentFor(info.name.substring(info.name.lastIndexOf('.') + 1)));
				AppHost.freshProcess();
				// the profile LoginActivity keeps before it hands over the tokens
				Global.getSharedInstance().getAccount().getProfile().setData(profile);
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
				// its first replies arrive and fill its rows
				for (int i = 0; i < 40; i++) {
					ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
					Thread.sleep(10);
				}
				screen.pause().stop().destroy();
			} catch (Throwable t) {
				t.printStackTrace();
				failed.add(info.name + ": " + t);
			}
		}
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// the tests after this one start as a new process would, signed out
		Global.getSharedInstance().getAccount().logout();
		AppHost.freshProcess();
		assertTrue(failed.toString(), failed.isEmpty());
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		AppHost.server();
		// the chat footer takes its context for the chat screen's base, KXActivity
		Activity activity = Robolectric.buildActivity(KXActivity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<String>();
		for (Field f : R.layout.class.getFields()) {
			try {
				inflater.inflate(f.getInt(null), new FrameLayout(activity), true);
			} catch (Throwable t) {
				t.printStackTrace();
				failed.add(f.getName() + ": " + t);
			}
		}
		assertTrue(failed.toString(), failed.isEmpty());
	}

	/** The intent the screen's caller builds: by the caller's own launch method where there is one. */
	private Intent intentFor(String name) {
		JSONObject item = new JSONObject();
		item.put("object_id", oid);
		item.put("user_id", me);
		item.put("title", "物品");
		HashMap<String, Object> content = new HashMap<String, Object>(item);
		Intent i = new Intent();
		Bundle b = new Bundle();
		switch (name) {
		case "MainActivity": return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		case "MyProfileActivity": b.putLong("user_id", me); break;
		case "Explorer_Activity": b.putString("title", "书"); b.putLong("category_id", -1L); b.putString("keyword", "书"); b.putInt("type", 5); b.putInt("mail", -1); break;
		case "UgcTypeListActivity2": b.putString("searchword", "书"); break;
		case "WebViewActivity": case "WapActivity": b.putString("title", "网页"); b.putString("url", AppHost.server().getBaseUrl() + "/"); break;
		case "ContactsListActivity": ContactsListActivity.launch(host); return next();
		case "ContactsMatchingActivity": ContactsMatchingActivity.launch(host, 0); return next();
		case "CircleListActivity": case "PoiListActivity": b.putString("type", "office"); break;
		case "CreateOrUpdateCircleActivity": b.putString("type", "create"); break;
		case "SearchCircleActivity": SearchCircleActivity.launch(host, "小区", 116.4, 39.9, 0); return next();
		case "MiliCropImageActivity": MiliCropImageActivity.launchForResult(host, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)); return next();
		case "MiliPictureGalleryActivity":
			JSONArray pics = new JSONArray();
			JSONObject pic = new JSONObject();
			pic.put("url", AppHost.server().getBaseUrl() + "/p.jpg");
			pics.add(pic);
			MiliPictureGalleryActivity.launch(host, pics, 0, "com.alvoria.mili.viewphoto.item_pics");
			return next();
		case "MiliSelectUsersActivity": MiliSelectUsersActivity.luanchForResult(host, item); return next();
		case "MessageCenterListActivity": b.putString("type", "comment"); break;
		case "BindSnsActivity": case "InviteFriendsListActivity":
			JSONObject sns = new JSONObject();
			sns.put("site_id", 1L);
			sns.put("name", "微博");
			sns.put("is_bind", name.startsWith("Invite") ? 1 : 0);
			sns.put("bind_url", AppHost.server().getBaseUrl() + "/");
			return InviteFriendsListActivity.launch(host, sns);
		case "BlackListActivity": BlackListActivity.launch(host); return next();
		case "FriendSuggestListActivity": b.putString("token", "t"); break;
		case "InviteContactFriendActivity": return InviteContactFriendActivity.launch(host);
		case "MyProfileFriendListActivity": b.putString("type", "follow"); b.putLong("user_id", me); break;
		case "ProfileActivity": ProfileActivity.launch(host, me, 0); return next();
		case "Profile_badgeitem": b.putString("url_big", ""); b.putString("description", "说明"); b.putString("name", "徽章"); b.putInt("badge_id", 1); break;
		case "Profile_badgelist": b.putLong("user_id", me); break;
		case "UserItemListActivity": UserItemListActivity.launch(host, UserItemListActivity.TYPE_ALL_SENDING, me, 0, "物品"); return next();
		case "ModifyActivity": case "PublishActivity": case "RepublishActivity": b.putSerializable("content", content); break;
		case "NewModifyActivity": NewModifyActivity.launch(host, content); return next();
		case "NewRepublishActivity": NewRepublishActivity.launch(host, content); return next();
		case "NewPublishActivity": NewPublishActivity.launch(host, null); return next();
		case "ShareActivity": ShareActivity.launch(host, "发布成功", item); return next();
		case "ShowFinalActivity": b.putLong("show_id", 1L); b.putLong("user_id", me); break;
		case "ShowPublishActivity": b.putInt("type", 2); break;
		case "BidlistActivity": BidlistActivity.launch(host, oid, me, 1, 1); return next();
		case "PinzhengAcitvity": case "RetrieveActivity": b.putLong("user_id", me); b.putLong("object_id", oid); break;
		case "SellerLocationActivity": SellerLocationActivity.launch(host, "卖家", 116.4, 39.9); return next();
		case "UGCFinalActivity": UGCFinalActivity.launch(host, oid, me); return next();
		case "LoginActivity": b.putString("aaa", "aaa"); break;
		case "FinishInfo":
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("login_step", 1);
			HashMap<String, Object> profile = new HashMap<String, Object>();
			profile.put("nick", "新人");
			profile.put("logo", "");
			profile.put("gender", 1);
			b.putSerializable("data", data);
			b.putSerializable("profile", profile);
			break;
		case "ActivityChatting": ActivityChatting.gotoMessageFinal(host, me + 1, "朋友", 1, "", null, 0, false, 0); return next();
		default: return new Intent();
		}
		i.putExtras(b);
		return i;
	}

	private Intent next() {
		return shadowOf(host).getNextStartedActivity();
	}
}
