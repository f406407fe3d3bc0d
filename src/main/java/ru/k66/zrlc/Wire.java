/*
 * Keeps a wire as a polyline of integer logic coordinates stored flat as x,y pairs, grown with
 * AddPoint and trimmed with BackPoint. A static routing mode shared by all wires, cycled by
 * nextType, decides whether Orth bends the last segment into a vertical-first or horizontal-first
 * corner. Draw and DrawSelected map each vertex to the screen through PSetup. TestCon checks an
 * exact logic point against the segments, while TestSel hit-tests a screen point against a padded
 * rectangle around each segment. Save writes key=value lines ending in <end>, which the reader
 * constructor parses back.
 */
package ru.k66.zrlc;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class Wire {

    static final int Type_Any=0;//произвольные
    static final int Type_Ort1=1;//сначала вертикальные потом горизонтальные
    static final int Type_Ort2=2;//сначала горизонтальные потом вертикальные
    /**
     * Shared by every wire; nextType steps it 0, 1, 2 and wraps back to 0.
     */
    static int Type=Type_Any;
    /**
     * The no-argument constructor takes the current value as the new id, then increments it.
     */
    public static int allid =0;

        static public void nextType(){
            Type++;
            if(Type>=3)Type=0;
        }
        static Paint pwire=new Paint();
        /**
         * Flat vertex list x0,y0,x1,y1,...; null means no points, and AddPoint and BackPoint
         * change it two entries at a time.
         */
        int []xy=null;
        int id;
    /**
     * Needs at least three points: the second-last point becomes the corner between the third-last
     * (fx,fy) and the last (tx,ty). For example, from (0,0) to (5,3), Ort2 puts the corner at
     * (5,0) and Ort1 puts it at (0,3), while Type_Any leaves it unchanged.
     */
    public void Orth(){//строим ортогональные проводники
        if(xy==null)return;
        if(xy.length<6)return;
        int fx=xy[xy.length-6];
        int fy=xy[xy.length-5];
        int tx=xy[xy.length-2];
        int ty=xy[xy.length-1];
        if(Type==Type_Ort2){
            xy[xy.length-4]=tx;
            xy[xy.length-3]=fy;

        }
        if(Type==Type_Ort1){
            xy[xy.length-4]=fx;
            xy[xy.length-3]=ty;

        }
    }
    /**
     * The mode is advanced first, so each call switches to the next mode. Entering Ort1 appends a
     * copy of the last point to act as the corner, and Ort2 reuses that corner. Returning to Any
     * collapses the corner by copying the end point into its slot and dropping the last pair.
     */
    public void reOrth(){
        nextType();
        if(xy==null)return;
        if(xy.length<=2)return;
        if(Type==Type_Any){
            if(xy.length>=6){
             xy[xy.length-4]=xy[xy.length-2];
             xy[xy.length-3]=xy[xy.length-1];
            BackPoint();
            }
        }
        if(Type==Type_Ort1){
            AddPoint(xy[xy.length-2],xy[xy.length-1]);
        }
        Orth();

    }
        /**
         * Reads key=value lines until <end> or the end of the stream: l allocates the array, each
         * xy fills the next slot in order, and id sets the id. Lines without exactly one '=' are
         * skipped, and id stays -1 if it is absent.
         */
        Wire(BufferedReader bufr){
            id=-1;
            String ss[];
            int index=0;


            try {
                String s = bufr.readLine();
                while (s != null)
                {
                    ss = s.split("=");
                    if (ss.length == 2) {
                        if (ss[0].compareTo("l") == 0) {
                            xy = new int[Integer.valueOf(ss[1])];
                        }
                        // Relies on l coming before the xy lines, as Save writes them; xy values
                        // read before an l are dropped.
                        if (ss[0].compareTo("xy") == 0) {
                            if (xy != null)
                                xy[index] = Integer.valueOf(ss[1]);
                            index++;
                        }
                        if (ss[0].compareTo("id") == 0) {
                            id=Integer.valueOf(ss[1]);
                        }
                    }
                    // Tested after the line is parsed, so the <end> line itself is consumed and
                    // reading stops right there.
                    if (s.compareTo("<end>") == 0) break;
                    s = bufr.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            }

        Wire() {
            id=allid++;
        }



    void Draw(Canvas canvas, PSetup ps, boolean selected){
        if(xy==null)return;
        // Number of vertices; each line segment joins a vertex to the next one.
        int cnt=xy.length>>1;
        if(selected){
            for(int i=0;i<cnt;i++){
        float pr=ps.scale;
        float x=ps.LogicXtoScreenX(xy[i*2]);
        float y=ps.LogicYtoScreenY(xy[i*2+1]);
        // A square of side half the scale, centred on the vertex, marks it when selected.
        canvas.drawRect(x-pr*0.25F,y-pr*0.25F,x+pr*0.25F,y+pr*0.25F,pwire);

            }
        }

        for(int i=1;i<cnt;i++){
            float x0=ps.LogicXtoScreenX(xy[i*2-2]);
            float y0=ps.LogicYtoScreenY(xy[i*2-1]);
            float x=ps.LogicXtoScreenX(xy[i*2]);
            float y=ps.LogicYtoScreenY(xy[i*2+1]);
            canvas.drawLine(x0,y0,x,y,pwire);
        }
    }

    /**
     * Copies the points into an array two entries longer and writes the new point at the end.
     */
    public void AddPoint(int x,int y){
        if(xy==null) {
            xy=new int[2];
        }
        else {
            int a[] = new int[xy.length + 2];
            for (int i = 0; i < xy.length; i++) a[i] = xy[i];
            xy = a;
        }
        xy[xy.length-2]=x;
        xy[xy.length-1]=y;

    }
    public void BackPoint(){
        if(xy==null) return;
        int newcnt=xy.length-2;
        // Removing the only point leaves xy null rather than an empty array.
        if(newcnt<=0) {
            xy=null;
            return;
        }
        int a[] = new int[newcnt];
        for (int i = 0; i < newcnt; i++) a[i] = xy[i];
        xy = a;

    }

    /**
     * Drops the last point when it repeats the one before it, for example when a corner lands on
     * the end point.
     */
    public void Test(){
        if(xy==null) return;
        if(xy.length<4) return;
        if(xy[xy.length-4]!=xy[xy.length-2])return;
        if(xy[xy.length-3]!=xy[xy.length-1])return;
        BackPoint();
    }
    /**
     * Scratch corners of the hit rectangle, shared by all wires and overwritten by each InSegment
     * call.
     */
    static double [] cornerX=new double[4];
    static double [] cornerY=new double[4];
    void DrawSelected(Canvas canvas, PSetup ps, Paint selected){
        if(xy==null)return;
        int cnt=xy.length>>1;
        for(int i=0;i<cnt;i++){
            float pr=ps.scale;
            float x=ps.LogicXtoScreenX(xy[i*2]);
            float y=ps.LogicYtoScreenY(xy[i*2+1]);
            canvas.drawRect(x-pr*0.25F,y-pr*0.25F,x+pr*0.25F,y+pr*0.25F,selected);

        }

        for(int i=1;i<cnt;i++){
            float x0=ps.LogicXtoScreenX(xy[i*2-2]);
            float y0=ps.LogicYtoScreenY(xy[i*2-1]);
            float x=ps.LogicXtoScreenX(xy[i*2]);
            float y=ps.LogicYtoScreenY(xy[i*2+1]);
            canvas.drawLine(x0,y0,x,y,selected);
        }
    }
    /**
     * Exact integer test: the point must lie within a segment's x range (or its y range when dx is
     * 0) and on its line, checked by x0*dy==y0*dx. For segment (0,0)-(4,2) and point (2,1), x0=2
     * is within 0..4 and 2*2==1*4, so the result is true. Zero-length segments never match.
     */
    public boolean TestCon(int x, int y){
        if(xy==null)return false;
        int cnt=(xy.length>>1)-1;
        for(int i=0;i<cnt;i++) {

            int dx=xy[i*2+2]-xy[i*2+0];
            int dy=xy[i*2+3]-xy[i*2+1];
            int x0=x-xy[i*2+0];
            int y0=y-xy[i*2+1];
        if(dx!=0){
        if(dx<0)  if(x0<dx || x0>0)continue;
        if(dx>0)  if(x0>dx || x0<0)continue;
                if(x0*dy==y0*dx)return true;
        }else {
        if(dy!=0) {
            if(dy<0)if(y0<dy || y0>0)continue;
            if(dy>0)if(y0>dy || y0<0)continue;
            if(x0 * dy==y0*dx)return true;
        }
        }
        }
        return false;
    }
    public boolean TestSel(PSetup ps, float x, float y){
        if(xy==null)return false;
        int cnt=(xy.length>>1);
        for(int i=0;i<cnt-1;i++){
            if(InSegment(ps,i,x,y))return true;
        }
        return false;
    }
    /**
     * Builds a screen-space rectangle that extends ps.scale past both ends and to each side, using
     * the unit direction (lx,ly) taken from logic coordinates. Corners go 0,1,2,3 around the
     * rectangle, and the point is inside only if its offset from each edge's start projects
     * nonnegatively onto that edge.
     */
    private boolean InSegment(PSetup ps,int segm,float x, float y) {
        if(xy==null)return false;
        if(xy.length<=(segm+1)*2)return false;
        // A zero-length segment has no direction, so it is rejected before dividing by len.
        if(xy[(segm+1)*2]-xy[segm*2+0]==0&&xy[(segm+1)*2+1]-xy[segm*2+1]==0)return false;
        double len=Math.sqrt((xy[segm*2]-xy[(segm+1) * 2])*(xy[segm*2]-xy[(segm+1)*2])+
                        (xy[(segm*2)+1]-xy[((segm+1)*2)+1])*(xy[(segm*2)+1]-xy[((segm+1)*2)+1]) );
        double lx=(xy[(segm+1)*2+0]-xy[segm*2+0])/len;
        double ly=(xy[((segm+1)*2)+1]-xy[(segm*2)+1])/len;
        double bx=ps.LogicXtoScreenX(xy[(segm*2)+0]);
        double by=ps.LogicYtoScreenY(xy[(segm*2)+1]);
        double ex=ps.LogicXtoScreenX(xy[(segm+1)*2  ]);
        double ey=ps.LogicYtoScreenY(xy[((segm+1)*2)+1]);
        cornerX[0]=bx-lx*ps.scale-ly*ps.scale;  cornerY[0]=by-ly*ps.scale+lx*ps.scale;
        cornerX[3]=bx-lx*ps.scale+ly*ps.scale;  cornerY[3]=by-ly*ps.scale-lx*ps.scale;
        cornerX[2]=ex+lx*ps.scale+ly*ps.scale;  cornerY[2]=ey+ly*ps.scale-lx*ps.scale;
        cornerX[1]=ex+lx*ps.scale-ly*ps.scale;  cornerY[1]=ey+ly*ps.scale+lx*ps.scale;
        for(int i=0;i<4;i++){
            double ux=x-cornerX[i];
            double uy=y-cornerY[i];
            if(ux*(cornerX[(i+1)&3]-cornerX[i])+
                    uy*(cornerY[(i+1)&3]-cornerY[i])<0) return false;
            }

        return true;
    }


    /**
     * Writes l before the xy lines so the reader constructor can allocate the array before filling
     * it; a null xy writes only the id.
     */
    boolean Save(PrintWriter pw){
        pw.println("<wire>");
        if(xy!=null){
            pw.println("l="+String.valueOf(xy.length));
            for(int i=0;i<xy.length;i++)pw.println("xy="+String.valueOf(xy[i]));
        }
        pw.println("id="+String.valueOf(id));
        pw.println("<end>");
        return true;
    }
}
