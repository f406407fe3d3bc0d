/*
 * Displays a schematic and turns touch input into edits of it. onTouchEvent chooses a mode from
 * the panel's current type: -3 pans, -2 selects or drags, -1 draws wires, and any other value
 * places an element. It stores that mode in sch.mode and hands the event to the matching handler,
 * but two-finger gestures in move mode are taken first as pinch zoom. Drawing goes through a
 * bitmap cached in Schematic, which is rebuilt by Draw whenever sch.redrawed is false, so handlers
 * clear that flag when the whole picture must change. A setup dialog, built once, edits the
 * selected element's name, value and inverse flag.
 */
package ru.k66.zrlc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class myViewSch extends View {
	public Schematic sch;
	public PSetup pos;
	/**
	 * Set when a second pointer appears in move mode and cleared on ACTION_UP. While it is set,
	 * onDraw stretches the cached bitmap and onTouchEvent consumes every event.
	 */
	private boolean ZoomAction;
	private AlertDialog sd;
	/**
	 * Reused by onDraw on each pinch frame so no rectangles are allocated while drawing.
	 */
	Rect src = new Rect();
	Rect dst = new Rect();

	public myViewSch(Context context) {
		super(context);
		Init(context);
	}

	public myViewSch(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	public myViewSch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(context);
	}

	/**
	 * move_placed_el is reset on every call, but pos and sch are created only on the first call,
	 * so a repeat call keeps the existing schematic and view state.
	 */
	public void Init(Context context) {
		move_placed_el = false;
		if (pos != null)
			return;
		pos = new PSetup();
		sch = new Schematic();
		ZoomAction = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The cache bitmap takes the view size at the first draw.
		if (sch.mbmp == null) {
			sch.CreateBmp(this.getWidth(), this.getHeight());
		}
		if (!sch.redrawed)
			sch.Draw(sch.mcnv, pos);

		// While panning, the cache is drawn shifted by tx0/ty0 over a background fill. While
		// pinching, it is drawn stretched around the centre instead.
		if (sch.mode == Schematic.mode_Move) {
			canvas.drawColor(Schematic.pbck.getColor());
			if (ZoomAction) {
				src.left = 0;
				src.top = 0;
				dst.left = 0;
				dst.top = 0;
				src.right = dst.right = this.getWidth();
				src.bottom = dst.bottom = this.getHeight();

				// Scale the cached bitmap around the view centre while pinching
				if (pos.scale >= scal0) {
					// Zooming in, k < 1 crops the source to its centre. With scal0 10, scale 20
					// and a width of 800, k is 0.5, so src spans 200..600 and is stretched over
					// the whole width: 2x.
					double k = scal0 / pos.scale;
					src.left = (int) (dst.width() * (1 - k) * 0.5);
					src.right = (int) (dst.width() - dst.width() * (1 - k)
							* 0.5);
					src.top = (int) (dst.height() * (1 - k) * 0.5);
					src.bottom = (int) (dst.height() - (1 - k) * dst.height()
							* 0.5);
				} else {
					// Zooming out shrinks the destination instead. With scal0 10 and scale 5, dst
					// spans 200..600 of an 800 px view and the background shows around it.
					double k = pos.scale / scal0;
					dst.left = (int) (src.width() * (1 - k) * 0.5);
					dst.right = (int) (src.width() - src.width() * (1 - k) * 0.5);
					dst.top = (int) (src.height() * (1 - k) * 0.5);
					dst.bottom = (int) (src.height() - (1 - k) * src.height()
							* 0.5);
				}

				canvas.drawBitmap(sch.mbmp, src, dst, Schematic.pbck);
			} else {
				canvas.drawBitmap(sch.mbmp, pos.tx0, pos.ty0,
						Schematic.pbck);
			}

		} else {
			canvas.drawBitmap(sch.mbmp, 0, 0, Schematic.pbck);
		}

		// Overlays are drawn straight to the screen canvas on every frame, after the cached image.
		sch.DrawAddon(canvas, pos);
	}

	public myViewPanel main_panel;

	/**
	 * On down, a new Elem is created from the panel's type and orientation at the touch point plus
	 * getofsx/getofsy. Moves make it follow the finger, and up commits it with Place. The
	 * committed element is drawn straight into the cache with DrawAddPlaced, with no full redraw.
	 */
	public boolean onTouchPlace(MotionEvent me) {
		int lx = pos.ScreenXtoLogicX(me.getX());
		int ly = pos.ScreenYtoLogicY(me.getY());

		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			sch.placed_el = new Elem(main_panel.getType());
			sch.placed_el.Type = main_panel.getType();
			sch.placed_el.Orient = main_panel.getOrient();
			sch.placed_el.x = lx + sch.placed_el.getofsx();
			sch.placed_el.y = ly + sch.placed_el.getofsy();
			sch.PreparePlaced();
			invalidate();
			// The panel gets the logical touch point on down, move and up through setZoom,
			// moveZoom and releaseZoom; the other handlers follow the same pattern.
			main_panel.setZoom(pos, lx, ly);
			return true;
		}

		if (sch.placed_el != null) {
			if (me.getAction() == MotionEvent.ACTION_MOVE) {
				sch.placed_el.x = lx + sch.placed_el.getofsx();
				sch.placed_el.y = ly + sch.placed_el.getofsy();
				
				main_panel.moveZoom(lx, ly);
				invalidate();
				return true;
			}
			if (me.getAction() == MotionEvent.ACTION_UP) {
				main_panel.releaseZoom();
				
				sch.Place();
				sch.DrawAddPlaced(sch.mcnv, pos);
				invalidate();
				return true;
			}

		} else {
			return false;
		}
		return false;
	}

	/**
	 * Offset between the touch point and the element origin, captured on down so the element does
	 * not jump to the finger.
	 */
	private int px_, py_;
	/**
	 * True while a select-mode touch that began inside the selected element's rectangle is
	 * dragging it. Events go to onTouchRePlace until up.
	 */
	private boolean move_placed_el;

	public boolean onTouchRePlace(MotionEvent me) {
		if (sch.placed_el == null)
			return false;
		int lx = pos.ScreenXtoLogicX(me.getX());
		int ly = pos.ScreenYtoLogicY(me.getY());
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			if (sch.placed_el != null) {
				// Example: the element is at (10,5) and the touch is at logical (12,7), giving an
				// offset of (2,2). A later move to (20,9) places the element at (18,7).
				px_ = lx - sch.placed_el.x;
				py_ = ly - sch.placed_el.y;
				// lx/ly become the element origin so that setZoom below is centred on the element
				// rather than on the finger.
				lx = sch.placed_el.x;
				ly = sch.placed_el.y;

			} else {
				px_ = 0;
				py_ = 0;
			}
		}
		if (me.getAction() == MotionEvent.ACTION_MOVE) {
			lx -= px_;
			ly -= py_;
			sch.rePlace(lx, ly);
			invalidate();
		}

		if (me.getAction() == MotionEvent.ACTION_MOVE)
			main_panel.moveZoom(lx, ly);
		if (me.getAction() == MotionEvent.ACTION_DOWN)
			main_panel.setZoom(pos, lx, ly);
		if (me.getAction() == MotionEvent.ACTION_UP) {
			main_panel.releaseZoom();
			move_placed_el = false;
			// Restores the highlight that onTouchEvent turned red when the drag began.
			Schematic.psel.setColor(Color.YELLOW);
			sch.redrawed = false;
			invalidate();
			return true;
		}
		return true;
	}

	/**
	 * Panning: SetTouch records the start point and MoveTouch shifts the view. Up forces the cache
	 * to be redrawn at the new position.
	 */
	public boolean onTouchMove(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			pos.SetTouch(me.getX(), me.getY());
			return true;
		}
		if (me.getAction() == MotionEvent.ACTION_MOVE) {
			pos.MoveTouch(me.getX(), me.getY());
			invalidate();
			return true;
		}
		if (me.getAction() == MotionEvent.ACTION_UP) {
			sch.redrawed = false;
			// Mode -1 matches no branch in onDraw, so the cached bitmap is drawn at 0,0 until
			// mode_Move is chosen again.
			sch.mode = -1;
			invalidate();
			return true;
		}

		return false;
	}

	/**
	 * On down and on every move, the element under the finger becomes the selection. If no element
	 * is hit, a wire is looked up instead.
	 */
	public boolean onTouchSelect(MotionEvent me) {
		int lx = pos.ScreenXtoLogicX(me.getX());
		int ly = pos.ScreenYtoLogicY(me.getY());
		if (me.getAction() == MotionEvent.ACTION_MOVE)
			main_panel.moveZoom(lx, ly);
		if (me.getAction() == MotionEvent.ACTION_DOWN)
			main_panel.setZoom(pos, lx, ly);
		if (me.getAction() == MotionEvent.ACTION_MOVE
				|| me.getAction() == MotionEvent.ACTION_DOWN) {
			Elem el = sch.FindElemByScreen(me.getX(), me.getY(), pos);
			// PrepareRePlace runs only when the selection actually changes. Selecting an element
			// clears any selected wire.
			if (el != sch.placed_el) {

				sch.placed_el = el;
				sch.PrepareRePlace();
				sch.placed_wr = null;
				invalidate();
			}
			if (sch.placed_el == null) {
				sch.placed_wr = sch.FindWireByScreen(me.getX(), me.getY(), pos);
				invalidate();
			}

			return true;
		}
		if (me.getAction() == MotionEvent.ACTION_UP) {
			main_panel.releaseZoom();
			return true;
		}
		return false;
	}

	/**
	 * The first down starts a wire with one point, and each later down appends a point. Unless
	 * Wire.Type is Type_Any, a second point is appended and Orth is applied. Moves overwrite the
	 * last point, and up calls Test.
	 */
	public boolean onTouchWire(MotionEvent me) {
		int lx = pos.ScreenXtoLogicX(me.getX());
		int ly = pos.ScreenYtoLogicY(me.getY());

		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			if (sch.placed_wr == null) {
				sch.placed_wr = new Wire();
				sch.placed_wr.AddPoint(lx, ly);
			} else {
				sch.placed_wr.AddPoint(lx, ly);
				if (Wire.Type != Wire.Type_Any) {
					sch.placed_wr.AddPoint(lx, ly);
					sch.placed_wr.Orth();
				}

			}
			main_panel.setZoom(pos, lx, ly);
			invalidate();
			return true;
		}

		if (sch.placed_wr == null) {
			return false;
		} else {

			if (me.getAction() == MotionEvent.ACTION_MOVE) {
				// xy holds flat x,y pairs, so the last two entries are the final point.
				sch.placed_wr.xy[sch.placed_wr.xy.length - 2] = lx;
				sch.placed_wr.xy[sch.placed_wr.xy.length - 1] = ly;
				sch.placed_wr.Orth();
				main_panel.moveZoom(lx, ly);
				invalidate();
				return true;
			}

			if (me.getAction() == MotionEvent.ACTION_UP) {
				main_panel.releaseZoom();
				sch.placed_wr.Test();
				invalidate();
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounds the element origins and wire points, pads the box, and picks the largest whole scale
	 * that fits both dimensions, clamped by fix_scale. cx/cy then put the padded top-left at the
	 * view origin.
	 */
	public void fitsch() {
		int minx = 0, miny = 0, maxx = 0, maxy = 0;
		if (sch.elems == null && sch.wires == null) {
			pos.cx = pos.cy = 0;
			pos.scale = 20;
			return;
		}

		if (sch.elems != null) {
			minx = sch.elems[0].x;
			maxx = sch.elems[0].x;
			miny = sch.elems[0].y;
			maxy = sch.elems[0].y;
		}

		if (sch.wires != null) {
			minx = sch.wires[0].xy[0];
			maxx = sch.wires[0].xy[0];
			miny = sch.wires[0].xy[1];
			maxy = sch.wires[0].xy[1];
		}

		if (sch.elems != null) {
			for (int i = 0; i < sch.elems.length; i++) {
				if (minx > sch.elems[i].x)
					minx = sch.elems[i].x;
				if (maxx < sch.elems[i].x)
					maxx = sch.elems[i].x;
				if (miny > sch.elems[i].y)
					miny = sch.elems[i].y;
				if (maxy < sch.elems[i].y)
					maxy = sch.elems[i].y;
			}
		}

		if (sch.wires != null)
			for (int i = 0; i < sch.wires.length; i++) {
				if (sch.wires[i].xy == null)
					continue;
				for (int j = 0; j < (sch.wires[i].xy.length >> 1); j++) {
					if (minx > sch.wires[i].xy[j << 1])
						minx = sch.wires[i].xy[j << 1];
					if (maxx < sch.wires[i].xy[j << 1])
						maxx = sch.wires[i].xy[j << 1];
					if (miny > sch.wires[i].xy[(j << 1) + 1])
						miny = sch.wires[i].xy[(j << 1) + 1];
					if (maxy < sch.wires[i].xy[(j << 1) + 1])
						maxy = sch.wires[i].xy[(j << 1) + 1];
				}
			}
		// The 4-unit padding also keeps the spans at 8 or more when all points coincide, so the
		// divisions below never divide by zero.
		minx -= 4;
		maxx += 4;
		miny -= 4;
		maxy += 4;
		// Integer division, for example: x 0..40 padded to a span of 48 on an 800 px width gives
		// 16, and y 0..20 padded to 28 on 480 px gives 17. The smaller value, 16, is used.
		int s2 = getWidth() / (maxx - minx);
		int s3 = getHeight() / (maxy - miny);
		if (s2 > s3)
			s2 = s3;
		
		pos.scale = s2;
		fix_scale();
		sch.redrawed = false;
		// With minx = -4 and scale 16, cx is 64, which puts logical -4 at screen 0.
		pos.cx = -minx * pos.scale;
		pos.cy = -miny * pos.scale;

	}
	
	/**
	 * Keeps the scale within 5..40.
	 */
	private void fix_scale(){
		if (pos.scale >= 40) {
			pos.scale = 40;
		}
		if (pos.scale <= 5) {
			pos.scale = 5;
		}
	}

	/**
	 * Pinch baseline: the scale and the vector between the two pointers when the gesture started.
	 */
	private float scal0;
	private float x0, y0;

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (sch.mode == Schematic.mode_Move) {
			int pc = me.getPointerCount();
			if (pc > 1) {
				ZoomAction = true;

				int i0 = me.getPointerId(0);
				int i1 = me.getPointerId(1);

				if (i0 > 1 || i0 < 0)
					i0 = 0;
				if (i1 > 1 || i1 < 0)
					i1 = 1;
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
					x0 = me.getX(i0) - me.getX(i1);
					y0 = me.getY(i0) - me.getY(i1);
					scal0 = pos.scale;
				}
				if (me.getAction() == MotionEvent.ACTION_MOVE) {
					if (x0 * x0 + y0 * y0 == 0) {
						x0 = me.getX(i0) - me.getX(i1);
						y0 = me.getY(i0) - me.getY(i1);
						scal0 = pos.scale;
					}

					double x2 = me.getX(i0) - me.getX(i1);
					double y2 = me.getY(i0) - me.getY(i1);
					// k is the ratio of finger distances. At 100 px apart at the start and 150 px
					// now, k is 1.5, so a scal0 of 10 gives a scale of 15.
					double k = Math.sqrt((x2 * x2 + y2 * y2)
							/ (x0 * x0 + y0 * y0));
					if (k > 0) {
						pos.scale = (float) (scal0 * k);
						
						fix_scale();
						
						invalidate();
					}
				}
				return true;
			}
		}
		// After a pinch, every event up to ACTION_UP is absorbed, so lifting one finger does not
		// start a pan or a placement.
		if (ZoomAction) {
			if (me.getAction() == MotionEvent.ACTION_UP) {
				ZoomAction = false;
				sch.redrawed = false;
				// Keep the logical point at the view centre in place after zooming
				float curx= (getWidth()*0.5f - pos.cx) / scal0, cury = (getHeight()*0.5f - pos.cy) / scal0;
				// Example: width 800, cx 0 and scal0 10 give curx 40. At scale 20, cx becomes 400
				// - 800 = -400.
				pos.cx = getWidth()*0.5f - curx*pos.scale;
				pos.cy = getHeight()*0.5f - cury*pos.scale;
				invalidate();
			}

			return true;
		}
		// Clears the pinch baseline on every non-pinch event.
		x0 = y0 = 0;
		switch (main_panel.getType()) {
		case -3:
			sch.mode = Schematic.mode_Move;
			return this.onTouchMove(me);
		case -2:
			sch.mode = Schematic.mode_Select;
			// A down inside the selected element's screen rectangle starts a drag, marked by the
			// red highlight.
			if (sch.placed_el != null && me.getAction() == MotionEvent.ACTION_DOWN) {
				boolean br = sch.placed_el.GetRect(pos).contains(me.getX(), me.getY());
				if (!move_placed_el && br) {
					Schematic.psel.setColor(Color.RED);
					move_placed_el = br;
					this.invalidate();
				}
			}
			if (move_placed_el)
				return this.onTouchRePlace(me);
			return this.onTouchSelect(me);
		case -1:
			sch.mode = Schematic.mode_Wire;
			return this.onTouchWire(me);
		default:
			sch.mode = Schematic.mode_Place;
			return this.onTouchPlace(me);
		}
	}

	/**
	 * Needs both sd and sch.placed_el to be non-null. The inverse box is enabled only for C, R and
	 * L elements.
	 */
	private void set_fields_setup_dialog() {
		((EditText) sd.findViewById(R.id.FreqText))
				.setText(sch.placed_el.Name);
		((EditText) sd.findViewById(R.id.editText2))
				.setText(sch.placed_el.Value);

		((CheckBox) sd.findViewById(R.id.chI)).setChecked(sch.placed_el.Inverse);

		// Only R, C and L elements allow the inverse checkbox to be edited.
		if (sch.placed_el.Type == Elem.Type_C || sch.placed_el.Type == Elem.Type_R
				|| sch.placed_el.Type == Elem.Type_L) {
			sd.findViewById(R.id.textView3).setEnabled(true);
			sd.findViewById(R.id.chI).setEnabled(true);
		} else {
			sd.findViewById(R.id.textView3).setEnabled(false);
			sd.findViewById(R.id.chI).setEnabled(false);
		}

	}

	/**
	 * Copies the dialog fields back, doing nothing when no element is selected.
	 */
	private void save_fields_from_setup_dialog() {
		if (sch.placed_el != null) {
			sch.placed_el.Name = ((EditText) sd.findViewById(R.id.FreqText))
					.getText().toString();
			sch.placed_el.Value = ((EditText) sd.findViewById(R.id.editText2))
					.getText().toString();
			sch.placed_el.Inverse = ((CheckBox) sd.findViewById(R.id.chI))
					.isChecked();
		}
	}

	/**
	 * Works only while the dialog is showing. It saves the current fields, steps through sch.elems
	 * by deltaindex and loads the next element. Overshoot wraps to the other end: with 5 elements,
	 * index 4 + 1 gives 0. If the selection is not in the array, the index starts at -1, so +1
	 * gives the first element and -1 gives the last.
	 */
	public void toNextEl(int deltaindex) {
		if (sd == null)
			return;
		if (!sd.isShowing())
			return;
		
		
		save_fields_from_setup_dialog();
		
		int index = -1;
		for (int i = 0; i < sch.elems.length; i++)
			if (sch.elems[i] == sch.placed_el) index = i;
		index += deltaindex;
		if (index >= sch.elems.length) index = 0;
		if (index < 0) index = sch.elems.length - 1;
		sch.placed_el = sch.elems[index];
		sch.PrepareRePlace();
		
		set_fields_setup_dialog();
		

		sch.redrawed = false;
		invalidate();
	}

	/**
	 * The dialog is built once and reused, and OK saves the fields and forces a redraw. Nothing is
	 * shown without a selection. The fields are filled after show(), once the dialog's content
	 * views exist.
	 */
	public void ShowSetupDialog() {

		if (sd == null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this.getContext());
			View dv = View.inflate(this.getContext(), R.layout.setupelem, null);
			adb.setView(dv);

			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					save_fields_from_setup_dialog();
					sch.redrawed = false;
					invalidate();
				}
			});

			sd = adb.create();
		}

		if (sch.placed_el == null)
			return;
		sd.show();
		set_fields_setup_dialog();

	}

}
