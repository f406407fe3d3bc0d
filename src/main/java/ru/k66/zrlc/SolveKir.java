/*
 * Builds and solves a complex linear system for branch currents from Kirchhoff's laws, and writes
 * each equation and the results as HTML to a PrintWriter. The constructor chooses the unknowns,
 * which are the connected branches whose isJ() is false. It also splits the rows into node
 * equations and loop equations. Kir1 fills node rows from row 0, and Kir2 continues with loop rows
 * through the shared rowi cursor, so Kir1 must run first. CreateAndSolveSystem runs them in that
 * order, calls the solver and copies each solved current back into its branch.
 */
package ru.k66.zrlc;

import java.io.PrintWriter;

public class SolveKir {
    /**
     * Heading texts: EqSysLaw1 is printed before the node equations, EqSysLaw2 before the loop
     * equations, ForNodeLaw1 before each named node and SolveResult before the solved currents.
     */
    public static String EqSysLaw1;
    public static String EqSysLaw2;
    public static String ForNodeLaw1;
    public static String SolveResult;
    /**
     * Number of unknowns, used as the size of sys and of sysbr.
     */
    private int size_sys;
    /**
     * Number of contours that contain no isJ branch; each one yields a loop equation.
     */
    private int size_cont;
    /**
     * Number of node equations (unknowns minus loop equations); Kir1 stops after writing this many
     * rows.
     */
    private int size_node;
    /**
     * Next row of sys to fill; Kir1 resets it to 0 and Kir2 carries on from where Kir1 stopped.
     */
    private int rowi;

    /**
     * Column k of this system belongs to sysbr[k], so solution S[k] is that branch's current.
     */
    EqSystem sys;

    /**
     * Система линейных уравнений, записанная по законам Кирхгофа
     */
    SolveKir(int size_sys, Graf graf) {
        sys = new EqSystem(size_sys);
        sysbr = new Branch[size_sys];
        this.size_sys = size_sys;
        // sk counts the unknowns; a branch with start or end equal to -1 is neither an unknown nor
        // prepared.
        int sk = 0;
        for (int i = 0; i < graf.br.length; i++) {
            if (graf.br[i].start != -1 && graf.br[i].end != -1) {
                if (graf.br[i].isJ()) {
                    graf.br[i].preparetocompute();
                } else {
                    sysbr[sk] = graf.br[i];
                    sysbr[sk].preparetocompute();
                    // The column name is the branch current name, in the same order as sysbr.
                    sys.namecols[sk] = sysbr[sk].Iname;
                    sk++;
                }
            }
        }
        size_cont = 0;
        for (int i = 0; i < graf.cont.length; i++) {
            boolean current_source = false;
            // current_source latches: once any branch in the contour is isJ, it stays true for
            // that contour.
            for (int j = 0; j < graf.cont[i].length; j++) {
                if (graf.cont[i][j].isJ() || current_source) {
                    current_source = true;
                } else {
                    current_source = false;
                }
            }
            if (!current_source) {
                size_cont++;
            }
        }

        // For example, 6 unknown branches and 3 source-free contours leave 3 node equations.
        size_node = sk - size_cont;
        rowi = 0;
    }

    /**
     * Unknown branches in column order; slots past the last connected non-source branch stay null.
     */
    Branch[] sysbr;

    /**
     * Compares by reference and returns -1 for a branch that is not an unknown, such as an isJ
     * branch.
     */
    private int findbrinsys(Branch br) {
        for (int i = 0; i < sysbr.length; i++) {
            if (br == sysbr[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selection sort that puts non-negative values in ascending order first and leaves negative
     * values at the end; for example, {3,-1,1} becomes {1,-1,3} and then {1,3,-1}.
     */
    public static void sort_int(int[] p) {
        int i, k, m;
        int tmp;
        if (p == null) {
            return;
        }
        for (i = 0; i < p.length; i++) {
            m = k = i;
            while (k < p.length) {
                if ((p[m] < 0) && (p[k] >= 0)) {
                    m = k;
                }
                if ((p[m] > p[k]) && (p[k] >= 0)) {
                    m = k;
                }
                k++;
            }
            if (m != i) {
                tmp = p[i];
                p[i] = p[m];
                p[m] = tmp;
            }
        }
    }

    /**
     * Set-style append: a null array becomes {a}, a value already present returns the same array,
     * and otherwise a copy one element longer with a at the end is returned.
     */
    public static int[] add_i(int[] p, int a) {
        int[] y;
        if (p == null) {
            y = new int[1];
            y[0] = a;
        } else {
            boolean exist = false;
            for (int i = 0; i < p.length; i++) {
                if (p[i] == a) {
                    exist = true;
                }
            }
            if (exist) {
                y = p;
            } else {
                y = new int[p.length + 1];
                for (int i = 0; i < p.length; i++) {
                    y[i] = p[i];
                }
                y[p.length] = a;
            }
        }

        return y;
    }

    /**
     * Написать 1-ый закон Кирхгофа
     *
     * @param out  вывод уравнений
     * @param graf Информация по схеме
     */

    void Kir1(PrintWriter out, Graf graf) {
        // Counts down the node equations still to write, so the output stops after exactly
        // size_node rows.
        int rest = size_node;
        rowi = 0;
        if (size_node > 0) {
            int[][] goodnodes;
            // For each branch group, the sorted distinct node numbers touched by the group's
            // branches.
            goodnodes = new int[graf.nnscount][];

            for (int i = 0; i < graf.nnscount; i++) {
                for (int j = 0; j < graf.br.length; j++) {
                    // nns[j] holds the 1-based group number of branch j.
                    if (graf.nns[j] == i + 1) {
                        goodnodes[i] = add_i(goodnodes[i], graf.br[j].end);
                        // Both ends go into the set, so a shared node appears only once; any -1
                        // end is sorted to the back.
                        goodnodes[i] = add_i(goodnodes[i], graf.br[j].start);
                    }
                }
                sort_int(goodnodes[i]);
            }

            if (size_node > 0) {
                for (int i = 0; i < graf.nnscount; i++) {
                    // The last node of each group gets no equation, because with n nodes only n-1
                    // node equations are independent.
                    for (int j = 0; j < goodnodes[i].length - 1; j++) {
                        if (goodnodes[i] == null) {
                            continue;
                        }
                        int b = goodnodes[i][j];
                        String s1 = null;
                        String s2 = null;
                        for (int k = 0; k < graf.br.length; k++) {
                            // A branch whose start equals its end adds nothing to the node
                            // balance.
                            if (graf.br[k].start == graf.br[k].end) {
                                continue;
                            }
                            int dir = 0;
                            // A branch leaving node b gets +1 and one entering gets -1; a branch
                            // that touches b at neither end stays 0 and is ignored.
                            if (graf.br[k].start == b) {
                                dir = 1;
                            }
                            if (graf.br[k].end == b) {
                                dir = -1;
                            }
                            if (dir != 0) {
                                // Known currents go to the right side with the opposite sign, so
                                // each row reads sum(outgoing unknowns) - sum(incoming unknowns) =
                                // sum(incoming J) - sum(outgoing J).
                                if (graf.br[k].isJ()) {
                                    if (dir < 0) {
                                        sys.B[rowi].add(graf.br[k].I);
                                    } else {
                                        sys.B[rowi].sub(graf.br[k].I);
                                    }
                                    if (s2 == null) {
                                        if (dir > 0) {
                                            s2 = "-" + graf.br[k].Iname;
                                        } else {
                                            s2 = graf.br[k].Iname;
                                        }
                                    } else {
                                        if (dir > 0) {
                                            s2 += "-" + graf.br[k].Iname;
                                        } else {
                                            s2 = s2 + "+" + graf.br[k].Iname;
                                        }
                                    }
                                } else {
                                    int bri = findbrinsys(graf.br[k]);
                                    if (bri >= 0) {
                                        // Assigns rather than accumulates, so each unknown appears
                                        // at most once per node row with coefficient ±1.
                                        sys.A[rowi][bri].Re = dir;
                                        if (s1 == null) {
                                            if (dir < 0) {
                                                s1 = "-" + graf.br[k].Iname;
                                            } else {
                                                s1 = graf.br[k].Iname;
                                            }
                                        } else {
                                            if (dir < 0) {
                                                s1 = s1 + "-" + graf.br[k].Iname;
                                            } else {
                                                s1 = s1 + "+" + graf.br[k].Iname;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (s1 != null) {
                            if (s2 == null) {
                                s2 = "0";
                            }
                            // A node without a stored name is printed with no ForNodeLaw1 heading.
                            if (graf.nl.names[b] != null) {
                                out.println(ForNodeLaw1 + graf.nl.names[b] + ": ");
                            }
                            out.println(s1 + "=" + s2 + "<br>");
                        } else {
                            out.println("ОШИБКА: ПУСТОЕ УРАВНЕНИЕ В СИСТЕМЕ<br>");
                        }
                        // rowi moves forward even when the equation was empty, which keeps row
                        // numbers aligned with size_node.
                        rest--;
                        rowi++;
                        if (rest <= 0) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Написать 2-ой закон Кирхгофа (обход контуров)
     *
     * @param out  вывод уравнений
     * @param graf Информация по схеме
     */
    void Kir2(PrintWriter out, Graf graf) {

        for (int j = 0; j < graf.cont.length; j++) {
            boolean current_source = false;
            for (int k = 0; k < graf.cont[j].length; k++) {
                // A contour containing any branch marked Rinf gets no loop row.
                if (graf.cont[j][k].Rinf) {
                    current_source = true;
                }
            }
            if (!current_source) {
                int dir[] = new int[graf.cont[j].length];
                Branch[] cont = graf.cont[j];
                int n = cont.length;
                for (int i = 0; i < n; i++) dir[i] = 0;
                // Walks the loop from the end of branch 0, at each step taking the first
                // unoriented branch that touches the current point. For example, with b0 1→2, b1
                // 3→2 and b2 3→1: b1 gets -1 (point 3) and b2 gets +1 (point 1).
                dir[0] = 1;
                int cp = cont[0].end;
                for (int i = 1; i < n; i++) {
                    inner:
                    for (int q = 1; q < n; q++)
                        if (dir[q] == 0) {
                            if (cp == cont[q].start) {
                                cp = cont[q].end;
                                dir[q] = 1;
                                break inner;
                            } else {
                                if (cp == cont[q].end) {
                                    cp = cont[q].start;
                                    dir[q] = -1;
                                    break inner;
                                }
                            }
                        }
                }
                String str1 = null;
                String str2 = null;

                for (int k = 0; k < graf.cont[j].length; k++) {
                    if (graf.cont[j][k].Rname != null) {
                        int bri = findbrinsys(graf.cont[j][k]);
                        if (dir[k] > 0) {
                            // Each resistance is added with the walk direction's sign in that
                            // branch's column, giving sum(±I·R) on the left side.
                            sys.A[rowi][bri].add(graf.cont[j][k].R);
                        } else {
                            sys.A[rowi][bri].sub(graf.cont[j][k].R);
                        }

                        if (str1 == null) {
                            if (dir[k] < 0) {
                                str1 = "-" + graf.cont[j][k].Iname + "*" + graf.cont[j][k].getRnameSk();
                            } else {
                                str1 = graf.cont[j][k].Iname + "*" + graf.cont[j][k].getRnameSk();
                            }
                        } else {
                            if (dir[k] < 0) {
                                str1 += "-" + graf.cont[j][k].Iname + "*" + graf.cont[j][k].getRnameSk();
                            } else {
                                str1 += "+" + graf.cont[j][k].Iname + "*" + graf.cont[j][k].getRnameSk();
                            }
                        }
                    }

                    if (graf.cont[j][k].Ename != null) {
                        if (dir[k] > 0) {
                            // EMFs go to the right side, added when the branch runs along the walk
                            // and subtracted otherwise.
                            sys.B[rowi].add(graf.cont[j][k].E);
                        } else {
                            sys.B[rowi].sub(graf.cont[j][k].E);
                        }

                        if (str2 == null) {
                            if (dir[k] < 0) {
                                str2 = "-" + graf.cont[j][k].getEnameSk();
                            } else {
                                str2 = graf.cont[j][k].Ename;
                            }
                        } else {
                            if (dir[k] < 0) {
                                str2 += "-" + graf.cont[j][k].getEnameSk();
                            } else {
                                str2 += "+" + graf.cont[j][k].getEnameSk();
                            }
                        }
                    }
                }

                // A loop with no EMF is printed as equal to zero.
                if (str2 == null) {
                    str2 = "0";
                }
                out.print(str1);
                out.print(" = ");
                out.print(str2);
                out.println("<br>");
                // Loop rows are placed straight after the node rows.
                rowi++;
            }
        }
    }

    /**
     * Returns false and prints no currents when the solver sets sys.error; otherwise it prints
     * every current and stores it in its branch.
     */
    boolean CreateAndSolveSystem(PrintWriter out, Graf graf) {
        out.println("<p>");

        out.println(EqSysLaw1);
        out.println("<br>");
        Kir1(out, graf);
        out.println("<br>");
        out.println(EqSysLaw2);
        out.println("<br>");
        Kir2(out, graf);

        sys.solve(out);
        out.println("</p>");
        out.println("<hr>");

        if (sys.error) {
            return false;
        }

        out.println("<p>");
        out.println(SolveResult);
        out.println("<br>");

        // Row i of the solution belongs to sysbr[i] because the constructor filled sysbr and
        // namecols in the same order.
        for (int i = 0; i < sysbr.length; i++) {
            String str = null;
            // Each element of the branch carries the branch current with its own sign, so the line
            // reads as a chain of equal currents, for example I1=-I2=value A.
            for (int j = 0; j < sysbr[i].e.length; j++) {
                if (str == null) {
                    if (sysbr[i].sign[j] > 0) {
                        str = "I" + sysbr[i].e[j].Name;
                    } else {
                        str = "-I" + sysbr[i].e[j].Name;
                    }
                } else {
                    if (sysbr[i].sign[j] > 0) {
                        str = str + "=I" + sysbr[i].e[j].Name;
                    } else {
                        str = str + "=-I" + sysbr[i].e[j].Name;
                    }
                }
            }
            if (str != null) {
                out.println(str + "=" + sys.S[i].toString() + " A<br>");
            }
            // Both the real and imaginary parts are written back so later code can use the solved
            // branch current.
            sysbr[i].I.Re = sys.S[i].Re;
            sysbr[i].I.Im = sys.S[i].Im;
        }

        out.println("</p>");
        return true;
    }
}
