/*
 * Models one schematic element on an integer grid. The element is one of six type codes (R, C, L,
 * E, J and a connection marker N) and has an anchor point, a quarter-turn orientation and, for
 * codes R through J, two pins. Pin offsets are rotated with the element so ConnectPins can match
 * them against wire endpoints and store the wire's id as the pin's net, and ReleasePins clears one
 * net again. GetRectI, IntersectLine, Rotate and Draw all share the same 4-by-4 box and
 * orientation rules. Save and Load round-trip the element as key=value lines closed by "<end>",
 * and computeX turns a stored capacitance or inductance into a complex reactance at a given
 * frequency.
 */
package ru.k66.zrlc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class Elem {

    /**
     * Anchor in logical grid units. It is the first pin's position, and the body extends 4 units
     * from it in the direction set by Orient.
     */
    public int x = 0;
    public int y = 0;

    /**
     * Null for the marker type and for any type code outside 0..4. Otherwise it holds two pins at
     * local offsets (0,0) and (4,0).
     */
    public Pin pins[];

    /**
     * Quarter turns, 0..3 as produced by Rotate. Load copies whatever value the file holds.
     */
    public int Orient;
    public String Name; // ID
    public String Value; // текстовый формат значения

    /**
     * Before computeX, Re holds the plain capacitance or inductance with Im 0. After computeX, Re
     * is 0 and Im holds the reactance.
     */
    public Complex ValueC; // расчетное значение
    /**
     * Flips which end of the current arrow drawn by Draw carries the arrowhead.
     */
    public boolean Inverse;
    public Complex I;
    public Complex U;

    public static final int Type_R = 0;
    public static final int Type_C = 1;
    public static final int Type_L = 2;
    public static final int Type_E = 3;
    public static final int Type_J = 4;
    public static final int Type_N = 5;
    public static final int Type_Max = 6;

    public int Type;

    /**
     * Static, so it switches the current arrows on or off for every element at once.
     */
    public static boolean DrawCurrent = true;

    /**
     * Reused buffers returned by GetRectI and GetRect. Each call overwrites them, so a caller must
     * copy the values before the next call if it needs to keep them.
     */
    Rect recti;
    RectF rectf;

    /**
     * The three paints are static and built once by the first constructor call, so every element
     * draws with the same objects.
     */
    public static Paint p_elem; // иконка
    public static Paint p_curr;
    public static Paint p_fig;

    /**
     * Gives every still-unconnected pin the wire's id when the pin lies on either end of the
     * wire's polyline. Here xy is a flat x,y list and only its first and last pairs are compared.
     */
    public void ConnectPins(Wire w) {
        if(pins==null) return;
        if(w==null) return;
        // At least one x,y pair is needed before both ends can be read.
        if(w.xy.length<2) return;

        for(int i=0; i<pins.length; i++) {
            if(pins[i].net_id==Pin.net_undef) {
                int x = pins[i].x;
                int y = pins[i].y;

                // Each pass maps (x,y) to (y,-x). For example, with Orient 1 the pin at (4,0)
                // becomes (0,-4), which lies at the far end of the box that GetRectI gives for
                // orientation 1.
                for(int o=0; o<Orient;o++)
                {
                    int t = y;
                    y = -x;
                    x = t;
                }

                // Pins already on a net are skipped above, so the first matching wire wins.
                if( ((w.xy[0] == this.x+x) && (w.xy[1] == this.y+y)) ||
                    ((w.xy[w.xy.length-2] == this.x+x) && (w.xy[w.xy.length-1] == this.y+y)) ) {
                    pins[i].net_id = w.id;
                }
            }
        }
    }

    /**
     * Detaches every pin on the given net and resets its temporary wire link, leaving the pin free
     * for a later ConnectPins.
     */
    public void ReleasePins(int net_id) {
        if(pins==null) return;

        for(int i=0; i<pins.length; i++) {
            if(pins[i].net_id == net_id) {
                pins[i].net_id = Pin.net_undef;
                pins[i].tempwire=null;
                pins[i].tempnwire=-1;
            }
        }
    }

    /**
     * Offset from the centre of the GetRectI box to the anchor. For orientation 0 the centre is at
     * x+2, so the anchor is 2 units to its left. getofsy does the same on the y axis.
     */
    public int getofsx() {
        switch(Orient) {
            case 0:  return -2;
            case 2:  return 2;
        }
        return 0;
    }

    public int getofsy() {
        switch(Orient) {
            case 1:  return 2;
            case 3:  return -2;
        }
        return 0;
    }

    /**
     * Turns the element a quarter turn about the centre of its box and shifts the anchor to match.
     * For example, from orientation 0 at (0,0) the centre is (2,0). After the turn the anchor is
     * (2,2), and the orientation 1 box spans y from -2 to 2, so its centre is still (2,0).
     */
    public void Rotate() {
        // Masking with 3 wraps 3 back to 0 and also folds any out-of-range Orient loaded from a
        // file into 0..3.
        int o = (Orient+1)&3;
        switch(o) {
            case 0:  x-=2; y+=2; break;
            case 1:  x+=2; y+=2; break;
            case 2:  x+=2; y-=2; break;
            case 3:  x-=2; y-=2; break;
        }
        Orient = o;
    }

    /**
     * Tests an axis-aligned segment against the element box. It returns 1 for a vertical hit, 2
     * for a horizontal hit and 0 otherwise, including for diagonal segments.
     */
    int IntersectLine(int lx1,int ly1,int lx2,int ly2) {
        Rect r = GetRectI();

        int dx = lx2-lx1;
        int dy = ly2-ly1;

        if(dx==0 && dy==0) return 0; // нет подсветки
        if(dx==0 && dy!=0) {
            if(lx1<r.left || lx1>r.right) return 0;
            // The two endpoints may come in either order, so the segment misses only when both
            // ends lie beyond the same edge.
            if(ly2<r.top && ly1<r.top) return 0;
            if(ly2>r.bottom && ly1>r.bottom) return 0;
            return 1;
        }

        if(dx!=0 && dy==0) {
            if(ly1>r.bottom || ly1<r.top) return 0;
            if(lx1>r.right && lx2>r.right) return 0;
            if(lx1<r.left && lx2<r.left) return 0;
            return 2;
        }

        return 0;
    }

    /**
     * Box 4 units long and 4 units wide around the body. The anchor sits on one short side, chosen
     * by orientation. Any Orient other than 0..2 takes the orientation 3 layout.
     */
    Rect GetRectI() {
        switch(Orient) {
            case 0: recti.left = x  ; recti.right = x+4; recti.top = y-2; recti.bottom = y+2; break;
            case 1: recti.left = x-2; recti.right = x+2; recti.top = y-4; recti.bottom = y; break;
            case 2: recti.left = x-4; recti.right = x  ; recti.top = y-2; recti.bottom = y+2; break;
            default:recti.left = x-2; recti.right = x+2; recti.top = y  ; recti.bottom = y+4; break;
        }
        return recti;
    }

    /**
     * Same box as GetRectI, converted to screen coordinates through PSetup. It is stored in the
     * shared rectf.
     */
    RectF GetRect(PSetup s) {
        GetRectI();

        rectf.left = s.LogicXtoScreenX(recti.left);
        rectf.right = s.LogicXtoScreenX(recti.right);
        rectf.top = s.LogicYtoScreenY(recti.top);
        rectf.bottom = s.LogicYtoScreenY(recti.bottom);
        return rectf;
    }

    /**
     * Capacitors and inductors get an X prefix, the form computeX uses in its description.
     */
    public String getName() { return ((Type==Type_L) || (Type==Type_C)) ? "X"+Name : Name; }
    /**
     * Every type except Type_E gets a U prefix.
     */
    public String getUName() { return Type!=Type_E ? "U"+Name : Name; }

    /**
     * Type codes outside the switch leave Name and Value null, so Draw later draws only their
     * shape with no label.
     */
    Elem(int type)
    {
        Type = type;
        y=0; x=0; // позици¤ задает пользователь
        Orient = 0; Inverse = false;

        ValueC = new Complex();

        recti = new Rect();
        rectf = new RectF();

        switch(Type) {
            case Type_R: Name = "R"; Value = ""; break;
            case Type_C: Name = "C"; Value = ""; break;
            case Type_L: Name = "L"; Value = ""; break;
            case Type_E: Name = "E"; Value = ""; break;
            case Type_J: Name = "J"; Value = ""; break;
            case Type_N: Name = "#"; Value = "#"; break;
        }

        pins = null;
        if(Type>=Type_R && Type<=Type_J) {

            pins = new Pin[2];
            pins[0] = new Pin(0,0,this);
            pins[1] = new Pin(4,0,this);

        }

        // Redundant with the range test above, since Type_N never receives pins.
        if(Type==Type_N) pins = null;

        // Guarded by p_elem only, so the three paints are created together the first time.
        if(p_elem==null) {
            p_elem = new Paint();
            p_elem.setColor(0xFFFF0000);
            p_elem.setStrokeWidth(2.0f);
            p_elem.setStyle(Paint.Style.STROKE);
            p_elem.setAntiAlias(true);

            p_curr = new Paint();
            p_curr.setColor(0xFFFFFFFF);
            p_curr.setStrokeWidth(0.75f);
            p_curr.setStyle(Paint.Style.FILL_AND_STROKE);
            p_curr.setAntiAlias(true);

            p_fig = new Paint();
            p_fig.setColor(0xFF000000);
            p_fig.setStrokeWidth(1);
            p_fig.setStyle(Paint.Style.STROKE);
            p_fig.setAntiAlias(true);
        }
    }

    /**
     * Draws in two stages. The shape, pins and current arrow are drawn on a canvas rotated by the
     * orientation about the anchor, so they are written once in the orientation 0 frame. Labels
     * are drawn after the restore, unrotated, with hand-picked offsets for each orientation.
     */
    void Draw(Canvas canvas, PSetup s) {
        float x = s.LogicXtoScreenX(this.x);
        float y = s.LogicYtoScreenY(this.y);

        canvas.save();
        // Because the rotation is about the anchor, the orientation 0 coordinates x..x+4*scale
        // land on the rotated body.
        canvas.rotate(Orient*(-90), x, y);
        switch(Type) {
            case Type_R:
                canvas.drawLine(x, y, x+s.scale, y, p_elem);
                canvas.drawLine(x+3*s.scale, y, x+4*s.scale, y, p_elem);
                canvas.drawRect(x+s.scale, y-0.5f*s.scale, x+3*s.scale, y+0.5f*s.scale, p_elem);
                break;
            case Type_C:
                canvas.drawLine(x, y, x+1.75f*s.scale, y, p_elem);
                canvas.drawLine(x + 2.25f*s.scale, y, x + 4*s.scale, y, p_elem);
                canvas.drawLine(x + 1.75f*s.scale, y-s.scale, x + 1.75f*s.scale, y+s.scale, p_elem);
                canvas.drawLine(x + 2.25f*s.scale, y-s.scale, x + 2.25f*s.scale, y+s.scale, p_elem);
                break;
            case Type_L:
            {
                canvas.drawLine(x, y, x + 0.5f*s.scale, y, p_elem);
                canvas.drawLine(x + 3.5f*s.scale, y, x + 4*s.scale, y, p_elem);

                RectF r = new RectF();
                r.left = x + 0.5f*s.scale;
                r.right = r.left + s.scale;
                r.top = y - 0.5f*s.scale;
                r.bottom = y + 0.5f*s.scale;
                canvas.drawArc(r, -180.0f, 180.0f, false, p_elem);
                r.left = r.right;
                r.right = r.left + s.scale;
                canvas.drawArc(r, -180.0f, 180.0f, false, p_elem);
                r.left = r.right;
                r.right = r.left + s.scale;
                canvas.drawArc(r, -180.0f, 180.0f, false, p_elem);
            }
            break;
            case Type_E:
                canvas.drawLine(x, y, x+s.scale, y, p_elem);
                canvas.drawLine(x+3*s.scale, y, x+4*s.scale, y, p_elem);
                canvas.drawCircle(x+2*s.scale, y, s.scale, p_elem);

                canvas.drawLine(x + 2.0f*s.scale, y-0.25f*s.scale, x + 2.5f*s.scale, y, p_elem);
                canvas.drawLine(x + 2.0f*s.scale, y+0.25f*s.scale, x + 2.5f*s.scale, y, p_elem);
                canvas.drawLine(x + 1.5f*s.scale, y, x + 2.5f*s.scale, y, p_elem);
                break;
            case Type_J:
                canvas.drawLine(x, y, x+s.scale, y, p_elem);
                canvas.drawLine(x+3*s.scale, y, x+4*s.scale, y, p_elem);
                canvas.drawCircle(x + 2*s.scale, y, s.scale, p_elem);
                canvas.drawLine(x + 2.0f*s.scale, y-0.5f*s.scale, x + 2.5f*s.scale, y, p_elem);
                canvas.drawLine(x + 2.0f*s.scale, y+0.5f*s.scale, x + 2.5f*s.scale, y, p_elem);
                canvas.drawLine(x + 1.5f*s.scale, y-0.5f*s.scale, x + 2.0f*s.scale, y, p_elem);
                canvas.drawLine(x + 1.5f*s.scale, y+0.5f*s.scale, x + 2.0f*s.scale, y, p_elem);
                break;
            case Type_N:  // не элемент, пометка для connection
            {
                canvas.drawCircle(x+2*s.scale, y, s.scale-3, p_elem);
            }
                break;

            // Negative type codes draw shapes only. Their Name and Value stay null, so the label
            // section returns early for them.
            case -1:
                canvas.drawLine(x+1.0f*s.scale, y-1.0f*s.scale, x + 2.0f*s.scale, y-1.0f*s.scale, Wire.pwire);
                canvas.drawLine(x+2.0f*s.scale, y-1.0f*s.scale, x + 2.0f*s.scale, y+1.0f*s.scale, Wire.pwire);
                canvas.drawLine(x+2.0f*s.scale, y+1.0f*s.scale, x + 3.0f*s.scale, y+1.0f*s.scale, Wire.pwire);
                break;

            case -2:
                // Shifts the local screen y for the rest of this call. That y is also the anchor
                // for anything drawn later.
                y -= 0.25f*s.scale;
                canvas.drawLine(x+1.0f*s.scale, y-1.0f*s.scale, x+3.0f*s.scale, y+1.0f*s.scale, p_fig);
                canvas.drawLine(x+3.0f*s.scale, y+1.0f*s.scale, x+1.8284f*s.scale, y+1.0f*s.scale, p_fig);
                canvas.drawLine(x+1.8284f*s.scale, y+1.0f*s.scale, x+1.0f*s.scale, y+1.8284f*s.scale, p_fig);
                canvas.drawLine(x+1.0f*s.scale, y+1.8284f*s.scale, x+1.0f*s.scale, y-1.0f*s.scale, p_fig);
                break;

            case -3:
                canvas.drawLine(x + 3*s.scale, y - 0.25f*s.scale, x + 3.5f*s.scale, y, p_fig);
                canvas.drawLine(x + 3*s.scale, y + 0.25f*s.scale, x + 3.5f*s.scale, y, p_fig);

                canvas.drawLine(x + 1*s.scale, y - 0.25f*s.scale, x + 0.5f*s.scale, y, p_fig);
                canvas.drawLine(x + 1*s.scale, y + 0.25f*s.scale, x + 0.5f*s.scale, y, p_fig);
                canvas.drawLine(x + 0.5f*s.scale, y, x + 3.5f*s.scale, y, p_fig);

                canvas.drawLine(x + 2 * s.scale, y + 1.5f * s.scale, x + 2 * s.scale, y - 1.5f * s.scale, p_fig);
                canvas.drawLine(x + 2.25f * s.scale, y + 1 * s.scale, x + 2 * s.scale, y + 1.5f * s.scale, p_fig);
                canvas.drawLine(x + 1.75f * s.scale, y + 1 * s.scale, x + 2 * s.scale, y + 1.5f * s.scale, p_fig);
                canvas.drawLine(x + 2.25f * s.scale, y - 1 * s.scale, x + 2 * s.scale, y - 1.5f * s.scale, p_fig);
                canvas.drawLine(x + 1.75f * s.scale, y - 1 * s.scale, x + 2 * s.scale, y - 1.5f * s.scale, p_fig);
                break;


        }

        // Pins are drawn inside the rotated frame, so their orientation 0 offsets follow the
        // element.
        if(pins!=null) {
            for(int i=0; i<pins.length; i++) {
                pins[i].Draw(canvas, s);
            }
        }

        // The arrow runs 1.5 units below the body, from 1 to 3. Its head is at the right end, or
        // at the left end when Inverse is set.
        if(DrawCurrent && (Type==Type_R || Type==Type_L || Type==Type_C)) {
            if(Inverse) {
                canvas.drawLine(x + 1.0f * s.scale, y + 1.5f * s.scale, x + 3.0f * s.scale, y + 1.5f * s.scale, p_curr);
                canvas.drawLine(x + 1.0f * s.scale, y + 1.5f * s.scale, x + 1.0f * s.scale + 0.25f * s.scale, y + 1.5f * s.scale - 0.125f * s.scale, p_curr);
                canvas.drawLine(x + 1.0f * s.scale, y + 1.5f * s.scale, x + 1.0f * s.scale + 0.25f * s.scale, y + 1.5f * s.scale + 0.125f * s.scale, p_curr);
            } else {
                canvas.drawLine(x + 1.0f * s.scale, y + 1.5f * s.scale, x + 3.0f * s.scale, y + 1.5f * s.scale, p_curr);
                canvas.drawLine(x + 3.0f * s.scale, y + 1.5f * s.scale, x + 3.0f * s.scale - 0.25f * s.scale, y + 1.5f * s.scale - 0.125f * s.scale, p_curr);
                canvas.drawLine(x + 3.0f * s.scale, y + 1.5f * s.scale, x + 3.0f * s.scale - 0.25f * s.scale, y + 1.5f * s.scale + 0.125f * s.scale, p_curr);
            }

        }

        // Must come before the text so that labels stay upright in every orientation.
        canvas.restore();

        if(Name==null || Value==null) return;


        // TEXT
        p_curr.setTextSize(0.5f*s.scale);

        // The marker shows Name(Value) centred on the box centre, which lies 2 units from the
        // anchor along the orientation.
        if(Type==Type_N) {
            String text = Name+"("+Value+")";
            float w = p_curr.measureText(text);

            switch(Orient) {
                case 0: canvas.drawText(text, x+2*s.scale-w*0.5f, y, p_curr); break;
                case 1: canvas.drawText(text, x-w*0.5f, y-2*s.scale, p_curr); break;
                case 2: canvas.drawText(text, x-2*s.scale-w*0.5f, y, p_curr); break;
                case 3: canvas.drawText(text, x-w*0.5f, y+2*s.scale, p_curr); break;
            }
            return;
        }

        // For the other types, Name and Value are each centred on a point beside the body. The
        // positions are picked for each orientation, and an Orient outside 0..3 draws no label.
        float w = p_curr.measureText(Name);

        if(Orient==0) {
            canvas.drawText(Name, x + 1 * s.scale - w * 0.5f, y - 1 * s.scale, p_curr);
            w = p_curr.measureText(Value);
            canvas .drawText(Value, x + 3 * s.scale - w*0.5f, y - 1 * s.scale, p_curr);
        }

        if(Orient==1) {
            canvas.drawText(Name, x-1*s.scale - w*0.5f, y - 3 * s.scale, p_curr);
            w = p_curr.measureText(Value);
            canvas .drawText(Value, x - 1 * s.scale - w*0.5f, y, p_curr);
        }

        if(Orient==2) {
            canvas.drawText(Name, x-3*s.scale - w*0.5f, y + 1*s.scale + p_curr.getTextSize(), p_curr);
            w = p_curr.measureText(Value);
            canvas .drawText(Value, x - 1 * s.scale - w*0.5f, y + 1*s.scale + p_curr.getTextSize(), p_curr);
        }

        if(Orient==3) {
            canvas .drawText(Name, x + 1 * s.scale - w*0.5f, y + 1 * s.scale, p_curr);
            w = p_curr.measureText(Value);
            canvas .drawText(Value, x + 1 * s.scale - w*0.5f, y + 4 * s.scale, p_curr);
        }

    }

    /**
     * Writes one block: an "<elem>" line, key=value lines, one "pin=index,net" line per pin, then
     * "<end>", which Load uses as its stop marker.
     */
    boolean Save(PrintWriter o) {
        o.println("<elem>");
        o.println("Type="+String.valueOf(Type));
        o.println("Orient="+String.valueOf(Orient));
        o.println("Name="+Name);
        o.println("Value="+Value);
        o.println("Inverse="+Inverse);
        o.println("x="+String.valueOf(x));
        o.println("y="+String.valueOf(y));
        if(pins!=null) {
            o.println("pins="+pins.length);
            for(int i=0;i<pins.length;i++) o.println("pin="+i+","+String.valueOf(pins[i].net_id));
        }
        o.println("<end>");
        return true;
    }

    /**
     * Reads lines until "<end>" or end of input. An element exists only from the Type line onward,
     * so keys before it are ignored, and a second Type line starts a fresh element. An IOException
     * returns null, but number parse errors are not caught here.
     */
    static Elem Load(BufferedReader i) {
        Elem e = null;
        try {
            String str;
            str = i.readLine();

            while(str!=null) {
                // A line must split into exactly two parts. For example, "Name=" splits to one
                // part because trailing empty strings are dropped, so the default name is kept. A
                // value containing '=' also skips the line.
                String[] s = str.split("=");

                if(s.length==2) {
                    // Creating the element here also builds its pins, so the pin lines that follow
                    // have slots to fill.
                    if(s[0].compareTo("Type")==0) e=new Elem(Integer.valueOf(s[1]));
                    if(e!=null) {
                        if(s[0].compareTo("Orient")==0) e.Orient = Integer.valueOf(s[1]);
                        if(s[0].compareTo("Name")==0) e.Name = s[1];
                        if(s[0].compareTo("Value")==0) e.Value = s[1];
                        if(s[0].compareTo("x")==0) e.x = Integer.valueOf(s[1]);
                        if(s[0].compareTo("y")==0) e.y = Integer.valueOf(s[1]);
                        // Any text other than "true" (in any case) reads as false.
                        if(s[0].compareTo("Inverse")==0) e.Inverse = Boolean.valueOf(s[1]);

                        // The "pins=" count line is written by Save but not read. Pin slots come
                        // from the type, and larger indices are ignored.
                        if(s[0].compareTo("pin")==0 && e.pins!=null && e.pins.length>0) {
                            String[] a = s[1].split(",");
                            if(a.length==2) {
                                int pin = Integer.valueOf(a[0]);
                                if(pin<e.pins.length) {
                                    e.pins[pin].net_id = Integer.valueOf(a[1]);
                                };
                            }
                        }

                    }
                }

                // Checked after parsing, so the "<elem>" header is skipped simply because it has
                // no '='.
                if(str.compareTo("<end>")==0) break;
                str = i.readLine();
            }

        } catch(IOException ex) {
            ex.printStackTrace();
            e = null;
        }

        return e;
    }

    /**
     * Converts a plain C or L value in ValueC.Re into a purely imaginary reactance and returns a
     * text trace of the formula. It returns null for other types, or when Im is already nonzero,
     * which stops the value from being converted twice.
     */
    public String computeX(double freq) { // расчитывает возвращает описание
        String r = null;
        if(Type==Type_C && ValueC.Im==0.0) {
            double c = ValueC.Re;
            // Computes -1/(2πfC). For example, with C=1e-6 and f=1000 the product is about
            // 0.0062832, so Im is about -159.15. A zero C or frequency gives negative infinity in
            // double arithmetic rather than an exception.
            ValueC.Im = -1.0/(ValueC.Re*freq*Math.PI*2.0);
            // Re is kept in c first so the description can still print the original capacitance.
            ValueC.Re = 0.0;

            r = getName()+"=-i/(2*"+String.format("%.5g", freq)+"*pi*"+String.format("%.5g", c)+")";
            r+="="+ValueC.toString();


        }

        if(Type==Type_L && ValueC.Im==0.0) {
            double l = ValueC.Re;
            // Computes 2πfL. For example, with L=0.01 and f=50 the result is about 3.1416. A zero
            // L leaves Im at 0, so the element still counts as unconverted.
            ValueC.Im = ValueC.Re*freq*Math.PI*2.0;
            ValueC.Re = 0.0;

            r= getName()+"=i*2*"+String.format("%.5g", freq)+"*pi*"+String.format("%.5g", l);
            r+="="+ValueC.toString();
        }

        // Holds whichever description was built, or null when neither branch ran.
        return r;
    }

}
