/*
 * Starts MainActivity as the launcher would and checks its schematic view, panel and six-item
 * options menu. It then draws two elements, selects E1 and stops the activity, which writes
 * Last.zrlc. Starting again must restore both elements and the selection.
 */
package ru.k66.zrlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

/** The start job: MainActivity as the launcher starts it, and the autosave across stop and start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void startsWithSchematicPanelAndMenuAndRestoresTheLastSchematic() {
        assertNotNull(schView);
        assertNotNull(panel);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(6, menu.size());
        for (int id : new int[]{R.id.FitView, R.id.New, R.id.Load, R.id.Save, R.id.Help, R.id.Solve})
            assertNotNull(menu.findItem(id));

        // R1 and E1 are placed so that stopping has a two-element schematic to autosave.
        place(3, 1, 1);
        place(6, 1, 5);
        cell(1);
        tapElem(elem("E1"));
        // Stopping writes the autosave file into the files directory.
        controller.pause().stop();
        assertTrue(new File(activity.getFilesDir(), "Last.zrlc").exists());

        // After the restart, the elements come back in placing order and E1 is still the placed
        // element.
        start();
        assertEquals(2, schView.sch.elems.length);
        assertEquals("R1", schView.sch.elems[0].Name);
        assertEquals("E1", schView.sch.placed_el.Name);
    }
}
