package com.dalvato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.PopupMenu;

import com.ixvoza.addressbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResProxyTest {

    @Test
    public void proxyIdsNameTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("slide_next_in", res.getResourceEntryName(AppResProxy.anim.slide_next_in));
        assertEquals("slide_next_out", res.getResourceEntryName(AppResProxy.anim.slide_next_out));
        assertEquals("slide_prev_in", res.getResourceEntryName(AppResProxy.anim.slide_prev_in));
        assertEquals("slide_prev_out", res.getResourceEntryName(AppResProxy.anim.slide_prev_out));
        assertNotNull(AnimationUtils.loadAnimation(RuntimeEnvironment.getApplication(), AppResProxy.anim.slide_prev_out));
        assertEquals("switcher_width", res.getResourceEntryName(AppResProxy.dimen.switcher_width));
        assertEquals("faq_question_indicator_width", res.getResourceEntryName(AppResProxy.dimen.faq_question_indicator_width));
        assertEquals("faq_question_padding_right", res.getResourceEntryName(AppResProxy.dimen.faq_question_padding_right));
        assertEquals("text_add_photo", res.getResourceEntryName(AppResProxy.dimen.text_add_photo));

        PopupMenu popup = new PopupMenu(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication()));
        popup.inflate(AppResProxy.menu.main);
        Menu menu = popup.getMenu();
        assertNotNull(menu.findItem(AppResProxy.id.menu_settings));
        assertNotNull(menu.findItem(AppResProxy.id.menu_faq));
        assertNotNull(menu.findItem(AppResProxy.id.menu_sync_db));
    }

    @Test
    public void styleableIndexesMatchTheAttributesTheWidgetsRead() {
        assertArrayEquals(new int[] {R.attr.bckNormal, R.attr.bckSelected, R.attr.bckPressed,
                R.attr.textColorNormal, R.attr.textColorSelected, R.attr.textColorPressed, R.attr.tag,
                R.attr.leftMargin, R.attr.rightMargin, R.attr.activity, R.attr.selected, R.attr.font},
                AppResProxy.styleable_TabItem);
        assertArrayEquals(new int[] {R.attr.srcOn, R.attr.srcOff, R.attr.srcClicked, R.attr.srcOnChecked,
                R.attr.srcOffChecked, R.attr.srcClickedChecked}, AppResProxy.styleable_BImageButton);
        int[] list = AppResProxy.styleable_MyListView;
        assertEquals(R.attr.bckg_default, list[AppResProxy.styleable.MyListView_bckg_default]);
        assertEquals(R.attr.bckg_selected, list[AppResProxy.styleable.MyListView_bckg_selected]);
        assertEquals(R.attr.bckg_pressed, list[AppResProxy.styleable.MyListView_bckg_pressed]);
        assertEquals(R.attr.dividerColor, list[AppResProxy.styleable.MyListView_dividerColor]);
    }
}
