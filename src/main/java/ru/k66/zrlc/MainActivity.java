/*
 * Hosts a schematic editor whose view and element panel share one schematic, and keeps that
 * schematic across restarts: onStop saves it to Last.zrlc in internal storage with the selected
 * element's index in preferences, and onStart loads both back. Menu items open load and save
 * dialogs that list .zrlc files in a zrlc folder on external storage, after a storage permission
 * check, and one list-click handler serves both dialogs, switched by the save flag. The solve
 * dialog collects a frequency and options, then MathKirgof checks the elements, builds a netlist
 * and graph, and writes an HTML report with one of three solvers. It can add vector diagrams and a
 * copy in a solve folder, then opens ViewSolve. Solver classes read their text from static fields,
 * which are filled from resources before use.
 */
package ru.k66.zrlc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Chooses which dialog onItemClick serves: ShowSaveDlg sets it to true and ShowLoadDlg to
	 * false, each just before its list gets this activity as click listener.
	 */
	private boolean save;
	private AlertDialog loadDialog;
	private AlertDialog saveDialog;
	private AlertDialog solveDialog;
	private myViewSch schView;
	private myViewPanel panel;
	/**
	 * Names shown in the currently open dialog; onItemClick indexes this array by row id, so it
	 * must be the same array handed to that dialog's adapter.
	 */
	private String[] listoffiles;
	/**
	 * Spinner adapters for the solve dialog, created once together with that dialog.
	 */
	private ArrayAdapter<CharSequence> adapter;
	private ArrayAdapter<CharSequence> adapter2;
	/**
	 * Last frequency typed in the solve dialog, prefilled on each show; a parsed value is stored
	 * even when not positive, but only positive values go on to MathKirgof.
	 */
	private double Frequency = 50;
	/**
	 * Set from checkBox2; when true, MathKirgof also writes the report, diagrams and schematic
	 * image into mainpath/solve.
	 */
	private boolean SaveSolve = false;
	// Copies a text file, swapping the black and white colour styles
	private void copytxtfile(String sr,String ds) {
			try {
				PrintWriter out = new PrintWriter(ds);
				BufferedReader forRead = new BufferedReader(new FileReader(sr));
				String line = forRead.readLine();
				while( line != null){
					// The replacements are RGB forms rather than colour words, so the second
					// replace cannot undo the first: ":black;" becomes ":RGB(255,255,255);", which
					// no longer matches ":white;".
					line = line.replace(":black;",":RGB(255,255,255);");
					line = line.replace(":white;",":RGB(0,0,0);");
					out.println(line);
					line = forRead.readLine();
				}
				out.flush();
				out.close();
				forRead.close();
			}catch (IOException e){
				e.printStackTrace();
			}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		schView = (myViewSch)findViewById(R.id.myViewSch1);
		panel = (myViewPanel)findViewById(R.id.myViewPanel1);
		// These links make the view and the panel work on the same schematic object, so edits from
		// either side appear in both.
		schView.main_panel = panel;
		panel.sch = schView.sch;
		panel.main_sch = schView;
		// The solve output directory is the app's internal files folder; the report, images and
		// help page are written there.
		SolveFile.SetDir(this.getFilesDir().getAbsolutePath());
		// Localized strings are copied into static fields of the solver classes, which build their
		// report text from them.
		Complex.StrDeg = getResources().getString(R.string.StrDeg);
		EqSystem.InNumberView = getResources().getString(R.string.InNumberView);
		EqSystem.SolveByGauss = getResources().getString(R.string.SolveByGauss);
		EqSystem.SwapString = getResources().getString(R.string.SwapString);
		EqSystem.MulString = getResources().getString(R.string.MulString);
		EqSystem.OnString = getResources().getString(R.string.OnString);
		EqSystem.AndAddToString = getResources().getString(R.string.AndAddToString);
		EqSystem.InCaseMathed = getResources().getString(R.string.InCaseMathed);
		EqSystem.InTriangle = getResources().getString(R.string.InTriangle);
		// Static base folder for the load and save dialogs and the solve copies; it is reset each
		// time an activity instance is created.
		mainpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"//zrlc";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public final static String PREFS_NAME = "PrefsZrlc";
	public final static String PREFS_0_SE="selected_elem";
	@Override
	protected void onStop() {
		// Saves the schematic so onStart can restore it; an element reference cannot be saved, so
		// the selected element is stored as its index in elems.
		super.onStop();
		String filename = this.getFilesDir().getAbsolutePath();
		panel.sch.Save(filename+"//Last.zrlc",schView.pos);
		// Stays -1 when there are no elements or none is the placed one; the search compares
		// references and stops at the first match.
		int selected_elem = -1;
		if(panel.sch!=null)
		if(panel.sch.elems!=null)
			for(int i=0;i<panel.sch.elems.length;i++)
				if(panel.sch.elems[i]==panel.sch.placed_el){
					selected_elem = i;
					break;
				}
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_0_SE, selected_elem);
		// commit() writes synchronously, so the index is stored before the activity is stopped.
		editor.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen size is kept in static VIDiagram fields for later diagram drawing.
		VIDiagram.ScreenH = metrics.heightPixels;
		VIDiagram.ScreenW = metrics.widthPixels;
		String filename = this.getFilesDir().getAbsolutePath();
		// Loading creates new element objects, so the selection is restored from the saved index
		// rather than from an old reference.
		panel.sch.Load(filename+"//Last.zrlc", schView.pos);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		int selected_elem = settings.getInt(PREFS_0_SE,-1);
		if(panel.sch.elems!=null)
			if(panel.sch.elems.length>selected_elem&&selected_elem>=0){
				panel.sch.placed_el = panel.sch.elems[selected_elem];
				panel.sch.PrepareRePlace();
			}
	}

	public void prevelem(View view){
		// Steps the selection one element back; nextelem passes 1 to step forward.
		schView.toNextEl(-1);
	}

	public void nextelem(View view){
		schView.toNextEl(1);
	}

	public static String mainpath ;

	/**
	 * Returns true when either storage permission is missing, after asking for both; the answer is
	 * not awaited, so callers return and the user must choose the menu item again. Returns false
	 * when both are granted, after making sure the zrlc folder exists.
	 */
	private boolean request_load_write_r(){
		boolean req_write = true;
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED||
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);
				req_write = true;
			}else{
				File filedir = new File(mainpath);
				if(filedir.exists()&&filedir.isDirectory()){
				}else{
					filedir.mkdir();
				}
				req_write = false;
			}
		return req_write;
	}

	/**
	 * The .zrlc files in the zrlc folder. list() returns null when the folder cannot be read, for
	 * example when it was not created; the list is then empty.
	 */
	private String[] listZrlcFiles(){
		String[] files = new File(mainpath).list(new OnlyExt("zrlc"));
		return files == null ? new String[0] : files;
	}

	/**
	 * Shows the save dialog, built once and reused. Its OK button appends .zrlc to the typed name
	 * and refuses a name that already exists, while tapping a listed file saves over that file.
	 */
	public void ShowSaveDlg(){
		if(request_load_write_r()) return;
		if(saveDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(schView.getContext());
			View conv = View.inflate(schView.getContext(), R.layout.savedialog, null);
			builder.setView(conv);
			builder.setTitle(R.string.SaveFile);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String str = ((EditText)saveDialog.findViewById(R.id.FileNameStringFromDialog)).getText().toString();
					// For example, typing "circuit" saves to mainpath + "//circuit.zrlc".
					str=str+".zrlc";
					String str2 = mainpath+"//"+str;
					if(new File(str2).exists()){
						Toast.makeText(getApplicationContext(), R.string.FileSavedExist, Toast.LENGTH_LONG).show();
					}else{
						if(schView.sch.Save(str2, schView.pos) == false){
							Toast.makeText(getApplicationContext(), R.string.FileNotSaved, Toast.LENGTH_LONG).show();
						}else{
							setTitle("ZRLC:"+str);
							Toast.makeText(getApplicationContext(), R.string.FileSavedOK, Toast.LENGTH_LONG).show();}}}});
			saveDialog = builder.create();}
		// Set before the list is wired so that a tap in this list takes the save branch of
		// onItemClick.
		save = true;
		saveDialog.show();
		// The file list is read again on every show, so newly saved files appear.
		listoffiles = listZrlcFiles();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(saveDialog.getContext(),
				android.R.layout.simple_list_item_1, listoffiles);
		ListView lv = (ListView)saveDialog.findViewById(R.id.listView1);
		// This local adapter shadows the field of the same name; each show gives the list a fresh
		// adapter over the current listoffiles.
		if((lv != null) && (adapter != null)){lv.setAdapter(adapter);lv.setOnItemClickListener(this);}}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int i, long l) {
		// The save branch writes to the tapped file without asking, replacing its contents.
		if(save){saveDialog.cancel();
			if(schView.sch.Save(mainpath+"//"+listoffiles[(int)l], schView.pos) == false){
				Toast.makeText(getApplicationContext(), R.string.FileNotSaved, Toast.LENGTH_LONG).show();
			}else{setTitle("ZRLC:"+listoffiles[(int)l]);Toast.makeText(getApplicationContext(), R.string.FileSavedOK, Toast.LENGTH_LONG).show();}}
		else{loadDialog.cancel();
		// The views are redrawn and the panel reset whether or not the load succeeded.
		boolean b = schView.sch.Load(mainpath+"//"+listoffiles[(int)l], schView.pos);schView.invalidate(); panel.reset(); panel.invalidate();
		if( b == false){
			Toast.makeText(getApplicationContext(), R.string.FileNotLoaded, Toast.LENGTH_LONG).show(); }
		else{
			setTitle("ZRLC:"+listoffiles[(int)l]);
			Toast.makeText(getApplicationContext(), R.string.FileLoadedOK, Toast.LENGTH_LONG).show(); }}}
	/**
	 * Reuses the save dialog layout with the text label and name field hidden; it has no buttons,
	 * so only a tap on a listed file does anything.
	 */
	public void ShowLoadDlg(){
		if(request_load_write_r()) return;
		if(loadDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(schView.getContext());
			View conv = View.inflate(schView.getContext(), R.layout.savedialog, null);
			builder.setView(conv);
			builder.setTitle(R.string.LoadFile);
			loadDialog = builder.create();
		}
		save = false;loadDialog.show();
		// The fields are hidden after show(), once the dialog's views can be found.
		loadDialog.findViewById(R.id.textView1).setVisibility(View.GONE);
		loadDialog.findViewById(R.id.FileNameStringFromDialog).setVisibility(View.GONE);
		listoffiles = listZrlcFiles();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listoffiles);
		ListView lv = (ListView)loadDialog.findViewById(R.id.listView1);
		if((lv != null) && (adapter != null)){lv.setAdapter(adapter);lv.setOnItemClickListener(this);}}
	/**
	 * Spinner positions from the last solve, restored when the solve dialog is shown again.
	 */
	private int SelectedAI = 0;
	private int SelectedM = 0;

	/**
	 * Validates the schematic, solves it with the chosen method and writes the report; any
	 * validation failure shows a toast and returns without opening ViewSolve.
	 */
	private void MathKirgof(){
		String filename = this.getFilesDir().getAbsolutePath();
		// The schematic is saved to Last.zrlc first, so the current state survives even if solving
		// fails.
		panel.sch.Save(filename+"//Last.zrlc", schView.pos);
		// Each Type_N element needs an integer Value: "3" passes, "3.5" stops with a message
		// naming the element.
		if(schView.sch.elems!=null)
			for(int i=0;i<schView.sch.elems.length;i++)
				if(schView.sch.elems[i].Type==Elem.Type_N)
					try {
						Integer.valueOf(schView.sch.elems[i].Value);
					}catch (NumberFormatException e){
						e.printStackTrace();
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.ErrorInNN)+schView.sch.elems[i].Name, Toast.LENGTH_LONG).show();
						return;
					}
		Netlist nl = new Netlist(schView.sch.wires, schView.sch.nodes, schView.sch.elems);
		Graf gr = new Graf(nl,schView.sch.elems);
		int BrCnt = 0;
		int JCnt = 0;
		// Branches with start or end at -1 are skipped; the rest are counted as J branches or
		// ordinary ones, and only the ordinary count is passed to the solvers.
		if(gr.br!=null)
			for(int i=0;i<gr.br.length;i++){
				if((gr.br[i].start==-1)||(gr.br[i].end==-1))continue;
				if(gr.br[i].isJ())
					JCnt++;
				else
					BrCnt++;
			}
		if(BrCnt==0&&JCnt==0){
			Toast.makeText(getApplicationContext(),R.string.NothingToSolve, Toast.LENGTH_LONG).show();
			return;
		}
		// gr.br cannot be null here, since a null array leaves both counts at zero and returns
		// above. Each branch may hold at most one Type_J element; two named J1 and J2 produce the
		// message listing "J1,J2".
		for(int i=0;i<gr.br.length;i++){
			int jf=0;
			String namejs="";
			if(gr.br[i]!=null)
				for(int j=0;j<gr.br[i].e.length;j++)
					if((gr.br[i].e[j].Type==Elem.Type_J)){
						if(jf>0) namejs+=",";
						jf++;
						namejs+=gr.br[i].e[j].Name;
					}
			if(jf>1){
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.ErrJserial)+namejs, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Each element other than Type_N must parse its Value into ValueC; the first failure stops
		// the solve and names the element.
		for(int i=0;i<schView.sch.elems.length;i++)
			if(schView.sch.elems[i].Type!=Elem.Type_N)
				if(!schView.sch.elems[i].ValueC.setFromString(schView.sch.elems[i].Value)){
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.ErrorIn)+schView.sch.elems[i].Name, Toast.LENGTH_LONG).show();
					return;
				}
		// A failed schematic image only warns; solving goes on.
		if(!SolveFile.CreateImage(schView.sch, SolveFile.GetMainImage())){
			Toast.makeText(getApplicationContext(), R.string.NotSavedImgSch, Toast.LENGTH_LONG).show();
		}
		// The spinner index is clamped to 0..2 and mapped to the formats i, a and ia. When
		// SolveFile.mode is false, the real format r overrides the choice.
		Complex.TypeString = Complex.TypeString_i;
		// BeginSolve runs with format i set just above, before the spinner choice is applied; a
		// null writer skips all solving and output.
		PrintWriter htm = SolveFile.BeginSolve(schView.sch,Frequency);
		SelectedAI = (int)((Spinner)solveDialog.findViewById(R.id.spinner1)).getSelectedItemId();
		if(SelectedAI>2)SelectedAI=2;
		if(SelectedAI<0)SelectedAI=0;
		switch(SelectedAI){
			case 0:
				Complex.TypeString = Complex.TypeString_i;
				break;
			case 1:
				Complex.TypeString = Complex.TypeString_a;
				break;
			case 2:
				Complex.TypeString = Complex.TypeString_ia;
				break;
		}
		if(!SolveFile.mode)Complex.TypeString = Complex.TypeString_r;
		boolean b = false;
		if(htm!=null) {
			// The second spinner chooses the solver, clamped the same way: 0 SolveKir, 1 SolveCon,
			// 2 SolveNod, each given its strings just before it is built.
			SelectedM = (int)((Spinner)solveDialog.findViewById(R.id.spinner2)).getSelectedItemId();
			if(SelectedM>2)SelectedM=2;
			if(SelectedM<0)SelectedM=0;
			switch(SelectedM){
				case 0:
					SolveKir.EqSysLaw1 = getResources().getString(R.string.EqSysLaw1);
					SolveKir.ForNodeLaw1 = getResources().getString(R.string.ForNodeLaw1);
					SolveKir.EqSysLaw2 = getResources().getString(R.string.EqSysLaw2);
					SolveKir.SolveResult = getResources().getString(R.string.SolveResult);
					SolveKir sk = new SolveKir(BrCnt,gr);
					b = sk.CreateAndSolveSystem(htm,gr);
					break;
				case 1:
					SolveCon.InputCS = getResources().getString(R.string.InputCS);
					SolveCon.CurrentOn = getResources().getString(R.string.CurrentOn);
					SolveCon.CurrentOnElem = getResources().getString(R.string.CurrentOnElem);
					SolveCon.InContView = getResources().getString(R.string.InContView);
					SolveCon.ContMath = getResources().getString(R.string.ContMath);
					SolveCon.CurrFromContMath = getResources().getString(R.string.CurrFromContMath);
					SolveCon sc = new SolveCon(BrCnt,gr);
					b = sc.CreateAndSolveSystem(htm, gr);
					break;
				case 2:
					SolveNod.MultiSchError = getResources().getString(R.string.MultiSchError);
					SolveNod.BrNulSchError = getResources().getString(R.string.BrNulSchError);
					SolveNod.NuSystemError = getResources().getString(R.string.NuSystemError);
					SolveNod.NuVvedemPotUzlov = getResources().getString(R.string.NuVvedemPotUzlov);
					SolveNod.NuCreateGmatrix = getResources().getString(R.string.NuCreateGmatrix);
					SolveNod.NuCreateJvector = getResources().getString(R.string.NuCreateJvector);
					SolveNod.NuZnayapotencialiuzlov = getResources().getString(R.string.NuZnayapotencialiuzlov);
					SolveNod.NuPotencialiuzlov = getResources().getString(R.string.NuPotencialiuzlov);
					SolveNod sn = new SolveNod(BrCnt,gr);
					b = sn.CreateAndSolveSystem(htm, gr);
					break;
			}
			// Voltages, powers and diagrams are written only after a successful solve.
			if(b) {
				SolveFile.StrMathU = getResources().getString(R.string.MathVolts);
				SolveFile.StrVolts = getResources().getString(R.string.Volts);
				SolveFile.StrMathPowerC = getResources().getString(R.string.MathPowerC);
				SolveFile.StrMathPowerS = getResources().getString(R.string.MathPowerS);
				SolveFile.StrMathPowerF = getResources().getString(R.string.MathPowerF);
				SolveFile.StrMathPowerF2 = getResources().getString(R.string.MathPowerF2);
				SolveFile.StrWatt = getResources().getString(R.string.Watt);
				SolveFile.StrVAR = getResources().getString(R.string.VAR);
				SolveFile.StrVmA = getResources().getString(R.string.VmA);
				SolveFile.StrTotal = getResources().getString(R.string.Total);
				SolveFile.MathU(schView.sch, gr, htm);
				SolveFile.MathP(schView.sch, gr, htm);
				if(SolveFile.mode){
					// With nnscount above 1 the report gets a note instead of vector diagrams.
					if(gr.nnscount>1){
						htm.println("<hr>");
						htm.println(getResources().getString(R.string.CanNotVector));
						htm.println("<br>");
					}else {
						for(int i=0;i<schView.sch.elems.length;i++){
							// A missing current or voltage is set to a zero Complex and noted in
							// the report, so VIDiagram has a value for every element.
							if(schView.sch.elems[i].I==null){
								htm.println("<hr>");
								htm.println("I"+schView.sch.elems[i].Name + "=0!//for VI Diagram<br>");
								schView.sch.elems[i].I = new Complex();
							}
							if(schView.sch.elems[i].U==null){
								htm.println("<hr>");
								htm.println("U"+schView.sch.elems[i].Name + "=0!//for VI Diagram<br>");
								schView.sch.elems[i].U = new Complex();
							}
						}


						// Diagrams are drawn into the solve directory, and their grid steps stepU
						// and stepI are printed above each image.
						VIDiagram vid = new VIDiagram(gr.br,gr.nl);
						vid.DrawV(SolveFile.Directory+"/imgvd.png");
						vid.DrawIV(SolveFile.Directory+"/imgvdi.png");
						htm.println("<hr>");
						htm.println(getResources().getString(R.string.VectorU));
						htm.println("<br>");
						String cell = getResources().getString(R.string.Cell);
						String amper = getResources().getString(R.string.Ampere);
						htm.println(cell+Double.toString(vid.stepU)+SolveFile.StrVolts);
						htm.println("<br>");
						htm.println("<img src=\"imgvd.png\" width=\"100%\" >");
						htm.println(getResources().getString(R.string.VectorI));
						htm.println("<br>");
						htm.println(cell+Double.toString(vid.stepI)+amper);
						htm.println("<br>");
						htm.println("<img src=\"imgvdi.png\" width=\"100%\" >");
						// The saved copies are redrawn with a black pen on a white background.
						if(SaveSolve){
							VIDiagram.n.setColor(Color.BLACK);
							VIDiagram.bg = Color.WHITE;
							vid.DrawV(mainpath+"/solve/imgvd.png");
							vid.DrawIV(mainpath+"/solve/imgvdi.png");
						}
					}
				}
			}
			// The report is closed whether or not the solve succeeded, so ViewSolve can show a
			// partial report.
			htm.flush();
			htm.close();
			if(SaveSolve){
				copytxtfile(SolveFile.GetMainHTML(),mainpath+"/solve/index.html");
				// Draw the saved schematic image on a light background, then restore the colours
				Schematic.pbck.setColor(Color.WHITE);
				Schematic.pbck.setAlpha(255);
				Elem.p_curr.setColor(Color.BLACK);
				SolveFile.CreateImage(schView.sch,mainpath+"/solve/img.png");
				Schematic.pbck.setColor(Color.BLACK);
				Schematic.pbck.setAlpha(255);
				Elem.p_curr.setColor(Color.WHITE);
			}
		}
		// ViewSolve opens on every path that reaches here, including a null writer or a failed
		// solve.
		startActivity(new Intent(this,ViewSolve.class));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.FitView){
			schView.fitsch();
			schView.invalidate();
		}
		if(item.getItemId()==R.id.New){
			schView.sch.New();
			panel.reset();
			schView.fitsch();
			schView.invalidate();
			panel.invalidate();
		}
		if(item.getItemId()==R.id.Load){
			ShowLoadDlg();
		}
		if(item.getItemId()==R.id.Save){
			ShowSaveDlg();
		}
		if(item.getItemId()==R.id.Help)
		{
			// Help copies the raw panel image and help page into the solve directory, overwriting
			// the main HTML file, so ViewSolve shows the help instead of the last report.
			try{
				byte[] buffer = new byte[1024];
				InputStream is = getResources().openRawResource(R.raw.panel);
				int count=0;
				FileOutputStream fo = new FileOutputStream(SolveFile.GetDir()+"/panel.png");
				// Copies in 1024-byte chunks until read returns -1 at the end of the resource.
				while ((count = is.read(buffer, 0, 1024))!=-1) {
					fo.write(buffer, 0, count);
				}
				fo.flush();
				fo.close();
				is.close();
				is = getResources().openRawResource(R.raw.help);
				fo = new FileOutputStream(SolveFile.GetMainHTML());
				while ((count = is.read(buffer, 0, 1024))!=-1) {
					fo.write(buffer, 0, count);
				}
				fo.flush();
				fo.close();
				is.close();
				startActivity(new Intent(this, ViewSolve.class));
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		if(item.getItemId()==R.id.Solve){
			// The solve dialog and its spinner adapters are built once; the OK button reads the
			// frequency and the options.
			if(solveDialog==null){
				adapter = ArrayAdapter.createFromResource(this, R.array.strListNumberType, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				adapter2 = ArrayAdapter.createFromResource(this, R.array.strListMathType, android.R.layout.simple_spinner_item);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				AlertDialog.Builder builder = new AlertDialog.Builder(schView.getContext());
				View conv = View.inflate(schView.getContext(), R.layout.mathsetup, null);
				builder.setView(conv);
				builder.setTitle(R.string.MathSetup);
				builder.setPositiveButton(R.string.StartSolve, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String freq = ((EditText)solveDialog.findViewById(R.id.FreqText)).getText().toString();
						// The I0 diagram setting is the opposite of the checkbox state.
						VIDiagram.setI0diagram = !((CheckBox)solveDialog.findViewById(R.id.checkBoxI0)).isChecked();
						EqSystem.ShowSolve = ((CheckBox)solveDialog.findViewById(R.id.checkBox1)).isChecked();
						SaveSolve =
								((CheckBox)solveDialog.findViewById(R.id.checkBox2)).isChecked();
						try{
							// Text that is not a number, such as "abc", shows the frequency
							// message and stops.
							Frequency = Double.parseDouble(freq);
						}catch (NumberFormatException e){
							Toast.makeText(getApplicationContext(), R.string.FreqMustGZ, Toast.LENGTH_LONG).show();
							return;
						}
						// Values such as "0" or "-50" are rejected here, so MathKirgof only runs
						// with a positive frequency.
						if(Frequency<=0.0){
							Toast.makeText(getApplicationContext(), R.string.FreqMustGZ, Toast.LENGTH_LONG).show();
						}else{
							if(SaveSolve){
								// The solve folder is created only when results are to be saved.
								File filedir = new File(mainpath+"//solve");
								if(filedir.exists()&&filedir.isDirectory()){

								}else{
									filedir.mkdir();
								}
							}
							MathKirgof();
						}
					}
				});
				solveDialog = builder.create();
			}
			// After show(), the frequency text, adapters and remembered spinner positions are put
			// back into the dialog each time it opens.
			solveDialog.show();
			((EditText)solveDialog.findViewById(R.id.FreqText)).setText(String.valueOf(Frequency));
			((Spinner)solveDialog.findViewById(R.id.spinner1)).setAdapter(adapter);
			((Spinner)solveDialog.findViewById(R.id.spinner2)).setAdapter(adapter2);
			((Spinner)solveDialog.findViewById(R.id.spinner1)).setSelection(SelectedAI);
			((Spinner)solveDialog.findViewById(R.id.spinner2)).setSelection(SelectedM);
		}
		return true;
	}
}
