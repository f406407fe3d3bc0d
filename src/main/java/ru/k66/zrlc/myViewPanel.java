/*
 * Draws and drives the control strip of the schematic editor, which shows one thing at a time: a
 * magnified view of the schematic around a point, a horizontally scrolling palette of nine element
 * templates, or a row of command buttons for the wire or element being edited. onDraw picks the
 * view from zoom and sub_mode. onTouchEvent routes each gesture by sub_mode to onTouchMain for the
 * palette or to onTouchSub for the buttons. onTouchSub calls AddWireCom, EdtWireCom or EdtElemCom,
 * which change the shared Schematic and repaint both this view and main_sch. sch and main_sch are
 * public fields set by callers, and zoom drawing, mode 3 and the commands use them without a null
 * check.
 */
package ru.k66.zrlc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Palette and button layouts are measured in cells of pos_panel.scale pixels, where one cell is an
 * eleventh of the view height; each palette slot or button is 4 cells wide with a 1-cell gap, so
 * slots repeat every 5 cells.
 */
public class myViewPanel extends View {
    /**
     * True while the magnified schematic is shown instead of the panel; onDraw checks it before
     * sub_mode, but touch dispatch ignores it.
     */
    boolean zoom;
    /**
     * Panel state: 0 is the element palette, 1 the wire-placement buttons, 2 the selected-wire
     * buttons and 3 the selected-element buttons.
     */
    private int sub_mode;
    /**
     * Index into elem_panel of the highlighted template, read by getType and getOrient; taps in
     * onTouchMain set it only to an index that getsel found.
     */
    private int selected;
    /**
     * Set between a consumed ACTION_DOWN and its ACTION_UP or a cancel; while it is false, both
     * touch handlers react only to ACTION_DOWN.
     */
    private boolean down;
    /**
     * Last x of the palette drag, used to add up horizontal travel.
     */
    private float fix_x;
    /**
     * Total horizontal drag distance of the current palette gesture; an up event counts as a tap
     * only while this stays under 2 cells.
     */
    private float path_l;
    private int xzoom,yzoom; // логические координаты
    /**
     * cx and cy of the panel passed to setZoom; onDraw places the schematic bitmap at pos_zoom
     * minus these values.
     */
    private float pxzoom,pyzoom;
    /**
     * Nine template elements laid out two per column in the palette.
     */
    private Elem[] elem_panel;
    public myViewSch main_sch;
    public Schematic sch;
    /**
     * Screen mapping for the palette and the buttons; its scale is set while drawing the palette,
     * and its cx changes when the palette scrolls.
     */
    private PSetup pos_panel;
    /**
     * Screen mapping for the zoom view: it takes the caller's scale, and its cx and cy are chosen
     * to center the zoom point.
     */
    public PSetup pos_zoom;
    //------------------------------
    private RectF rect=new RectF();
    /**
     * Paints are static, so their colors and widths are shared by every instance, and Init sets
     * them again for each new view.
     */
    public static Paint pbck=new Paint(); // поле
    public static Paint pblk=new Paint();
    public static Paint pcel=new Paint();
    public static Paint psel=new Paint(); // выделенный элемент
    public static Paint psel2=new Paint();
    public static Paint pred=new Paint();
    public static Paint pblu=new Paint();
    //------------------------------
    private static Path path=new Path();
    //-------------------------------------------------------
    public myViewPanel(Context context,AttributeSet attrs,int defStyle) {super(context, attrs, defStyle);Init();}
    public myViewPanel(Context context,AttributeSet attrs) {super(context, attrs);Init();}
    public myViewPanel(Context context) {super(context);Init();}
    //-------------------------------------------------------
    public void reset(){zoom=false;sub_mode=0;selected=0;down=false;}
    //-----------------------------------------------------------------
    public void setZoom(PSetup cpanel,int lx,int ly){
        zoom=true;
        pos_zoom.scale=cpanel.scale;
        // onDraw shifts the bitmap by the difference between these offsets and pos_zoom, and that
        // shift is what moves the picture.
        pxzoom=cpanel.cx;pyzoom=cpanel.cy;
        xzoom=lx;yzoom=ly;
        // Chosen so that cx + xzoom*scale equals half the width, which puts the logical point at
        // the view center; with width 400, scale 20 and xzoom 7, cx is 200 - 140 = 60.
        pos_zoom.cx=0.5f*getWidth()-xzoom*pos_zoom.scale;
        pos_zoom.cy=0.5f*getHeight()-yzoom*pos_zoom.scale;
        invalidate();
    }
    //--------------------------------------------------------------
    public void releaseZoom(){    // вернуться к выбору блока или проводника
        zoom=false;sub_mode=0;
        if(sch.mode==Schematic.mode_Select)
        {
            // When both a wire and an element are selected the element wins, because its check
            // runs second.
            if(sch.placed_wr!=null)sub_mode=2;
            if(sch.placed_el!=null)sub_mode=3;
        }
        // Wire mode overrides any selection result and shows the placement buttons.
        if(sch.mode==Schematic.mode_Wire)sub_mode=1;
        invalidate();
    }
    //-----------------------------------------------------
    public void moveZoom(int lx,int ly)
    {
        // Skips the recompute and repaint when the point has not moved, so repeated calls with the
        // same cell cost nothing.
        if(lx!=xzoom||ly!=yzoom) {
            xzoom = lx;
            yzoom = ly;
            pos_zoom.cx = 0.5f * getWidth() - xzoom * pos_zoom.scale;
            pos_zoom.cy = 0.5f * getHeight() - yzoom * pos_zoom.scale;
            invalidate();
        }
    }
    //-------------------------------------------------------
    public int getType() {
        // Returns -1 when selected lies outside the palette; getOrient uses the same guard.
        if(selected>=0&&selected<elem_panel.length)return elem_panel[selected].Type;
        return -1;
    }
    public int getOrient() {
        if(selected>=0&&selected<elem_panel.length)return elem_panel[selected].Orient;
        return -1;
    }
    //------------------------------------------------------
    private void Init() {
        // Each constructor calls Init once; this guard only stops a second run on the same view.
        if(pos_panel!=null)return;
        pblk.setColor(0XFF000000);
        pblk.setStyle(Paint.Style.STROKE);
        pblk.setAntiAlias(true);
        pbck.setColor(0XFF444444);
        pbck.setStyle(Paint.Style.FILL_AND_STROKE);
        pbck.setAntiAlias(true);
        psel.setColor(0XFFFF0000);
        psel.setStyle(Paint.Style.STROKE);
        psel.setStrokeWidth(5);
        psel.setAntiAlias(true);
        psel2.setColor(0XFF00FF00);
        psel2.setStyle(Paint.Style.STROKE);
        psel2.setStrokeWidth(5);
        psel2.setAntiAlias(true);
        pcel.setColor(0XFFCCCCCC);
        pcel.setStyle(Paint.Style.FILL_AND_STROKE);
        pcel.setStrokeWidth(0);
        pcel.setAntiAlias(true);
        pblu.setColor(0XFF0000FF);
        pblu.setStyle(Paint.Style.FILL_AND_STROKE);
        pblu.setStrokeWidth(1);
        pblu.setAntiAlias(true);
        pred.setColor(0XFFFF0000);
        pred.setStyle(Paint.Style.FILL_AND_STROKE);
        pred.setStrokeWidth(1);
        pred.setAntiAlias(true);
        // The starting state matches reset(), with the first template highlighted.
        zoom=false;sub_mode=0;selected=0;down=false;
        pos_panel=new PSetup();
        pos_zoom=new PSetup();


        elem_panel=new Elem[9];
        // типы элементов панели: i-3, но не больше 5
        for(int i=0;i<elem_panel.length;i++) {
            // Slot i gets type i-3, so the first three slots get -3, -2 and -1; any i-3 at or
            // above Elem.Type_Max becomes Elem.Type_N.
            int x=i-3;if(x>=Elem.Type_Max)x= Elem.Type_N;
            elem_panel[i]=new Elem(x);
            // Slots fill columns of two, with i>>1 as the column and i&1 as the row, so slot 5
            // lands at x 11, y 8; nine slots span five columns spaced 5 cells apart.
            elem_panel[i].x = (1 + 4)*(i>>1) + 1;
            elem_panel[i].y = (1 + 4)*(i&1)+ 3;
            if(elem_panel[i].pins!=null)for(int k=0;k<elem_panel[i].pins.length;k++)elem_panel[i].pins[k].net_id = 0;
        }
    }
    //-------------------------------------------------------------
    protected void DrawS(Canvas canvas){
        // Draws the edit-properties icon from rect's top-left corner in cell units: a small red
        // triangle, a red diamond and four black strokes. Like every Draw helper, it reuses the
        // static path and reads rect, so onDraw must position rect first.
        path.reset();
        path.moveTo(0.5f*pos_panel.scale, 3.5f*pos_panel.scale);
        path.lineTo(0.5f*pos_panel.scale, 3*pos_panel.scale);
        path.lineTo(pos_panel.scale, 3.5f*pos_panel.scale);
        path.close();path.offset(rect.left,rect.top);
        canvas.drawPath(path,pred);
        canvas.drawPath(path,pblk);
        path.reset();
        path.moveTo(0.5f*pos_panel.scale, 2*pos_panel.scale);
        path.lineTo(2*pos_panel.scale, 0.5f*pos_panel.scale);
        path.lineTo(3.5f*pos_panel.scale, 2*pos_panel.scale);
        path.lineTo(2*pos_panel.scale, 3.5f*pos_panel.scale);
        path.close(); path.offset(rect.left,rect.top);
        canvas.drawPath(path,pred);
        canvas.drawPath(path,pblk);
        canvas.drawLine(rect.left+0.5f*pos_panel.scale,rect.top+3*pos_panel.scale,rect.left+0.5f*pos_panel.scale,rect.top+2*pos_panel.scale,pblk);
        canvas.drawLine(rect.left+pos_panel.scale,rect.top+3.5f*pos_panel.scale,rect.left+2*pos_panel.scale,rect.top+3.5f*pos_panel.scale,pblk);
        canvas.drawLine(rect.left+pos_panel.scale,rect.top+2.5f*pos_panel.scale,rect.left+2.5f*pos_panel.scale,rect.top+1*pos_panel.scale,pblk);
        canvas.drawLine(rect.left+1.5f*pos_panel.scale,rect.top+3*pos_panel.scale,rect.left+3*pos_panel.scale,rect.top+1.5f*pos_panel.scale,pblk);
    }
    //----------------------------------------------------------------
    protected void DrawV(Canvas canvas){
        // Draws the confirm-mark polygon in psel2 at rect's top-left; onDraw switches psel2 to a
        // fill before calling it.
        path.reset();
        path.moveTo(2*pos_panel.scale, 2.5f*pos_panel.scale);
        path.lineTo(3*pos_panel.scale, 0.5f*pos_panel.scale);
        path.lineTo(3.5f*pos_panel.scale, 1*pos_panel.scale);
        path.lineTo(2*pos_panel.scale, 3.5f*pos_panel.scale);
        path.lineTo(1*pos_panel.scale, 2.5f*pos_panel.scale);
        path.lineTo(1.5f*pos_panel.scale, 2*pos_panel.scale);
        path.close();
        path.offset(rect.left,rect.top);
        canvas.drawPath(path,psel2);
        canvas.drawPath(path,pblk);
    }
    //------------------------------------------------------------------------
    protected void DrawX(Canvas canvas){
        // Builds the cross polygon around the origin, then moves it 2 cells right of rect.left and
        // to rect's vertical center, so it sits centered in a 4-cell button.
        path.reset();
        path.moveTo(-1*pos_panel.scale, -1.5f*pos_panel.scale);
        path.lineTo(0*pos_panel.scale, -0.5f*pos_panel.scale);
        path.lineTo(1*pos_panel.scale, -1.5f*pos_panel.scale);
        path.lineTo(1.5f*pos_panel.scale, -1*pos_panel.scale);
        path.lineTo(0.5f*pos_panel.scale, 0.f*pos_panel.scale);
        path.lineTo(1.5f*pos_panel.scale, 1*pos_panel.scale);
        path.lineTo(1*pos_panel.scale, 1.5f*pos_panel.scale);
        path.lineTo(0*pos_panel.scale, 0.5f*pos_panel.scale);
        path.lineTo(-1*pos_panel.scale, 1.5f*pos_panel.scale);
        path.lineTo(-1.5f*pos_panel.scale, 1*pos_panel.scale);
        path.lineTo(-0.5f*pos_panel.scale, 0.f*pos_panel.scale);
        path.lineTo(-1.5f*pos_panel.scale, -1*pos_panel.scale);
        path.close(); path.offset(rect.left+2*pos_panel.scale,0.5f*(rect.top+rect.bottom));
        canvas.drawPath(path,pred);
        canvas.drawPath(path,pblk);
    }
    //------------------------------------------------------
    protected void DrawB(Canvas canvas){ // влево
        // Draws a left-pointing arrow with its tip at the origin, then moves it half a cell in
        // from rect.left at mid height, so it spans 0.5 to 3.5 cells of the button.
        path.reset();
        path.moveTo(0,0);
        path.lineTo(1.5f*pos_panel.scale, -1.5f*pos_panel.scale);
        path.lineTo(1.5f*pos_panel.scale, -0.5f*pos_panel.scale);
        path.lineTo(3*pos_panel.scale, -0.5f*pos_panel.scale);
        path.lineTo(3*pos_panel.scale, 0.5f*pos_panel.scale);
        path.lineTo(1.5f*pos_panel.scale, 0.5f*pos_panel.scale);
        path.lineTo(1.5f*pos_panel.scale, 1.5f*pos_panel.scale);
        path.close();
        path.offset(rect.left+0.5f*pos_panel.scale,0.5f*(rect.top+rect.bottom));
        canvas.drawPath(path,pred);
        canvas.drawPath(path,pblk);
    }
    //------------------------------------------------------
    protected void DrawBE(Canvas canvas){
        // Draws a blue arrow that points up, with its stem bending right along the bottom,
        // starting from rect's top-left corner.
        path.reset();
        path.moveTo(1.5f*pos_panel.scale,0.5f*pos_panel.scale);
        path.lineTo(2.5f*pos_panel.scale,1.5f*pos_panel.scale);
        path.lineTo(1.75f*pos_panel.scale,1.5f*pos_panel.scale);
        path.lineTo(1.75f*pos_panel.scale,3*pos_panel.scale);
        path.lineTo(3.5f*pos_panel.scale,3*pos_panel.scale);
        path.lineTo(3.5f*pos_panel.scale,3.5f*pos_panel.scale);
        path.lineTo(1.25f*pos_panel.scale,3.5f*pos_panel.scale);
        path.lineTo(1.25f*pos_panel.scale,1.5f*pos_panel.scale);
        path.lineTo(0.5f*pos_panel.scale,1.5f*pos_panel.scale);
        path.close();
        path.offset(rect.left,rect.top);
        canvas.drawPath(path,pblu);
        canvas.drawPath(path,pblk);
    }
    //------------------------------------------------------
    protected void DrawR(Canvas canvas){ // круг
        // Draws the rotation icon: two concentric arcs inset 0.75 and 1.25 cells from rect, joined
        // by lines and ending in an arrowhead near the lower left. A new RectF is made on each
        // call because r is shrunk in place.
        path.reset();
        RectF r=new RectF(rect);
        r.left+=0.75f*pos_panel.scale;r.right-=0.75f*pos_panel.scale;
        r.top+=0.75f*pos_panel.scale;r.bottom-=0.75f*pos_panel.scale;
        path.addArc(r,180,270);
        path.lineTo(rect.left+2*pos_panel.scale,rect.bottom-1.25f*pos_panel.scale);
        r.left+=0.5f*pos_panel.scale;r.right-=0.5f*pos_panel.scale;
        r.top+=0.5f*pos_panel.scale;r.bottom-=0.5f*pos_panel.scale;
        path.addArc(r,90,-270);
        path.lineTo(rect.left+1.5f*pos_panel.scale,rect.bottom-2f*pos_panel.scale);
        path.lineTo(rect.left+1*pos_panel.scale,rect.bottom-1*pos_panel.scale);
        path.lineTo(rect.left+0.5f*pos_panel.scale,rect.bottom-2*pos_panel.scale);
        path.lineTo(rect.left+0.75f*pos_panel.scale,rect.bottom-2*pos_panel.scale);
        canvas.drawPath(path,psel2);
        canvas.drawPath(path,pblk);

    }
    /**
     * Word-wraps s into width w from baseline (x, y). Words are split on single spaces, and a word
     * moves to a new line textSize + 2 pixels lower when the running width plus its own width
     * exceeds w. The first word never wraps, so a word wider than w still prints on the first
     * line. With w 80, a space width of 5 and three 30-pixel words, the running width goes 35, 70,
     * and the third word (70 + 30 > 80) starts the second line.
     */
    public  void drawstr(String s,Canvas canvas, float x, float y, float w, Paint p){
        if(s==null)return;
        if(s.isEmpty())return;
        String[]parts=s.split(" ");
        float xx=x;float yy=y;
        float l=0; // длина строки
        float ws=p.measureText(" ");
        for(int i=0;i<parts.length;i++)
        {
            if(l+p.measureText(parts[i])>w&&i>0){yy=yy+p.getTextSize()+2;xx=x;l=0;}
            canvas.drawText(parts[i],xx,yy,p);
            l+=p.measureText(parts[i])+ws;
            xx+=p.measureText(parts[i])+ws;
        }

    }
    //--------------------------------------------------------------
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // Text size and figure stroke width follow the view height on every frame; Elem.p_fig is
        // set through the class, so later drawing with it uses this width.
        pblk.setTextSize(getHeight()/15.0f);
        Elem.p_fig.setStrokeWidth(1+getHeight()/400.0f);
        // Zoom view: draws the schematic bitmap shifted between the two mappings, then DrawAddon
        // with the zoom mapping; without a bitmap, only the bottom border line is drawn.
        if(zoom)
        {
            if(sch.mbmp!=null)
            {
                canvas.drawColor(Schematic.pbck.getColor());
                canvas.drawBitmap(sch.mbmp, pos_zoom.cx-pxzoom, pos_zoom.cy-pyzoom, Schematic.pbck);
                sch.DrawAddon(canvas,pos_zoom);
            }
            canvas.drawLine(0,getHeight()-1,getWidth()-1,getHeight()-1,Elem.p_curr);
            return;
        }
        // Palette: the cell size comes from the height so that 11 cells fill it, and the grey
        // background starts at logical x 0, so it scrolls with the palette.
        if(sub_mode==0){
            pos_panel.scale=getHeight()/11.0f;
            rect.bottom=pos_panel.LogicYtoScreenY(11)+2;
            rect.top=pos_panel.LogicYtoScreenY(0)-2;
            rect.left=pos_panel.LogicXtoScreenX(0);
            rect.right=canvas.getWidth();
            canvas.drawRect(rect,pbck);


            rect.top=pos_panel.LogicYtoScreenY(0)+2;
            rect.bottom=pos_panel.LogicYtoScreenY(4)-2;

            for(int i=0;i<elem_panel.length;i++) {
                rect.left=i*(1 + 4)*pos_panel.scale+pos_panel.LogicXtoScreenX(0);
                rect.right=rect.left+(4)*pos_panel.scale;
                // The highlighted slot gets a light filled rounded box with a red outline under
                // its element.
                if(i==selected) {// выделение
                    canvas.drawRoundRect(elem_panel[i].GetRect(pos_panel), pos_panel.scale, pos_panel.scale, pcel);
                    canvas.drawRoundRect(elem_panel[i].GetRect(pos_panel), pos_panel.scale, pos_panel.scale, psel);
                    }
                elem_panel[i].Draw(canvas, pos_panel);

            }
        }
        else
        {
                // Button modes clear the whole view, then place the buttons between cells 1 and 5
                // vertically, using the scale last computed in palette mode.
                rect.left=0;rect.right=getWidth();
                rect.top=0;rect.bottom=getHeight();
                canvas.drawRect(rect,pbck);
                rect.top = pos_panel.scale;
                rect.bottom = 5*pos_panel.scale;
                // psel2 is switched to a thin fill for the DrawV and DrawR icons and restored at
                // the end of this branch, because the paint is static.
                float w=psel2.getStrokeWidth();psel2.setStrokeWidth(1);
                psel2.setStyle(Paint.Style.FILL_AND_STROKE);
                if(sub_mode==1)
                {
                    String s=getResources().getString(R.string.PlaceWire);
                    // The mode title sits 5 cells below the button row.
                    canvas.drawText(s, pos_panel.scale, rect.bottom+pos_panel.scale*5, pblk);

                    for (int i = 0; i < 4; i++) {
                        // Button i spans cells 5i+1 to 5i+5, the same grid onTouchSub uses to map
                        // a tap back to i.
                        rect.left = i * (1 + 4) * pos_panel.scale + pos_panel.scale;
                        rect.right = rect.left + (4) * pos_panel.scale;
                        canvas.drawRoundRect(rect, pos_panel.scale, pos_panel.scale, pcel);
                        if (i == 0) {
                            DrawB(canvas);
                            drawstr(getResources().getString(R.string.PlaceWire_DeleteLastPoint),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                        if (i == 1) {
                            DrawX(canvas);
                            drawstr(getResources().getString(R.string.PlaceWire_DeleteAllWire),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                        if (i == 2) {
                            // The third button previews the current Wire.Type: Ort1 as horizontal
                            // then vertical, Any as one diagonal, and Ort2 as vertical then
                            // horizontal.
                            switch (Wire.Type)
                            {
                                case Wire.Type_Ort1:
                                    canvas.drawLine(rect.left + pos_panel.scale, rect.top + pos_panel.scale, rect.right - pos_panel.scale, rect.top + pos_panel.scale, Wire.pwire);
                                    canvas.drawLine(rect.right - pos_panel.scale, rect.top + pos_panel.scale, rect.right - pos_panel.scale, rect.bottom - pos_panel.scale, Wire.pwire);
                                    break;
                                case Wire.Type_Any:
                                    canvas.drawLine(rect.left+pos_panel.scale,rect.top+pos_panel.scale,rect.right-pos_panel.scale,rect.bottom-pos_panel.scale,Wire.pwire);
                                    break;
                                case Wire.Type_Ort2:
                                    canvas.drawLine(rect.left + pos_panel.scale, rect.top + pos_panel.scale, rect.left + pos_panel.scale, rect.bottom - pos_panel.scale, Wire.pwire);
                                    canvas.drawLine(rect.left + pos_panel.scale, rect.bottom - pos_panel.scale, rect.right - pos_panel.scale, rect.bottom - pos_panel.scale, Wire.pwire);
                                    break;
                            }
                            drawstr(getResources().getString(R.string.PlaceWire_ChangeMode),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                        if (i == 3) {
                            DrawV(canvas);
                            drawstr(getResources().getString(R.string.PlaceWire_PlaceAndSave),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                    }
                }
                if(sub_mode==2){
                    // Without a schematic or a selected wire, the view falls back to the palette
                    // and asks for another frame.
                    if(sch==null)
                    {
                        sub_mode=0;
                        invalidate();
                        return;
                    }
                    if(sch.placed_wr==null)
                    {
                        sub_mode=0;
                        invalidate();
                        return;
                    }
                    canvas.drawText(getResources().getString(R.string.SelectWire)+String.valueOf(sch.placed_wr.id),pos_panel.scale,rect.bottom+pos_panel.scale*5,pblk);
                    for (int i = 0; i < 2; i++) {
                        rect.left = i * (1 + 4) * pos_panel.scale + pos_panel.scale;
                        rect.right = rect.left + (4) * pos_panel.scale;
                        canvas.drawRoundRect(rect, pos_panel.scale, pos_panel.scale, pcel);
                        if (i == 0) {
                            DrawBE(canvas);drawstr(getResources().getString(R.string.Cancel),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                        if (i == 1) {
                            DrawX(canvas);drawstr(getResources().getString(R.string.SelectWire_Delete),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                    }
                }
                if(sub_mode==3){
                    // Pin nets start as "-" and keep that value unless the element has one or two
                    // pins; a negative net id also shows as "-", and a single pin fills both
                    // slots.
                    String[]ps={"-", "-"};
                    String net_str;
                    if(sch.placed_el!=null)
                    {
                        if(sch.placed_el.pins!=null)
                        {
                            if(sch.placed_el.pins.length==2)
                            {
                                if(sch.placed_el.pins[0].net_id>=0)net_str=Integer.toString(sch.placed_el.pins[0].net_id);else net_str="-";
                                ps[0]=net_str;
                                if(sch.placed_el.pins[1].net_id>=0)net_str=Integer.toString(sch.placed_el.pins[1].net_id);else net_str="-";
                                ps[1]=net_str;
                            }else if(sch.placed_el.pins.length==1)
                            {
                                if(sch.placed_el.pins[0].net_id>=0)net_str=Integer.toString(sch.placed_el.pins[0].net_id);else net_str="-";
                                ps[0]=net_str;
                                ps[1]=net_str;
                            }
                            String pt0 = getResources().getString(R.string.SelectElem_p0);
                            String pt1 = getResources().getString(R.string.SelectElem_p1);
                            String pt2 = getResources().getString(R.string.SelectElem_p2);
                            net_str = pt0 + sch.placed_el.Name + pt1 + ps[0] + "," + ps[1] + pt2;
                            canvas.drawText(net_str, pos_panel.scale, rect.bottom + 5 * pos_panel.scale, pblk);
                        }
                    else
                    {
                        // Elements without pins show their name plus one of two texts, chosen by
                        // sch.GetNDStatus.
                        String pt0 = getResources().getString(R.string.SelectEN_p0)+ sch.placed_el.Name + ". ";
                        if(sch.GetNDStatus(sch.placed_el))pt0+=getResources().getString(R.string.SelectEN_p1);else pt0+=getResources().getString(R.string.SelectEN_p2);
                        canvas.drawText(pt0, pos_panel.scale, rect.bottom + 5 * pos_panel.scale, pblk);
                    }
                    }
                    // The four element buttons are drawn even when no element is selected.
                    for (int i = 0; i < 4; i++) {
                        rect.left = i * (1 + 4) * pos_panel.scale + pos_panel.scale;
                        rect.right = rect.left + (4) * pos_panel.scale;
                        canvas.drawRoundRect(rect, pos_panel.scale, pos_panel.scale, pcel);
                        if (i == 0) {
                            DrawBE(canvas);drawstr(getResources().getString(R.string.SelectElem_ToMainMenu),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                        if (i == 1) {
                            DrawX(canvas);drawstr(getResources().getString(R.string.SelectElem_DelSelElem),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                        if (i == 2) {
                            DrawR(canvas);drawstr(getResources().getString(R.string.SelectElem_Rotate90deg),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                        if (i == 3) {
                            DrawS(canvas);drawstr(getResources().getString(R.string.SelectElem_EditProperty),canvas,rect.left,rect.bottom+pos_panel.scale,rect.width(),pblk);
                        }
                    }
                }
                psel2.setStyle(Paint.Style.STROKE);psel2.setStrokeWidth(w);
                return;
        }
    }
    //---------------------------------------------
    public int getsel(float x,float y)
    {
        // Returns the first template whose rectangle under the current pos_panel mapping contains
        // the point, or -1.
        for(int i=0;i<elem_panel.length;i++) {
            if(elem_panel[i].GetRect(pos_panel).contains(x,y))return i;
        }
        return -1;
    }
    //---------------------------------------
    public boolean onTouchMain(MotionEvent event)
    {
        // On down, records the start x, clears the drag total and anchors pos_panel's drag at that
        // x.
        if(!down) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                down = true;
                fix_x = event.getX();
                path_l = 0;
                pos_panel.SetTouch(fix_x, 0f);
                invalidate();
                return true;
            }
            return false;
        }
        else{
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap is an up over some template with under 2 cells of total horizontal travel.
                // Tapping the already selected template rotates it, but only for slots 3 and
                // above; slots 0 to 2 are just selected.
                if(path_l<2*pos_panel.scale&&getsel(event.getX(),event.getY())>=0)
        			{
                    if(getsel(event.getX(),event.getY())>=3) {
                        if (selected == getsel(event.getX(), event.getY()))elem_panel[selected].Rotate();
                    }
        					selected=getsel(event.getX(),event.getY());
                    }
                invalidate();
                down=false;
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Scrolling happens only when the five columns of 5 cells each (25 cells in all)
                // are wider than the view; with scale 20 and width 400, 500 > 400.
                if(pos_panel.scale*(1+4)*((elem_panel.length+1)>>1)>getWidth()) {
                    path_l += Math.abs(fix_x - event.getX());
                    fix_x = event.getX();
                    pos_panel.MoveTouch(event.getX(), 0f);
                    // Clamps the scroll so the palette's left edge never moves right of 0 and its
                    // right edge never moves inside the view; in the example above, cx stays
                    // between -100 and 0.
                    if (pos_panel.LogicXtoScreenX(0) > 0) pos_panel.cx = 0;
                    else if (pos_panel.LogicXtoScreenX((1 + 4) * ((elem_panel.length + 1)>>1)) <= getWidth()) pos_panel.cx = getWidth() - pos_panel.scale * (1 + 4) *((elem_panel.length + 1)>>1);
                    invalidate();
                }
            }
            // Move events are not reported as consumed, while an up returns true.
            return false;
        }
    }
    /**
     * Runs placement button c for sch.placed_wr: 0 drops its last point, 1 discards it, 2 calls
     * reOrth, and 3 stores it with sch.AddWire. Discarding or storing returns to the palette, and
     * storing also clears sch.redrawed, as the commands that delete or rotate do.
     */
    private void AddWireCom(int c)
    {
        if(c==0) // отменить крайний отрезок
        {
            invalidate();
            // Button 0 with no wire only repaints this view.
            if(sch.placed_wr!=null) {
                sch.placed_wr.BackPoint();
                main_sch.invalidate();
            }
        }
        if(c==1) // удалить весь проводник
        {
            sub_mode=0;
            sch.placed_wr=null;
            invalidate();
            main_sch.invalidate();
        }
        if(c==2) // сменить ориентацию
        {
            // With no wire, the reorientation button returns to the palette instead.
            if(sch.placed_wr==null) {
                sub_mode=0;
                main_sch.invalidate();
                invalidate();
                return;
            }
            sch.placed_wr.reOrth();
            main_sch.invalidate();
            invalidate();
        }
        if(c==3) // записать проводник
        {
            sub_mode=0;invalidate();
            // AddWire is called while placed_wr still refers to the wire being stored.
            sch.AddWire();sch.placed_wr=null;
            sch.redrawed =false;main_sch.invalidate();
        }
    }
    /**
     * Runs selected-wire button c: 0 only clears the selection, and 1 deletes the wire through
     * sch.DeleteWire before clearing it. Other values of c do nothing, which covers taps on the
     * third and fourth slots that the hit test can still produce.
     */
    private void EdtWireCom(int c)
    {
        if(c==0) // отменить выбор
        {
            sub_mode=0;sch.placed_wr=null;
            invalidate();
            main_sch.invalidate();
        }
        if(c==1) // удалить
        {
            sub_mode=0;sch.DeleteWire();sch.placed_wr=null;sch.redrawed =false;
            invalidate();main_sch.invalidate();
        }
    }
    /**
     * Runs selected-element button c. Rotation re-places the element at its own x and y after
     * Rotate, and editing opens main_sch's setup dialog while staying in this mode.
     */
    private void EdtElemCom(int c)
    {
        if(c==0) // отменить выбор
        {
            sub_mode=0;
            invalidate();
            sch.placed_el=null;
            main_sch.invalidate();
        }
        if(c==1) // удалить элемент
        {
            sub_mode=0;
            invalidate();
            sch.DeleteElem();sch.placed_el=null;sch.redrawed =false;
            main_sch.invalidate();
        }
        // Rotation is the only command here that checks for a missing element.
        if(c==2&&sch.placed_el!=null) // сменить ориентацию
        {
            sch.placed_el.Rotate();
            sch.rePlace(sch.placed_el.x, sch.placed_el.y);
            sch.redrawed=false;
            main_sch.invalidate();
        }
        if(c==3) // редактировать параметры
        {
            main_sch.ShowSetupDialog();
        }
    }
    //-------------------------------------------
    public boolean onTouchSub(MotionEvent event)
    {
        // Down is only consumed here; the command runs on the matching up.
        if(!down) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                down = true;
       			return true;
       		}
       		return false;
        }
        else{
            if (event.getAction() == MotionEvent.ACTION_UP) {
                down=false;
                // Maps the tap to a button: x is the cell index minus the 1-cell margin, and c is
                // the 5-cell slot. With scale 20, a tap at 130 gives cell 6, so x is 5 and c is 1.
                // The gap after a button falls into that button's slot. x>=0 is tested because
                // -1/5 is 0 in integer division, and y must lie between cells 1 and 5.
                int x=(int)(event.getX()/pos_panel.scale)-1;
                int c=x/(1+4);
                if(x>=0&&c<=(4-1)&&event.getY()>=pos_panel.scale&&event.getY()<=5*pos_panel.scale) {
                    if(sub_mode==1){
                        AddWireCom(c);return true;
                    }if(sub_mode==2){
                        EdtWireCom(c); return true;
                    }
                    if(sub_mode==3){
                        EdtElemCom(c);return true;
                    }
                }
                // An up is consumed even when it misses every button.
                return true;
            }
            return false;
        }
    }
    //-------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A cancelled gesture ends without an up event, so the next down starts afresh.
        if(event.getAction()==MotionEvent.ACTION_CANCEL) down=false;
        // Routing uses sub_mode only, so while the zoom view is shown, touches still go to
        // whichever panel mode is current.
        if(sub_mode!=0)
            return onTouchSub(event);
        return onTouchMain(event);
    }
}
