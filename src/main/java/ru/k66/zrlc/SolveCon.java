/*
 * Builds and solves the loop-current equations of a circuit graph, and writes each step of the
 * derivation as HTML. The constructor sorts the graph's contours into two groups. Contours without
 * a current-source branch each get an unknown loop current named IKn. Contours with a
 * current-source branch take that source's known current. CreateAndSolveSystem must then be
 * called. It reorders each contour into a connected walk, works out the ±1 share of every loop
 * current in every branch, and fills EqSystem's A with resistances and B with EMFs and known
 * source terms. It then solves the system and sums the loop currents back into branch currents.
 * findk, findks, printk and the EMF sign loop all walk a contour the same way, so the printed
 * signs match the matrix signs.
 */
package ru.k66.zrlc;

import java.io.PrintWriter;

//Метод контурных токов
public class SolveCon {
    /**
     * These static text labels are printed as HTML headings; this class reads them but never
     * assigns them.
     */
    public static String ContMath;
    public static String CurrFromContMath;
    public static String CurrentOn;
    public static String CurrentOnElem;
    public static String InContView;
    public static String InputCS;

    Branch[][] cm;          //ветви в контурах с сопротивлениями
    Branch[][] cs;          //ветви в контурах с источниками тока

    int size_sett;        //количество сеток
    String[] jnames;        //имена токов источников кортурных токов
    Complex[] jval;         //значения токов источников кортурных токов
    String[] snames;        //имена контурных токов
    int size_cont;        //количество контуров
    EqSystem sys;           //система линейных уравнений
    //--------------------------------------------------------------------------
    SolveCon(int n,Graf g) {
        // Only branches with both endpoints assigned are prepared for computing.
        for(int i=0;i<g.br.length;i++) {
            if((g.br[i].start != -1) && (g.br[i].end != -1)) g.br[i].preparetocompute();
        }
        //размерность задачи
        size_cont=0;
        // Once a is set to 1 by a source branch it stays 1, because the other branches of the if
        // leave it unchanged. For example, a contour [R, J, R] ends with a=1 and is not counted as
        // a mesh.
        for(int i=0;i<g.cont.length;i++) {
            int a = 0;
            for (int j = 0; j < g.cont[i].length; j++) {
                if (g.cont[i][j].isJ())  a = 1;
                    else if (a == 1)  a = 1;
                        else a = 0;
            }
            if (a == 0)  size_cont++;
        }
        // Every contour that is not counted as a mesh contains a current-source branch.
        size_sett = g.cont.length-size_cont;           //количество сеток
        // With no source contours, jnames, jval and cs stay null; every later loop over them is
        // bounded by size_sett, so it runs zero times.
        if( size_sett > 0) {
            jnames = new String[size_sett];           //имена токов источников кортурных токов
            jval = new Complex[size_sett];           //значения токов источников кортурных токов
            cs = new Branch[size_sett][];          //ветви в контурах
        }
        cm = new Branch[size_cont][];          //ветви в контурах
  //--------------------------------------------------------------------------
        snames = new String[size_cont];
        for(int i=0;i<size_cont;i++)
            snames[i]="IK"+Integer.toString(i+1);
  //--------------------------------------------------------------------------      
        int ini = 0;
        int ins = 0;
        // This pass repeats the classification in the same order, so ini and ins follow the same
        // contour order that later loops use to match names. t ends as the last source branch met,
        // and the last Type_J element of t supplies the name and value.
        for(int i=0;i<g.cont.length;i++) {
            Branch t=null;
            int a=0;
            for(int j=0;j<g.cont[i].length;j++) {
                if(g.cont[i][j].isJ())  t = g.cont[i][j];
                if (g.cont[i][j].isJ()) a = 1;
                    else if (a == 1) a = 1;
                        else a = 0;
            }
            if (a == 0) {
                // cm[ini] is the same array object as g.cont[i]. When ContSort later reorders
                // g.cont[i] in place, cm is reordered too, and findk relies on that ordering.
                cm[ini] = g.cont[i];
                ini++;
            } else {
                cs[ins] = g.cont[i];
                for(int j=0;j<t.e.length;j++)
                    if(t.e[j].Type == Elem.Type_J) {
                        jnames[ins] = t.e[j].Name;
                        jval[ins] = t.e[j].ValueC;
                    }
               ins++;
            }
        }
  //--------------------------------------------------------------------------
        sys = new EqSystem(size_cont);
    }

    /**
     * Reorders the branches in place into a chain. Starting at the end vertex of cont[0], each
     * position i takes the first later branch that touches the current vertex, and the vertex
     * moves to that branch's other end. Setting j to cont.length stops the search after the first
     * match. If no branch touches the vertex, position i keeps its branch. Example: [1→2, 3→1,
     * 2→3] becomes [1→2, 2→3, 3→1].
     */
    private void ContSort(Branch[] cont) {
        if(cont == null) return;
        if(cont.length == 0) return;
        int curr = cont[0].end;
        for(int i=1;i<cont.length;i++) {
           for(int j=i;j<cont.length;j++) {
              if(curr == cont[j].end) {
                  curr = cont[j].start;
                  Branch t = cont[i];
                  cont[i] = cont[j];
                  cont[j] = t;
                  j = cont.length;
              } else if(curr == cont[j].start) {
                  curr = cont[j].end;
                  Branch t = cont[i];
                  cont[i] = cont[j];
                  cont[j] = t;
                  j = cont.length;
              }
           }
        }
    }

    /**
     * Prints the names of the elements in walk order, separated by commas. A branch walked
     * backwards has its elements listed in reverse. The walk starts at the end of the first
     * branch.
     */
    private void printk(PrintWriter f,Branch[] cont)
    {
        int vertex;
        int dir = 1;
        vertex = cont[0].end;
        // f0 holds back the comma before the very first name across all branches.
        boolean f0=true;
        for(int i=0;i<cont.length;i++) {
            if(i>0) {
                // A branch starting at the current vertex is walked forward. Otherwise it is taken
                // as ending there and walked backward, so its elements are listed in reverse.
                if(cont[i].start == vertex) {
                    vertex = cont[i].end;
                    dir = 1;
                } else {
                    vertex = cont[i].start;
                    dir = -1;
                }
            }
            if(dir > 0) {
                for(int j=0;j<cont[i].e.length;j++) {
                    if(f0) f0 = false;
                     else f.print(",");
                    f.print(cont[i].e[j].Name);
                }
            } else {
                for(int j=cont[i].e.length-1;j>=0;j--) {
                    if(f0) f0 = false;
                     else f.print(",");
                    f.print(cont[i].e[j].Name);
                }
            }
        }                
    }

    /**
     * Returns +1 if branch b is walked start-to-end in mesh i, -1 if it is walked end-to-start,
     * and 0 if b is not in it. Branches are matched by reference. The first branch counts as
     * forward, so the result is only meaningful after ContSort has ordered cm[i].
     */
    int findk(Branch b,int i) {
        int vertex = 0;
        int dir = 1;
        vertex = cm[i][0].end;
        for(int j=0;j<cm[i].length;j++) {
          if(j>0) {
              if(cm[i][j].start == vertex) {
                 vertex = cm[i][j].end;
                 dir = 1;
              } else {
                 vertex = cm[i][j].start;
                 dir = -1;
              }
          }
          if(b == cm[i][j])  return dir;
        }
        return 0;
    }

    /**
     * This is the same walk as findk, over the source contours cs; i must be below size_sett.
     */
    int findks(Branch b,int i) {
        int vertex = 0;
        int dir = 1;
        vertex = cs[i][0].end;
        for(int j=0;j<cs[i].length;j++) {
          if(j>0) {
              if(cs[i][j].start == vertex) {
                 vertex = cs[i][j].end;
                 dir = 1;
              } else {
                 vertex = cs[i][j].start;
                 dir = -1;
              }
          }
          if(b == cs[i][j])  return dir;
        }
        return 0;
    }

    /**
     * Returns the index of b in g.br, matched by reference, or -1 if b is absent.
     */
    private int findbr(Graf g,Branch b) {
        for(int i=0;i<g.br.length;i++)
            if(b == g.br[i]) return i;
        return -1;
    }
    
    /**
     * Returns false as soon as the solver reports an error; by then the equations have already
     * been printed.
     */
    boolean CreateAndSolveSystem(PrintWriter f,Graf g) 
    {
  //--------------------------------------------------------------------------      
        f.print("<p>"+SolveCon.InputCS+"<br>");
 //--------------------------------------------------------------------------
        int ini = 0;
        for(int i=0;i<g.cont.length;i++) {
            int a=0;
            for(int j=0;j<g.cont[i].length;j++) {
                // Each source branch found is swapped to position 0 before sorting. The walk, and
                // so the contour's direction, then starts from the source branch.
                if(g.cont[i][j].isJ()) { a=1;
                    Branch t = g.cont[i][j];
                    g.cont[i][j] = g.cont[i][0];
                    g.cont[i][0] = t;
                }                    
            }
            ContSort(g.cont[i]);
            // ini advances in the same order as in the constructor, so snames[ini] labels the
            // contour stored in cm[ini].
            if (a == 0) {
                f.print(snames[ini]+" "+SolveCon.CurrentOn+" ");
                printk(f,g.cont[i]);
                f.println(".<br>");
                ini++;
            }
        }
        int ins = 0;
        // This second pass labels the source contours; each one's loop current is just its source
        // current jnames[ins-1].
        for(int i=0;i<g.cont.length;i++) {
            int a=0;
            for(int j=0;j<g.cont[i].length;j++)
                if (g.cont[i][j].isJ()) a = 1;
                    else if (a == 1) a = 1;
                        else a = 0;
            if(a == 1) {
                ins++;
                f.print("IK"+Integer.toString(ins)+"="+jnames[ins-1]+" "+SolveCon.CurrentOn+" ");
                ContSort(g.cont[i]);
                printk(f,g.cont[i]);
                f.println(".<br>");
            }
        }
        f.println("</p>");
   //--------------------------------------------------------------------------
        int[][] coef_cont = new int[g.br.length][size_cont];
        int[][] coef_sett = new int[g.br.length][size_sett];
        f.println("<p>"+SolveCon.CurrentOnElem+"<br>");
        for(int i=0;i<g.br.length;i++) {
            int a=0;
            boolean f0 = true;
            // This prints the chain of equal element currents of the branch, skipping source
            // elements; an element whose sign is negative gets a minus.
            for(int j=0;j<g.br[i].e.length;j++) {
                if(g.br[i].e[j].Type != Elem.Type_J) {
                    if(f0) f0 = false;
                     else f.print("=");                    
                    if(g.br[i].sign[j] < 0) f.print("-");
                    f.print("I"+g.br[i].e[j].Name);
                    a++;
                }
            }
            if(a != 0) {
                f.print("=");
                // A source branch lies only in source contours, so its coef_cont row is left at
                // zero.
                if(g.br[i].isJ()) {
                    for(int k=0;k<size_sett;k++) {
                        int d=findks(g.br[i],k);
                        if (d == -1) {
                            f.print("-"+jnames[k]);
                        } else if (d == 1) {
                            f.print(jnames[k]);
                          }
                        coef_sett[i][k]=d;
                    }
                    f.print("<br>");
                } else {
                    // e counts the terms already printed, so a plus sign is added only between
                    // terms; negative terms always print their own minus.
                    int e=0;
                    for(int k=0;k<size_cont;k++) {
                        int d = findk(g.br[i],k);
                        if(d == -1) {
                            f.print("-"+snames[k]);
                        } else if(d == 1) {
                            if(e > 0) f.print("+");
                              f.print(snames[k]);
                          }
                        if(d != 0) e++;
                        coef_cont[i][k] = d;
                    }
                    for(int k=0;k<size_sett;k++) {
                        int d = findks(g.br[i],k);
                        if(d == -1) {
                            f.print("-"+jnames[k]);
                        } else if(d == 1) {
                            if(e > 0) f.print("+");
                              f.print(jnames[k]);
                          }
                        if (d != 0) e++;
                        coef_sett[i][k] = d;
                    }
                    f.println("<br>");
                }
            }
        }
        f.println("</p>");
   //--------------------------------------------------------------------------
        f.println("<hr>");
        f.println("<p>"+SolveCon.InContView+"<br>");
        // Row i of A and B is built by walking mesh i branch by branch.
        for(int i=0;i<size_cont;i++) {
            for(int j=0;j<cm[i].length;j++) {
                int e = 0; 
                int s = 0;
                int k =0;
                // k is the branch's row in the coefficient tables, and e counts how many loop
                // currents, unknown or known, flow through the branch.
                k = findbr(g,cm[i][j]);
                for(int r=0;r<size_cont;r++)
                    if(coef_cont[k][r] != 0)
                        e++;
                for(int r=0;r<size_sett;r++)
                    if(coef_sett[k][r] != 0)
                    e++;
                //Закорочена?
                boolean fs = false;
                // A short-circuited branch adds nothing to A or B and prints no resistance term.
                if(cm[i][j].isShort()) fs = true;
                    
                if(!fs) {
                    if(e > 1) {
                        if(j > 0) f.print("+");                    
                        f.print("(");
                        boolean f0 = true;
                        for(int r=0;r<size_cont;r++) {
                            // The product is +1 when loop r flows through the branch the same way
                            // as loop i, and -1 when it flows the opposite way. Example: R=10
                            // shared by IK1 and IK2 flowing oppositely gives, in row 0,
                            // A[0][0]+=10 and A[0][1]-=10, printed as (IK1-IK2).
                            if(coef_cont[k][r]*coef_cont[k][i] == 1) {
                                if(f0) f0 = false;
                                 else f.print("+");
                                f.print(snames[r]);
                                sys.A[i][r].add(cm[i][j].R);
                            } else if(coef_cont[k][r]*coef_cont[k][i] == -1) {
                                    f0 = false;
                                    f.print("-"+snames[r]);
                                    sys.A[i][r].sub(cm[i][j].R);
                                  }
                        }
                        for(int r=0;r<size_sett;r++) {
                            // A known source current moves to the right side. R·J is subtracted
                            // from B[i] when J runs the same way as loop i, and added when it runs
                            // opposite.
                            if(coef_sett[k][r]*coef_cont[k][i] == 1) {
                                if(f0) f0 = false;
                                 else f.print("+");
                                f.print(jnames[r]);
                                Complex e1 = cm[i][j].R.getclone();
                                e1.mul(jval[r]);
                                sys.B[i].sub(e1);
                            } else if(coef_sett[k][r]*coef_cont[k][i] == -1) {
                                       f0 = false;
                                       f.print("-"+jnames[r]);
                                       Complex e1 = cm[i][j].R.getclone();
                                       e1.mul(jval[r]);
                                       sys.B[i].add(e1);
                                   }
                        }
                        f.print(")");
                    } else {
                        // With e equal to 1, the only current in the branch is loop i itself,
                        // because findk gives ±1 for a branch of cm[i]. So s comes out as +1 and R
                        // lands on the diagonal.
                        for(int r=0;r<size_cont;r++)
                            if(coef_cont[k][r] != 0)
                                s=coef_cont[k][r]*coef_cont[k][i];
                        for(int r=0;r<size_sett;r++)
                            if(coef_sett[k][r] != 0)
                                s=coef_sett[k][r]*coef_cont[k][i];
                        if(s > 0) if(j > 0) f.print("+");
                        if(s < 0) f.print("-");
                        for(int r=0;r<size_cont;r++)
                            if(coef_cont[k][r]*coef_cont[k][i] != 0) {
                                f.print(snames[r]);
                                if(s > 0)
                                    sys.A[i][r].add(cm[i][j].R);
                                else sys.A[i][r].sub(cm[i][j].R);
                            }
                        for(int r=0;r<size_sett;r++) {
                            if(coef_sett[k][r]*coef_cont[k][i] != 0) {
                                f.print(jnames[r]);
                                Complex e1 = cm[i][j].R.getclone();
                                e1.mul(jval[r]);
                                if(s > 0)
                                    sys.B[i].sub(e1);
                                else sys.B[i].add(e1);
                            }
                        }
                    }
                    // The term just printed is multiplied by the branch's resistance name.
                    f.print("*"+cm[i][j].getRnameSk());
                }
            }
            f.print("=");
            // s follows the walk direction. It flips when a branch shares its start or end with
            // the previous one, meaning the walk passes it backward. Example: 1→2 followed by 3→2
            // shares end 2, so s=-1 and that branch's E is subtracted.
            int s = 1;
            boolean f0 = true;
            for(int j=0;j<cm[i].length;j++) {
                if(j>0) if( (cm[i][j].start == cm[i][j-1].start) ||
                            (cm[i][j].end == cm[i][j-1].end)) s=-s; 
                if(cm[i][j].isE()) {
                    if(s<0) {
                        sys.B[i].sub(cm[i][j].E);
                        f.print("-"+cm[i][j].getEnameSk());
                     } else {
                        sys.B[i].add(cm[i][j].E);
                        if(f0) f0 = false;
                         else f.print("+");
                        f.print(cm[i][j].getEnameSk());
                     }
                    f0 = false;
                }
            }
            // Unknown i is named after its loop current for the solver's output.
            sys.namecols[i] = snames[i];
            f.println("<br>");
         }
         f.println("</p>");
   //--------------------------------------------------------------------------
         sys.solve(f);
         f.println("</p>");
  //--------------------------------------------------------------------------         
         f.println("<hr>");

         if(sys.error) return false;
 //--------------------------------------------------------------------------         
         if(!EqSystem.ShowSolve) {
            f.println("<p>"+SolveCon.ContMath+"<br>");
            for(int i=0;i<size_cont;i++) {
              f.println(snames[i]+"="+sys.S[i].toString());
              f.println("<br>");
           }
           f.println("</p>");           
         }
 //--------------------------------------------------------------------------
         f.println("<p>"+SolveCon.CurrFromContMath+"<br>");
         // Each branch current is the signed sum of the solved loop currents S[k] and the known
         // source currents. Example: IK1=2 forward plus IK2=0.5 backward gives 1.5.
         for(int i=0;i<g.br.length;i++) {
            int a=0;
            boolean f0 = true;
            for(int j=0;j<g.br[i].e.length;j++) {
                if(g.br[i].e[j].Type != Elem.Type_J) {
                    if(f0) f0 = false;
                     else f.print("=");                    
                    if(g.br[i].sign[j] < 0) f.print("-");
                    f.print("I"+g.br[i].e[j].Name);
                    a++;
                }
            }
            if(a != 0) {
                f.print("=");
                Complex e = new Complex();
                if(g.br[i].isJ()) {
                    for(int k=0;k<size_sett;k++) {
                        int d=findks(g.br[i],k);
                        if (d == -1) {
                            f.print("-"+jnames[k]);
                            e.sub(jval[k]);
                        } else if (d == 1) {
                            f.print(jnames[k]);
                            e.add(jval[k]);
                          }
                        coef_sett[i][k]=d;
                    }
                    f.print("<br>");
                } else {
                    int ee=0;
                    for(int k=0;k<size_cont;k++) {
                        int d = findk(g.br[i],k);
                        if(d == -1) {
                            f.print("-"+snames[k]);
                            e.sub(sys.S[k]);
                        } else if(d == 1) {
                            if(ee > 0) f.print("+");
                              f.print(snames[k]);
                              e.add(sys.S[k]);
                          }
                        if(d != 0) ee++;
                        // This rewrites coef_cont with the same values, since findk depends only
                        // on the sorted contours.
                        coef_cont[i][k] = d;
                    }
                    for(int k=0;k<size_sett;k++) {
                        int d = findks(g.br[i],k);
                        if(d == -1) {
                            f.print("-"+jnames[k]);
                            e.sub(jval[k]);
                        } else if(d == 1) {
                            if(ee > 0) f.print("+");
                              f.print(jnames[k]);
                              e.add(jval[k]);
                          }
                        if (d != 0) ee++;
                    }
                    f.print("="+e.toString());
                    f.println("<br>");
                    // Only branches without a current source store their computed current, as a
                    // clone.
                    g.br[i].I=e.getclone();
                }
            }
        }
        f.println("</p>");
        return true;
    }    
}
