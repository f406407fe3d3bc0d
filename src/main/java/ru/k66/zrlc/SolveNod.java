/*
 * Builds and solves the nodal-potential equations for a circuit graph and writes every step as
 * HTML to a PrintWriter. The constructor checks the graph: only one scheme, no zero-resistance
 * branch other than a current source, and at least one node. It maps each node that passes isnoded
 * to a compact index and sizes an EqSystem one smaller, because compact node 0 is the reference.
 * CreateAndSolveSystem must be called afterwards with the same graph. It reports any failed check,
 * fills the conductance matrix A and the current vector B, solves them, and stores each branch
 * current back into the branch.
 */
package ru.k66.zrlc;

import java.io.PrintWriter;

public class SolveNod {
    /**
     * Messages shown to the user, each printed inside an HTML paragraph; the longer ones already
     * contain sub and br tags.
     */
    public static String BrNulSchError = "Присутствуют ветви с нулевым сопротивлением!";
    public static String MultiSchError = "Схем более одной - не могу выбрать узел отсчета потенциалов!";
    public static String NuCreateGmatrix = "Составим матрицу проводимостей G по следующим правилам:<br>1) G<sub>ii</sub> равен сумме проводимостей ветвей сходящихся в узле № i;<br>2) G<sub>ij</sub> равен сумме проводимостей ветвей между узлами № i и j взятых со знаком минус.<br>В итоге получаем:";
    public static String NuCreateJvector = "Составим вектор узловых токов J. J<sub>i</sub> i-го узла равен сумме:<br>1) втекающих/вытекающих в узел источников ЭДС деленных на сумму сопротивлений ветви;<br>2) втекающих/вытекающих в узел источников тока;<br>3) источники тока и ЭДС вытекающие из узла берутся со знаком минус, втекающае в узел - со знаком плюс.<br>Тогда получим:";
    public static String NuSystemError = "Не могу составить систему уравнений!";
    public static String NuPotencialiuzlov = "Решение:";
    public static String NuVvedemPotUzlov = "Введем следующие потенциалы узлов:";
    public static String NuZnayapotencialiuzlov = "Зная потенциалы узлов, можно найти токи через элементы:";
    /**
     * Equations for every node except the reference; it stays null if the constructor returns
     * early for a multi-scheme graph.
     */
    EqSystem sys;
    public String BrNulStr;
    /**
     * Maps a compact index to a node-list index; entry 0 is the reference node with zero
     * potential, so compact index q is row q-1 of sys.
     */
    int[] nodeindex;
    boolean isNullBranch;
    boolean isNullSystem;
    /**
     * Number of counted nodes, which is one more than the number of equations.
     */
    int new_syssize;

    /**
     * Row and column are written back to back, so (1,2) prints G₁₂.
     */
    private void printG(int i, int j, PrintWriter out) {
        out.print("G<sub>"+Integer.toString(i)+Integer.toString(j)+"</sub>");
    }

    SolveNod(int unused, Graf gr) {
        int q, k=0;

        // With more than one scheme nothing is set up and sys stays null; CreateAndSolveSystem
        // then stops at its nnscount check before it touches sys.
        if (gr.nnscount > 1) return;
        isNullBranch = false;
        isNullSystem = false;
// проверка, нет ли подключенных ветвей с нулевым сопротивлением (кроме источников тока)
        for (q = 0; q < gr.br.length; q++) if (gr.br[q].start != -1 && gr.br[q].end != -1) {
            // Each connected branch is prepared before its R is read; current-source branches are
            // exempt because the G matrix skips them.
            gr.br[q].preparetocompute();
            if (gr.br[q].isJ()) continue;
            if (gr.br[q].R.getModule() != 0) continue;
            // BrNulStr lists the zero-resistance branches, separated by commas.
            if (isNullBranch) BrNulStr = BrNulStr+","+gr.br[q].getEnameSk();
            else BrNulStr = gr.br[q].getEnameSk();
            isNullBranch = true;
        }
        new_syssize = 0;
        for (k=0; k<gr.nl.list.length; k++) if (gr.nl.isnoded(k)) new_syssize++;
        if (new_syssize==0) {
            isNullSystem = true;
            return;
        }
        // Compaction example: if only nodes 2, 5 and 7 pass isnoded, then nodeindex is {2,5,7},
        // node 2 is the reference and the system has two unknowns.
        nodeindex = new int[new_syssize];
        k = 0;
        for (q=0; q<gr.nl.list.length; q++) if(gr.nl.isnoded(q)) {
            nodeindex[k] = q;
            k++;
        }
        sys = new EqSystem(new_syssize-1);
    }

    /**
     * Linear search that returns the position of value, or -1 when it is absent or the array is
     * null.
     */
    private int getindex(int ar_nodeindex[], int value) {
        int q;
        if (ar_nodeindex==null) return -1;
        for (q=0; q<ar_nodeindex.length; q++) if (ar_nodeindex[q] == value) return q;
        return -1;
    }

    boolean CreateAndSolveSystem(PrintWriter out, Graf gr) {
        int q,k,dd; // dd - признак того, что слагаемых еще не было
        // These checks come before any use of sys and nodeindex, which may be null or empty when a
        // check fails.
        if (isNullSystem) {
            out.print("<p>"+NuSystemError+"</p>");
            return false;
        };
        if (gr.nnscount>1) {
            out.print("<p>"+MultiSchError+"</p>");
            return false;
        };
        if (isNullBranch) {
            out.print("<p>"+BrNulSchError+"</p>");
            return false;
        };
        // Теперь можно вводить узловые потенциалы
        out.println("<p>"+NuVvedemPotUzlov+"<br>");
        for (q=1; q<new_syssize; q++) {
            // The potential name joins the reference node name and the node name, or falls back to
            // the compact index when either name is null.
            if (gr.nl.names[nodeindex[q]] != null && gr.nl.names[nodeindex[0]] != null)
                sys.namecols[q-1] = "U<sub>"+gr.nl.names[nodeindex[0]]+gr.nl.names[nodeindex[q]]+"</sub>";
            else sys.namecols[q-1] = "U<sub>"+Integer.toString(q)+"</sub>";
            if (q>1) out.print(",");
            out.print(sys.namecols[q-1]);
        };
        out.print(".</p>");
        // Составление матрицы проводимостей Gii
        out.println("<p>"+NuCreateGmatrix+"</p>");
        out.println("<p>");
        // Only the upper triangle is visited; each off-diagonal conductance is written into both
        // symmetric cells.
        for (q=1; q < new_syssize; q++) for (k=q; k < new_syssize; k++) {
            if (q==k) {
                printG(q, k, out);
                out.print("=");
                // диагональный элемент
                dd = 1;
                for (int w = 0; w < gr.br.length; w++) {
                    // Every non-current-source branch touching the node adds its admittance 1/R,
                    // whichever end it touches.
                    if ((gr.br[w].start == nodeindex[q] || gr.br[w].end == nodeindex[q])
                            && !gr.br[w].isJ()) {
                        if (dd==0) out.print("+");
                        if (dd != 0) dd = 0;
                        out.print("1/"+gr.br[w].getRnameSk());
                        Complex Y = gr.br[w].R.getclone();
                        Y.onedivthis();
                        sys.A[q-1][q-1].add(Y);
                    }
                }
                if (dd==0) out.print("=");
                out.print(sys.A[q-1][q-1].toString());
                out.println("<br>");
            }
            else {
                printG(q, k, out);
                out.print("=");
                printG(k, q, out);
                out.print("=");
                // недиагональный элемент
                dd = 1;
                // Parallel branches between the same two nodes each subtract their own admittance,
                // so the cell holds minus their sum.
                for (int w = 0; w < gr.br.length; w++) {
                    if (((gr.br[w].start == nodeindex[q] && gr.br[w].end == nodeindex[k])
                            || (gr.br[w].start == nodeindex[k] && gr.br[w].end == nodeindex[q]))
                            && !gr.br[w].isJ()){
                        out.print("-1/"+gr.br[w].getRnameSk());
                        Complex Y = gr.br[w].R.getclone();
                        Y.onedivthis();
                        sys.A[q-1][k-1].sub(Y);
                        sys.A[k-1][q-1].sub(Y);
                        dd = 0;
                    }
                }
                if (dd==0) out.print("=");
                out.print(sys.A[q-1][k-1].toString());
                out.println("<br>");
            }
        }
        out.println("</p>");
        // Пора составлять вектор Ji
        out.println("<p>"+NuCreateJvector+"</p>");
        out.println("<p>");
        for (q = 1; q<new_syssize; q++) {
            Complex Jsumm;
            out.print("J<sub>"+Integer.toString(q)+"</sub>=");
            dd = 1;
            for (k = 0; k < gr.br.length; k++) {
                int rr=0;
                if (gr.br[k].isE()) {
                    rr = 0;
                    if (gr.br[k].end == nodeindex[q]) rr = 1;
                    // The start test comes second, so a branch that both starts and ends at this
                    // node counts as outgoing.
                    if (gr.br[k].start == nodeindex[q]) rr = -1;
                    if (rr == 1) {
                        if (dd==0) out.print("+");
                        out.print(gr.br[k].getEnameSk()+"/"+gr.br[k].getRnameSk());
                        Jsumm = gr.br[k].R.getclone();
                        Jsumm.onedivthis();
                        Jsumm.mul(gr.br[k].E);
                        sys.B[q-1].add(Jsumm);
                    };
                    if (rr == -1) {
                        out.print("-"+gr.br[k].getEnameSk()+"/"+gr.br[k].getRnameSk());
                        Jsumm = gr.br[k].R.getclone();
                        Jsumm.onedivthis();
                        Jsumm.mul(gr.br[k].E);
                        sys.B[q-1].sub(Jsumm);
                    };
                    if (rr!=0) dd = 0;
                }
                if (gr.br[k].isJ()) {
                    rr = 0;
                    if (gr.br[k].end == nodeindex[q]) rr = 1;
                    if (gr.br[k].start == nodeindex[q]) rr = -1;
                    if (rr==1) {
                        if (dd==0) out.print("+");
                        out.print(gr.br[k].Iname);
                        sys.B[q-1].add(gr.br[k].I);
                    };
                    if (rr==-1) {
                        out.print("-"+gr.br[k].Iname);
                        sys.B[q-1].sub(gr.br[k].I);
                    };
                    if (rr!=0) dd = 0;
                }
            }
            if (dd == 0) out.print("=");
            out.print(sys.B[q-1].toString());
            out.println("<br>");
        }
        out.println("</p>");
        // On a solver error the method returns false without computing any branch current.
        sys.solve(out);
        if (sys.error) return false;
        // When EqSystem.ShowSolve is false the solution is not printed by solve, so the potentials
        // are listed here.
        if (!EqSystem.ShowSolve) {
            out.println("<p><hr>"+NuPotencialiuzlov+"<br>");
            for (q=0; q<sys.S.length; q++) out.println(sys.namecols[q]+"="+sys.S[q].toString()+"<br>");
            out.println("</p>");
        }
        // Зная потенциалы узлов, найдем токи через элементы
        out.println("<p>");
        out.println(NuZnayapotencialiuzlov+"<br>");
        boolean badbranch;
        // Each branch line lists its element currents joined by "=", with a leading minus where
        // the element's sign is negative.
        for (q=0; q<gr.br.length; q++) {
            dd = 1;
            badbranch = true;
            for (k=0; k<gr.br[q].e.length; k++) {
                // элементы типа 4 в перечень токов не попадают
                if (gr.br[q].e[k].Type==Elem.Type_J) continue;
                // Current-source elements are left out; a branch with nothing else in it is
                // skipped entirely.
                if (dd==0) out.print("="); else dd = 0;
                if (gr.br[q].sign[k]<0) out.print("-");
                out.print("I"+gr.br[q].e[k].Name);
                badbranch = false;
            }
            if (badbranch) continue;
            out.print("=");
            // A current-source branch simply carries its source current.
            if (gr.br[q].isJ()) {
                out.print(gr.br[q].Iname+"="+gr.br[q].I.toString());
                out.println(" A<br>");
                continue;
            }
            Complex Usumm = new Complex();
            // skobki counts the terms of the numerator, and parentheses are printed only when
            // there are two or more terms.
            int skobki = 0;
            if (gr.br[q].start>0) skobki++;
            if (gr.br[q].end>0) skobki++;
            if (gr.br[q].isE()) skobki++;
            if (skobki>1) out.print("(");
            if (gr.br[q].isE()) {
                out.print(gr.br[q].getEnameSk());
                Usumm.add(gr.br[q].E);
                if (gr.br[q].start>0) out.print("+");
            };
            if (gr.br[q].start>0) {
                // getindex gives the compact index, and subtracting 1 turns it into a solution
                // row. The reference node gives -1 and an unknown node gives -2, so both add
                // nothing, as for zero potential.
                k = getindex(nodeindex, gr.br[q].start)-1;
                if (k>=0) {
                    Usumm.add(sys.S[k]);
                    out.print(sys.namecols[k]);
                }
            };
            if (gr.br[q].end>0) {
                k = getindex(nodeindex, gr.br[q].end)-1;
                if (k>=0) {
                    out.print("-"+sys.namecols[k]);
                    Usumm.sub(sys.S[k]);
                }
            };
            if (skobki>1) out.print(")");
            out.print("/"+gr.br[q].getRnameSk()+"=");
            Complex Y = gr.br[q].R.getclone();
            Y.onedivthis();
            // Branch current is (E + U_start − U_end)/R; for example E=10, U_start=4, U_end=2 and
            // R=2 give (10+4−2)/2 = 6 A, which overwrites the branch's I.
            Usumm.mul(Y);
            gr.br[q].I = Usumm;
            out.print(Usumm.toString());
            out.println(" A<br>");
        }
        out.println("</p>");
        return true;
    }
}
