/*
 * Holds a square complex linear system A·S = B and solves it in place. Elimination clears the
 * entries above the diagonal, working from the last column backward, and forward substitution from
 * row 0 then finds the unknowns. Callers fill A, B and namecols after construction. solve then
 * overwrites A and B, stores the unknowns in S and sets error on a zero pivot. When ShowSolve is
 * set, each step is also written out as HTML tables, with the static text fields as captions.
 */
package ru.k66.zrlc;

import java.io.PrintWriter;

public class EqSystem {
    /**
     * Static switch shared by all instances: when true, solve prints the matrix after every swap
     * and row operation, plus each substitution formula.
     */
    static boolean ShowSolve;
    /**
     * Caption texts printed into the HTML trace; if one is left unassigned while ShowSolve is on,
     * string concatenation prints the word null in its place.
     */
    static String InNumberView;
    static String SolveByGauss;

    static String MulString;
    static String AndAddToString;
    static String OnString;
    static String InCaseMathed;
    static String InTriangle;
    static String SwapString;

    Complex [][] A;//[size][size] rows columns
    Complex [] B;//[size] right hand side
    /**
     * Solution vector; its entries stay null until solve assigns them row by row.
     */
    Complex [] S;
    String [] namecols;
    int size_system;
    /**
     * Set by solve whenever a zero pivot or zero diagonal is met; solve still runs to the end.
     */
    boolean error;

    EqSystem(int size){
        A=new Complex[size][size];
        B=new Complex[size];
        S=new Complex[size];
        for(int i=0;i<size;i++){
            B[i]=new Complex();
            for(int j=0;j<size;j++){
                A[i][j]=new Complex();
            }
        }
        namecols=new String[size];
        size_system=size;
    }
    void clearrow(int row){
        for(int i=0;i<size_system;i++){
            A[row][i].Re=A[row][i].Im=0.0;
        }
        B[row].Re=B[row].Im=0.0;
    }
    void printtohtml(PrintWriter out){
        out.println("<table border=\"1\">");
        out.println("<tr>");
        for(int i=0;i<size_system;i++){
            out.println("<th>"+namecols[i]+"</th>");
        }
        out.println("<th>"+"</th>");
        out.println("</tr>");
        for(int j=0;j<size_system;j++){
            out.println("<tr>");
            for(int i=0;i<size_system;i++){
                out.println("<th>"+A[j][i].toString()+"</th>");
            }
            out.println("<th>"+B[j].toString()+"</th>");                        
            out.println("</tr>");
        }
        out.println("</table>");
    }
    /**
     * Scans rows 0..col and keeps the last row with a nonzero entry in column col, returning -1
     * when all are zero; rows below col are not considered.
     */
    int findnotzerocol(int col){
        int res=-1;
        for(int i=0;i<=col;i++){
            if ( A[i][col].getModule()!=0.0){
                res=i;
            }
        }
        return res;
    }
    void swaprow(int row1,int row2){
        // A negative index means no pivot row was found, so both rows are left as they are.
        if (row1<0 || row2<0){
            return;
        }
        double rre,rim;
        for(int i=0;i<size_system;i++){
            rre=A[row1][i].Re;
            rim=A[row1][i].Im;
            A[row1][i].Re=A[row2][i].Re;
            A[row1][i].Im=A[row2][i].Im;
            A[row2][i].Re=rre;
            A[row2][i].Im=rim;
        }
        rre=B[row1].Re;
        rim=B[row1].Im;
        B[row1].Re=B[row2].Re;
        B[row1].Im=B[row2].Im;
        B[row2].Re=rre;
        B[row2].Im=rim;
    }
    /**
     * Adds c times row rowto into row row, right-hand side included; row rowto is read through
     * clones, so it is not changed.
     */
    void mulrowandadd(Complex c,int row,int rowto){
        for(int i=0;i<size_system;i++){
            Complex tmp=A[rowto][i].getclone();
            tmp.mul(c);
            A[row][i].add(tmp);
        }
        Complex tmp=B[rowto].getclone();
        tmp.mul(c);
        B[row].add(tmp);
    }
    public void solve(PrintWriter pw ){
        if (ShowSolve){
            pw.println("<p>"+InNumberView+"</p>");
            printtohtml(pw);
            pw.println("<p>"+SolveByGauss+"</p>");
            pw.println("<hr>");
            pw.println("<br>");
        }
        error=false;
        int z;
        Complex m=new Complex();
        // Each pass takes column c = size_system-i-1, from the last down, moves a nonzero pivot
        // onto row c and cancels A[j][c] for every row j above it, leaving A lower triangular.
        // Example: A=[[1,2],[3,4]], B=[5,6]: pass 0 adds -0.5 times row 1 to row 0, giving row 0 =
        // [-0.5, 0 | 2].
        for(int i=0;i<size_system;i++){
            z=findnotzerocol(size_system-i-1);
            swaprow(size_system-i-1,z);
            if ( z!=(size_system-i-1) && ShowSolve ){
                pw.println("<p>"+SwapString+Integer.toString(z+1)+","+Integer.toString(size_system-i)+":</p>");
                printtohtml(pw);
                pw.println("<hr>");
                pw.println("<br>");                
            }
            for(int j=0;j<(size_system-i-1);j++){
                m.Im=-A[size_system-i-1][size_system-i-1].Im;
                m.Re=-A[size_system-i-1][size_system-i-1].Re;
                if (m.getModule()==0.0){
                    pw.println("ERROR[G]: DIVIDE BY ZERO!<br>");
                    error=true;
                } else {
                    // Negating and inverting the pivot, then multiplying by A[j][c], gives the
                    // factor -A[j][c]/A[c][c] that cancels A[j][c] once row c is added; a zero
                    // factor skips the row.
                    m.onedivthis();
                    m.mul(A[j][(size_system-i-1)]);
                    if (m.getModule()>0.0){
                        mulrowandadd(m,j,(size_system-i-1));
                        if (ShowSolve){
                            pw.println("<p>"+MulString+" "+Integer.toString((size_system-i))+" "+OnString+
                                m.toString()+" "+AndAddToString+Integer.toString((j+1))+". "+InCaseMathed+"</p>");
                            printtohtml(pw);
                            pw.println("<hr>");
                            pw.println("<br>");
                        }
                    }
                }
            }
        }
        if (ShowSolve){
            pw.println("<p>"+InTriangle+"</p>");
        }
        // Forward substitution: S[i] = (B[i] - sum of A[i][j]·S[j] for j<i) / A[i][i]. In the
        // example, S0 = 2/-0.5 = -4, then S1 = (6 - 3·-4)/4 = 4.5.
        for(int i=0;i<size_system;i++){
            if (ShowSolve){
                pw.print("<p>"+namecols[i]+" = ");
                if (i>0){
                    pw.print("(");
                }
                pw.print(B[i].toString());
            }
            for(int j=0;j<i;j++){
                if (ShowSolve){
                    if (A[i][j].getModule()!=0.0){
                        pw.print(" - ("+A[i][j].toString()+") * "+namecols[j]);
                    }                                    
                }
                // A[i][j] and B[i] are overwritten here, so the system must be refilled before
                // solving again.
                A[i][j].mul(S[j]);
                B[i].sub(A[i][j]);
            }
            if (ShowSolve){
                if (i>0){
                    pw.print(")");
                }            
                pw.print(" / "+A[i][i].toString()+" = ");
            }
            S[i]=B[i].getclone();
            // On a zero diagonal, A[i][i] is not inverted, so S[i] is multiplied by that zero and
            // error is set.
            if ( A[i][i].getModule()==0.0 ){
                pw.println("ERROR[S]: DIVIDE BY ZERO!<br>");
                error=true;
            } else {
                A[i][i].onedivthis();
            }
            S[i].mul(A[i][i]);
            if (ShowSolve){
                pw.println(S[i].toString()+"<p>");
            }
        }
    }
}
