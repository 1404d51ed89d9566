package com.cyrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsHomeInFrameUnderBlackStatusBar() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.web;
        assertEquals("com.cyrara.app", a.getPackageName());
        assertTrue(w.getParent() instanceof FrameLayout);
        assertEquals(Cache.HOME, shadowOf(w).getLastLoadedUrl());
        assertEquals(0xFF000000, a.getWindow().getStatusBarColor());
    }
}
