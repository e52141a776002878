package com.dalvato.widget;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Adds items to the wrapped Menu, using the group set by setGroupId unless a group is given.
 */
public class MyMenu {

    protected Menu mMenu;
    /**
     * Stays 0 until setGroupId is called.
     */
    protected int mGroupId;
    
    
    public MyMenu(Menu a_Menu) {
        mMenu = a_Menu;
    }

    
    public void setGroupId(int a_GroupId) {
        mGroupId = a_GroupId;
    }
    
    /**
     * Add a new item to the menu, in the current group.
     * 
     * @param a_ItemId Item ID.
     * @param a_Order The order for the item.
     * @param a_TitleRes Resource id of the text to display for the item.
     * @return The newly added menu item.
     */
    public MenuItem add(int a_ItemId, int a_Order, int a_TitleRes) {
        return mMenu.add(mGroupId, a_ItemId, a_Order, a_TitleRes);
    }
    
    /**
     * Add a new item to the menu, in the current group.
     * 
     * @param a_ItemId Item ID.
     * @param a_Order The order for the item.
     * @param a_Title The text to display for the item.
     * @return The newly added menu item.
     */
    public MenuItem add(int a_ItemId, int a_Order, String a_Title) {
        return mMenu.add(mGroupId, a_ItemId, a_Order, a_Title);
    }    
    
    /**
     * Add a new item to the menu, in the given group.
     * 
     * @param a_GroupId The group identifier that this item should be part of.
     * @param a_ItemId Item ID.
     * @param a_Order The order for the item.
     * @param a_Title The text to display for the item.
     * @return The newly added menu item.
     */
    public MenuItem add(int a_GroupId, int a_ItemId, int a_Order, String a_Title) {
        return mMenu.add(a_GroupId, a_ItemId, a_Order, a_Title);
    }   
}
