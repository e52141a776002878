/*
 * Empty ActivityGroup subclass that adds nothing to its framework base.
 */
package com.dalvato.app;

import android.app.ActivityGroup;

public class AppActivityGroup extends ActivityGroup {
    
}
