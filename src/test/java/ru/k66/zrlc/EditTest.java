/*
 * Checks the editor through the screen. Each test starts on a new MainActivity from AppTest and
 * works by touch: it places parts with palette taps, draws wires, and selects, moves, rotates and
 * edits parts. It also pans and zooms, and drives the New, Save and Load menu items. The results
 * are read straight from schView.sch, schView.pos, the toasts and the activity title. Sub-panel
 * commands are picked by position, so a command tap only means something after the right cell()
 * has opened its sub-panel. The file tests call grantStorage() first and work in the folder at
 * MainActivity.mainpath.
 */
package ru.k66.zrlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The editing and file jobs, driven by touches, the menu and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class EditTest extends AppTest {

    /**
     * Element names in array order, separated by spaces; an empty schematic, whose elems is null,
     * gives "".
     */
    private String names() {
        StringBuilder b = new StringBuilder();
        if (schView.sch.elems != null) for (Elem e : schView.sch.elems) b.append(e.Name).append(' ');
        return b.toString().trim();
    }

    /**
     * Sends a single MOVE between DOWN and UP, so the view sees one jump from the start point to
     * the end point, then redraws.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        touch(schView, MotionEvent.ACTION_DOWN, x0, y0);
        touch(schView, MotionEvent.ACTION_MOVE, x1, y1);
        touch(schView, MotionEvent.ACTION_UP, x1, y1);
        draw();
    }

    @Test
    public void placeElements() {
        place(3, 1, 1);
        place(3, 1, 5);
        place(6, 7, 1);
        place(8, 7, 5);
        // Names are numbered per type in placing order, so the source is E1 although it came
        // third; the node mark is named "0".
        assertEquals("R1 R2 E1 0", names());
        // Each new part gets a default value by type: 1000 for R, 12 for E, 0 for the node mark.
        assertEquals("1000", elem("R2").Value);
        assertEquals("12", elem("E1").Value);
        assertEquals("0", elem("0").Value);
        // The stored x is the first-pin x handed to place, not the tapped x + 2.
        assertEquals(7, elem("E1").x);

        // The last pick was the node mark, so cell(3) does tap, and R becomes the selected type.
        cell(3);
        tap(panel, 8 * unit(), 8 * unit()); // the selected R cell again: its sample turns
        assertEquals(1, panel.getOrient());
        // With orient 1 the offset moves to y: a tap at y 8 stores y 10.
        tapSch(13, 8);
        assertEquals(1, elem("R3").Orient);
        assertEquals(10, elem("R3").y);

        // the layout cancels a gesture on the palette; the next tap there still picks a cell
        View root = (View) panel.getParent();
        // Adding panel.getTop() turns palette units into coordinates of the parent that receives
        // these events.
        touch(root, MotionEvent.ACTION_DOWN, 3 * unit(), panel.getTop() + 3 * unit());
        touch(root, MotionEvent.ACTION_CANCEL, 3 * unit(), panel.getTop() + 3 * unit());
        // (13, 8) units is column 2, row 1, so cell 2 * 2 + 1 = 5, whose type is 5 - 3 = 2.
        tap(root, 13 * unit(), panel.getTop() + 8 * unit());
        assertEquals(2, panel.getType());
    }

    @Test
    public void drawWires() {
        place(3, 4, 6);
        cell(2);
        tapSch(4, 0);
        tapSch(4, 3);
        tapSch(4, 6);
        // Three taps give three points, six coordinates, held unsaved in placed_wr.
        assertEquals(6, schView.sch.placed_wr.xy.length);
        // Command 0 drops the last point.
        command(0);
        assertArrayEquals(new int[]{4, 0, 4, 3}, schView.sch.placed_wr.xy);
        tapSch(4, 6);
        // Command 2 steps the routing mode from 0 to 1; the same three taps now give four points.
        command(2);
        assertEquals(1, Wire.Type);
        assertEquals(8, schView.sch.placed_wr.xy.length);
        command(2);
        command(2); // back to free routing
        assertEquals(0, Wire.Type);
        // Command 1 drops the unsaved wire; nothing was saved, so wires stays null.
        command(1);
        assertNull(schView.sch.placed_wr);
        assertNull(schView.sch.wires);

        // The wire ends on R1's first pin at (4, 6), so saving binds that pin to the wire id; the
        // other pin stays -1.
        wire(4, 0, 4, 6);
        Wire w = schView.sch.wires[0];
        assertEquals(w.id, elem("R1").pins[0].net_id);
        assertEquals(-1, elem("R1").pins[1].net_id);
        // Starting on the middle of the first wire makes one node there, at y 3, which lists the
        // first wire as wid2.
        wire(4, 3, 1, 3);
        assertEquals(1, schView.sch.nodes.length);
        assertEquals(3, schView.sch.nodes[0].y);
        assertEquals(w.id, schView.sch.nodes[0].wid2);
    }

    @Test
    public void selectAndEdit() {
        place(3, 1, 1);
        place(3, 4, 6);
        place(3, 10, 1);
        wire(4, 0, 4, 6);
        // The second wire touches no part and is the one tapped and deleted at the end.
        wire(12, 8, 15, 8);
        cell(1);
        tapElem(elem("R2"));
        assertEquals("R2", schView.sch.placed_el.Name);
        // Dragging inside the body from y 6 to y 9 moves R2 down by 3, and the end of the wire
        // bound to its pin follows.
        drag(sx(6), sy(6), sx(6), sy(9));
        assertEquals(9, elem("R2").y);
        assertArrayEquals(new int[]{4, 0, 4, 9}, schView.sch.wires[0].xy);

        // Command 2 turns the selected part; the bound wire end moves with the pin to (6, 11).
        command(2);
        assertEquals(1, elem("R2").Orient);
        assertArrayEquals(new int[]{4, 0, 6, 11}, schView.sch.wires[0].xy);

        // Command 3 opens the properties dialog, whose FreqText field holds the element name.
        command(3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("R2", ((EditText) d.findViewById(R.id.FreqText)).getText().toString());
        ((EditText) d.findViewById(R.id.editText2)).setText("47");
        ((CheckBox) d.findViewById(R.id.chI)).setChecked(true);
        // ">>" steps through elems in array order and wraps round: R2, R3, then R1. "<<" twice
        // returns to R2, and the value and Inverse typed before leaving it are still applied on
        // OK, along with the new name.
        View next = byText(d.getWindow().getDecorView(), ">>");
        next.performClick();
        assertEquals("R3", ((EditText) d.findViewById(R.id.FreqText)).getText().toString());
        next.performClick();
        assertEquals("R1", ((EditText) d.findViewById(R.id.FreqText)).getText().toString());
        byText(d.getWindow().getDecorView(), "<<").performClick();
        byText(d.getWindow().getDecorView(), "<<").performClick();
        ((EditText) d.findViewById(R.id.FreqText)).setText("R9");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("47", elem("R9").Value);
        assertTrue(elem("R9").Inverse);

        // Command 1 now deletes the selected part.
        command(1);
        assertEquals("R1 R3", names());

        // Tapping a point of a saved wire selects it into placed_wr, and command 1 then deletes
        // the wire.
        tapSch(14, 8);
        assertNotNull(schView.sch.placed_wr);
        command(1);
        assertEquals(1, schView.sch.wires.length);
    }

    @Test
    public void panZoomAndFit() {
        cell(0);
        float cx = schView.pos.cx, cy = schView.pos.cy;
        // In pan mode a drag shifts cx and cy by the same pixels, here 40 and 20.
        drag(100, 100, 140, 120);
        assertEquals(cx + 40, schView.pos.cx, 0.001);
        assertEquals(cy + 20, schView.pos.cy, 0.001);

        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pp[1].id = 1;
        pc[0].x = 100; pc[0].y = 100; pc[1].x = 150; pc[1].y = 100;
        touch(schView, MotionEvent.ACTION_DOWN, 100, 100);
        // Pointer 1 joins with ACTION_POINTER_DOWN carrying its index in bits 8 and up, then two
        // MOVEs follow.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << 8), MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        float[] x1 = {150, 150, 175};
        // The spread goes 50, 50, 75 px: the first MOVE changes nothing and the second scales by
        // 75 / 50.
        for (int k = 0; k < 3; k++) {
            pc[1].x = x1[k];
            schView.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[k], 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(30, schView.pos.scale, 0.001);
        pc[1].x = 2000;
        schView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        // A spread of 1900 px still gives 40: the scale stops there instead of following the
        // ratio.
        assertEquals(40, schView.pos.scale, 0.001);
        touch(schView, MotionEvent.ACTION_UP, 100, 100);

        place(3, 1, 1);
        place(3, 10, 11);
        wire(0, 0, 4, 0);
        // The smaller ratio wins, 282 / 19 = 14.84, cut to 14; cx and cy become 4 units at that
        // scale, 56 px.
        menu(R.id.FitView);
        // x from 0 to 10 and y from 0 to 11, with 4 units around: 320/18 and 282/19 px
        assertEquals(14, schView.pos.scale, 0.001);
        assertEquals(4 * 14, schView.pos.cx, 0.001);
        assertEquals(4 * 14, schView.pos.cy, 0.001);
    }

    @Test
    public void newSchematic() {
        place(3, 1, 1);
        wire(5, 1, 8, 1);
        menu(R.id.New);
        assertNull(schView.sch.elems);
        assertNull(schView.sch.wires);
        // New also resets the wire id counter to 0.
        assertEquals(0, Wire.allid);
    }

    /** Menu Save, the name typed, OK; returns the dialog, which the app keeps for the next Save. */
    private AlertDialog saveAs(String name) {
        // The dialog is only looked up after menu() has let the looper run and show it.
        menu(R.id.Save);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.FileNameStringFromDialog)).setText(name);
        click(d, AlertDialog.BUTTON_POSITIVE);
        return d;
    }

    @Test
    public void saveSchematic() throws Exception {
        place(3, 1, 1);
        menu(R.id.Save);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // storage not granted yet
        grantStorage();
        File dir = new File(MainActivity.mainpath);
        assertTrue(dir.createNewFile()); // a file where the folder goes: nothing to list, nothing saved
        // A plain file at the folder path makes the save fail: the list is empty and FileNotSaved
        // is shown.
        AlertDialog d = saveAs("dc");
        assertEquals(0, ((ListView) d.findViewById(R.id.listView1)).getCount());
        assertEquals(activity.getString(R.string.FileNotSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(dir.delete());

        // Once that file is gone, saving "dc" writes dc.zrlc under the folder and names it in the
        // title.
        saveAs("dc");
        File f = new File(MainActivity.mainpath, "dc.zrlc");
        assertTrue(read(f).contains("Name=R1"));
        assertEquals(activity.getString(R.string.FileSavedOK), ShadowToast.getTextOfLatestToast());
        assertEquals("ZRLC:dc.zrlc", activity.getTitle().toString());

        place(3, 1, 5);
        // Typing a name that exists does not overwrite: FileSavedExist is shown and the file still
        // lacks R2.
        saveAs("dc");
        assertEquals(activity.getString(R.string.FileSavedExist), ShadowToast.getTextOfLatestToast());
        assertFalse(read(f).contains("Name=R2"));

        // Picking the name from the list does overwrite. The list is read from d, because Save
        // shows the same dialog again.
        menu(R.id.Save);
        ListView lv = (ListView) d.findViewById(R.id.listView1);
        assertEquals("dc.zrlc", lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        assertTrue(read(f).contains("Name=R2"));

        assertTrue(f.delete()); // a storage that is full: the write fails and Save says so
        // Writes to /dev/full fail for lack of space, so the overwrite through the link fails.
        Files.createSymbolicLink(f.toPath(), Paths.get("/dev/full"));
        menu(R.id.Save);
        lv.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.FileNotSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadSchematic() throws Exception {
        grantStorage();
        File dir = new File(MainActivity.mainpath);
        // The Load list is empty too while a plain file sits at the folder path.
        assertTrue(dir.createNewFile()); // a file where the folder goes: the list is empty
        menu(R.id.Load);
        assertEquals(0, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1)).getCount());
        assertTrue(dir.delete());

        drawDcCircuit();
        saveAs("dc");
        menu(R.id.New);
        // The title is reset by hand, so the last check proves that Load sets it.
        activity.setTitle("ZRLC");

        menu(R.id.Load);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The load dialog shows only the list: the name field and its label are hidden.
        assertEquals(View.GONE, d.findViewById(R.id.FileNameStringFromDialog).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.textView1).getVisibility());
        ListView lv = (ListView) d.findViewById(R.id.listView1);
        lv.performItemClick(null, 0, 0);
        // Loading restores names, values, five wires, two nodes and pin bindings: E1's first pin
        // is on the last wire drawn, (15,7) to (1,1).
        assertEquals("E1 R1 R2 R3", names());
        assertEquals("6", elem("R3").Value);
        assertEquals(5, schView.sch.wires.length);
        assertEquals(2, schView.sch.nodes.length);
        assertEquals(schView.sch.wires[4].id, elem("E1").pins[0].net_id);
        assertEquals("ZRLC:dc.zrlc", activity.getTitle().toString());
    }
}
