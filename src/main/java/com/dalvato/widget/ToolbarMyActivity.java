package com.dalvato.widget;

/**
 * Child of a ListMyActivity that shows a toolbar common to every page: ListMyActivity lets it
 * prepare the options menu even while another page is the active one.
 */
public abstract class ToolbarMyActivity extends MyActivity {
}
