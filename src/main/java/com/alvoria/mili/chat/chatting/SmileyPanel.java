/*
 * A LinearLayout that shows pages of smiley grids in a flipper, with two radio tabs switching
 * between the default smiley set and the emoji set and a dot row marking the current page. Pages
 * cannot be sized until the flipper has a size, so reset() installs a size listener that builds
 * the default pages on the first usable size and then re-checks the current tab. That re-check
 * makes the tab listener fill the flipper. On each tab change the listener saves the leaving tab's
 * page index, empties the flipper, restyles both tabs, adds the new tab's pages and restores that
 * tab's saved page. Emoji pages are built only when their tab is first checked, and a portrait or
 * landscape change throws them away and runs reset() again.
 */
package com.alvoria.mili.chat.chatting;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.view.DotViewCallback;
import com.alvoria.mili.chat.view.EmojiDrawableUtil;
import com.alvoria.mili.chat.view.KXFlipper;
import com.alvoria.mili.chat.view.SizeChangeListener;

import java.util.ArrayList;

public class SmileyPanel
  extends LinearLayout
{
  private Activity ui = null;
  /**
   * Handed to each grid only while its pages are built, so it must be set before then to reach
   * them.
   */
  private SmileyPanel.IonClickSmile onClickSmileL = null;
  /**
   * Default-set pages, replaced by each initDefaultSmiles call.
   */
  private ArrayList<SmileyGrid> smileyList0 = null;
  /**
   * Emoji pages; null until the emoji tab is first checked and nulled again on an orientation
   * change.
   */
  private ArrayList<SmileyGrid> smileyList1 = null;
  private KXFlipper flipper = null;
  private RadioGroup radioGroup = null;
  private DotView dotview = null;
  /**
   * True once default pages exist for the current reset(); it keeps the size listener from
   * building them twice.
   */
  private boolean loaded = false;
  /**
   * Flipper size in pixels captured at the first usable size change; both builders derive columns
   * and rows from it.
   */
  private int width = 0;
  private int height = 0;
  private RadioButton tabDefSmile = null;
  private RadioButton tabEmojiSmile = null;
  /**
   * Tab whose pages are in the flipper, read by the tab listener to know which saved index to
   * update; starts as the default tab.
   */
  private int selectedTabId = 0;
  /**
   * Saved page indexes for the default tab (1) and the emoji tab (2), restored when their tab is
   * checked again.
   */
  private int smileSelection1 = 0;
  private int smileSelection2 = 0;
  
  public SmileyPanel(Context context)
  {
    super(context);
    init(context);
  }
  
  public SmileyPanel(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
    init(context);
  }
  
  /**
   * Static accessors let the anonymous listeners read and write panel state; setters return the
   * value they store.
   */
  static int setList2Selection(SmileyPanel panel, int smileSelection2)
  {
    panel.smileSelection2 = smileSelection2;
    return smileSelection2;
  }
  
  static ArrayList<SmileyGrid> getDefaultSmileyGridList(SmileyPanel panel)
  {
    return panel.smileyList0;
  }
  
  static DotView getDotView(SmileyPanel panel)
  {
    return panel.dotview;
  }
  
  static KXFlipper getFlipper(SmileyPanel panel)
  {
    return panel.flipper;
  }
  
  static int getSelectedTabId(SmileyPanel panel)
  {
    return panel.selectedTabId;
  }
  
  static ArrayList<SmileyGrid> getSmileList1(SmileyPanel panel)
  {
    return panel.smileyList1;
  }
  
  static RadioButton getTabDefaultSmile(SmileyPanel panel)
  {
    return panel.tabDefSmile;
  }
  
  static RadioButton getTabEmojiSmile(SmileyPanel panel)
  {
    return panel.tabEmojiSmile;
  }
  
  static int getList1Selection(SmileyPanel panel)
  {
    return panel.smileSelection1;
  }
  
  private void init(Context context)
  {
    this.loaded = false;
    this.selectedTabId = R.id.smiley_panel_def_btn;
    // The context must be an Activity or this cast throws.
    this.ui = ((Activity)context);
    inflate(context, R.layout.smiley_panel, this);
    this.radioGroup = ((RadioGroup)findViewById(R.id.smiley_panel_btn_group));
    this.tabDefSmile = ((RadioButton)findViewById(R.id.smiley_panel_def_btn));
    this.tabEmojiSmile = ((RadioButton)findViewById(R.id.smiley_panel_emoji_btn));
    this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(RadioGroup group, int checkedId)
      {
        // The flipper is only set by reset(), which runs after this listener is attached, so
        // earlier check events are ignored.
        if (SmileyPanel.this.flipper == null) {
          return;
        }
        // Remember the page of the tab being left
        switch (SmileyPanel.getSelectedTabId(SmileyPanel.this))
        {
        case R.id.smiley_panel_def_btn: 
          SmileyPanel.setList1Selection(SmileyPanel.this, SmileyPanel.getFlipper(SmileyPanel.this).getSelection());
          break;
        case R.id.smiley_panel_emoji_btn: 
          SmileyPanel.setList2Selection(SmileyPanel.this, SmileyPanel.getFlipper(SmileyPanel.this).getSelection());
          break;
        default: 
          break;
        }
        // Both tabs' pages would otherwise sit in the flipper together.
        SmileyPanel.getFlipper(SmileyPanel.this).removeAllViews();
        SmileyPanel.getFlipper(SmileyPanel.this).resetState();
        switch (checkedId)
        {
        case R.id.smiley_panel_def_btn: 
          SmileyPanel.getTabDefaultSmile(SmileyPanel.this).setShadowLayer(1.0F, 1.2F, 1.2F, Color.parseColor("#c0c0c0"));
          int defTextColor = SmileyPanel.this.getResources().getColor(R.color.black);
          SmileyPanel.getTabDefaultSmile(SmileyPanel.this).setTextColor(defTextColor);
          SmileyPanel.getTabEmojiSmile(SmileyPanel.this).setShadowLayer(1.0F, 1.2F, 1.2F, Color.parseColor("#000000"));
          int emojiTextColor = SmileyPanel.this.getResources().getColor(R.color.white);
          SmileyPanel.getTabEmojiSmile(SmileyPanel.this).setTextColor(emojiTextColor);
          SmileyPanel.setSmileGridViews(SmileyPanel.this, SmileyPanel.getDefaultSmileyGridList(SmileyPanel.this));
          SmileyPanel.getFlipper(SmileyPanel.this).setSelected(SmileyPanel.getList1Selection(SmileyPanel.this));
          break;
        case R.id.smiley_panel_emoji_btn: 
          // Emoji pages reuse the width and height recorded when the default pages were built.
          if (SmileyPanel.getSmileList1(SmileyPanel.this) == null) {
            SmileyPanel.initEmojiSmiles(SmileyPanel.this);
          }
          SmileyPanel.getTabDefaultSmile(SmileyPanel.this).setShadowLayer(1.0F, 1.2F, 1.2F, Color.parseColor("#000000"));
          SmileyPanel.getTabEmojiSmile(SmileyPanel.this).setShadowLayer(1.0F, 1.2F, 1.2F, Color.parseColor("#c0c0c0"));
          int whiteColor = SmileyPanel.this.getResources().getColor(R.color.white);
          SmileyPanel.getTabDefaultSmile(SmileyPanel.this).setTextColor(whiteColor);
          int blackColor = SmileyPanel.this.getResources().getColor(R.color.black);
          SmileyPanel.getTabEmojiSmile(SmileyPanel.this).setTextColor(blackColor);
          SmileyPanel.setSmileGridViews(SmileyPanel.this, SmileyPanel.getSmileList1(SmileyPanel.this));
          SmileyPanel.getFlipper(SmileyPanel.this).setSelected(SmileyPanel.getList2Selection(SmileyPanel.this));
          break;
        default: 
          break;
        }
        // Recorded last, so the next change saves the page index under this tab.
        SmileyPanel.setTabId(SmileyPanel.this, checkedId);
        SmileyPanel.getFlipper(SmileyPanel.this).invalidate();
      }
    });
    this.dotview = ((DotView)findViewById(R.id.smiley_panel_dot));
    reset();
  }
  
  /**
   * Example: column width 60, size 480x240 gives 8 columns, 4 rows and a page size of 32. Each
   * page then takes 31 smileys, so 100 smileys run 69, 38, 7, -24, giving 4 pages. The counting
   * loop ends only when pageSize is at least 2.
   */
  static void initDefaultSmiles(SmileyPanel panel)
  {
    panel.smileyList0 = new ArrayList<SmileyGrid>();
    int columnWidth = panel.ui.getResources().getDimensionPixelSize(R.dimen.chatting_default_smile_column_width);
    int columns = panel.width / columnWidth;
    int pageSize = columns * (panel.height / columnWidth);
    int total = SmileArray.getSmiles(panel.ui).length;
    int remaining = total;
    int pageCount = 0;
    // Each page shows one smiley less than it has cells
    while (remaining > 0)
    {
      remaining -= pageSize - 1;
      pageCount++;
    }
    for (int page = 0; page < pageCount; page++)
    {
      View view;
      try
      {
        // With a null root, inflate returns the layout's root view, which is cast to SmileyGrid.
        view = inflate(panel.ui, R.layout.smiley_grid, null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        view = null;
      }
      SmileyGrid grid = (SmileyGrid)view;
      // The first argument is 0 here and 1 for emoji pages.
      grid.setParameters(0, page, total, pageSize, pageCount, columns);
      panel.smileyList0.add(grid);
    }
    if (panel.smileyList0 != null)
    {
      // The listener is copied into grids now; a later setOnclickSmileListener call does not reach
      // these pages.
      for (SmileyGrid grid : panel.smileyList0) {
        grid.setOnClickSmile(panel.onClickSmileL);
      }
    }
  }
  
  /**
   * Same page count as initDefaultSmiles, but with the emoji column width and the emoji count.
   */
  static void initEmojiSmiles(SmileyPanel panel)
  {
    panel.smileyList1 = new ArrayList<SmileyGrid>();
    int columnWidth = panel.ui.getResources().getDimensionPixelSize(R.dimen.chatting_emoji_smile_column_width);
    int columns = panel.width / columnWidth;
    int pageSize = columns * (panel.height / columnWidth);
    int total = EmojiDrawableUtil.getEmojis(panel.ui).length;
    int remaining = total;
    int pageCount = 0;
    // Each page shows one emoji less than it has cells
    while (remaining > 0)
    {
      remaining -= pageSize - 1;
      pageCount++;
    }
    for (int page = 0; page < pageCount; page++)
    {
      SmileyGrid grid = (SmileyGrid)inflate(panel.ui, R.layout.smiley_grid, null);
      grid.setParameters(1, page, total, pageSize, pageCount, columns);
      panel.smileyList1.add(grid);
    }
    if (panel.smileyList1 != null)
    {
      for (SmileyGrid grid : panel.smileyList1) {
        grid.setOnClickSmile(panel.onClickSmileL);
      }
    }
  }
  
  static int getList2Selection(SmileyPanel panel)
  {
    return panel.smileSelection2;
  }
  
  static boolean isLoaded(SmileyPanel panel)
  {
    return panel.loaded;
  }
  
  /**
   * Finds the flipper and sets the display view's height from a dimension chosen by orientation.
   * It empties the flipper, then installs the size callback that builds pages and the callback
   * that moves the page dots.
   */
  private void reset()
  {
    this.flipper = ((KXFlipper)findViewById(R.id.smiley_panel_flipper));
    if (this.ui.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
    {
      View displayView = findViewById(R.id.smiley_panel_display_view);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)displayView.getLayoutParams();
      layoutParams.height = this.ui.getResources().getDimensionPixelSize(R.dimen.smiley_panel_width);
      displayView.setLayoutParams(layoutParams);
    }
    else
    {
      View displayView = findViewById(R.id.smiley_panel_display_view);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)displayView.getLayoutParams();
      layoutParams.height = this.ui.getResources().getDimensionPixelSize(R.dimen.smiley_panel_height);
      displayView.setLayoutParams(layoutParams);
    }
    this.flipper.removeAllViews();
    SizeChangeListener sizeChangeListener = new SizeChangeListener()
    {
      private boolean selectLast = false;
      
      // Builds the default pages once the flipper knows its size
      @Override
      public void onSizeChange(int newWidth, int newHeight)
      {
        // Pages are built once per reset(), at the first size change that fits a page of at
        // least two cells; later size changes leave them untouched.
        if (!SmileyPanel.this.loaded)
        {
          int columnWidth = SmileyPanel.this.ui.getResources().getDimensionPixelSize(R.dimen.chatting_default_smile_column_width);
          // Example: column width 60 and a size of 100x100 give 1x1 = 1 cell, so building waits
          // for a larger size.
          if ((newWidth / columnWidth) * (newHeight / columnWidth) < 2) {
            return;
          }
          SmileyPanel.this.loaded = true;
          SmileyPanel.this.height = newHeight;
          SmileyPanel.this.width = newWidth;
          SmileyPanel.initDefaultSmiles(SmileyPanel.this);
          for (SmileyGrid grid : SmileyPanel.this.smileyList0) {
            SmileyPanel.this.flipper.addView(grid, new LinearLayout.LayoutParams(-1, -1));
          }
          SmileyPanel.this.dotview.init(SmileyPanel.this.smileyList0.size());
          SmileyPanel.this.dotview.setSelected(0);
          // Checking the same tab again fires onCheckedChanged and fills the flipper
          int checkedId = SmileyPanel.this.radioGroup.getCheckedRadioButtonId();
          // RadioGroup fires only on a real change, so the tab is cleared first. That clear runs
          // the listener with -1: it saves the page, empties the flipper and sets selectedTabId to
          // -1. The re-check then adds the tab's pages without saving an index.
          SmileyPanel.this.radioGroup.check(-1);
          SmileyPanel.this.radioGroup.check(checkedId);
          if (this.selectLast) {
            SmileyPanel.this.flipper.setSelected(SmileyPanel.this.flipper.getChildCount() - 1);
          }
        }
      }
    };
    this.flipper.setOnSizeChangeListener(sizeChangeListener);
    // Lets the flipper move the highlighted dot as pages change.
    this.flipper.setCkDotview(new DotViewCallback()
    {
      @Override
      public void selected(int position)
      {
        SmileyPanel.this.dotview.setSelected(position);
      }
    });
  }
  
  static boolean setLoaded(SmileyPanel panel)
  {
    panel.loaded = true;
    return true;
  }
  
  static int setHeight(SmileyPanel panel, int height)
  {
    panel.height = height;
    return height;
  }
  
  static int setList1Selection(SmileyPanel panel, int smileSelection1)
  {
    panel.smileSelection1 = smileSelection1;
    return smileSelection1;
  }
  
  /**
   * Adds each page at full size. Dots are shown, sized to the page count and reset to the first
   * page only when there are two or more pages; callers then select the saved page.
   */
  static void setSmileGridViews(SmileyPanel panel, ArrayList<SmileyGrid> list)
  {
    for (SmileyGrid grid : list) {
      panel.flipper.addView(grid, new LinearLayout.LayoutParams(-1, -1));
    }
    if (list.size() > 1)
    {
      panel.dotview.setVisibility(View.VISIBLE);
      panel.dotview.init(list.size());
      panel.dotview.setSelected(0);
      return;
    }
    panel.dotview.setVisibility(View.GONE);
  }
  
  static int setTabId(SmileyPanel panel, int selectedTabId)
  {
    panel.selectedTabId = selectedTabId;
    return selectedTabId;
  }
  
  static int setWidth(SmileyPanel panel, int width)
  {
    panel.width = width;
    return width;
  }
  
  static RadioGroup getRadioGroup(SmileyPanel panel)
  {
    return panel.radioGroup;
  }
  
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    // Only these two orientations rebuild. reset() replaces the size listener, so default pages
    // are rebuilt at the next usable size.
    if ((configuration.orientation == Configuration.ORIENTATION_PORTRAIT) || (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE))
    {
      this.loaded = false;
      // Emoji pages are built again for the new size when the emoji tab is next checked.
      this.smileyList1 = null;
      reset();
    }
  }
  
  public final void setOnclickSmileListener(SmileyPanel.IonClickSmile onClickSmileL)
  {
    this.onClickSmileL = onClickSmileL;
  }
  
  public static abstract interface IonClickSmile
  {
    public abstract void onClickSmile(int smileType, int position, String smileValue);
  }
}
