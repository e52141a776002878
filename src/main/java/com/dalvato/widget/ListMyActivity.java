package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * ListMyActivity is the good high available class when we wants to have an activity which will controls many activity
 * and shows just one.
 */
public class ListMyActivity extends Activity implements HorizontalViewSwitcher.ScrollNotifier
{
  private static final String TAG = "ListMyActivity - ";

  //! The next are used to handle activities
  protected HorizontalViewSwitcher mTabContent = null;
  /**
   * Tab specs, child activities and views share one index: tab i in mTabSpecs is the child at
   * position i in mListActivity, which setCurrentTab relies on when it looks both up by the same
   * index.
   */
  protected List<TabSpec> mTabSpecs = new ArrayList<TabSpec>(5);
  /**
   * -1 means no tab is shown yet, so setCurrentTab skips closing a previous tab and never ignores
   * index 0 as already current.
   */
  protected int mCurrentTab = -1;
  protected View mCurrentView = null;
  protected List<MyActivity> mListActivity = new ArrayList<MyActivity>(5);
  protected MyActivity mCurrentActivity = null;
  //! Saved instance
  protected Bundle mSavedInstanceState;

  /**
   * @note this method MUST be override to add new activity
   */
  protected void addItems()
  {
  }

  /**
   * Interface which define Global event
   */
  public interface IGlobalEvent
  {
    /** call when scrolling start */
    public void startScroll();

    /** call when scrolling end */
    public void endScroll();

    public boolean focusOnSearch();
  }

  /**
   * Class used to specify which activity will be used
   */
  public class Item
  {
    public boolean mSelected;

    /** must be unique */
    public String mTag;

    /** fully qualified name */
    public String mActivity;

    /** parameter to pass to the activity, will be contain in intent */
    public String mParam;

    /**
     * Constructor
     * @param a_Tag the activity name
     * @param a_Activity the fully qualified name
     * @param a_Param the parameter to pass to the activity
     */
    public Item(final String a_Tag,
                final String a_Activity,
                final String a_Param)
    {
      mTag = a_Tag;
      mActivity = a_Activity;
      mParam = a_Param;
    }
  }

  /**
   * Class used to wrap activity
   */
  private class IntentContentStrategy
  {
    private final Item mItem;

    private View mLaunchedView;

    private MyActivity mActivity;

    /**
     * Creates a new content strategy backed by an instance of the item's activity.
     * 
     * @param a_Item the item describing the activity to instantiate
     */
    private IntentContentStrategy(final Item a_Item)
    {
      mItem = a_Item;

      // The child is created as soon as the item is wrapped, so it joins mListActivity in the same
      // order that addToContent appends the spec to mTabSpecs.
      mActivity = newInstance();
    }

    /** Clear all view */
    public void clear()
    {
      mLaunchedView = null;
    }

    public View getContentView(final boolean a_CallResume)
    {
      if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - getContentView");

      // The root view is fetched once and cached; clear() drops the cache so the next call reads
      // mRootView again.
      if (mLaunchedView == null && mActivity != null)
      {
        if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - getContentView, init");
        mLaunchedView = mActivity.mRootView;
        if (mLaunchedView != null)
        {
          // Lets the child's page take focus in touch mode while its descendants get the first
          // chance at focus.
          mLaunchedView.setFocusableInTouchMode(true);
          ((ViewGroup) mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
      }

      // Resuming is separate from fetching the view, so pages can be built for the switcher
      // without starting their children.
      if (a_CallResume && mActivity != null)
      {
        mActivity.mActive = true;
        mActivity.onResume();
      }

      return mLaunchedView;
    }

    /**
     * Called during {@link ListMyActivity#setCurrentTab}.
     */
    public void tabClosed()
    {
      // Pausing depends on a view having been fetched, so a tab whose view was never built is not
      // paused.
      if (mLaunchedView != null)
      {
        mActivity.mActive = false;
        mActivity.onPause();
      }
    }

    private MyActivity newInstance()
    {
      MyActivity l_Activity = null;
      try
      {
        l_Activity = (MyActivity) Class.forName(mItem.mActivity).newInstance();
        // A child gets an intent with a "param" extra only when the item has a non-empty
        // parameter; otherwise it is initialised without one.
        if (mItem.mParam != null && mItem.mParam.length() != 0)
          l_Activity.init(mItem.mTag,
                          mItem.mTag.hashCode(),
                          ListMyActivity.this,
                          new Intent().putExtra("param", mItem.mParam),
                          mSavedInstanceState);
        else
          l_Activity.init(mItem.mTag, mItem.mTag.hashCode(), ListMyActivity.this, mSavedInstanceState);
        // Only children that were created and initialised are listed; on a reflection failure
        // nothing is added and null is returned, which can leave mListActivity shorter than
        // mTabSpecs.
        mListActivity.add(l_Activity);

      }
      catch (final IllegalAccessException bug)
      {
        if (AppConfig.DEBUG) Log.v("SYNCTOOL", "IllegalAccessException : ", bug);
      }
      catch (final InstantiationException bug)
      {
        if (AppConfig.DEBUG) Log.v("SYNCTOOL", "InstantiationException : ", bug);
      }
      catch (final ClassNotFoundException bug)
      {
        if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ClassNotFoundException : ", bug);
      }
      return l_Activity;
    }
  }

  /**
   * Class used to make link between Item and IntentContentStrategy
   */
  public class TabSpec
  {
    /** the item */
    private Item mItem;

    /** intent content strategy */
    private IntentContentStrategy mContentStrategy;

    /**
     * Constructor
     * @param a_Item the Item
     * @throws ClassNotFoundException if activity cannot be found (check Item)
     */
    private TabSpec(final Context a_Context,
                    final Item a_Item) throws ClassNotFoundException
    {
      mItem = a_Item;
      mContentStrategy = new IntentContentStrategy(mItem);
    }

    /** @return the Tag of the Item associated */
    String getTag()
    {
      return mItem.mTag;
    }
  }

  /**
   * onCreate
   */
  @Override
  protected void onCreate(final Bundle a_SavedInstanceState)
  {
    if (AppConfig.DEBUG) Log.d("SYNCTOOL", "ListMyActivity - onCreate");
    super.onCreate(a_SavedInstanceState);
    // Kept so that children created later in setup() get the saved state and the switcher position
    // can be restored.
    mSavedInstanceState = a_SavedInstanceState;
  }

  /**
   * onPostCreate
   */
  @Override
  protected void onPostCreate(final Bundle icicle)
  {
    super.onPostCreate(icicle);
    for (MyActivity activity : mListActivity)
      activity.onPostCreate(icicle);
  }

  /**
   * onResume
   */
  @Override
  protected void onResume()
  {
    if (AppConfig.DEBUG) Log.d("SYNCTOOL", "ListMyActivity - onResume");
    super.onResume();
    // A finishing or missing current child falls back to the first tab; if tab 0 is already
    // current, setCurrentTab returns without resuming it.
    if (mCurrentActivity != null && !mCurrentActivity.isFinishing())
    {
      mCurrentActivity.mActive = true;
      mCurrentActivity.onResume();
    }
    else
    {
      // Passing true resumes the newly selected child.
      setCurrentTab(0, true);
    }
  }

  /**
   * onPause
   */
  @Override
  protected void onPause()
  {
    if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - onPause");
    // The child is paused before the host, the reverse of onResume where the host resumes first.
    if (mCurrentActivity != null)
    {
      mCurrentActivity.mActive = false;
      mCurrentActivity.onPause();
    }
    super.onPause();
  }

  /**
   * onStart
   */
  @Override
  protected void onStart()
  {
    if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - onStart");
    if (mCurrentActivity != null)
    {
      mCurrentActivity.mActive = false;
      mCurrentActivity.onStart();
    }
    super.onStart();
  }

  /**
   * onStop
   */
  @Override
  protected void onStop()
  {
    if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - onStop");
    if (mCurrentActivity != null)
    {
      mCurrentActivity.mActive = false;
      mCurrentActivity.onStop();
    }
    super.onStop();
  }

  /**
   * onDestroy
   */
  @Override
  protected void onDestroy()
  {
    if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - onDestroy");
    // Every child is destroyed, not just the current one, because all of them were created up
    // front.
    for (MyActivity activity : mListActivity)
    {
      activity.mActive = false;
      activity.onDestroy();
    }
    mTabContent = null;
    mCurrentTab = -1;
    mCurrentView = null;
    mCurrentActivity = null;
    mTabSpecs.clear();
    mListActivity.clear();

    super.onDestroy();
  }

  /**
   * onContentChanged
   */
  @Override
  public void onContentChanged()
  {
    if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - onContentChanged");
    super.onContentChanged();
  }

  /**
   * onWindowFocusChanged
   */
  @Override
  public void onWindowFocusChanged(final boolean a_HasFocus)
  {
    super.onWindowFocusChanged(a_HasFocus);
    if (mCurrentActivity != null)
    {
      mCurrentActivity.onWindowFocusChanged(a_HasFocus);
    }
  }

  /**
   * onConfigurationChanged
   */
  @Override
  public void onConfigurationChanged(final Configuration newConfig)
  {
    if (AppConfig.DEBUG)
      Log.v("SYNCTOOL",
            "ListMyActivity - onConfigurationChanged, orientation = "
                + this.getWindowManager().getDefaultDisplay().getOrientation());
    super.onConfigurationChanged(newConfig);
  }

  /**
   * onRestoreInstanceState
   */
  @Override
  protected void onRestoreInstanceState(final Bundle state)
  {
    if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - onRestoreInstanceState");
    try
    {
      // A failure while restoring the host's own views is logged and ignored so the children and
      // the switcher still get their state back.
      super.onRestoreInstanceState(state);
    }
    catch (Exception e)
    {
      Log.e(TAG, e.getMessage());
    }

    for (MyActivity activity : mListActivity)
      activity.onRestoreInstanceState(state);
    // Reads the same key that onSaveInstanceState writes; mTabContent must already exist, which
    // setup() ensures.
    mTabContent.onRestoreInstanceState(state.getParcelable("tabContentL"));
  }

  /**
   * onSaveInstanceState
   */
  @Override
  protected void onSaveInstanceState(final Bundle a_OutState)
  {
    if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - onSaveInstanceState");

    super.onSaveInstanceState(a_OutState);
    // Children write into the same bundle, so their keys must not collide with "tabContentL" or
    // with each other.
    a_OutState.putParcelable("tabContentL", mTabContent.onSaveInstanceState());

    for (MyActivity activity : mListActivity)
      activity.onSaveInstanceState(a_OutState);
  }

  /** @see Activity#onActivityResult(int, int, Intent) */
  @Override
  protected void onActivityResult(final int a_RequestCode,
                                  final int a_ResultCode,
                                  final Intent a_Data)
  {
    if (mCurrentActivity != null) mCurrentActivity.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
  }

  /** @see Activity#onKeyDown(int, KeyEvent) */
  @Override
  public boolean onKeyDown(final int a_KeyCode,
                           final KeyEvent a_Event)
  {
    // The current child gets the key first; the host handles it only when the child does not
    // consume it.
    if (mCurrentActivity != null && mCurrentActivity.onKeyDown(a_KeyCode, a_Event)) return true;
    return super.onKeyDown(a_KeyCode, a_Event);
  }

  /** @see android.app.Activity#dispatchKeyEvent(KeyEvent) */
  @Override
  public boolean dispatchKeyEvent(final KeyEvent a_Event)
  {
    if (mCurrentActivity != null && mCurrentActivity.dispatchKeyEvent(a_Event)) return true;
    return super.dispatchKeyEvent(a_Event);
  }

  /** @see android.app.Activity#onCreateDialog(int) */
  @Override
  protected Dialog onCreateDialog(final int a_Id)
  {
    return mCurrentActivity.onCreateDialog(a_Id);
  }

  /** @see android.app.Activity#onOptionsItemSelected(MenuItem) */
  @Override
  public boolean onOptionsItemSelected(final MenuItem a_Item)
  {
    return mCurrentActivity.onOptionsItemSelected(a_Item);
  }

  /** @see android.app.Activity#onContextItemSelected(android.view.MenuItem) */
  @Override
  public boolean onContextItemSelected(MenuItem a_Item)
  {
    return mCurrentActivity.onContextItemSelected(a_Item);
  }

  /**
   * Options menu creation
   * Each child activity adds its items to the menu under its own group id
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu a_Menu)
  {
    if (AppConfig.DEBUG) Log.d("SYNCTOOL", "ListMyActivity - onCreateOptionsMenu");
    // All children add their items to one menu, each under its own group id, so
    // onPrepareOptionsMenu can show or hide each child's group as a whole.
    MyMenu l_Menu = new MyMenu(a_Menu);
    for (MyActivity activity : mListActivity)
    {
      l_Menu.setGroupId(activity.mActivityId);
      activity.onCreateOptionsMenu(l_Menu);
    }
    return super.onCreateOptionsMenu(a_Menu);
  }

  /** @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu) */
  @Override
  public boolean onPrepareOptionsMenu(final Menu a_Menu)
  {
    if (AppConfig.DEBUG) Log.d("SYNCTOOL", "ListMyActivity - onPrepareOptionsMenu");
    for (MyActivity activity : mListActivity)
    {
      // Only active children show their group. Inactive ToolbarMyActivity children are still asked
      // to prepare the menu, with their group already hidden.
      if (activity.mActive)
      {
        if (AppConfig.DEBUG) Log.d("SYNCTOOL",
                                   "ListMyActivity - onPrepareOptionsMenu, activity = " + activity.mActivityTag);
        a_Menu.setGroupVisible(activity.mActivityId, true);
        activity.onPrepareOptionsMenu(a_Menu);
      }
      else
      {
        a_Menu.setGroupVisible(activity.mActivityId, false);
        if (activity instanceof ToolbarMyActivity) activity.onPrepareOptionsMenu(a_Menu);
      }
    }
    return super.onPrepareOptionsMenu(a_Menu);
  }

  /**
   * Once the view is ready, the method setup is called to construct the view We don't use the constructor to not
   * conflict with Android
   * 
   * @param a_Pos first visible screen
   */
  public void setup(final int a_Pos)
  {
    // Any previous switcher is replaced and the current tab reset to -1 before the items are added
    // again.
    mTabContent = new HorizontalViewSwitcher(this);
    mCurrentTab = -1;
    mCurrentView = null;
    this.setContentView(mTabContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                ViewGroup.LayoutParams.FILL_PARENT));
    mTabContent.setScrollNotifier(this);
    // Children are created here, after setContentView, so their views can be added to a switcher
    // that is already on screen.
    addItems();
    if (mSavedInstanceState != null)
    {
      if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ListMyActivity - setup with RestoreInstanceState");
      // After a restore the switcher gets its saved position and no tab is made current here;
      // onResume then selects tab 0.
      mTabContent.onRestoreInstanceState(mSavedInstanceState.getParcelable("tabContentL"));
    }
    else
    {
      // Passing false puts the page in place without resuming it; the first onResume does that.
      setCurrentTab(a_Pos, false);
    }
  }

  /**
   * Add a new activity with its parameter
   * 
   * @param a_Item the item describing the activity
   * @return the activity, or null if it could not be created
   */
  public MyActivity addItem(final Item a_Item)
  {
    MyActivity l_Activity = null;
    TabSpec spec;
    try
    {
      spec = new TabSpec(this, a_Item);
    }
    catch (final ClassNotFoundException bug)
    {
      if (AppConfig.DEBUG) Log.v("SYNCTOOL", "ClassNotFoundException : ", bug);
      return l_Activity;
    }
    // These checks only run after the TabSpec constructor has set both fields.
    if (spec.mItem == null)
    {
      throw new IllegalArgumentException("you must specify a way to create the tab indicator.");
    }

    if (spec.mContentStrategy == null)
    {
      throw new IllegalArgumentException("you must specify a way to create the tab content");
    }
    l_Activity = addToContent(spec);
    return l_Activity;
  }

  /** @see ScrollNotifier#startScroll */
  @Override
  public void startScroll(final int a_Pos)
  {
    if (AppConfig.DEBUG) Log.d("SYNCTOOL", "ListMyActivity - startScroll = " + a_Pos);
    if (mCurrentActivity instanceof IGlobalEvent) ((IGlobalEvent) mCurrentActivity).startScroll();
  }

  /** @see ScrollNotifier#endScroll */
  @Override
  public void endScroll(final int a_Pos)
  {
    if (AppConfig.DEBUG) Log.d("SYNCTOOL", "ListMyActivity - endScroll");
    setCurrentTab(a_Pos, true);
    if (mCurrentActivity instanceof IGlobalEvent) ((IGlobalEvent) mCurrentActivity).endScroll();
  }

  /**
   * Post-Condition : try to launch an activity.
   * 
   * @param a_TabSpec
   *          tabspec describing the tab.
   * @return the activity (if it does not fail)
   */
  public MyActivity addToContent(final TabSpec a_TabSpec)
  {
    mTabSpecs.add(a_TabSpec);

    // The view is added without resuming its child, so every page is built while only the current
    // one is active.
    mTabContent.addView(a_TabSpec.mContentStrategy.getContentView(false), new ViewGroup.LayoutParams(
                                                                                                     ViewGroup.LayoutParams.FILL_PARENT,
                                                                                                     ViewGroup.LayoutParams.FILL_PARENT));

    // May be null when the child could not be created, and then getContentView also gave null for
    // the added view.
    return a_TabSpec.mContentStrategy.mActivity;
  }

  public void reloadChildrensView()
  {
    // The old switcher is emptied so each cached child view is free to join the new one.
    mTabContent.clear();
    mTabContent = new HorizontalViewSwitcher(this);
    mTabContent.setScrollNotifier(this);

    this.setContentView(mTabContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                ViewGroup.LayoutParams.FILL_PARENT));

    View l_View = null;
    for (TabSpec tab : mTabSpecs)
    {
      // Dropping the cached view makes getContentView read each child's mRootView again, so
      // children that rebuilt their root views are shown.
      tab.mContentStrategy.clear();
      l_View = tab.mContentStrategy.getContentView(false);
      mTabContent.addView(l_View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                             ViewGroup.LayoutParams.FILL_PARENT));
    }
  }

  public void setCurrentScreen(final int a_Index)
  {
    // Tab state changes first, then the switcher scrolls to the matching page.
    setCurrentTab(a_Index, false);
    mTabContent.showCurrentScreen(a_Index);
  }

  /**
   * Post-Condition : The screen which has given tag id will be the current.
   * 
   * @param a_Index the index of tab (begin by 0)
   */
  protected void setCurrentTab(final int a_Index,
                               final boolean a_OnResume)
  {
    if (AppConfig.DEBUG)
      Log.d("SYNCTOOL",
            "ListMyActivity - setCurrentTab" + " - " + "a_Index = " + a_Index + ", mCurrentTab = " + mCurrentTab);
    // Indexes out of range and the already current tab are ignored, so repeated scroll-end calls
    // neither pause nor resume the shown child again.
    if ((a_Index < 0) || (a_Index >= mTabSpecs.size()) || (a_Index == mCurrentTab)) { return; }

    // notify old tab content
    if (mCurrentTab != -1)
    {
      // The previous child is paused before the new one may be resumed.
      mTabSpecs.get(mCurrentTab).mContentStrategy.tabClosed();
    }

    mCurrentTab = a_Index;
    final TabSpec spec = mTabSpecs.get(a_Index);

    // Get the content view of the new tab, resuming its activity if requested
    mCurrentView = spec.mContentStrategy.getContentView(a_OnResume);
    mCurrentActivity = mListActivity.get(a_Index);

    // A page that was dropped from the switcher is put back before it is made the current view.
    if (mCurrentView.getParent() == null)
    {
      if (AppConfig.DEBUG) Log.d("SYNCTOOL", "ListMyActivity - setCurrentTab - add to parent");
      mTabContent.addView(mCurrentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                   ViewGroup.LayoutParams.FILL_PARENT));
    }

    mTabContent.setCurrentView(mCurrentView);
  }
}
