package ru.k66.zrlc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Drives MainActivity as a user does: touches on the two views, menu items, dialog buttons. */
abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    myViewSch schView;
    myViewPanel panel;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so the views exist before
        // they are looked up.
        Wire.Type = Wire.Type_Any; // the routing mode is static: one test's choice must not leak into the next
        start();
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        schView = (myViewSch) activity.findViewById(R.id.myViewSch1);
        panel = (myViewPanel) activity.findViewById(R.id.myViewPanel1);
        draw();
    }

    /** Draws both views once, as the screen would; this also builds the schematic's bitmap. */
    void draw() {
        for (View v : new View[]{schView, panel}) {
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
        }
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. Each call sends one standalone event, so
        // a gesture is built from several calls.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool, so nothing may hold it after dispatch.
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    float unit() {
        // The palette is 11 units tall. Cell centres sit at 3 and 8 units, 5 apart.
        return panel.getHeight() / 11.0f;
    }

    /** Taps palette cell i: 0 pan, 1 select, 2 wire, 3 R, 4 C, 5 L, 6 E, 7 J, 8 node mark. */
    void cell(int i) {
        // Cells 3 to 8 are element types 0 to 5. Tapping the selected element cell again turns its
        // sample, so that tap is skipped to keep elements unrotated.
        if (panel.getType() == i - 3 && i >= 3) return;
        // Cells run in columns of two: i >> 1 picks the column and i & 1 the row. Cell 5, for
        // example, is tapped at (13, 8) units.
        tap(panel, (5 * (i >> 1) + 3) * unit(), (5 * (i & 1) + 3) * unit());
        draw();
    }

    /** Taps command c (from 0, left to right) of the sub-panel shown. */
    void command(int c) {
        // Commands sit in the top row, 5 units apart, so command 3 is at x = 18 units.
        tap(panel, (3 + 5 * c) * unit(), 3 * unit());
        draw();
    }

    float sx(float lx) {
        // The touch lands halfway between grid points lx and lx + 1.
        return schView.pos.dLogicXtoScreenX(lx + 0.5);
    }

    float sy(float ly) {
        return schView.pos.dLogicYtoScreenY(ly + 0.5);
    }

    /** Touches the grid point (lx, ly) of the schematic. */
    void tapSch(int lx, int ly) {
        tap(schView, sx(lx), sy(ly));
        draw();
    }

    /** Places an element of palette cell i, unrotated, with its first pin at (x, y). */
    void place(int i, int x, int y) {
        cell(i);
        // An unrotated element spans 4 units from its first pin, so x + 2 is its middle. place(3,
        // 7, 1) gives pins at (7, 1) and (11, 1).
        tapSch(x + 2, y);
    }

    /** Draws a wire through the given points and saves it. */
    void wire(int... xy) {
        cell(2);
        for (int k = 0; k < xy.length; k += 2) tapSch(xy[k], xy[k + 1]);
        // Command 3 of the wire panel stores the wire. Without it the points stay in the wire
        // being drawn.
        command(3);
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling runs whatever the menu handler posted to the main looper before the test looks at
        // the result.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** Touches the middle of an element's body. */
    void tapElem(Elem e) {
        android.graphics.Rect r = e.GetRectI();
        tap(schView, schView.pos.dLogicXtoScreenX(r.exactCenterX()), schView.pos.dLogicYtoScreenY(r.exactCenterY()));
        draw();
    }

    /** Selects the first element, opens its properties and types the values in element order. */
    void setValues(String... values) {
        cell(1);
        tapElem(schView.sch.elems[0]);
        command(3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int k = 0; k < values.length; k++) {
            // The dialog opens on the selected element, so only the later values need a step with
            // >>.
            if (k > 0) byText(d.getWindow().getDecorView(), ">>").performClick();
            ((EditText) d.findViewById(R.id.editText2)).setText(values[k]);
        }
        click(d, AlertDialog.BUTTON_POSITIVE);
        command(0);
    }

    static View byText(View v, String text) {
        // contentEquals compares any CharSequence, so styled text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** E1 = 12 in series with R1 = 2, feeding R2 = 3 parallel to R3 = 6: 4 elements, 5 wires, 2 nodes. */
    void drawDcCircuit() {
        // E1 spans (1,1)-(5,1) and R1 spans (7,1)-(11,1). R2 and R3 both lie between x = 11 and 15
        // and are joined at both ends.
        place(6, 1, 1);
        place(3, 7, 1);
        place(3, 11, 4);
        place(3, 11, 7);
        wire(5, 1, 7, 1);
        wire(11, 1, 11, 4);
        wire(11, 4, 11, 7);
        wire(15, 4, 15, 7);
        wire(15, 7, 15, 9, 1, 9, 1, 1);
        // R2 parallel to R3 is 2 ohms, so 12 V over 4 ohms drives 3 A through E1 and R1.
        setValues("12", "2", "3", "6");
    }

    /** One loop: E1 = 100, R1 = 10, L1 = 0.05, C1 = 200e-6. */
    void drawAcLoop() {
        place(6, 1, 1);
        place(3, 6, 1);
        place(5, 11, 1);
        place(4, 7, 5);
        wire(5, 1, 6, 1);
        wire(10, 1, 11, 1);
        wire(15, 1, 15, 5, 11, 5);
        wire(7, 5, 1, 5, 1, 1);
        setValues("100", "10", "0.05", "200e-6");
    }

    void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Solve dialog: frequency, number format, method, Gauss steps, export; returns the toast shown, if any. */
    String solve(String freq, int format, int method, boolean gauss, boolean export) {
        menu(R.id.Solve);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.FreqText)).setText(freq);
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(format);
        ((Spinner) d.findViewById(R.id.spinner2)).setSelection(method);
        ((CheckBox) d.findViewById(R.id.checkBox1)).setChecked(gauss);
        ((CheckBox) d.findViewById(R.id.checkBox2)).setChecked(export);
        // Cleared first so a toast from an earlier step is not returned. A null result means OK
        // showed no toast.
        ShadowToast.reset();
        click(d, AlertDialog.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    String report() throws IOException {
        return read(new File(activity.getFilesDir(), "index.html"));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    Elem elem(String name) {
        for (Elem e : schView.sch.elems) if (e.Name.equals(name)) return e;
        return null;
    }
}
