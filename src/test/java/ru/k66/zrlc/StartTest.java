package ru.k66.zrlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherActivityShowsSchematicPanelAndMenu() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertNotNull((myViewSch) a.findViewById(R.id.myViewSch1));
        assertNotNull((myViewPanel) a.findViewById(R.id.myViewPanel1));
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());
        int[] ids = {R.id.FitView, R.id.New, R.id.Load, R.id.Save, R.id.Help, R.id.Solve};
        for (int id : ids) assertNotNull(menu.findItem(id));
    }
}
