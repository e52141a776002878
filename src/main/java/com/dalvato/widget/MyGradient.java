package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.view.Display;
import android.view.WindowManager;

public class MyGradient extends ShapeDrawable {

    /**
     * Vertical gradient from the top to the full display height; a_Positions may be null for even
     * spacing.
     */
    public MyGradient(Activity a_Activity, int[] a_Colors, float[] a_Positions) {
        // Get the size of the window.
        Display dimension = ((WindowManager) (a_Activity.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        
        // Create a Paint object.
        Paint paint = getPaint();
        
        // Create a shader, 
        Shader.TileMode tile = Shader.TileMode.CLAMP;
        // x0 and x1 are both 0, so the color changes only along y; CLAMP repeats the edge colors
        // past the ends.
        LinearGradient shader = new LinearGradient(0 // x0
        										  ,0 // y0 
        										  ,0 // x1 
        										  ,dimension.getHeight() // y1
        										  ,a_Colors // color array, you can pass more than two colors.
        										  ,a_Positions 
        										  ,tile);
        // Set the shader to the paint instance.
        paint.setShader(shader);
        // Dithering reduces banding between close colors.
        paint.setDither(true);
    }
}
