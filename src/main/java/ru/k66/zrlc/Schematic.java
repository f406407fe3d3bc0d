/*
 * Holds an editable circuit schematic as three growable arrays (elements, wires and the junction
 * nodes where wires meet), plus one element and one wire under edit in placed_el and placed_wr.
 * Editing works as a prepare step followed by a commit. PreparePlaced names a new element before
 * Place appends it, and PrepareRePlace records which wire ends sit on each pin so rePlace can drag
 * them. AddWire records junctions and pin links before appending a wire, and DeleteWire and
 * DeleteElem remove the current selection by identity. Draw paints the whole picture in layers,
 * DrawAddon overlays the item under edit for the current mode, and Save and Load use a line-based
 * text file with a key=value header and a <begin> marker.
 */
package ru.k66.zrlc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class Schematic {
    /**
     * Values for mode. Place and DrawAddon branch on them, and mode_Move adds no overlay.
     */
    public static final int mode_Move=0;
    public static final int mode_Select=1;
    public static final int mode_Wire=2;
    public static final int mode_Place=3;
    /**
     * These paints are static and shared by every Schematic. Each constructor call sets their
     * colours and styles again.
     */
    public static Paint pbck = new Paint();
    public static Paint psel = new Paint();
    public static Paint pgrd = new Paint();
    public static Paint pgrd2 = new Paint();
    /**
     * Holds one of the mode_ constants. Place only adds placed_el to the schematic when this is
     * mode_Place.
     */
    public int mode;
    /**
     * Off-screen canvas that draws into mbmp. CreateBmp replaces both together.
     */
    public Canvas mcnv = null;
    public Bitmap mbmp = null;
    /**
     * Junction points where a wire point touches another wire, each naming the two wire ids. Like
     * elems and wires, this stays null when empty, because the delete and load paths store an
     * empty set as null.
     */
    public Node[] nodes;
    /**
     * Draw sets this to true. CreateBmp, Load and New set it back to false whenever the bitmap or
     * the contents are replaced.
     */
    public boolean redrawed = false;
    public boolean drawGrid = true;
    public  Elem[] elems = null;
    public Wire[] wires = null;
    /**
     * Element being placed, dragged or selected, depending on mode. placed_wr plays the same role
     * for a wire.
     */
    public  Elem placed_el = null;
    public Wire placed_wr = null;
    Schematic(){
        pbck.setColor(Color.BLACK);
        pbck.setStyle(Paint.Style.FILL_AND_STROKE);
        pgrd.setColor(Color.LTGRAY);
        pgrd.setStyle(Paint.Style.FILL_AND_STROKE);
        pbck.setAntiAlias(true);
        pgrd.setAntiAlias(true);

        // Wire's shared paint is set up here too, so wires are drawn with a 2-pixel green stroke
        // once a Schematic exists.
        Wire.pwire.setColor(Color.GREEN);
        Wire.pwire.setStrokeWidth(2);
        Wire.pwire.setStyle(Paint.Style.STROKE);
        Wire.pwire.setAntiAlias(true);

        pgrd2.setColor(Color.DKGRAY);
        pgrd2.setStyle(Paint.Style.STROKE);
        pgrd2.setStrokeWidth(1);
        pgrd2.setAntiAlias(true);

        psel.setColor(Color.YELLOW);
        psel.setStyle(Paint.Style.STROKE);
        psel.setStrokeWidth(5);
        psel.setAntiAlias(true);

    };
    /**
     * Allocates an sx by sy ARGB bitmap with its own canvas. The old bitmap is dropped, so the
     * picture must be drawn again.
     */
    public void CreateBmp(int sx, int sy){
        mbmp = Bitmap.createBitmap(sx,sy, Bitmap.Config.ARGB_8888);
        mcnv = new Canvas(mbmp);
       redrawed = false;
    }
    /**
     * Gives placed_el a default value and a name numbered one past the count of same-type
     * elements. For example, with two resistors already present, a new resistor becomes R3 with
     * value 1000. Expects placed_el to be set.
     */
    public void PreparePlaced(){
        // element types: 0 R, 1 C, 2 L, 3 E, 4 J, 5 ground/node mark
        if (elems == null){
        // With no elements yet, every type starts at 1 and the node mark starts at 0.
        switch (placed_el.Type){
            case Elem.Type_R:
                placed_el.Name = "R1";
                placed_el.Value = "1000";
                break;
            case Elem.Type_C:
                placed_el.Name = "C1";
                placed_el.Value = "10e-6";
                break;
            case Elem.Type_L:
                placed_el.Name = "L1";
                placed_el.Value = "1.0e-3";
                break;
            case Elem.Type_E:
                placed_el.Name = "E1";
                placed_el.Value ="12";
                break;
            case Elem.Type_J:
                placed_el.Name = "J1";
                placed_el.Value = "1";
                break;
            case Elem.Type_N:
                placed_el.Name = "0";
                placed_el.Value = "0";
                break;
        }
        return;
    }
        // Counts the existing elements of the same type. The increment after the loop gives the
        // next number.
        int n = 0;
        for (int i = 0; i < elems.length; i++){
            if (elems[i].Type == placed_el.Type)n++;
        };
        n++;
        switch (placed_el.Type){
        case Elem.Type_R:
            placed_el.Name = "R"+n;
            placed_el.Value = "1000";
            break;
        case Elem.Type_C:
            placed_el.Name = "C"+n;
            placed_el.Value = "10e-6";
            break;
        case Elem.Type_L:
            placed_el.Name = "L"+n;
            placed_el.Value = "1.0e-3";
            break;
        case Elem.Type_E:
            placed_el.Name = "E"+n;
            placed_el.Value ="12";
            break;
        case Elem.Type_J:
            placed_el.Name = "J"+n;
            placed_el.Value = "1";
            break;
        case Elem.Type_N:
            // Node marks number from zero. With one mark already present, n is 2 and the new mark
            // gets name and value 1.
            placed_el.Name = Integer.toString(n-1);
            placed_el.Value = Integer.toString(n-1);
            break;
        }

    }
    /**
     * Appends placed_wr to wires. Before that, it records a Node for each of its points that
     * touches an existing wire and lets every element connect its pins to it. Wires with fewer
     * than two points are ignored.
     */
    public void AddWire(){
        if (placed_wr == null)return;
        if (placed_wr.xy == null)return;
        // xy holds x,y pairs, so a length of 2 or less is at most one point.
        if (placed_wr.xy.length<=2)return;
        if (wires != null){
            if (placed_wr == null)return;
            if (placed_wr.xy == null)return;
            if (placed_wr.xy.length<=2)return;
            // The new wire is only checked against wires already stored, because it is appended
            // afterwards. One Node is added per matching pair of existing wire and point, so a
            // point touching two wires gives two nodes.
            for (int i = 0;i<wires.length;i++){
                // xy.length>>1 is the point count and j<<1 is the index of point j's x. For
                // example, in {0,0,4,0} point 1 is (4,0), starting at index 2.
                for (int j = 0; j<placed_wr.xy.length>>1;j++){
                    if (wires[i].TestCon(placed_wr.xy[j<<1],placed_wr.xy[(j<<1)+1])){
                       if (nodes == null){
                           nodes = new Node[1];
                           nodes[0] = new Node();
                           nodes[0].x =  placed_wr.xy[j<<1];
                           nodes[0].y =  placed_wr.xy[(j<<1)+1];;
                           nodes[0].wid1 = placed_wr.id;
                           nodes[0].wid2 = wires[i].id;
                       } else {
                           // Grows the array by one and copies the old entries. The new node
                           // records the new wire as wid1 and the touched wire as wid2.
                           Node[] tnd = new Node[nodes.length+1];
                           for (int k = 0;k<nodes.length;k++){
                               tnd[k] = nodes[k];
                           }
                           tnd[nodes.length] = new Node();
                           tnd[nodes.length].x =  placed_wr.xy[j<<1];
                           tnd[nodes.length].y =  placed_wr.xy[(j<<1)+1];;
                           tnd[nodes.length].wid1 = placed_wr.id;
                           tnd[nodes.length].wid2 = wires[i].id;
                           nodes = tnd;
                       }
                    }
                }
            }
        }
        // Pins of existing elements get a chance to attach to the new wire before it is stored.
        if (elems!= null){
            for (int i = 0;i<elems.length;i++){
                elems[i].ConnectPins(placed_wr);
            }
        }
        if (wires == null)  {
            wires = new Wire[]{placed_wr};
        }
        else {
            Wire[]ttr = new Wire[wires.length+1];
            for (int i = 0;i<wires.length;i++){
                ttr[i] = wires[i];
            }
            ttr[wires.length]= placed_wr;
            wires = ttr;
        }


    }
    /**
     * Runs before placed_el is dragged. For each pin, it finds the wire its net id names and
     * checks whether the pin sits on that wire's first or last point. It stores the wire in
     * tempwire and that point's x index in tempnwire, or -1 for neither.
     */
    public void PrepareRePlace(){
        if (placed_el == null)return;
        if (placed_el.pins == null)return;
        for (int i =0;i<placed_el.pins.length;i++){
            int px,py;
            placed_el.pins[i].tempnwire = -1;
            placed_el.pins[i].tempwire = null;
            int tx = placed_el.pins[i].x;
            int ty = placed_el.pins[i].y;
            // rotate the pin offset by the element orientation
            for (int o = 0;o<placed_el.Orient;o++){
                // One step maps (x,y) to (y,-x). For pin (2,0), Orient 1 gives (0,-2) and Orient 2
                // gives (-2,0).
                int t = ty;
                ty = -tx;
                tx = t;
            }
            // The absolute pin position is the rotated offset plus the element origin.
            px = tx+ placed_el.x;
            py = ty+ placed_el.y;
            // Unconnected pins keep tempwire null and tempnwire -1, so rePlace skips them. A
            // connected pin needs wires to be set.
            if (placed_el.pins[i].net_id == Pin.net_undef)continue;
            for (int j = 0;j<wires.length;j++){
                if (wires[j].id == placed_el.pins[i].net_id){
                    placed_el.pins[i].tempwire = wires[j];
                    if (px == wires[j].xy[0] && py == wires[j].xy[1]){placed_el.pins[i].tempnwire = 0;}
                    // This is checked after the start, so a wire that begins and ends on the same
                    // pin gets its end moved. A pin on neither end keeps tempnwire -1.
                    if (px == wires[j].xy[wires[j].xy.length-2] && py == wires[j].xy[wires[j].xy.length-1]){placed_el.pins[i].tempnwire = wires[j].xy.length-2;}

                }
            }

        }
    }
    /**
     * Moves placed_el to (x,y) and drags each recorded wire end with it. Relies on PrepareRePlace
     * having filled tempwire and tempnwire for the current pins.
     */
    public void rePlace(int x,int y){

        if (placed_el == null)return;

        placed_el.x = x;
        placed_el.y = y;
        if (placed_el.pins == null)return;
        for (int i =0;i<placed_el.pins.length;i++){
            if (placed_el.pins[i].tempwire == null)continue;
            if (placed_el.pins[i].tempnwire<0)continue;
            {
                    int px,py;
                int tx = placed_el.pins[i].x;
                int ty = placed_el.pins[i].y;
                // Uses the same rotation as PrepareRePlace, so the written point matches where the
                // pin now lies.
                for (int o = 0;o<placed_el.Orient;o++){
                    int t = ty;
                    ty = -tx;
                    tx = t;
                }
                px = tx+ placed_el.x;
                py = ty+ placed_el.y;

                // tempnwire is the x index, so the y goes in the slot after it.
                placed_el.pins[i].tempwire.xy[placed_el.pins[i].tempnwire] = px;
                placed_el.pins[i].tempwire.xy[placed_el.pins[i].tempnwire+1] = py;
            }
        }
    }
    /**
     * In place mode, connects the new element's pins to every wire and appends the element to
     * elems. In any other mode the element is only dropped. placed_el is cleared either way, and
     * in place mode it must be set.
     */
    public void Place(){
        if (mode == mode_Place){
            if (wires != null){
                for (int i = 0;i<wires.length;i++){

                    placed_el.ConnectPins(wires[i]);

                }
            }
            Elem[] nelem;
            if (elems!= null) nelem = new Elem[elems.length+1];
            else nelem = new Elem[1];
            // When elems is null, nelem has one slot, so the copy runs zero times.
            for (int i = 0;i<nelem.length-1;i++)nelem[i]=elems[i];
            nelem[nelem.length-1] = placed_el;
            elems = nelem;
        }
        placed_el = null;
    }
    /**
     * Returns the first element whose screen rectangle holds the point, so earlier elements win
     * where they overlap. Returns null if none does.
     */
    public  Elem FindElemByScreen(float x, float y, PSetup setup){
        if (elems == null)return null;
        for (int i = 0; i <elems.length;i++){
          if (elems[i].GetRect(setup).contains(x,y)) return elems[i];

        }
        return null;
    }
    /**
     * The hit test is left to Wire.TestSel, and the first wire that reports a hit is returned.
     */
    public  Wire FindWireByScreen(float x, float y, PSetup setup){
        if (wires == null)return null;
        for (int i = 0; i <wires.length;i++){
            if (wires[i].TestSel(setup,x,y))return  wires[i];
        }
        return null;
    }
    /**
     * Removes placed_wr by identity. It first drops every node that names its id on either side
     * and releases element pins bound to that id. placed_wr itself stays set, and wires must be
     * non-null.
     */
    public void DeleteWire(){
        int cnt;
        if (placed_wr == null)return;
        if (nodes != null){
        cnt = 0;
         // Matching nodes are nulled in place and the survivors counted, then copied into a new
         // array of that size. Zero survivors store null.
         for (int i = 0;i<nodes.length;i++){
             if (nodes[i].wid1 == placed_wr.id || nodes[i].wid2 == placed_wr.id) {nodes[i]=null; }
             else cnt++;
         }
        } else cnt = 0;
        if (cnt == 0){
            nodes = null;
        } else {
            Node[] tmp = new Node[cnt];
            int j = 0;
            for (int i = 0;i<nodes.length;i++){
                if (nodes[i] != null){
                    tmp[j] = nodes[i];
                    j++;
                }
            }
            nodes = tmp;
        }
        if (elems!=null){
            for (int i = 0;i<elems.length;i++){
                elems[i].ReleasePins(placed_wr.id);
            }
        }



        // Runs the same null-and-compact pass over wires, so removing the last wire leaves wires
        // null.
        cnt = 0;
        for (int i = 0; i <wires.length;i++){
             if (wires[i]==placed_wr){
                wires[i]=null;

            }else cnt++;

        }
        if (cnt == 0)wires = null;
        else {
            Wire[] wr = new Wire[cnt];
            int j = 0;
            for (int i = 0; i <wires.length;i++){
                if (wires[i]!=null){
                    wr[j]=wires[i];
                    j++;
                }
            }
            wires = wr;
        }

    }
    /**
     * Removes placed_el from elems by identity, leaving null when none remain. Nodes, wires and
     * pin links are not touched here, and elems must be non-null.
     */
    public void DeleteElem(){
        int cnt = 0;
        for (int i = 0; i <elems.length;i++){
            if (elems[i]==placed_el){
                elems[i]=null;
            }else cnt++;

        }
        if (cnt == 0)elems = null;
        else {
            Elem[] el = new Elem[cnt];
            int j = 0;
            for (int i = 0; i <elems.length;i++){
                if (elems[i]!=null){
                    el[j]=elems[i];
                    j++;
                }
            }
            elems = el;
        }
    }
    /**
     * Draws a dot at every integer logical point on screen, padded by one unit on each side, then
     * darker lines every grad units.
     */
    private void DrawGrid(Canvas cnv, PSetup setup){
        int grad =4;
        int l,r,t,b;
        l=setup.ScreenXtoLogicX(0);
        l=l-1;
        r=setup.ScreenXtoLogicX(cnv.getWidth());
        r=r+1;
        t=setup.ScreenYtoLogicY(0);
        t=t-1;
        b=setup.ScreenYtoLogicY(cnv.getHeight());
        b=b+1;
        for(int i = l;i<=r;i++){
            for(int j = t;j<=b;j++){
                 cnv.drawPoint(setup.LogicXtoScreenX(i),setup.LogicYtoScreenY(j), pgrd);
            }
        }
        // Bounds are turned into multiples of grad with a margin, because integer division
        // truncates toward zero. For example, l=-7 gives (-7-4)/4=-2, a line at -8, and r=9 gives
        // (9+4)/4=3, a line at 12, which covers -7..9.
        l = (l-grad)/grad;
        t = (t-grad)/grad;
        r = (r+grad)/grad;
        b = (b+grad)/grad;
        for(int i = l;i<=r;i++){
            // Vertical lines span the full canvas height, and the horizontal ones below span its
            // width.
            cnv.drawLine(setup.LogicXtoScreenX(i*grad),0,setup.LogicXtoScreenX(i*grad),cnv.getHeight(), pgrd2);
        }
        for(int j = t;j<=b;j++){
            cnv.drawLine(0,setup.LogicYtoScreenY(j*grad),cnv.getWidth(),setup.LogicYtoScreenY(j*grad), pgrd2);
        }

    }
    /**
     * Returns true if any junction node lies inside the element's integer rectangle.
     */
    public boolean GetNDStatus(Elem el){
        if (nodes != null){
            for (int i = 0; i < nodes.length; i++){
                if (el.GetRectI().contains(nodes[i].x,nodes[i].y)){return true;}

            }
        }
        return false;
    }
    /**
     * Draws a node-mark element, first filling a circle of radius Node.RNodes at the first
     * junction inside its rectangle. Other element types are ignored.
     */
    private void DrawND(Elem el,Canvas cnv,PSetup setup){
        if (el.Type != Elem.Type_N)return;
        if (nodes != null){
            boolean T = false;
            int i = 0;
            for (; i < nodes.length; i++){
                if (el.GetRectI().contains(nodes[i].x,nodes[i].y)){T=true; break;}

            }
            if (T){
                // Elem.p_elem is shared, so its style is put back to STROKE right after the fill
                // to keep later elements outlined.
                Elem.p_elem.setStyle(Paint.Style.FILL_AND_STROKE);
              cnv.drawCircle(setup.LogicXtoScreenX(nodes[i].x),
                                setup.LogicYtoScreenY(nodes[i].y), Node.RNodes,  Elem.p_elem);
                Elem.p_elem.setStyle(Paint.Style.STROKE);
                }

        }
        el.Draw(cnv,setup);


    }
    /**
     * Paints in layers: background, grid, ordinary elements, wires, nodes, and node marks last so
     * their dots sit on top of the wires.
     */
    void Draw(Canvas cnv,PSetup setup){
        cnv.drawColor(pbck.getColor());
        if (drawGrid)DrawGrid(cnv,setup);

        if (elems!= null){
            for (int i = 0; i<elems.length;i++){
                if (elems[i].Type!= Elem.Type_N)elems[i].Draw(cnv,setup);
                }
        }
        if (wires!= null){
            for (int i = 0; i<wires.length;i++) {
                wires[i].Draw(cnv, setup,false);
            }
        }
        if (nodes!= null){
            for (int i = 0; i<nodes.length;i++) {
                nodes[i].Draw(cnv, setup);
            }
        }
        if (elems!= null){
            for (int i = 0; i<elems.length;i++){
                DrawND(elems[i],cnv,setup);
    }
        }
        redrawed = true;
    }
    /**
     * Draws only the last stored element, the one Place just appended, on top of the existing
     * picture without repainting. Does nothing when elems is empty.
     */
    public void DrawAddPlaced(Canvas cnv, PSetup setup){
        if (elems == null)return;
        if (elems.length <=0)return ;
        Elem el = elems[elems.length-1];
        if (el.Type!= Elem.Type_N)el.Draw(cnv,setup);
        else DrawND(el,cnv,setup);

    }

    /**
     * Overlays the item under edit. Wire mode draws the in-progress wire, and place mode draws the
     * element being placed. Select mode draws a 5-pixel yellow frame plus the selected element and
     * wire, and move mode draws nothing.
     */
    void DrawAddon(Canvas cnv, PSetup setup){
        if (mode == mode_Wire){
            if (placed_wr != null){
            placed_wr.Draw(cnv,setup, true);
            }
        } else if (mode == mode_Place){
            if (placed_el != null){
                if (placed_el.Type!= Elem.Type_N)placed_el.Draw(cnv,setup);
                else DrawND(placed_el,cnv,setup);
            }
        } else if (mode == mode_Select){
            if (placed_el != null){
                cnv.drawRect(placed_el.GetRect(setup),psel);
                placed_el.Draw(cnv,setup);
            }
            if (placed_wr != null){
                placed_wr.DrawSelected(cnv,setup,psel);
            }
        }

    }
    /**
     * Writes a header of key=value lines, then <begin>, each element, wire and node in order, and
     * <end>. Counts appear only for non-null arrays, and the view centre and scale only when setup
     * is given. Returns false on a failed open or any write error.
     */
    public boolean Save(String filename,PSetup setup){
        try {
            PrintWriter fout = new PrintWriter(filename);
            fout.println("version=1");
            if (elems != null)fout.println("elems="+String.valueOf(elems.length));
            if (wires != null)fout.println("wires="+String.valueOf(wires.length));
            if (nodes != null)fout.println("nodes="+String.valueOf(nodes.length));
            if (setup != null){
                fout.println("cx="+String.valueOf(setup.cx));
                fout.println("cy="+String.valueOf(setup.cy));
                fout.println("scale="+String.valueOf(setup.scale));
            }
            fout.println("<begin>");
            if (elems != null){
                for (int i = 0;i<elems.length;i++)elems[i].Save(fout);
            }
            if (wires != null){
                for (int i = 0;i<wires.length;i++)wires[i].Save(fout);
            }
            if (nodes != null){
                for (int i = 0;i<nodes.length;i++)nodes[i].Save(fout);
            }
            fout.println("<end>");
            fout.close();
            // PrintWriter keeps write errors to itself, such as a full storage.
            if (fout.checkError()) return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Reads header lines until <begin>, sizing the arrays from the counts, then fills them as
     * <elem>, <wire> and <node> markers appear. The fields are replaced only after the whole file
     * is read, so an IOException leaves the current schematic as it was.
     */
    public boolean Load(String filename, PSetup setup){
        try (BufferedReader fin = new BufferedReader(new FileReader(filename))) {
            String s = fin.readLine();
            Elem[] tel = null;
            Wire[] twr = null;
            Node[] tnd = null;
            int n_of_elems = 0;
            int n_of_wires = 0;
            int n_of_nodes = 0;
            int cur_elem = 0;
            int cur_wire = 0;
            int cur_node = 0;
            boolean begin = false;
            while (s != null){
                if (begin){
                    // Each marker hands the reader to the element, wire or node loader, which
                    // consumes the lines that follow. Any other line, such as <end>, is skipped.
                    if (s.compareTo("<elem>") == 0){
                        tel[cur_elem] = Elem.Load(fin);
                        cur_elem++;
                    }
                    if (s.compareTo("<wire>") == 0){
                        twr[cur_wire] = new Wire(fin);
                        cur_wire++;
                    }
                    if (s.compareTo("<node>") == 0){
                        tnd[cur_node] = new Node();
                        tnd[cur_node].Load(fin);
                        cur_node++;
                    }
                } else {
                // Unknown keys such as version are ignored. This branch also sees the <begin> line
                // itself, which matches no key.
                String[] sl = s.split("=");
                if (sl[0].compareTo("elems") == 0) n_of_elems = Integer.valueOf(sl[1]);
                if (sl[0].compareTo("wires") == 0) n_of_wires = Integer.valueOf(sl[1]);
                if (sl[0].compareTo("nodes") == 0) n_of_nodes = Integer.valueOf(sl[1]);
                if (setup != null){
                if (sl[0].compareTo("cx") == 0) setup.cx = Float.valueOf(sl[1]);
                if (sl[0].compareTo("cy") == 0) setup.cy = Float.valueOf(sl[1]);
                if (sl[0].compareTo("scale") == 0) setup.scale = Float.valueOf(sl[1]);
                }}
                if (s.compareTo("<begin>") == 0){
                   // Arrays are created only on the first <begin>, and a missing or zero count
                   // leaves that array null.
                   if (!begin){
                       if (n_of_wires>0)twr = new Wire[n_of_wires];
                       if (n_of_nodes>0)tnd = new Node[n_of_nodes];
                       if (n_of_elems>0)tel = new Elem[n_of_elems];
                   }
                    begin = true;
                }
                s = fin.readLine();
                }
           wires = twr;
            nodes = tnd;
            elems = tel;
            // Wire.allid becomes one past the highest loaded wire id; for example, ids 0, 3 and 1
            // give 4. With no wires it is 0.
            if (wires != null)
            {int nn = 0;
                for (int i = 0; i<wires.length;i++){
                    if (wires[i].id + 1 >nn)nn = wires[i].id + 1;
                    }
                Wire.allid = nn;
            }
            else Wire.allid = 0;
            // Loaded contents replace any edit in progress and mark the picture for a full redraw.
            redrawed = false;
            placed_el = null;
            placed_wr = null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Empties the schematic, drops any edit in progress and resets Wire.allid to 0.
     */
    public void New(){
        wires = null;
        nodes = null;
        elems = null;
        placed_el = null;
        placed_wr = null;
        redrawed = false;
        Wire.allid = 0;
    }

}
