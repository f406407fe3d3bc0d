/*
 * Builds phasor diagrams for a solved circuit. The constructor gives each reachable node a complex
 * potential by walking the branches, sets up per-node current chains and then calls GetMinMax,
 * which fits a grid step, pixel scale, current scale and bounding boxes. DrawV renders only the
 * voltage vectors, and DrawIV renders voltages and currents; each writes its bitmap to a PNG file.
 * The static Paints, ScreenW, setI0diagram and the transform pvd are shared state, and ScreenW and
 * setI0diagram are read during construction, so they must be set first. If the constructor returns
 * early, nu and ndi stay null and the draw methods cannot use them.
 */
package ru.k66.zrlc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import java.io.File;
import java.io.FileOutputStream;

public class VIDiagram {

	/**
	 * The paints are set in Init: p is red for voltages, pi is green for currents, g is dark gray
	 * for the grid and n is white for node names. Because they are static, every instance
	 * reconfigures and shares them.
	 */
	static public Paint p = new Paint();
	static public Paint pi = new Paint();
	static public Paint g = new Paint();
	static public Paint n = new Paint();
	
	/**
	 * ScreenW fixes the voltage-bitmap width and the pixel scale when GetMinMax runs inside the
	 * constructor.
	 */
	static public int ScreenW, ScreenH; // размеры экрана

	private int imageWv, imageHv; // общие размеры битмапов
	public double stepU, stepI; // шаги по напряжению и току
	/**
	 * Iscale is the factor that turns current values into voltage-diagram units, so currents share
	 * the voltage grid and pixel scale.
	 */
	private double Iscale; // масштаб токов


	/**
	 * Holds cx, cy and scale for the logic-to-screen mapping; GetMinMax, DrawV and DrawIV each
	 * overwrite it before drawing.
	 */
	static public PSetup pvd = new PSetup();

	/**
	 * Draws a segment from (x0,y0) to (x1,y1). A filled arrowhead and a start dot are added only
	 * when the segment is long enough, and the text is placed along the line only when it fits.
	 */
	static void DrawVector(Canvas locCanvas, float x0, float y0, float x1,
			float y1, Paint drawpaint, String text) {
		final int VLEN = 10; // длина стрелки
		double ux, uy;
		double lcos, usin;
		double lenSq;
		Path pArrow = null;

		lenSq = (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1);
		ux = (x1 - x0) / Math.sqrt(lenSq);
		uy = (y1 - y0) / Math.sqrt(lenSq);

		// Adds the head only if the length exceeds VLEN+2 = 12 px (lenSq > 144).
		if (lenSq > (VLEN + 2) * (VLEN + 2)) {

			// крылья стрелки под углом 195 градусов к направлению вектора
			lcos = Math.cos(3.4033920413889427);
			usin = Math.sin(3.4033920413889427);

			pArrow = new Path();
			pArrow.moveTo(x1, y1);
			// The two wing points rotate the unit direction by +195° and −195°. Each lands 10 px
			// from the tip, 15° either side of the reversed direction, so the closed path is a
			// triangle.
			pArrow.lineTo((float) (x1 + VLEN * (ux * lcos + uy * usin)),
					(float) (y1 + VLEN * (-ux * usin + uy * lcos)));
			pArrow.lineTo((float) (x1 + VLEN * (ux * lcos - uy * usin)),
					(float) (y1 + VLEN * (ux * usin + uy * lcos)));
			pArrow.close();

			locCanvas.drawPath(pArrow, drawpaint);
			locCanvas.drawCircle(x0, y0, 1.5f, drawpaint);
		}

		locCanvas.drawLine(x0, y0, x1, y1, drawpaint);
		// Draws the label only if it fits in the length left after 22 px are reserved. For
		// example, a 100 px vector with a 60 px label gives 78 > 60, so the label is drawn.
		if ((Math.sqrt(lenSq) - 2 * VLEN - 2) > drawpaint.measureText(text)) {
			locCanvas.save();
			// Rotates about the midpoint by the vector's angle in degrees, so the text runs along
			// the vector. The y term works out to the midpoint minus 2 px, which lifts the text
			// just above the line. restore undoes the rotation.
			locCanvas.rotate(
					(float) (180 * Math.atan2(uy, ux) / Math.PI),
					(x0 + x1) * 0.5f,
					(y0 + y1) * 0.5f);

			locCanvas.drawText(text, (x0 + x1) * 0.5f,
					(y0 + y1 - 4) * 0.5f, drawpaint);

			locCanvas.restore();
		}
	}

	private Branch[] bm; // указатель на массив ветвей
	private Netlist nlm; // указатель на нетлист
	private Complex nu[]; // указатель на напряжения узлов
	private NodeI ndi[]; // массив токов узлов
	private int NodeMax; // максимальный номер узла

	static public int bg;

	private void Init() {

		// The background has zero alpha, so the saved PNG is transparent.
		bg = Color.argb(0x00, 00, 00, 00);

		p.setStrokeWidth(1);
		p.setColor(Color.RED);
		p.setStyle(Style.FILL_AND_STROKE);
		p.setTextAlign(Paint.Align.CENTER);
		p.setAntiAlias(true);

		pi.setStrokeWidth(1);
		pi.setColor(Color.GREEN);
		pi.setStyle(Style.FILL_AND_STROKE);
		pi.setTextAlign(Paint.Align.CENTER);
		pi.setAntiAlias(true);

		g.setColor(Color.DKGRAY);
		g.setAntiAlias(true);

		n.setColor(Color.WHITE);
		n.setAntiAlias(true);
		n.setStyle(Style.FILL_AND_STROKE);
	}

	/**
	 * Returns 1, 0.5 or 0.2 times a power of ten. For 37: pow=10 and 7.4>5, so it returns 10. For
	 * 11: 2.2 fails and 5.5 passes, so it returns 5. For 0.3: the cast truncates −0.52 to 0,
	 * pow=1, and both tests fail, so it returns 0.2. For 0: log10 is −Infinity, pow becomes 0 and
	 * it returns 0.
	 */
	static double getstep(double val) {
		double pow = Math.pow(10, (int) Math.log10(Math.abs(val)));
		if (Math.abs(val) * 2 / pow > 5)
			return pow;
		if (Math.abs(val) * 5 / pow > 5)
			return pow / 2;
		return pow / 5;
	}

	/**
	 * When true, the current chains start at zero at the reference node and spread through the
	 * branches, and Iscale is multiplied by 5. When false, each node's chain starts at its own
	 * potential.
	 */
	static public boolean setI0diagram;

	/**
	 * Returns false at the first connected branch whose current magnitude times scale exceeds the
	 * given width.
	 */
	static boolean TestMaxScaleI(Branch bm[], double scale, int ScreenW) {
		for (int i = 0; i < bm.length; i++)
			if (bm[i] != null && (bm[i]).start != -1 && (bm[i]).end != -1)
				if ((bm[i]).I.getModule() * scale > ScreenW)
					return false;
		return true;
	}

	VIDiagram(Branch[] _bm, Netlist _nlm) {

		Init();

		int i, j, z;
		bm = _bm;
		nlm = _nlm;

		if (bm == null) // нет массива ветвей
			return;
		// The default reference node z0 is the start of the first connected branch. Without one,
		// the constructor stops here.
		int z0 = -1;
		for (i = 0; i < bm.length; i++)
			if (bm[i].start >= 0 && bm[i].end >= 0) {
				z0 = bm[i].start;
				break;
			}
		if (z0 == -1) // нет ни одной подключенной ветви
			return;

		NodeMax = 0;
		// NodeMax covers every branch end. Any E or J source moves z0 to its start, so the last
		// source in the array wins.
		for (i = 0; i < bm.length; i++) {
			// стартовым узлом берем начало источника
			if (bm[i].isJ() || bm[i].isE())
				z0 = bm[i].start;

			if (bm[i].start > NodeMax)
				NodeMax = bm[i].start;
			if (bm[i].end > NodeMax)
				NodeMax = bm[i].end;
		}

		// If node 0 has a name and numE[0] > 0, node 0 becomes the reference instead.
		if (nlm != null && nlm.names != null && nlm.names[0] != null)
			if (nlm.numE[0] > 0)
				z0 = 0;

		// Indexed by node number. Nodes never reached from z0 stay null.
		nu = new Complex[NodeMax + 1];
		nu[z0] = new Complex(); // нулевое напряжение на узле, с номером z0

		Complex zeroU = null; // для нормировки напряжений на 0

		// Fixed-point propagation. Each pass fills an unknown end of any branch whose other end is
		// known, and passes repeat until one adds nothing, so at most NodeMax+1 passes run.
		for (z = 1; z != 0;) { // пока вычислил на предыдущем цикле
			z = 0;
			for (i = 0; i < bm.length; i++)
				if (bm[i].start != -1 && bm[i].end != -1) {
					if (nu[bm[i].start] == null) // если не вычислено
					{
						if (nu[bm[i].end] != null) {
							// The start potential is the end potential plus the signed element
							// voltages, with the sign flipped for E and J elements. zeroU keeps
							// the running sum just before a source element on a branch that
							// touches z0.
							nu[bm[i].start] = (nu[bm[i].end]).getclone(); // вычислим
							for (j = 0; j < bm[i].e.length; j++) {
								int sign = bm[i].sign[j];
								if (bm[i].end == z0
										&& bm[i].e[j].Type == Elem.Type_E)
									zeroU = nu[bm[i].start].getclone();
								if (bm[i].e[j].Type == Elem.Type_E
										|| bm[i].e[j].Type == Elem.Type_J)
									sign = -sign;
								if (sign > 0)
									nu[bm[i].start].add(bm[i].e[j].U);
								else
									nu[bm[i].start].sub(bm[i].e[j].U);
							}
							z = 1; // вычислил на этом цикле
						}
					}
					if (nu[bm[i].end] == null) // если не вычислено
					{
						if (nu[bm[i].start] != null) {
							// Mirrors the case above in the other direction: each signed term is
							// subtracted instead of added.
							nu[bm[i].end] = (nu[bm[i].start]).getclone(); // вычислим
							for (j = 0; j < bm[i].e.length; j++) {
								int sign = bm[i].sign[j];
								if (bm[i].start == z0
										&& bm[i].e[j].Type == Elem.Type_E)
									zeroU = nu[bm[i].end].getclone();
								if (bm[i].e[j].Type == Elem.Type_E
										|| bm[i].e[j].Type == Elem.Type_J)
									sign = -sign;
								if (sign > 0)
									nu[bm[i].end].sub(bm[i].e[j].U);
								else
									nu[bm[i].end].add(bm[i].e[j].U);
							}
							z = 1; // вычислил на этом цикле
						}
					}

				}
		}

		if (nlm.names != null && nlm.names[0] != null)
			if (nlm.numE[0] > 0)
				zeroU = nu[0].getclone();

		// перенормируем на 0
		if (zeroU != null)
			for (i = 0; i <= NodeMax; i++)
				if (nu[i] != null)
					nu[i].sub(zeroU);

		// Ищем токи во всех узлах, начиная со стартового
		ndi = new NodeI[NodeMax + 1];

		for (i = 0; i <= NodeMax; i++)
			ndi[i] = new NodeI(bm, i);

		// стартовый узел z0, токи в нем начинаются от нуля
		ndi[z0].SetStart(null, 0.0, 0.0);
		if (setI0diagram) {
			for (j = 1; j != 0;) {
				j = 0;
				i = z0; // первым проходим стартовый узел
				boolean first = true;
				boolean more;
				do {
					if (ndi[i].isSet())
						for (int s = 0; s < bm.length; s++) {
							// For a placed node i, every unplaced node d that shares a branch with
							// it gets its start from the values ndi[i].X and ndi[i].Y return for
							// that branch.
							if (ndi[i].present(bm[s])) // нашли такую ветвь, к
														// которой подходят
														// найденные токи
														// находящиеся в узле i
								for (int d = 0; d <= NodeMax; d++)
									if (ndi[d].isSet() == false)
										if (ndi[d].present(bm[s])) {
											double cRe = ndi[i].X(bm[s]);
											double cIm = ndi[i].Y(bm[s]);
											// Because of the short-circuit, SetStart runs only
											// while j is still 0. Each outer pass therefore places
											// at most one node, and the outer loop repeats until a
											// pass places none.
											if (j != 0
													|| ndi[d].SetStart(bm[s],
															cRe, cIm)) {
												j = 1; // узел найден, нужен ещё проход
											}
										}
						}
					// The pass first handles z0. If that placed a node, the inner loop ends and a
					// fresh pass starts from z0; otherwise it scans nodes 0 to NodeMax.
					if (first) {
						// если от стартового узла что-то нашли, проход начинается заново
						more = (j == 0);
						i = 0;
						first = false;
					} else {
						i++;
						more = NodeMax >= i;
					}
				} while (more);
			}
		}

		if (setI0diagram == false) // токи узлов начинаются от потенциалов узлов
			for (i = 0; i <= NodeMax; i++)
				if (nu[i] != null)
					ndi[i].SetStart(null, nu[i].Re, nu[i].Im);

		GetMinMax();
	}

	/**
	 * Draws lines every step across the logical box. The y values are negated before mapping, and
	 * a line is 3 px wide where its coordinate is exactly 0. The "+i" label sits at the top of the
	 * imaginary axis, and "+1" sits at x = imageW − 2.
	 */
	static void DrawGrid(double _minx, double _maxx, double _miny,
			double _maxy, double step, Canvas c, int imageW) {

		double scrX, scrY;
		int i;

		scrX = _minx;
		for (i = 0; i <= (int) ((_maxx - _minx) / step); i++) {
			if (scrX == 0.0)
				g.setStrokeWidth(3);
			else
				g.setStrokeWidth(1);
			c.drawLine(pvd.dLogicXtoScreenX(scrX),
					pvd.dLogicYtoScreenY(-_miny), pvd.dLogicXtoScreenX(scrX),
					pvd.dLogicYtoScreenY(-_maxy), g);
			scrX += step;
		}
		scrY = _miny;
		for (i = 0; i <= (int) ((_maxy - _miny) / step); i++) {
			if (scrY == 0.0)
				g.setStrokeWidth(3);
			else
				g.setStrokeWidth(1);
			c.drawLine(pvd.dLogicXtoScreenX(_minx),
					pvd.dLogicYtoScreenY(-scrY), pvd.dLogicXtoScreenX(_maxx),
					pvd.dLogicYtoScreenY(-scrY), g);
			scrY += step;
		}
		// подписи осей
		g.setStrokeWidth(1);
		g.setTextAlign(Paint.Align.LEFT);
		c.drawText("+i", pvd.dLogicXtoScreenX(0.0) + 2,
				g.getTextSize() + 2, g);
		g.setTextAlign(Paint.Align.RIGHT);
		c.drawText("+1", imageW - 2,
				pvd.dLogicYtoScreenY(0.0) - 2, g);
	}

	/**
	 * The voltage box in volts and the pixels per volt.
	 */
	private double minxU, minyU, maxxU, maxyU, scaleU; // размер по напряжениям

	private double minxI, minyI, maxxI, maxyI;

	/**
	 * Widens the current box to include the point.
	 */
	private void onestepminmaxi(double currX, double currY) {
		if (minxI > currX)
			minxI = currX;
		if (maxxI < currX)
			maxxI = currX;
		if (minyI > currY)
			minyI = currY;
		if (maxyI < currY)
			maxyI = currY;
	}

	/**
	 * Runs once, from the constructor. It fills the voltage box, stepU, scaleU, the bitmap size,
	 * Iscale, stepI and the current box.
	 */
	private void GetMinMax() {
		maxyU = 0.0;
		minyU = 0.0;
		maxxU = 0.0;
		minxU = 0.0;
		int i, j;

		// Walks each branch from its start potential through the element voltages, so the points
		// between elements also fall inside the box. The box always contains the origin because
		// the bounds start at 0.
		for (i = 0; i < bm.length; i++)
			if ((bm[i]).start != -1 && (bm[i]).end != -1 && nu[bm[i].start] != null) {
				// обход узлов
				double currX = nu[bm[i].start].Re;
				double currY = nu[bm[i].start].Im;
				if (minxU > currX)
					minxU = currX;
				if (maxxU < currX)
					maxxU = currX;
				if (minyU > currY)
					minyU = currY;
				if (maxyU < currY)
					maxyU = currY;
				for (j = 0; j < bm[i].e.length; j++) {

					if (bm[i].e[j].Type == Elem.Type_E
							|| bm[i].e[j].Type == Elem.Type_J) {
						currX += bm[i].e[j].U.Re * bm[i].sign[j];
						currY += bm[i].e[j].U.Im * bm[i].sign[j];

					} else {
						currX -= bm[i].e[j].U.Re * bm[i].sign[j];
						currY -= bm[i].e[j].U.Im * bm[i].sign[j];
					}
					if (minxU > currX)
						minxU = currX;
					if (maxxU < currX)
						maxxU = currX;
					if (minyU > currY)
						minyU = currY;
					if (maxyU < currY)
						maxyU = currY;
				}
			}
		// The step is the largest getstep of the four extents. If all extents are zero, every
		// getstep is 0, hence the fallback to 1.0.
		stepU = getstep(maxxU);
		if (getstep(minxU) > stepU)
			stepU = getstep(minxU);
		if (getstep(minyU) > stepU)
			stepU = getstep(minyU);
		if (getstep(maxyU) > stepU)
			stepU = getstep(maxyU);
		if (stepU == 0.0)
			stepU = 1.0;

		// Rounds each bound to whole steps with a margin. For stepU=10: −37 → −4.7 → −4 → −40, and
		// 0 → 1 → 10.
		minxU = (int) (minxU / stepU - 1);
		minyU = (int) (minyU / stepU - 1);
		maxxU = (int) (maxxU / stepU + 1);
		maxyU = (int) (maxyU / stepU + 1);
		minxU *= stepU;
		minyU *= stepU;
		maxxU *= stepU;
		maxyU *= stepU;

		scaleU = 1.0;
		// Fits the span into ScreenW−2 pixels, then forces a whole number of pixels per grid step.
		// For ScreenW=700 and a span of 120: 5.817 → 58 px per step → 5.8 px per volt.
		scaleU = (ScreenW - 2)
				/ (maxxU - minxU);
		scaleU = (int) (scaleU * stepU);
		scaleU /= stepU;

		imageWv = ScreenW;
		// The +1 keeps the bottom grid line inside the bitmap.
		imageHv = (int) ((maxyU - minyU) * scaleU);
		imageHv += 1;
		// cx adds half the unused width to −minxU*scaleU, which centres the box; cy puts maxyU at
		// the top edge.
		pvd.cx = (float) (-minxU * scaleU + (ScreenW
				- (maxxU - minxU) * scaleU) / 2);
		pvd.cy = (float) (maxyU * scaleU);
		pvd.scale = (float) scaleU;

		// подбор максимального масштаба токов
		Iscale = 0.0;
		// dI would draw this branch's current 10 px plus twice its label width long. It is kept
		// only if it is the largest so far and no branch current then exceeds half the screen
		// width.
		for (i = 0; i < bm.length; i++)
			if (bm[i] != null && (bm[i]).start != -1 && (bm[i]).end != -1) {
				double dI = (10.0 + 2.0 *
				(pi.measureText(bm[i].Iname))) / (bm[i].I.getModule() * scaleU);
				if (dI > Iscale && TestMaxScaleI(bm, dI * scaleU, ScreenW >> 1))
					Iscale = dI;
			}
		if (Iscale == 0.0)
			Iscale = 1.0;
		
		// Rounds up to 5, 10 or 20 times a step. For 37: step 10, 3.7 → 4, which is ≤ 5, so the
		// result is 50.
		double step = getstep(Iscale);
		Iscale = (int) (Iscale / step) + 1;
		if (Iscale <= 5.0)
			Iscale = 5.0 * step;
		else if (Iscale > 5.0 && Iscale <= 10.0)
			Iscale = 10.0 * step;
		else
			Iscale = 20.0 * step;

		if (setI0diagram)
			Iscale *= 5.0;

		maxyI = 0.0;
		minyI = 0.0;
		maxxI = 0.0;
		minxI = 0.0;
		// In non-I0 mode, Start is divided by Iscale here, so DrawI's multiplication by Iscale
		// returns it to the node potential.
		for (i = 0; i <= NodeMax; i++)
			if (ndi[i].Start != null) {
				// обход узлов
				double currX = ndi[i].Start.Re;
				double currY = ndi[i].Start.Im;
				if (setI0diagram == false) {
					ndi[i].Start.Re /= Iscale;
					ndi[i].Start.Im /= Iscale;
					currX = ndi[i].Start.Re;
					currY = ndi[i].Start.Im;
				}
				double deltaX, deltaY;
				for (j = 0; j < ndi[i].Left.size(); j++) {
					deltaX = ndi[i].Left.get(j).I.Re;
					deltaY = ndi[i].Left.get(j).I.Im;

					onestepminmaxi(currX, currY);

					currX += deltaX;
					currY += deltaY;
					onestepminmaxi(currX, currY);
				}
				currX = ndi[i].Start.Re;
				currY = ndi[i].Start.Im;

				for (j = 0; j < ndi[i].Right.size(); j++) {
					deltaX = ndi[i].Right.get(j).I.Re;
					deltaY = ndi[i].Right.get(j).I.Im;

					onestepminmaxi(currX, currY);

					currX += deltaX;
					currY += deltaY;
					onestepminmaxi(currX, currY);
				}
			}
		// One grid step expressed in current units.
		stepI = stepU / Iscale;

		// Converts the current bounds to voltage units and rounds them outward like the voltage
		// box.
		minxI = (int) (minxI * Iscale / stepU - 1);
		minyI = (int) (minyI * Iscale / stepU - 1);
		maxxI = (int) (maxxI * Iscale / stepU + 1);
		maxyI = (int) (maxyI * Iscale / stepU + 1);
		minxI *= stepU;
		minyI *= stepU;
		maxxI *= stepU;
		maxyI *= stepU;
	}

	/**
	 * Writes each node name at its potential, then draws every element voltage of each branch.
	 * Whatever the sign, each arrow points along that element's U. The walk position moves by
	 * +U·sign for sources and −U·sign for other elements, the same as in GetMinMax.
	 */
	private void DrawU(Canvas canv) {

		int i, j;
		double currX = 0.0, currY = 0.0;
		for (i = 0; i < nu.length; i++) // подписи всех узлов
			if (nu[i] != null && nlm.names[i] != null) {
				currX = nu[i].Re;
				currY = nu[i].Im;
				canv.drawText(nlm.names[i],
						pvd.dLogicXtoScreenX(currX),
						pvd.dLogicYtoScreenY(-currY), n);
			}

		double deltaX = 0.0, deltaY = 0.0;
		for (i = 0; i < bm.length; i++)
			if ((bm[i]) != null && (bm[i]).start != -1 && (bm[i]).end != -1) {
				// обход узлов
				if (nu[bm[i].start] != null) {
					currX = nu[bm[i].start].Re;
					currY = nu[bm[i].start].Im;
					for (j = 0; j < bm[i].e.length; j++) {
						deltaX = -(bm[i].e[j].U).Re * bm[i].sign[j];
						deltaY = -(bm[i].e[j].U).Im * bm[i].sign[j];

						if (bm[i].e[j].Type == Elem.Type_E
								|| bm[i].e[j].Type == Elem.Type_J) {
							if (bm[i].sign[j] > 0)
								DrawVector(canv, pvd.dLogicXtoScreenX(currX),
										pvd.dLogicYtoScreenY(-currY),
										pvd.dLogicXtoScreenX(currX - deltaX),
										pvd.dLogicYtoScreenY(-currY + deltaY),
										p, bm[i].e[j].getUName());
							else
								DrawVector(
										canv,
										pvd.dLogicXtoScreenX(currX - deltaX),
										pvd.dLogicYtoScreenY(-currY + deltaY),
										pvd.dLogicXtoScreenX(currX),
										pvd.dLogicYtoScreenY(-currY), p,
										bm[i].e[j].getUName());
							currX -= deltaX;
							currY -= deltaY;
						} else {
							if (bm[i].sign[j] < 0)
								DrawVector(canv, pvd.dLogicXtoScreenX(currX),
										pvd.dLogicYtoScreenY(-currY),
										pvd.dLogicXtoScreenX(currX + deltaX),
										pvd.dLogicYtoScreenY(-currY - deltaY),
										p, bm[i].e[j].getUName());
							else
								DrawVector(
										canv,
										pvd.dLogicXtoScreenX(currX + deltaX),
										pvd.dLogicYtoScreenY(-currY - deltaY),
										pvd.dLogicXtoScreenX(currX),
										pvd.dLogicYtoScreenY(-currY), p,
										bm[i].e[j].getUName());

							currX += deltaX;
							currY += deltaY;
						}
					}
				}
			}
	}

	/**
	 * Draws each node's Left and Right lists as chained current vectors. Both chains start at
	 * Start, and each is scaled by Iscale into voltage units.
	 */
	private void DrawI(Canvas canv) {
		int i, j;
		double currX = 0.0, currY = 0.0;
		for (i = 0; i <= NodeMax; i++) // обход всех узлов
		{
			if (ndi[i].Start != null) {

				double deltaX = 0.0, deltaY = 0.0;
				currX = ndi[i].Start.Re;
				currY = ndi[i].Start.Im;
				for (j = 0; j < ndi[i].Left.size(); j++) {
					deltaX = (ndi[i].Left.get(j).I.Re );
					deltaY = (ndi[i].Left.get(j).I.Im );

					DrawVector(canv,
							pvd.dLogicXtoScreenX(currX * Iscale),
							pvd.dLogicYtoScreenY(-currY * Iscale),
							pvd.dLogicXtoScreenX((currX + deltaX) * Iscale),
							pvd.dLogicYtoScreenY(-(currY + deltaY) * Iscale),
							pi,
							ndi[i].Left.get(j).Iname);
					currX += deltaX;
					currY += deltaY;
				}
				currX = ndi[i].Start.Re;
				currY = ndi[i].Start.Im;

				for (j = 0; j < ndi[i].Right.size(); j++) {
					deltaX = (ndi[i].Right.get(j).I.Re );
					deltaY = (ndi[i].Right.get(j).I.Im );

					DrawVector(canv,
							pvd.dLogicXtoScreenX(currX * Iscale),
							pvd.dLogicYtoScreenY(-currY * Iscale),
							pvd.dLogicXtoScreenX((currX + deltaX) * Iscale),
							pvd.dLogicYtoScreenY(-(currY + deltaY) * Iscale),
							pi,
							ndi[i].Right.get(j).Iname);
					currX += deltaX;
					currY += deltaY;
				}
			}
		}
	}

	/**
	 * Restores the centred pvd that DrawIV may have changed, then saves a voltage-only PNG. The
	 * quality value 90 is ignored for PNG. On an exception, the bitmap is still recycled.
	 */
	public void DrawV(String fName) {

		pvd.cx = (float) (-minxU * scaleU + (ScreenW - (maxxU - minxU)
				* scaleU) / 2);
		pvd.cy = (float) (maxyU * scaleU);
		pvd.scale = (float) scaleU;
		Bitmap bmp = Bitmap.createBitmap(imageWv, imageHv,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(bg);
		// рисуем сетку

		DrawGrid(minxU, maxxU, minyU, maxyU, stepU, c,
				(int) ((maxxU - minxU) * scaleU));
		DrawU(c);
		try {
			(new File(fName)).delete();
			FileOutputStream fos = new FileOutputStream(fName);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			bmp.recycle();
		} catch (Exception e) {
			bmp.recycle();
			e.printStackTrace();
		}
	}

	public void DrawIV(String fName) {

		int iWid = 0;
		double diWminx, diWminy, diWmaxx, diWmaxy;
		diWminx = minxU;
		diWmaxx = maxxU;
		diWminy = minyU;
		diWmaxy = maxyU;
		// The union of the voltage and current boxes. This image is not centred: the left edge
		// maps to x = 0, and the size is exactly the span times scaleU.
		if (minxU > minxI)
			diWminx = minxI;
		if (maxxU < maxxI)
			diWmaxx = maxxI;
		if (minyU > minyI)
			diWminy = minyI;
		if (maxyU < maxyI)
			diWmaxy = maxyI;

		pvd.cx = (float) (-diWminx * scaleU);
		pvd.cy = (float) (diWmaxy * scaleU);

		iWid = (int) ((diWmaxx - diWminx) * scaleU);

		Bitmap bmp = Bitmap
				.createBitmap(iWid, (int) ((diWmaxy - diWminy) * scaleU),
						Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(bg);
		// рисуем сетку

		DrawGrid(diWminx, diWmaxx, diWminy, diWmaxy, stepU, c, iWid);

		DrawU(c);
		DrawI(c);
		try {
			(new File(fName)).delete();
			FileOutputStream fos = new FileOutputStream(fName);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			bmp.recycle();
		} catch (Exception e) {
			bmp.recycle();
			e.printStackTrace();
		}
	}
}
