package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

/**
 * This class is the Base implementation of the Import.
 * 
 * <ul>
 * <li>invokeImport must be implement to customized the import</li>
 * <li>getCount must return the number of elements to import</li>
 * <li>if you have build a cursor with a query send her so it will be close when finish</li>
 * <li>getContactAccess help you to initialize mContactAccess </li>
 * </ul>
 */
public abstract class BImportAbstract
{
  
  /**
   * Unused in the code shown.
   */
  private static final String TAG = "BImportAbstract - ";
  
  // Preference Attributs for the import of contact
  private static String PREFS_NAME = "ContactImportSettings";
  
  private static String CONTACT_IMPORT_FILTER_KEY = "ContactImportFilterKey";
  
  // STATIC METHOD
  
  /**
   * Get the Import Filter
   * @param a_Context the Context
   * @return the current filter for import
   */
  public static int getContactImportFilter(Context a_Context)
  {
    // Mode 0 is Context.MODE_PRIVATE. Returns -1 when no filter has been stored.
    final SharedPreferences preferences = a_Context.getSharedPreferences(PREFS_NAME, 0);
    return preferences.getInt(CONTACT_IMPORT_FILTER_KEY, -1);
  }
  
  /**
   * Set the Import Filter
   * @param a_Context the Context
   * @param a_ImportFilter The filter for import
   */
  public static void setContactImportFilter(Context a_Context, int a_ImportFilter)
  {
    // A null context is ignored silently here, while the getter would throw.
    if(a_Context != null)
    {
      final SharedPreferences preferences = a_Context.getSharedPreferences(PREFS_NAME, 0);

      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(CONTACT_IMPORT_FILTER_KEY, a_ImportFilter);
      // commit() writes synchronously, so avoid calling this on the UI thread.
      editor.commit();
    }
  }
  
 
  // Variables
  /**The Context*/
  protected Context mContext = null;
  /**Keeps the cursor if you want it*/
  protected Cursor mCursor = null;
  /** cached ContactAccess */
  protected ContactAccess mContactAccess = null;
  /**Can be set, so the import should stop when possible*/
  protected boolean mCanceled = false;
  /**set to true if you have invoke {@link #invokeImport()}*/
  protected boolean mImportInvoked = false;
  /** The number of item treated.*/
  protected int miItemCountTreated = 0;

  /**
   * The Listener for the engine
   */
  private IImportListener mImportListener = null;   
    

  
  /**
   * Constructor
   * @param a_Context the Context
   * @param a_ImportListener called when something is done in the import
   */
  public BImportAbstract(Context a_Context, IImportListener a_ImportListener)
  {
    this.mContext = a_Context;
    this.mImportListener = a_ImportListener;
  }
  
  /**
   * Send the Max count to the engine
   */
  public void sendCount()
  {
    if(mImportListener != null)
    {
      mImportListener.sendCount(getCount());
    }
  }
  /**
   * Send the end to the engine
   */
  public void sendEnd()
  {
    // Reports miItemCountTreated, the sum of every sendProgress increment.
    if(mImportListener != null)
    {
      mImportListener.sendEnd(miItemCountTreated);
    }
  }
 
  /**
   * Send the Name of the item in treatment
   * @param a_ItemName
   */
  protected void sendItemName(String a_ItemName)
  {
    if(mImportListener != null)
    {
      mImportListener.sendItemName(a_ItemName);
    }
  }

  /**
   * Send a text info
   * @param a_Res Resource Id of the text to send
   */
  protected void sendText(int a_Res)
  {
    if(mImportListener != null)
    {
      mImportListener.sendText(a_Res);
    }
  }
  
  /**
   * Send the current progress 
   */
  public void sendCurrentProgress()
  {
    // Sends the running total, whereas sendProgress sends only the increment. The listener has to
    // tell the two apart.
    if(mImportListener != null)
    {
      mImportListener.sendProgress(miItemCountTreated);
    }
  }
  
  /**
   * Send the increment Progress
   * @param a_Progress Progress to send
   */
  protected void sendProgress(int a_Progress)
  {
    // Updates the total even when there is no listener, so getProgress stays correct.
    miItemCountTreated += a_Progress;
    if(mImportListener != null)
    {
      mImportListener.sendProgress(a_Progress);
    }
  }
  
  /**
   * Cancel the import
   */
  public void cancel()
  {
    // Only sets a flag. Subclasses must poll mCanceled to stop.
    mCanceled = true;
  }
  
  /**
   * Start the query process (only if the import delivery cursor)
   * @return true if ok, false with Error
   */
  public abstract boolean startQuery();
  
  
  /**
   * Invoke the Import behaviour
   * @throws InterruptedException 
   */
  public abstract void invokeImport() throws InterruptedException;
  
  /**
   * Return the approximate count of object
   * @return count
   */
  public abstract int getCount();

  /**
   * Intitalize if necessary and return the ContactAccess.
   * @return the ContactAccess. A new ContactAccess will be create if one does not exist yet.
   */
  protected ContactAccess getContactAccess()  {
    if (mContactAccess == null) {
      mContactAccess  = ContactAccessFactory.create(mContext);
    }
    return mContactAccess;
  }
  
  
  /**
   * Close the import, free the cursor
   */
  public void close()
  {
    // Closes the cursor only if invokeImport was never run, so after an import the cursor must be
    // closed elsewhere.
    if(!mImportInvoked && mCursor !=null)  
    { 
      mCursor.close();
      mCursor = null;
    }
  }
  
  /**
   * Return the number of contact that have treated
   * @return the number for progressbar
   */
  public int getProgress()
  {
    return miItemCountTreated;
  }
  
  /**
   * If the import is running
   * @return true is the process is launch otherwise false
   */
  public boolean isRunning() {
    // Becomes false once cancel() is called, even if the import is still working.
    return mImportInvoked && !
        mCanceled;
  }
  
  /**
   * Interface for a Listener On Import
   */
  public interface IImportListener
  {
    /**
     * Indicate the max of items to treat
     * @param a_iCount the max value
     */
    public void sendCount(int a_iCount);
    /**
     * Indicate the end of the process
     */
    public void sendEnd();
    /**
     * Indicate the end of the process
     * @param a_lTotalAddTreated the number of contact add done
     */
    public void sendEnd(int a_lTotalAddTreated);
    /**
     * Send an info text
     * @param a_Res ressource Id
     */
    public void sendText(int a_Res);
    /**
     * Add to the progress
     * @param a_iProgress 
     */
    public void sendProgress(int a_iProgress);
    /**
     * Send a name to progress dialog
     * @param a_strName name
     */
    public void sendItemName(String a_strName);
  }
  
  /**
   * Interface for a Import Engine Communication
   */
  public static interface IImportUIListener
  {
    
    public void ImportsetCount(int a_iCount);
    public void ImportEnd(int a_iTotalAddTreated);
    public void ImportsetText(int a_Res);
    public void ImportIncrementProgressBy(int a_iProgress);
    public void ImportStep();
    public void ImportsetItemName(String a_strName);

  }

}
