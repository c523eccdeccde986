/*
 * Checks under Robolectric that the logo and the Tema theme resolve through their R ids: the logo
 * decodes to a bitmap wider than it is tall, and the theme hides the window title and turns off
 * the action bar.
 */
package com.drasator.cmobd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Los recursos empaquetados por aapt llegan a la app con los números de R. */
@RunWith(RobolectricTestRunner.class)
public class RecursosTest {

    @Test
    public void logoYTema() {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap logo = BitmapFactory.decodeResource(app.getResources(), R.drawable.logo_cm);
        assertNotNull(logo);
        assertTrue(logo.getWidth() > logo.getHeight());
        app.setTheme(R.style.Tema);
        // The TypedArray follows this array's order (0 no title, 1 action bar), and each
        // getBoolean default is the opposite of the expected value, so a theme that leaves an
        // attribute unset fails.
        TypedArray a = app.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowNoTitle, android.R.attr.windowActionBar});
        assertTrue(a.getBoolean(0, false));
        assertEquals(false, a.getBoolean(1, true));
        a.recycle();
    }
}
