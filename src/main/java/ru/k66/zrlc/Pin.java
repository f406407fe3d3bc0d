/*
 * A connection point on an element at offset x,y from its parent. It is drawn as a blue cross
 * while net_id is undefined and as a green dot once set. Both paints are static and shared, and
 * the first Pin constructed creates them.
 */
package ru.k66.zrlc;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Pin {
public int x,y,netlist_id,net_id;
public Wire   tempwire;
public int    tempnwire;
private Elem     parent;

public static float  size_cn=1.F;
public static float  size_nc=4.F;

public static Paint p_nc=null;
public static Paint p_cn=null;

public static final int net_undef=-1;

Pin(int _x,int _y,Elem elem){
    x=_x;
    y=_y;
    parent=elem;
    net_id=net_undef;
    tempwire=null;
    tempnwire=-1;
    if (p_nc==null) {
    p_nc= new Paint();
    p_cn= new Paint();
        p_cn.setColor(0xff00ff00);
        p_cn.setStrokeWidth(1);
        p_cn.setStyle(Paint.Style.FILL_AND_STROKE);
        p_nc.setColor(0xff0000ff);
        p_nc.setStrokeWidth(2);
        p_nc.setStyle(Paint.Style.STROKE);
        p_cn.setAntiAlias(true);
        p_nc.setAntiAlias(true);
    }
}

/**
 * The position adds the parent's x,y, so the pin moves with its element.
 */
public void Draw(Canvas canvas, PSetup ps){
    float x,y;
    x=ps.LogicXtoScreenX(this.x+parent.x);
    y=ps.LogicYtoScreenY(this.y+parent.y);
    if (net_id==net_undef)
    {
        canvas.drawLine(x-size_nc,y-size_nc,x+size_nc,y + size_nc,p_nc);
        canvas.drawLine(x-size_nc,y+size_nc,x+size_nc,y - size_nc,p_nc);
    }
    else
    {
        canvas.drawCircle(x,y,size_cn,p_cn);
    }
}

}
