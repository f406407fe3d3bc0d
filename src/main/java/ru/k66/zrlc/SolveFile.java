package ru.k66.zrlc;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class SolveFile {

    /**
     * Base directory for both output files; SetDir must be called before any path getter,
     * otherwise the paths start with "null".
     */
    static String Directory;

    /**
     * Label strings spliced verbatim into the HTML as unit names and section titles; they are only
     * read here, so they must be assigned first or the word "null" appears in the report.
     */
    public static String StrTotal,StrWatt,StrVmA,StrVolts,StrVAR,StrMathPowerC,StrMathPowerS;
    public static String StrMathU,StrMathPowerF,StrMathPowerF2;
    /**
     * Reset to false by BeginSolve and set true when any element value has a nonzero imaginary
     * part; MathP then adds reactive and apparent power lines.
     */
    public static boolean mode;//true complex
    /**
     * Pixel size of the most recent bitmap built by CreateImage.
     */
    public static int imageW;
    public static int imageH;

    static void SetDir(String dir){
        Directory=dir;
    }

    static String GetDir(){
        return Directory;
    }
    static String GetMainHTML(){
        return Directory+"/index.html";
    }
    static String GetMainImage(){
        return Directory+"/img.png";
    }
    static String GetURL(){
        // URL form of the GetMainHTML path, for loading the report as a local file.
        return "file:///"+Directory+"/index.html";
    }

    static boolean CreateImage(Schematic schem, String filename){
        // The box is seeded from a real point so the min/max scans start inside the drawing; if
        // both arrays are null it stays at 0, and the padding alone gives an 8-unit square.
        int lb=0,rb=0,tb=0,bb=0;
        if (schem.elems!=null){
            lb=schem.elems[0].x;
            rb=schem.elems[0].x;
            tb=schem.elems[0].y;
            bb=schem.elems[0].y;
        }
        // When wires exist, their first point replaces the element seed; either seed works because
        // both arrays are then scanned in full.
        if (schem.wires!=null){
            lb=schem.wires[0].xy[0];
            rb=schem.wires[0].xy[0];
            tb=schem.wires[0].xy[1];
            bb=schem.wires[0].xy[1];
        }
        if (schem.elems!=null) {
            int i;
            for (i = 0; i < schem.elems.length; i++) {
                if (lb > schem.elems[i].x) lb = schem.elems[i].x;
                if (rb < schem.elems[i].x) rb = schem.elems[i].x;
                if (tb > schem.elems[i].y) tb = schem.elems[i].y;
                if (bb < schem.elems[i].y) bb = schem.elems[i].y;
            }
        }
        if (schem.wires!=null) {
            int i, j;
            for (i = 0; i < schem.wires.length; i++) {
                if (schem.wires[i].xy != null)
                    for (j = 0; j < schem.wires[i].xy.length >> 1; j++) {
                        if (lb > schem.wires[i].xy[j * 2]) lb = schem.wires[i].xy[j * 2];
                        if (rb < schem.wires[i].xy[j * 2]) rb = schem.wires[i].xy[j * 2];
                        if (tb > schem.wires[i].xy[j * 2 + 1]) tb = schem.wires[i].xy[j * 2 + 1];
                        if (bb < schem.wires[i].xy[j * 2 + 1]) bb = schem.wires[i].xy[j * 2 + 1];
                    }
            }
        }
        // A 4-unit margin on each side keeps symbols at the edge from being clipped and makes
        // width and height at least 8, so the divisions below never divide by zero.
        lb-=4;
        rb+=4;
        tb-=4;
        bb+=4;

        int scl;
        // Scale is the largest whole number of pixels per unit that fits both dimensions of
        // schem.mbmp; e.g. a padded box of 48 by 68 units with a 1080x1920 bitmap gives min(22,
        // 28) = 22 and an image of 1056x1496.
        scl=(schem.mbmp.getWidth() / (rb-lb));
        if (scl>(schem.mbmp.getHeight() / (bb-tb))){
            scl=(schem.mbmp.getHeight() / (bb-tb));
        }
        // The floor of 5 keeps large schematics legible, even though the image can then exceed the
        // size of mbmp.
        if (scl<5) scl=5;
        PSetup printSetup=new PSetup();
        printSetup.scale= scl;
        // The offsets move the box's top-left corner to pixel 0,0; with lb=-4 and scale 22, cx=88.
        printSetup.cx = -lb * printSetup.scale ;
        printSetup.cy = -tb * printSetup.scale ;
        // The grid is hidden only for this off-screen render and switched back on afterwards for
        // the on-screen view.
        schem.drawGrid=false;
        imageW=(rb-lb)*scl;
        imageH=(bb-tb)*scl;
        Bitmap bmp = Bitmap.createBitmap((rb - lb)*scl, (bb - tb) *scl, Bitmap.Config.ARGB_8888);
        Canvas tc = new Canvas(bmp);
        schem.Draw(tc,printSetup);
        schem.drawGrid=true;
        try {
            // Any previous image is removed first. The method returns the compress result, or
            // false on any exception, and recycles the bitmap on both paths to free its pixels;
            // PNG is lossless, so Android ignores the quality value 90.
            new File(filename).delete();
            FileOutputStream out = new FileOutputStream(filename);
            boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmp.recycle();
            return written;
        } catch (Exception e) {
            bmp.recycle();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the report by overwriting index.html with styles, the img.png reference and one line
     * per element other than Type_N. Each line comes from computeX(freq), or is name=value when
     * that returns null. Returns the still-open writer for later sections, or null if the file
     * cannot be opened.
     */
    static PrintWriter BeginSolve(Schematic schem,double freq) {
        int i;
        // mode is recomputed for each report, so an earlier complex circuit does not leave Q and S
        // lines on a purely real one.
        mode =false;
        try {
            PrintWriter pw = new PrintWriter(SolveFile.GetMainHTML());
            pw.println("<html>");
            pw.println("<style>");
            pw.println("body{background-color:black;color:white;}");
            pw.println("h1{background-color:black;color:white;}");
            pw.println("p{background-color:black;color:white;}");
            pw.println("</style>");
            pw.println("<body>");
            pw.println("<meta charset=\"utf-8\">");
            pw.println("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />");
            pw.println("<img src=\"img.png\" width=\"100%\" >");
            pw.println("<br clear=\"all\">");
            pw.println("<p>");
            String str;
            for (i = 0; i < schem.elems.length; i++) {
                if (schem.elems[i].Type != Elem.Type_N) {
                    str = schem.elems[i].computeX(freq);
                    if (str != null)
                        pw.println(str);
                    else
                        pw.println(schem.elems[i].getName() + '=' + schem.elems[i].ValueC.toString());
                    pw.println("<br>");
                    if (schem.elems[i].ValueC.Im != 0) mode =true;
                }
            }
            pw.println("</p>");
            pw.println("<hr>");
            return pw;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static void MathU(Schematic schem, Graf g, PrintWriter pw) {
        int i, j, k;
        int D=0;
        int S;
        int C;
        pw.println("<p>");
        pw.println("<hr>");
        pw.println(StrMathU);
        pw.println("<br>");
        Branch b;
        for (i = 0; i < schem.elems.length; i++) {
            b = null;
            S = 0;
            for (j = 0; j < g.cont.length; j++) {
                for (k = 0; k < g.cont[j].length; k++) {
                    C = g.cont[j][k].find_e(schem.elems[i]);
                    if (C >= 0) {
                        b = g.cont[j][k];
                        S = g.cont[j][k].sign[C];
                    }
                }
            }
            if (b != null) {
                schem.elems[i].I = new Complex();
                schem.elems[i].U = new Complex();
                schem.elems[i].I.Re = b.I.Re * S;
                schem.elems[i].I.Im = b.I.Im * S;
                if (schem.elems[i].Type == Elem.Type_E) {
                    schem.elems[i].U.Re = schem.elems[i].ValueC.Re;
                    schem.elems[i].U.Im = schem.elems[i].ValueC.Im;
                } else if (schem.elems[i].Type == Elem.Type_J) {
                    // The current source's U stays as a fresh Complex and is built by accumulation
                    // in the second pass.
                    D=1;
                } else {
                    schem.elems[i].U.Re = schem.elems[i].I.Re;
                    schem.elems[i].U.Im = schem.elems[i].I.Im;
                    schem.elems[i].U.mul(schem.elems[i].ValueC);
                    pw.println("U" + schem.elems[i].Name + "=I" + schem.elems[i].Name + "*" +
                            schem.elems[i].getName() + "=" + schem.elems[i].U.toString() + " "+StrVolts + "<br>");
                }
            }
        }
        // D is tested only once here, so reusing it below as a sign holder does not change which
        // loop runs.
        if (D==1){
            int voltS;
            for (i=0;i<schem.elems.length;i++){
                b=null;
                voltS=0;
                // S becomes the index of the last contour holding the element; if none holds it, b
                // stays null and the element is skipped.
                S=-1;
                for (j=0;j<g.cont.length;j++){
                    for (k=0;k<g.cont[j].length;k++){
                        C=g.cont[j][k].find_e(schem.elems[i]);
                        if (C>=0){
                            b=g.cont[j][k];
                            voltS=g.cont[j][k].sign[C];
                            S=j;
                        }
                    }
                }
                if ((b!=null) && (schem.elems[i].Type==Elem.Type_J)){
                    String eqs=null;
                    pw.print("U" + schem.elems[i].Name + "=");
                    //ветвь с совпадающими концами: суммируем напряжения остальных элементов ветви
                    if (b.start==b.end){
                        // Each other element's U is added when its sign agrees with the source's
                        // sign in this branch and subtracted otherwise; eqs builds the same terms
                        // as text, e.g. "UR1-UR2".
                        for (k=0;k<b.e.length;k++){
                            if (b.e[k]!=schem.elems[i]){
                                if (b.sign[k]*voltS>0) {
                                    schem.elems[i].U.add(b.e[k].U);
                                    if (eqs == null)
                                        eqs = b.e[k].getUName();
                                    else
                                        eqs += '+' + b.e[k].getUName();
                                }
                                else {
                                    schem.elems[i].U.sub(b.e[k].U);
                                    if (eqs == null)
                                        eqs = '-' + b.e[k].getUName();
                                    else
                                        eqs +='-'+b.e[k].getUName();
                                }

                            }
                        }
                        // D=0 keeps this sum from being negated below.
                        D=0;
                    }
                    else{
                        //идем по контуру и считаем по Кирхгофу, сохраняя знак
                        eqs=null;
                        D=0;
                        int EMFsign=1;//сигн для ЭДС контура для совместимости знака
                        // Walks the contour's branches in stored order, with EMFsign tracking
                        // whether the walk runs with or against each branch's orientation.
                        for (j=0;j<g.cont[S].length;j++){
                            //проверка чтобы в цепочке идти бы вперед
                            if (j>0){
                                // If consecutive branches share an end node or a start node, the
                                // walk reverses relative to branch direction; e.g. A(0,1) followed
                                // by B(2,1) share end 1, so the sign flips.
                                if ((g.cont[S][j-1].end==g.cont[S][j].end)||(g.cont[S][j-1].start==g.cont[S][j].start)) {
                                    EMFsign=-EMFsign;
                                }
                            }
                            for (k=0;k<g.cont[S][j].e.length;k++){
                                if (g.cont[S][j].e[k]!=schem.elems[i]){
                                    //для источников ЭДС
                                    if (g.cont[S][j].e[k].Type==Elem.Type_E) EMFsign=-EMFsign;
                                    //если проходим насквозь
                                    if ((g.cont[S][j].sign[k]*EMFsign)<0){
                                        // Example: a passive element with sign +1 under EMFsign +1
                                        // is added, while an EMF source with sign +1 is subtracted
                                        // because of the temporary flip above.
                                        schem.elems[i].U.sub(g.cont[S][j].e[k].U);
                                        if (eqs==null)
                                            eqs='-'+g.cont[S][j].e[k].getUName();
                                        else
                                            eqs+='-'+g.cont[S][j].e[k].getUName();

                                    }
                                    else
                                    {
                                        //если проходим по направлению
                                        schem.elems[i].U.add(g.cont[S][j].e[k].U);
                                        if (eqs==null)
                                            eqs=g.cont[S][j].e[k].getUName();
                                        else
                                            eqs+='+'+g.cont[S][j].e[k].getUName();
                                    }
                                    //восстанавливаем знак после источника ЭДС
                                    if (g.cont[S][j].e[k].Type==Elem.Type_E) EMFsign=-EMFsign;
                                }
                                else
                                {
                                    // For the current source itself, D records its direction
                                    // relative to the walk; a negative D negates the summed
                                    // voltage below.
                                    D=g.cont[S][j].sign[k]*EMFsign;
                                }
                            }
                        }
                    }
                    if (D<0) {
                        schem.elems[i].U.Re=-schem.elems[i].U.Re;
                        schem.elems[i].U.Im=-schem.elems[i].U.Im;
                        pw.println("-("+eqs+")=" + schem.elems[i].U.toString() + " "+StrVolts + "<br>");
                    }
                    else{
                        pw.println(eqs+"=" + schem.elems[i].U.toString() + " "+StrVolts + "<br>");
                    }
                }
            }//for
        }//D==1
        pw.println("</p>");
    }

    static void MathP(Schematic schem, Graf g, PrintWriter pw) {
        double Pt,Pr,Qt,Qr,St;
        int i;
        Pt=0;Qt=0;
        pw.println("<p>");
        if (mode ==true) {
            pw.println("<hr>");
            pw.println(StrMathPowerF);
        } else {
            pw.println("<hr>");
            pw.println(StrMathPowerF2);
        }
        pw.println("<hr>");
        pw.println(StrMathPowerC);
        pw.println("<br>");
        for (i=0;i<schem.elems.length;i++){
            if ((schem.elems[i].Type!=Elem.Type_E) && (schem.elems[i].Type!=Elem.Type_J)) {
                if ((schem.elems[i].U!=null) && (schem.elems[i].I!=null)){
                    // P = Ure*Ire + Uim*Iim, Q = Ure*Iim - Uim*Ire, S = sqrt(P²+Q²); e.g. U=10 and
                    // I=2+1i give P=20, Q=10, S≈22.361. %.5g prints five significant digits using
                    // the default locale's decimal separator.
                    Pr=schem.elems[i].U.Re*schem.elems[i].I.Re+schem.elems[i].U.Im*schem.elems[i].I.Im;
                    Qr=schem.elems[i].U.Re*schem.elems[i].I.Im-schem.elems[i].U.Im*schem.elems[i].I.Re;
                    Pt+=Pr;Qt+=Qr;
                    pw.println("P"+schem.elems[i].Name+"="+String.format("%.5g",Pr)+" "+StrWatt+"<br>");
                    if (mode ==true){
                        pw.println("Q"+schem.elems[i].Name+"="+String.format("%.5g",Qr)+" "+StrVAR+"<br>");
                        St=Math.sqrt(Pr*Pr+Qr*Qr);
                        pw.println("S"+schem.elems[i].Name+"="+String.format("%.5g",St)+" "+StrVmA+"<br><br>");
                    }
                }
            }
        }
        pw.println(StrTotal);
        pw.println("<br>");
        pw.println("P(sum)="+String.format("%.5g",Pt)+" "+StrWatt+"<br>");
        if (mode ==true){
            pw.println("Q(sum)="+String.format("%.5g",Qt)+" "+StrVAR+"<br>");
            St=Math.sqrt(Pt*Pt+Qt*Qt);
            pw.println("S(sum)="+String.format("%.5g",St)+" "+StrVmA+"<br>");
        }
        // The totals are reset so the source section sums only sources, giving a second P(sum) to
        // set beside the consumers' total.
        Pt=0;Qt=0;

        pw.println("<hr>"+StrMathPowerS+"<br>");
        for (i=0;i<schem.elems.length;i++){
            if ((schem.elems[i].Type==Elem.Type_E) || (schem.elems[i].Type==Elem.Type_J)) {
                if ((schem.elems[i].U!=null) && (schem.elems[i].I!=null)){
                    Pr=schem.elems[i].U.Re*schem.elems[i].I.Re+schem.elems[i].U.Im*schem.elems[i].I.Im;
                    Qr=schem.elems[i].U.Re*schem.elems[i].I.Im-schem.elems[i].U.Im*schem.elems[i].I.Re;
                    Pt+=Pr;Qt+=Qr;
                    pw.println("P"+schem.elems[i].Name+"="+String.format("%.5g",Pr)+" "+StrWatt+"<br>");
                    if (mode ==true){
                        pw.println("Q"+schem.elems[i].Name+"="+String.format("%.5g",Qr)+" "+StrVAR+"<br>");
                        St=Math.sqrt(Pr*Pr+Qr*Qr);
                        pw.println("S"+schem.elems[i].Name+"="+String.format("%.5g",St)+" "+StrVmA+"<br><br>");
                    }
                }
            }
        }
        pw.println(StrTotal+"<br>");
        pw.println("P(sum)="+String.format("%.5g",Pt)+" "+StrWatt+"<br>");
        if (mode ==true){
            pw.println("Q(sum)="+String.format("%.5g",Qt)+" "+StrVAR+"<br>");
            St=Math.sqrt(Pt*Pt+Qt*Qt);
            pw.println("S(sum)="+String.format("%.5g",St)+" "+StrVmA+"<br>");
        }
        pw.println("</p>");
    }

    /**
     * Writes a diagnostic dump of three lists. Each net shows the ids of its entries, an optional
     * quoted name and an ",isNODE" flag. Each branch shows brN(start,end) with Name(sign, pin 0
     * net, pin 1 net) per element, then "+" or "-" for whether g.os holds an entry at that index.
     * Each contour lists its element names joined by "-", or "null".
     */
    static void SolveSystemInfo(PrintWriter pw,Graf g, Netlist nl){
        int i,j;
        pw.println("<p>");
        if (nl.list!=null) {
            for (i = 0; i < nl.list.length; i++) {
                pw.print("net" + Integer.toString(i) + "=");
                for (j = 0; j < nl.list[i].length; j++) {
                    pw.print(Integer.toString(nl.list[i][j].id) + ",");
                }
                if (nl.names[i]!=null) pw.print("'"+nl.names[i]+"'");
                if (nl.isnoded(i)) pw.print(",isNODE");
                pw.println("<br>");
            }
        }
        if (g.br != null) {
            for (i = 0; i < g.br.length; i++) {
                pw.print("br" + Integer.toString(i) + "(" + Integer.toString(g.br[i].start) + "," + Integer.toString(g.br[i].end) + ")=");
                for (j = 0; j < g.br[i].e.length; j++) {
                    pw.print(g.br[i].e[j].Name + "(" + Integer.toString(g.br[i].sign[j]) + "," +
                            Integer.toString(g.br[i].e[j].pins[0].netlist_id) + "," +
                            Integer.toString(g.br[i].e[j].pins[1].netlist_id) + ")" + ",");
                }
                // g.os is read at each branch index, so it must be at least as long as g.br.
                if (g.os[i]!=null) pw.print("+"); else pw.print("-");
                pw.println("<br>");
            }
        }
        if (g.cont != null) {
            for (i = 0; i < g.cont.length; i++) {
                pw.print("c" + Integer.toString(i) + "=");
                if (g.cont[i]!=null){
                    for (j=0;j<g.cont[i].length;j++){
                        Elem[] e=g.cont[i][j].e;
                        for (int k=0;k<e.length;k++){
                            pw.print(e[k].Name+"-");
                        }
                    }
                }
                if (g.cont[i]==null) pw.print("null");
                pw.println("<br>");
            }
        }
        pw.println("<hr>");
        pw.println("</p>");
    }
}
