/*
 * Tests the model and the solvers directly, without the activity. It covers the schematic file
 * format, how wires find points and bind element pins, wire deletion, complex number parsing and
 * printing, the Gauss solver, netlists, and the circuit graph with its three solving methods.
 * Helpers build wires, nodes and elements by hand and set pin net ids directly. graf() gives net i
 * one wire of id i, so the pin net ids act as node numbers. solved() chains the solve with the
 * voltage and power steps and returns the report text, which the tests search with contains.
 */
package ru.k66.zrlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/** The rules the jobs rest on: the file format, connections, nets, branches, the solvers' maths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Each test gets a fresh folder for the files it writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Points are added in argument order as (x, y) pairs; the id is set before any point is added.
     */
    private static Wire wire(int id, int... xy) {
        Wire w = new Wire();
        w.id = id;
        for (int k = 0; k < xy.length; k += 2) w.AddPoint(xy[k], xy[k + 1]);
        return w;
    }

    /**
     * A node at (x, y) joining the wires with ids wid1 and wid2.
     */
    private static Node node(int x, int y, int wid1, int wid2) {
        Node n = new Node();
        n.x = x; n.y = y; n.wid1 = wid1; n.wid2 = wid2;
        return n;
    }

    /**
     * Types follow the palette order given in AppTest: 0 R, 1 C, 2 L, 3 E, 4 J. The pins go on
     * nets net0 and net1, and -1 leaves a pin unbound.
     */
    private static Elem elem(int type, String name, String value, int net0, int net1) {
        Elem e = new Elem(type);
        e.Name = name;
        e.Value = value;
        e.pins[0].net_id = net0;
        e.pins[1].net_id = net1;
        return e;
    }

    @Test
    public void schematicFileReadsBackWhatWasSaved() throws Exception {
        Schematic s = new Schematic();
        Elem r = elem(0, "R1", "5(53.1)", 7, -1);
        // A negative coordinate, an orientation, the inverse flag and a polar value text must all
        // survive the round trip.
        r.Orient = 3; r.x = -2; r.y = 4; r.Inverse = true;
        s.elems = new Elem[]{r, new Elem(5)};
        s.wires = new Wire[]{wire(2, 0, 0, 4, 0), wire(7, 4, 0, 4, 5, 8, 5)};
        s.nodes = new Node[]{node(4, 0, 7, 2)};
        PSetup pos = new PSetup();
        pos.cx = 12.5f; pos.scale = 8;
        String f = new File(tmp.getRoot(), "a.zrlc").getPath();
        // Save also stores the view position, read back into pos2.
        assertTrue(s.Save(f, pos));

        Schematic t = new Schematic();
        PSetup pos2 = new PSetup();
        assertTrue(t.Load(f, pos2));
        assertEquals(12.5f, pos2.cx, 0);
        assertEquals(8, pos2.scale, 0);
        Elem r2 = t.elems[0];
        assertEquals("R1", r2.Name);
        assertEquals("5(53.1)", r2.Value);
        assertEquals(3, r2.Orient);
        assertEquals(-2, r2.x);
        assertTrue(r2.Inverse);
        assertEquals(7, r2.pins[0].net_id);
        assertEquals(-1, r2.pins[1].net_id);
        // The untouched type-5 element reads back with Value "#".
        assertEquals("#", t.elems[1].Value);
        assertArrayEquals(new int[]{4, 0, 4, 5, 8, 5}, t.wires[1].xy);
        assertEquals(7, t.nodes[0].wid1);
        assertEquals(2, t.nodes[0].wid2);
        assertEquals(8, Wire.allid); // one past the largest loaded id

        // A missing file makes Load return false and leaves the loaded schematic as it was.
        assertFalse(t.Load(new File(tmp.getRoot(), "none.zrlc").getPath(), pos2));
        assertEquals(2, t.wires.length);
    }

    @Test
    public void wireTestConFindsPointsOnItsSegmentsOnly() {
        // The segments run (0,0)-(4,0), (4,0)-(4,-6) and the diagonal (4,-6)-(7,-3). (6,-4) hits
        // the diagonal, two steps along both axes from its start. The misses are (5,0) beyond the
        // corner, (4,-7) past an end, (6,-5) off the diagonal and (2,1) beside the first segment.
        Wire w = wire(0, 0, 0, 4, 0, 4, -6, 7, -3);
        assertTrue(w.TestCon(2, 0));
        assertTrue(w.TestCon(4, -2));
        assertTrue(w.TestCon(6, -4));
        assertTrue(w.TestCon(0, 0));
        assertFalse(w.TestCon(5, 0));
        assertFalse(w.TestCon(4, -7));
        assertFalse(w.TestCon(6, -5));
        assertFalse(w.TestCon(2, 1));
    }

    @Test
    public void connectPinsBindsWireEndsOnRotatedPins() {
        Elem e = new Elem(Elem.Type_R);
        e.x = 5; e.y = 5; e.Orient = 1; // pins at (5,5) and (5,1)
        e.ConnectPins(wire(1, 5, 9, 5, 6, 9, 5)); // its middle point lies on pin 0: no binding
        // Wire 2 ends on pin 1 at (5,1), and wire 3 starts on pin 0 at (5,5).
        e.ConnectPins(wire(2, 9, 5, 9, 1, 5, 1));
        e.ConnectPins(wire(3, 5, 5, 1, 5));
        e.ConnectPins(wire(4, 5, 1, 0, 1)); // pin 1 is bound already
        // A pin keeps the first wire bound to it.
        assertEquals(3, e.pins[0].net_id);
        assertEquals(2, e.pins[1].net_id);

        Elem j = new Elem(Elem.Type_J);
        j.x = 5; j.y = 5; j.Orient = 2; // pins at (5,5) and (1,5)
        // Wire 5 starts on pin 1 at (1,5) and never reaches pin 0.
        j.ConnectPins(wire(5, 1, 5, 1, 9));
        assertEquals(-1, j.pins[0].net_id);
        assertEquals(5, j.pins[1].net_id);
    }

    @Test
    public void deleteWireReleasesItsPinsAndNodes() {
        Schematic s = new Schematic();
        // Wire a runs along y 0, while b and c rise from (2,0) and (4,0); the two nodes join b and
        // c to a.
        Wire a = wire(0, 0, 0, 4, 0), b = wire(1, 2, 0, 2, 4), c = wire(2, 4, 0, 4, 4);
        s.wires = new Wire[]{a, b, c};
        s.nodes = new Node[]{node(2, 0, 1, 0), node(4, 0, 2, 0)};
        // R1 sits on nets 1 and 2, the ids of b and c.
        Elem e = elem(0, "R1", "1", 1, 2);
        s.elems = new Elem[]{e};
        s.placed_wr = b;
        // Deleting b, the selected wire, unbinds the pin on net 1 and drops the node naming wire
        // 1. It leaves a and c in order.
        s.DeleteWire();
        assertEquals(-1, e.pins[0].net_id);
        assertEquals(2, e.pins[1].net_id);
        assertEquals(1, s.nodes.length);
        assertEquals(2, s.nodes[0].wid1);
        assertArrayEquals(new Wire[]{a, c}, s.wires);

        s.placed_wr = a;
        // Deleting a removes the last node, which named it, and nodes becomes null rather than an
        // empty array.
        s.DeleteWire();
        assertNull(s.nodes);
    }

    @Test
    public void complexReadsItsThreeFormsAndRefusesOthers() {
        Complex c = new Complex();
        // Accepted forms: "re±im*i", "im*i", modulus(angle in degrees), and a plain real with or
        // without an exponent.
        assertTrue(c.setFromString("3+4*i"));
        assertEquals(3, c.Re, 0);
        assertEquals(4, c.Im, 0);
        assertTrue(c.setFromString("2-1e-3*i"));
        assertEquals(2, c.Re, 0);
        assertEquals(-1e-3, c.Im, 0);
        assertTrue(c.setFromString("-4*i"));
        assertEquals(0, c.Re, 0);
        assertEquals(-4, c.Im, 0);
        assertTrue(c.setFromString("10(90)"));
        // The tolerance covers the rounding of cos 90°.
        assertEquals(0, c.Re, 1e-12);
        assertEquals(10, c.Im, 1e-12);
        assertTrue(c.setFromString("1e3"));
        assertEquals(1000, c.Re, 0);
        assertEquals(0, c.Im, 0);
        // Rejected texts include stray letters, non-numbers, a missing modulus and nothing before
        // *i.
        for (String bad : new String[]{"12x", "a+b*i", "5(x)", "(30)", "*i"})
            assertFalse(bad, c.setFromString(bad));

        // StrDeg closes the angle text, and TypeString_ia prints both forms to five significant
        // digits. For 3+4i the modulus is 5 and the angle atan(4/3) = 53.1°.
        Complex.StrDeg = "°)";
        Complex.TypeString = Complex.TypeString_ia;
        c.setFromString("3+4*i");
        assertEquals("3.0000+4.0000*i=5.0000(53.1°)", c.toString());
        Complex.TypeString = Complex.TypeString_i;
        // 1/(3+4i) = (3-4i)/25 = 0.12-0.16i.
        c.onedivthis();
        assertEquals("0.12000-0.16000*i", c.toString());
    }

    @Test
    public void gaussSolvesWithRowSwapsAndFlagsASingularSystem() {
        StringWriter out = new StringWriter();
        EqSystem.ShowSolve = false;
        EqSystem s = new EqSystem(3);
        // The first row's leading 0 forces a row swap. By hand, row 2 gives x0 = 1, row 3 gives x1
        // = 4 - 2 = 2, and row 1 gives x2 = 5 - 2 = 3.
        double[][] a = {{0, 1, 1}, {1, 0, 0}, {2, 1, 0}};
        double[] b = {5, 1, 4};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) s.A[i][j].Re = a[i][j];
            s.B[i].Re = b[i];
        }
        s.solve(new PrintWriter(out));
        assertFalse(s.error);
        assertEquals(1, s.S[0].Re, 1e-12);
        assertEquals(2, s.S[1].Re, 1e-12);
        assertEquals(3, s.S[2].Re, 1e-12);

        EqSystem z = new EqSystem(2);
        // The second row is twice the first, so the system is singular and error is set.
        z.A[0][0].Re = 1; z.A[0][1].Re = 2; z.A[1][0].Re = 2; z.A[1][1].Re = 4;
        z.solve(new PrintWriter(out));
        assertTrue(z.error);
    }

    @Test
    public void netlistJoinsWiresThroughNodesAndPutsNamedNetsFirst() {
        // All five wires share the same coordinates, yet they join only as the nodes say: nodes
        // 1-0 and 2-1 chain wires 0, 1 and 2, while 3-4 forms a second net.
        Wire[] w = {wire(0, 0, 0, 1, 0), wire(1, 0, 0, 1, 0), wire(2, 0, 0, 1, 0), wire(3, 0, 0, 1, 0), wire(4, 0, 0, 1, 0)};
        Node[] n = {node(0, 0, 1, 0), node(9, 9, 3, 4), node(1, 0, 2, 1)};
        Elem mark = new Elem(Elem.Type_N);
        mark.x = 7; mark.y = 9; mark.Name = "5"; mark.Value = "5";
        Netlist nl = new Netlist(w, n, new Elem[]{mark});
        // The net of wires 3 and 4 takes the mark's name "5" and comes first as net 0; the
        // three-wire net is net 1.
        assertEquals(2, nl.list.length);
        assertEquals("5", nl.names[0]);
        assertEquals(0, nl.find(3));
        assertEquals(0, nl.find(4));
        assertEquals(1, nl.find(0));
        assertEquals(1, nl.find(2));
        assertEquals(3, nl.list[1].length);
        // isnoded is true for the named net and false for the other.
        assertTrue(nl.isnoded(0));
        assertFalse(nl.isnoded(nl.find(0)));
    }

    /** Nets 0..nets-1, one wire each, and the graph of the elements on them. */
    private static Graf graf(Elem[] e, int nets) {
        // Both settings are static and stay as set for the tests that follow.
        EqSystem.ShowSolve = false;
        Complex.TypeString = Complex.TypeString_r;
        Wire[] w = new Wire[nets];
        // Net i gets one vertical wire with id i, and no nodes.
        for (int i = 0; i < nets; i++) w[i] = wire(i, i, 0, i, 1);
        // Graf works on ValueC, so the value texts are parsed first.
        for (Elem x : e) x.ValueC.setFromString(x.Value);
        return new Graf(new Netlist(w, null, e), e);
    }

    /** Method 0 Kirchhoff's laws, 1 loop currents, 2 node potentials, sized as MainActivity sizes them. */
    private static boolean solve(int method, Graf g, PrintWriter pw) {
        // n counts the branches whose isJ() is false; that count sizes each solver.
        int n = 0;
        for (Branch b : g.br) if (!b.isJ()) n++;
        return method == 0 ? new SolveKir(n, g).CreateAndSolveSystem(pw, g)
                : method == 1 ? new SolveCon(n, g).CreateAndSolveSystem(pw, g)
                : new SolveNod(n, g).CreateAndSolveSystem(pw, g);
    }

    /** Solves and adds the voltages and powers, as MainActivity does; returns the report. */
    private static String solved(int method, Elem[] e, int nets) {
        Graf g = graf(e, nets);
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        // Voltages and powers are added only after a successful solve; otherwise the report holds
        // only the solver's own output.
        if (solve(method, g, pw)) {
            Schematic s = new Schematic();
            s.elems = e;
            SolveFile.MathU(s, g, pw);
            SolveFile.MathP(s, g, pw);
        }
        pw.flush();
        return out.toString();
    }

    /** A bridge: E1 + R0 from B to A, R1 A-C, R2 A-D, R3 C-B, R4 D-B and R5 across C-D. */
    private static Elem[] bridge() {
        // Net 0 joins E1 to R0; the other nets are A 1, B 2, C 3 and D 4.
        return new Elem[]{elem(3, "E1", "10", 2, 0), elem(0, "R0", "1", 0, 1), elem(0, "R1", "1", 1, 3),
                elem(0, "R2", "2", 1, 4), elem(0, "R3", "2", 3, 2), elem(0, "R4", "1", 4, 2), elem(0, "R5", "1", 3, 4)};
    }

    /** Each contour is a chain: every branch shares a node with the next, the last with the first. */
    private static void assertChained(Graf g) {
        // Counts neighbouring pairs, the last with the first, that share an end node; every pair
        // must share one.
        for (Branch[] c : g.cont) {
            int shared = 0;
            for (int k = 0; k < c.length; k++) {
                Branch p = c[k], q = c[(k + 1) % c.length];
                if (p.start == q.start || p.start == q.end || p.end == q.start || p.end == q.end) shared++;
            }
            assertEquals(c.length, shared);
        }
    }

    @Test
    public void grafFindsTheBranchesAndContoursOfABridge() {
        // a ring of five branches met out of chain order (E1 0-1, R2 2-3, R3 3-4, R1 1-2, R4 4-0),
        // each of its nodes made by a loose element
        Elem[] ring = {elem(3, "E1", "10", 0, 1), elem(0, "R2", "1", 2, 3), elem(0, "R3", "1", 3, 4),
                elem(0, "R1", "1", 1, 2), elem(0, "R4", "1", 4, 0)};
        // Indices 5 to 9 each get an extra element from ring net k - 5 to a net of its own, so
        // each ring net joins three elements.
        Elem[] loose = new Elem[ring.length * 2];
        for (int k = 0; k < loose.length; k++) loose[k] = k < 5 ? ring[k] : elem(0, "X" + k, "1", k - 5, k);
        Graf ringGraf = graf(loose, 10);
        // The extra elements close no loop, so there is one contour of the five ring branches,
        // chained although they were given out of order.
        assertEquals(1, ringGraf.cont.length);
        assertEquals(5, ringGraf.cont[0].length);
        assertChained(ringGraf);

        for (int method = 0; method < 3; method++) {
            Elem[] e = bridge();
            Graf g = graf(e, 5);
            // E1 and R0 alone share net 0, so they form one branch. That gives 6 branches, and 6 -
            // 4 nodes + 1 = 3 contours.
            assertEquals(6, g.br.length);
            assertEquals(3, g.cont.length);
            assertEquals(1, g.nnscount);
            assertChained(g);
            assertTrue(solve(method, g, new PrintWriter(new StringWriter())));
            // The values are the currents of R0 to R5. R1 + R2 = 2.5 + 5/3 = 25/6, the current of
            // R0; at C, 2.5 = 5/3 + 5/6 through R3 and R5.
            double[] expected = {25 / 6.0, 2.5, 5 / 3.0, 5 / 3.0, 2.5, 5 / 6.0};
            for (int k = 1; k < e.length; k++) {
                Branch b = null;
                // A branch is found through the element it holds; E1 is skipped, as it shares R0's
                // branch.
                for (Branch x : g.br) if (x.find_e(e[k]) >= 0) b = x;
                assertEquals(e[k].Name + " by method " + method, expected[k - 1], b.I.getModule(), 1e-9);
            }
        }
    }

    @Test
    public void twoSeparateCircuitsSolveByTheLawsButHaveNoReferenceNode() {
        for (int method = 0; method < 3; method++) {
            // E1 at 6 V feeds 3 Ω and 6 Ω in parallel: 2 A and 1 A, so 6 · 3 = 18 W. E2 at 4 V
            // feeds two 2 Ω resistors: 2 A each, UR4 = 4 V and 16 W.
            String r = solved(method, new Elem[]{elem(3, "E1", "6", 0, 1), elem(0, "R1", "3", 1, 0), elem(0, "R2", "6", 1, 0),
                    elem(3, "E2", "4", 2, 3), elem(0, "R3", "2", 3, 2), elem(0, "R4", "2", 3, 2)}, 4);
            if (method == 2) {
                assertTrue(r, r.contains(SolveNod.MultiSchError));
                continue;
            }
            // The methods print this current in different forms, so either text counts.
            assertTrue(r, r.contains("IR2=IK2=1.0000") || r.contains("IR2=1.0000 A"));
            assertTrue(r, r.contains("UR4=IR4*R4=4.0000"));
            assertTrue(r, r.contains("PE1=18.000"));
            assertTrue(r, r.contains("PE2=16.000"));
        }
    }

    @Test
    public void aCurrentSourceTakesTheVoltageOfItsLoop() {
        for (int method = 0; method < 2; method++) {
            // J1 drives 2 A through 3 Ω, giving 6 V, and its power is 6 · 2 = 12 W.
            String r = solved(method, new Elem[]{elem(4, "J1", "2", 0, 1), elem(0, "R1", "3", 1, 0)}, 2);
            assertTrue(r, r.contains("UR1=IR1*R1=6.0000"));
            assertTrue(r, r.contains("UJ1=UR1=6.0000"));
            assertTrue(r, r.contains("PJ1=12.000"));
        }
        // one graph solved twice: its branches are prepared again and the source keeps its value
        Elem j = elem(4, "J1", "2", 0, 1);
        Graf g = graf(new Elem[]{j, elem(0, "R1", "3", 1, 0)}, 2);
        for (int method = 0; method < 2; method++) assertTrue(solve(method, g, new PrintWriter(new StringWriter())));
        // The source value and its branch current both stay 2 after the second solve.
        assertEquals(2, j.ValueC.Re, 0);
        assertEquals(2, g.br[0].I.Re, 0);
    }

    @Test
    public void theVectorDiagramLeavesOutWhatItsReferenceNodeDoesNotReach() throws Exception {
        // E1 and R1 in a loop; apart from it J1, J2 and J3 in parallel, the last source naming the
        // reference node
        Elem[] e = {elem(3, "E1", "10", 0, 1), elem(0, "R1", "2+1*i", 1, 0),
                elem(4, "J1", "2", 2, 3), elem(4, "J2", "1", 3, 2), elem(4, "J3", "1", 3, 2)};
        Graf g = graf(e, 4);
        // nnscount is 1 although the circuit falls into two parts.
        assertEquals(1, g.nnscount);
        PrintWriter pw = new PrintWriter(new StringWriter());
        assertTrue(solve(0, g, pw));
        Schematic s = new Schematic();
        s.elems = e;
        SolveFile.MathU(s, g, pw);
        // The static screen width is set before drawing; only a non-empty image file is checked.
        VIDiagram.ScreenW = 480;
        File png = new File(tmp.getRoot(), "imgvd.png");
        new VIDiagram(g.br, g.nl).DrawV(png.getPath());
        assertTrue(png.length() > 0);
    }

    @Test
    public void computeXTurnsCAndLIntoReactancesOnce() {
        Complex.TypeString = Complex.TypeString_i;
        Elem c = elem(1, "C1", "1e-6", -1, -1);
        c.ValueC.setFromString(c.Value);
        // XC = -1/(2π · 1000 · 1e-6) = -159.155, stored as the imaginary part.
        assertTrue(c.computeX(1000).startsWith("XC1=-i/(2*"));
        assertEquals(0, c.ValueC.Re, 0);
        assertEquals(-159.155, c.ValueC.Im, 1e-3);
        // A second call returns null and leaves the value alone, so the reactance is applied once.
        assertNull(c.computeX(1000));
        assertEquals(-159.155, c.ValueC.Im, 1e-3);

        Elem l = elem(2, "L1", "0.01", -1, -1);
        l.ValueC.setFromString(l.Value);
        l.computeX(50);
        // XL = 2π · 50 · 0.01 = π.
        assertEquals(Math.PI, l.ValueC.Im, 1e-12);

        Elem r = elem(0, "R1", "10", -1, -1);
        r.ValueC.setFromString(r.Value);
        // A resistor gets no reactance: null, and the value is kept.
        assertNull(r.computeX(50));
        assertEquals(10, r.ValueC.Re, 0);
    }

    @Test
    public void diagramGridStepsAndKirchhoffNodeOrder() {
        assertEquals(10, VIDiagram.getstep(37), 1e-12);
        assertEquals(5, VIDiagram.getstep(-15), 1e-12);
        assertEquals(1, VIDiagram.getstep(8), 1e-12);
        assertEquals(0, VIDiagram.getstep(0), 0);
        int[] p = {3, -1, 1, 2};
        // sort_int sorts ascending but keeps -1 at the end.
        SolveKir.sort_int(p);
        assertArrayEquals(new int[]{1, 2, 3, -1}, p);
        // Adding 2, which is already present, gives the same contents; from null, add_i makes a
        // one-element array.
        assertArrayEquals(new int[]{1, 2, 3, -1}, SolveKir.add_i(p, 2));
        assertArrayEquals(new int[]{4}, SolveKir.add_i(null, 4));
    }
}
