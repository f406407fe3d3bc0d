/*
 * Drives each solving job through MainActivity's Solve dialog and checks the HTML report it
 * writes, using the AppTest helpers to draw a schematic, call solve and read the report back. A DC
 * circuit is solved by all three methods, and each result must match the same branch figures. An
 * AC loop checks the complex number formats and the vector diagram images. Other tests cover the
 * input checks that stop a solve, the export copy and the help page.
 */
package ru.k66.zrlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The solving jobs, driven from MainActivity's Solve dialog. */
@RunWith(RobolectricTestRunner.class)
public class SolveTest extends AppTest {

    /**
     * For the DC circuit, the expected figures fit R1=2, R2=3, R3=6 and E1=12. R2 and R3 in
     * parallel give 2 ohms, so the total is 4 ohms and 12/4 gives 3 A. That 3 A splits 2 A and 1
     * A, each resistor drops 6 V, and the power is 12*3=36 W.
     */
    private void assertDcResults(String r) {
        assertTrue(r, r.contains("IE1=IR1=3.0000 A"));
        assertTrue(r, r.contains("IR2=2.0000 A"));
        assertTrue(r, r.contains("IR3=1.0000 A"));
        assertTrue(r, r.contains("UR1=IR1*R1=6.0000"));
        assertTrue(r, r.contains("UR2=IR2*R2=6.0000"));
        assertTrue(r, r.contains("UR3=IR3*R3=6.0000"));
        // Splitting on the pattern and subtracting one counts its occurrences, as long as text
        // follows the last match. P(sum) must appear twice, so the source side and the load side
        // both total 36 W.
        assertEquals(r, 2, r.split("P\\(sum\\)=36\\.000").length - 1);
        assertTrue(r, r.contains("PE1=36.000"));
    }

    @Test
    public void kirchhoffLaws() throws Exception {
        drawDcCircuit();
        // A null return means every check passed, and the report then holds the Kirchhoff
        // equations, the Gauss elimination note and the results.
        assertNull(solve("50", 0, 0, true, false));
        String r = report();
        assertTrue(r, r.contains("-IE1+IR2+IR3=0<br>"));
        assertTrue(r, r.contains("IR2*R2+IE1*R1 = E1<br>"));
        assertTrue(r, r.contains("IR3*R3+IE1*R1 = E1<br>"));
        assertTrue(r, r.contains("Решаем систему методом Гаусса."));
        assertDcResults(r);
        // The finished solution is shown by starting ViewSolve.
        assertEquals(ViewSolve.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loopCurrents() throws Exception {
        drawDcCircuit();
        solve("50", 0, 1, false, false);
        String r = report();
        assertTrue(r, r.contains("IK1*R2+(IK1+IK2)*R1=E1"));
        assertTrue(r, r.contains("IK2*R3+(IK1+IK2)*R1=E1"));
        assertTrue(r, r.contains("IE1=IR1=IK1+IK2=3.0000"));
        // The loop method prints each branch current through its loop currents. The replacements
        // turn those lines into the plain branch form that assertDcResults expects.
        assertDcResults(r.replace("IK1+IK2=3.0000", "3.0000 A").replace("IR2=IK1=2.0000", "IR2=2.0000 A")
                .replace("IR3=IK2=1.0000", "IR3=1.0000 A"));
    }

    @Test
    public void nodePotentials() throws Exception {
        drawDcCircuit();
        solve("50", 0, 2, false, false);
        String r = report();
        // Here G11=1/2+1/3+1/6=1 and J1=-12/2=-6, so U1=J1/G11=-6. Removing the per-branch formula
        // text leaves the plain current lines for assertDcResults.
        assertTrue(r, r.contains("G<sub>11</sub>=1/R1+1/R2+1/R3=1.0000"));
        assertTrue(r, r.contains("J<sub>1</sub>=-E1/R1=-6.0000"));
        assertTrue(r, r.contains("U<sub>1</sub>=-6.0000"));
        assertDcResults(r.replace("(E1+U<sub>1</sub>)/R1=", "").replace("-U<sub>1</sub>/R2=", "")
                .replace("-U<sub>1</sub>/R3=", ""));

        // When the second value is set to 0, the node method reports SolveNod.BrNulSchError
        // instead of results.
        setValues("12", "0");
        solve("50", 0, 2, false, false);
        assertTrue(report().contains(SolveNod.BrNulSchError));

        menu(R.id.New);
        drawAcLoop();
        solve("50", 0, 2, false, false);
        // The single AC loop has no node system to build, so the node method reports
        // SolveNod.NuSystemError.
        assertTrue(report().contains(SolveNod.NuSystemError));
    }

    @Test
    public void numberFormatsAndVectorDiagrams() throws Exception {
        drawAcLoop();
        solve("50", 0, 0, false, false);
        String r = report();
        // XL=2*pi*50*0.05=15.708 and XC=1/(2*pi*50*0.0002)=15.915, so the net reactance is about
        // -0.207. This is why the current carries a small positive imaginary part.
        assertTrue(r, r.contains("XL1=i*2*50.000*pi*0.050000=15.708*i"));
        assertTrue(r, r.contains("XC1=-i/(2*50.000*pi*0.00020000)=-15.915*i"));
        assertTrue(r, r.contains("IE1=IR1=IL1=-IC1=9.9957+0.20744*i A"));
        assertEquals(r, 2, r.split("P\\(sum\\)=999\\.57").length - 1);
        assertEquals(r, 2, r.split("Q\\(sum\\)=20\\.744").length - 1);
        assertTrue(r, r.contains("<img src=\"imgvd.png\"") && r.contains("<img src=\"imgvdi.png\""));
        assertTrue(r, r.contains("Цена клетки сетки: 50.0В"));
        assertTrue(new File(activity.getFilesDir(), "imgvd.png").length() > 0);
        assertTrue(new File(activity.getFilesDir(), "imgvdi.png").length() > 0);

        // The second solve argument picks the complex format: 0 gives a+b*i, 1 gives
        // magnitude(angle°) and 2 gives both. Here 9.9957+0.20744*i has magnitude 9.9978 at about
        // 1.2°.
        solve("50", 1, 0, false, false);
        assertTrue(report().contains("IE1=IR1=IL1=-IC1=9.9978(1.2°) A"));
        solve("50", 2, 0, false, false);
        assertTrue(report().contains("IE1=IR1=IL1=-IC1=9.9957+0.20744*i=9.9978(1.2°) A"));

        menu(R.id.New);
        drawDcCircuit();
        solve("50", 1, 0, false, false);
        r = report();
        assertTrue(r, r.contains("IE1=IR1=3.0000 A"));
        // A DC circuit gets no vector diagram, even in polar format.
        assertFalse(r, r.contains("imgvd.png"));
    }

    @Test
    public void exportCopiesTheSolutionInLightColours() throws Exception {
        // Storage is granted and Save runs before the solve, so that passing true as the last
        // argument writes an exported copy under MainActivity.mainpath.
        grantStorage();
        menu(R.id.Save);
        drawAcLoop();
        solve("50", 0, 0, false, true);
        File dir = new File(MainActivity.mainpath, "solve");
        String copy = read(new File(dir, "index.html"));
        assertTrue(copy, copy.contains("body{background-color:RGB(255,255,255);color:RGB(0,0,0);}"));
        assertFalse(copy, copy.contains(":black;"));
        assertTrue(copy.contains("9.9957+0.20744*i"));
        for (String png : new String[]{"img.png", "imgvd.png", "imgvdi.png"})
            assertTrue(png, new File(dir, png).length() > 0);
    }

    @Test
    public void checksBeforeSolving() throws Exception {
        // With nothing drawn, the first check fails before the frequency is read.
        assertEquals(activity.getString(R.string.NothingToSolve), solve("50", 0, 0, false, false));
        place(6, 1, 1);
        place(7, 6, 1);
        place(3, 6, 5);
        wire(5, 1, 6, 1);
        wire(10, 1, 10, 5);
        wire(6, 5, 1, 5, 1, 1);
        String freq = activity.getString(R.string.FreqMustGZ);
        // A frequency that is not a number and a frequency of zero both give FreqMustGZ.
        assertEquals(freq, solve("abc", 0, 0, false, false));
        assertEquals(freq, solve("0", 0, 0, false, false));
        setValues("12", "1", "12x");
        // An unparsable value is reported together with the name of its element.
        assertEquals(activity.getString(R.string.ErrorIn) + "R1", solve("50", 0, 0, false, false));
        place(8, 3, 3);
        setValues("12", "1", "12", "1.5");
        assertEquals(activity.getString(R.string.ErrorInNN) + "0", solve("50", 0, 0, false, false));
        // Because the checks failed, no report file was written.
        assertFalse(new File(activity.getFilesDir(), "index.html").exists());

        setValues("12", "1", "12", "0");
        cell(1);
        tapElem(elem("E1"));
        command(1);
        place(7, 1, 1);
        // Placing a second element of type 7 gives J1 and J2, which the check reports by name as
        // ErrJserial.
        assertEquals(activity.getString(R.string.ErrJserial) + "J1,J2", solve("50", 0, 0, false, false));
    }

    @Test
    public void helpPage() throws Exception {
        menu(R.id.Help);
        // Help writes panel.png into the files directory and links to it from the report. The
        // started ViewSolve then loads index.html from that directory.
        assertTrue(new File(activity.getFilesDir(), "panel.png").length() > 0);
        assertTrue(report().contains("panel.png"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        ViewSolve view = Robolectric.buildActivity(ViewSolve.class, started).setup().get();
        WebView wv = (WebView) view.findViewById(R.id.webView1);
        assertEquals("file:///" + activity.getFilesDir().getAbsolutePath() + "/index.html",
                shadowOf(wv).getLastLoadedUrl());
    }
}
