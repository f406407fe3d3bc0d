/*
 * A junction at logic position x,y joining two wires by their ids wid1 and wid2, drawn as a filled
 * circle. Save and Load share one text block of key=value lines closed by <end>.
 */
package ru.k66.zrlc;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class Node {
public int x,y;
public int wid1,wid2;

public static float RNodes=5.F;
public static Paint p_node;



/**
 * Uses Pin.p_cn, which exists only after some Pin has been constructed.
 */
public void Draw(Canvas canvas, PSetup setup){
    canvas.drawCircle(setup.LogicXtoScreenX(x),setup.LogicYtoScreenY(y),RNodes,Pin.p_cn);
}

public boolean Save(PrintWriter fw)
{
    fw.println("<node>");
    fw.println("x="+String.valueOf(x));
    fw.println("y="+String.valueOf(y));
    fw.println("id=0,"+String.valueOf(wid1));
    fw.println("id=1,"+String.valueOf(wid2));
    fw.println("<end>");
    return true;
}

/**
 * Reads until <end> or the end of the stream. A line id=k,w sets wid1 for k=0 and wid2 for k=1.
 * Lines that do not split into exactly two parts are skipped, and a non-numeric value throws
 * NumberFormatException out of this method.
 */
public void Load(BufferedReader fr){
    String s;
    String[] spl=null;
    try {
        s = fr.readLine();
        while (s!=null)
        {
            spl=s.split("=");
            if (spl.length==2) {
                if (spl[0].compareTo("x") == 0)
                    x = Integer.valueOf(spl[1]);
                if (spl[0].compareTo("y") == 0)
                    y = Integer.valueOf(spl[1]);
                if (spl[0].compareTo("id") == 0) {
                    String[] spl2=spl[1].split(",");
                    int n= Integer.valueOf(spl2[0]);
                    switch (n)
                    {
                        case 0: wid1=Integer.valueOf(spl2[1]);break;
                        case 1: wid2=Integer.valueOf(spl2[1]);break;
                        default:break;
                    }
                }
            }
            if (s.compareTo("<end>")==0)
            {
                return ;
            }
            s=fr.readLine();
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
}

}
