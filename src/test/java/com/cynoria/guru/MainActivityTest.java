package com.cynoria.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsThroughTheApplication() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof MyGuruApplication);
        GridView grid = (GridView) activity.findViewById(R.id.mainView);
        assertNotNull(grid);
        assertEquals(((MyGuruApplication) activity.getApplication()).imageUrls.size(), grid.getAdapter().getCount());
    }
}
