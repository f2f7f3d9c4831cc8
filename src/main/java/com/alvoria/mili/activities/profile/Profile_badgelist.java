/*
 * Shows, in a grid, the badges of the user named by the "user_id" extra, backed by a
 * model.BardgeList widget created in onCreate. Each resume refreshes the widget, registers for its
 * callbacks and draws the list it currently holds; a callback with id 0 redraws the grid. onPause
 * unregisters and cancels this activity's pending work, and onDestroy releases the widget. Tapping
 * a cell opens Profile_badgeitem with that badge's details.
 */
package com.alvoria.mili.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.adapters.BadgeGridViewAdapter;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.view.TitleBar;

import model.BardgeList;
import model.Global;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

public class Profile_badgelist extends MiliBaseActivity implements WidgetListener {

   public GridView badge_gridview;
   public GridView badge_gridview2;
   protected TitleBar mTitleBar;
   BardgeList model;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.allbadge_list);
      Bundle bundle = getIntent().getExtras();
      long user_id = bundle.getLong("user_id");

      WIDGET_UID uid = new WIDGET_UID();
      uid.uid = user_id;
      // The widget is keyed only by uid; this activity's hashCode is what tags its later refresh
      // and cancel calls.
      model = (BardgeList)Global.getSharedInstance().manager.create_widget("model.BardgeList", uid);

      View actBarView = findViewById(R.id.title_bar);
      if (actBarView != null) {
         initTitleBar(actBarView);
      }
   }

   protected void initTitleBar(View view) {
      mTitleBar = new TitleBar(this, view);
      mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
      mTitleBar.hideRight();
      mTitleBar.setCenterText("徽章");
      mTitleBar.setTitleBarButtonClickListener(
            new TitleBar.TitleBarButtonClickListener() {
               @Override
               public void clickCallBack(View v, TitleBar.TitleMotionEvent motionEvent) {

               }

               @Override
               public void onLeftButtonClick() {
                  setResult(RESULT_CANCELED);
                  finish();
               }
               @Override
               public void onRightButtonClick() {
               }
            });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      model.release();
      model = null;
   }

   @Override
   protected void onPause() {
      super.onPause();
      model.remove_listener(this);
      // Undoes onResume: removes the listener, cancels request 4 tagged with this hashCode, and
      // drops the QueryQueueHelper seq that showPage registered.
      model.cancel_request(4, hashCode());
      QueryQueueHelper.cancelWithSeqs(new int[] {hashCode()});
   }

   @Override
   protected void onResume() {
      super.onResume();
      // showPage draws the list the widget holds right now; a later id 0 callback redraws with the
      // refreshed data.
      model.refresh(hashCode());
      model.add_listener(this);
      showPage();
   }

   void showPage() {
      // Registers this activity's hashCode as the current QueryQueueHelper seq, the same value
      // onPause cancels.
      QueryQueueHelper.setSeqs(new int[] {hashCode()});
      Object[] badgelist = model.list;
      // Parallel arrays: index i holds badge i's url and name, with the fixed default strings used
      // when a field is missing.
      int lens = badgelist.length;
      String[] urlArray = new String[lens];
      String[] nameArray = new String[lens];

      for (int i = 0; i < lens; i++)
      {
         urlArray[i] = JsonHelper.getStrForKey(badgelist[i], "url", "aaaa");
         nameArray[i] = JsonHelper.getStrForKey(badgelist[i], "name", "kong");
      }

      // The adapter is rebuilt on every call, replacing the grid's contents as a whole.
      badge_gridview = (GridView) findViewById(R.id.allbadge_gridView);
      BadgeGridViewAdapter bb = new BadgeGridViewAdapter(this, nameArray, urlArray);
      badge_gridview.setAdapter(bb);

      badge_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {


            // model.list is read again at tap time, and the badge's url_big, description, name and
            // badge_id (0 if missing) are forwarded as the extras Profile_badgeitem reads.
            Object[] badgelist2 = model.list;
            String ubig = JsonHelper.getStrForKey(badgelist2[position], "url_big", "aaaa");
            String des = JsonHelper.getStrForKey(badgelist2[position], "description", "aaaa");
            String nam = JsonHelper.getStrForKey(badgelist2[position], "name", "aaaa");
            Intent intent = new Intent(Profile_badgelist.this, Profile_badgeitem.class);
            intent.putExtra("url_big",ubig);
            intent.putExtra("description",des);
            intent.putExtra("name",nam);
            intent.putExtra("badge_id", JsonHelper.getIntForKey(badgelist2[position], "badge_id", 0));
            startActivity(intent);
         }
      });

   }

   @Override
   public void widgetCallback(Widget widget, int id, int param2, String info,
                              Object[] params) {
      switch(id){
         case 0:
            showPage();
            break;
      }
   }
}
