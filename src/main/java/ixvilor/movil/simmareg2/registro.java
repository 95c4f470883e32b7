/*
 * Records weed-sampling points against live GPS readings, for a location chosen by a scanned QR
 * code or a list entry. MyLocationListener writes latitude, longitude and accuracy into the shared
 * Constants.SYS_VALUES array, and checkAccuracy enables the form only with a loaded location and
 * good accuracy. Each saved point appends to eight parallel Constants vectors, which
 * vectorsToArray folds into SYS_VALUES. The record is stored with status "3" while in progress or
 * "2" on final save, then posted to Constants.SYS_URL and set to "1" when accepted. An HTML table
 * in a WebView lists the points, and its delete buttons call back through WebAppInterface.
 */
package ixvilor.movil.simmareg2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class registro extends Activity {
	/**
	 * format shows up to four decimals and format2 up to two. setDefaults replaces both with
	 * versions that always use '.' as the decimal separator. format3 keeps the default locale
	 * symbols and groups thousands, so a distance of 12345.678 becomes "12,345.68" in a locale
	 * that groups with commas.
	 */
	DecimalFormat format = new DecimalFormat("#.####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");

	TextView lblInfoTop; 
	TextView lblInfoBottom;
	TextView txtVal1;
	TextView txtVal2;
	TextView txtVal3;
	TextView txtVal4;
	TextView txtVal5;

	EditText edit;
	Spinner cbo;
	Button btnGlobal;

	/**
	 * qrRead becomes true only after a location is loaded from a QR code or from the list and
	 * setTopInfo succeeds. validateAndSetValues refuses to store anything while it is false.
	 * onActivityResult clears it for every returning request.
	 */
	public boolean qrRead = false;
	/**
	 * hasGPS follows whether the GPS provider is enabled. hasGPSLock becomes true on the first
	 * location update and is cleared by setDefaults and onProviderDisabled, so a new update is
	 * required after either.
	 */
	public boolean hasGPS = false;
	public boolean hasGPSLock = false;
	/**
	 * Accuracy in metres of the latest location update, compared with Constants.MIN_ACCURACY in
	 * checkAccuracy. The starting value of 10000 and the reset in onProviderDisabled keep the form
	 * locked until a real update is good enough.
	 */
	float accuracy = 10000;
	boolean hasAccuracy = false;
	LocationManager mlocManager;
	/**
	 * A single listener instance lives for the whole activity. setDefaults registers it (possibly
	 * several times), and onDestroy removes it.
	 */
	LocationListener mlocListener = new MyLocationListener();

	/**
	 * These are field names looked up with indexOf in Constants.SYS_FIELDS. They must match those
	 * entries exactly, because an unmatched name gives index -1 and the array access throws inside
	 * the caller's try block.
	 */
	String nomLatitud   = "latitud";
	String nomLongitud  = "longitud";
	String nomAccuracy  = "accuracy";
	String nomDistancia = "distancia_qr";
	String nomIdentif   = "campo_id";

	FuncionesGenerales func;
	DBHelper dbH;						
	RelativeLayout RL;
	/**
	 * numMalezas holds the chosen number of weeds, 1 to 3. It decides which spinner and input rows
	 * are visible, which plant columns the table shows, and which vectors clearTextBox(int)
	 * zeroes.
	 */
	int numMalezas;

	Context cntxt;
	WebView wbv;
	String _htmlval;
	String init_method;
	/**
	 * Indexes into Constants.SYS_VALUES that cleanVector leaves untouched. It blanks every other
	 * slot.
	 */
	Integer [] noBorrar = {0,1,10,11,12,13,26,27,28,32};
	/**
	 * ID_REGISTRO holds the pending record id found by setTopInfo through func.checkIfExists. It
	 * is written only there.
	 */
	long ID_REGISTRO = -1;

	/**
	 * Extra rows added to the number of shown point rows when setHTMLVal computes the WebView
	 * height.
	 */
	int filasHeaderFooter = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			// permitAll turns off the thread-policy checks. The synchronous func.getJSONFromUrl
			// calls, made from click handlers on the main thread, can then run without the policy
			// stopping them.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			super.onCreate(savedInstanceState);
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			// The layout must be set before setDefaults, because setDefaults and the methods it
			// calls look up views with findViewById.
			setContentView(R.layout.activity_registro);

			if(Constants.isDebuggable){
				func.alert("Modo depuracion");
			}

			// finish() only schedules closing, so the rest of onCreate still runs after this.
			if (func.getIMEI() == null){
				this.finish();
			}

			// setDefaults runs before the extras are read. It clears the point vectors and sets id
			// to "-1", so running it afterwards would wipe the location and any record that
			// setDefaultsQR or setDefaultsSel restores.
			setDefaults();


			Bundle extras = getIntent().getExtras();
			if(extras !=null)
			{
				// Only "qr" and "list" load a location; any other method leaves init_method null
				// and the form waiting for a scan. A missing "method" extra makes compareTo throw,
				// and the outer catch handles that.
				String method = extras.getString("method");
				if(method.compareTo("qr") == 0){
					this.init_method = "qr";
					this.setDefaultsQR(extras.getString("qr"));
				} else if(method.compareTo("list") == 0){
					this.init_method = "list";
					this.setDefaultsSel(extras.getInt("id_ubic"));
				}
			}

			// The table is built after the location is loaded, so any points restored by
			// fillFormFromDB through setTopInfo appear immediately.
			wbv = (WebView) findViewById(R.id.wbv);
			_htmlval = getHTMLVal();
			setHTMLVal(wbv,_htmlval);
		}catch(Exception e){
			e.printStackTrace();
			if(Constants.isDebuggable){
				func.alert(e.getMessage());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops GPS updates once the screen is gone, so the listener no longer touches this
		// activity's views or the shared arrays.
		mlocManager.removeUpdates(mlocListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registro, menu);
		return true;
	}


	/**
	 * Blanks the three coordinate labels. onProviderDisabled calls it when GPS is switched off.
	 */
	public void noGPS(){
		TextView txtLat = (TextView)findViewById(R.id.txtLat);
		TextView txtLon = (TextView)findViewById(R.id.txtLon);
		TextView txtAcc = (TextView)findViewById(R.id.txtAcc);

		txtLat.setText("");
		txtLon.setText("");
		txtAcc.setText("");
	}

	/**
	 * Copies the current latitude, longitude and accuracy strings into Constants.last* after each
	 * successful store. compareLastValues then rejects an unchanged position. A value that does
	 * not parse (for example "") throws and leaves the remaining last values as they were.
	 */
	private void setLastValues(){
		try {
			Constants.lastLatitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLatitud)]);
			Constants.lastLongitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLongitud)]);
			Constants.lastAccuracy = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomAccuracy)]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when any of the three current values differs from the last stored one. The
	 * comparison is textual: the stored double is turned back into a string with String.valueOf. A
	 * reading of latitude "19.4321", identical to the last store, gives "19.4321" again, so the
	 * point counts as unchanged.
	 */
	private boolean compareLastValues(){
		String latTmp = Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLatitud)];
		String lonTmp = Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLongitud)];
		String accTmp = Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomAccuracy)];

		return (latTmp.compareTo(String.valueOf(Constants.lastLatitud)) != 0 || lonTmp.compareTo(String.valueOf(Constants.lastLongitud)) != 0 || accTmp.compareTo(String.valueOf(Constants.lastAccuracy)) != 0);
	}

	/**
	 * Each of latitude, longitude and accuracy must be neither "" nor "0". The test is on the
	 * exact text, so "0.0" counts as present. A null slot throws, and the caller's catch reports
	 * the validation error.
	 */
	private boolean hasAllGPSValues(){
		return ((Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLatitud)].compareTo("") != 0
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLatitud)].compareTo("0") != 0) 
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLongitud)].compareTo("") != 0
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLongitud)].compareTo("0") != 0
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomAccuracy)].compareTo("") != 0
				&& Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomAccuracy)].compareTo("0") != 0);
	}

	/**
	 * Works only with GPS on and a position received. Otherwise the view keeps its previous text.
	 */
	private void getDistance(View v){
		if(this.hasGPS && this.hasGPSLock){
			Location puntoQR = new Location("QR");
			puntoQR.setLongitude(Constants.QR_Lon);
			puntoQR.setLatitude(Constants.QR_Lat);

			Location puntoGPS = new Location("GPS");
			puntoGPS.setLongitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLongitud)]));
			puntoGPS.setLatitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLatitud)]));

			// The given view is stored in txtVal3; both callers pass txtVal5.
			this.txtVal3 = (TextView)v;
			// bearingTo gives degrees east of true north from the device to the stored location.
			// func.getOrien turns that into the direction text.
			float rumbo = puntoGPS.bearingTo(puntoQR);
			String orien = func.getOrien(rumbo);
			this.txtVal3.setText(this.format3.format(puntoGPS.distanceTo(puntoQR)) + " m. | Dir: "+ orien);
			// The raw metre value, unformatted, is kept in distancia_qr. insertUpdateLocal appends
			// it to vDist when the next point is saved.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomDistancia)] = String.valueOf(puntoGPS.distanceTo(puntoQR));
		}
	}

	/**
	 * Accuracy at or below Constants.MIN_ACCURACY enables the form, but disables it again while no
	 * location has been loaded. When accuracy is too poor, the precision message replaces only an
	 * empty label or the "ready" message, so other warnings such as GPS disabled stay visible.
	 */
	private void checkAccuracy(){
		if(this.accuracy <= Constants.MIN_ACCURACY){
			this.hasAccuracy = true;
			this.habilitar(true);
			if(!this.qrRead){
				func.setMsg(getString(R.string.msg_esperando_lectura_QR), this.lblInfoTop, this.lblInfoBottom);
				this.habilitar(false);
			}else{
				func.setMsg(getString(R.string.msg_listo), this.lblInfoTop, this.lblInfoBottom);
			}
		}else{
			this.hasAccuracy = false;
			this.habilitar(false);
			if(!this.lblInfoTop.getText().toString().equals("") && !this.lblInfoTop.getText().toString().equals(getString(R.string.msg_listo))){
				// No se hace nada
			} else{
				func.setMsg(getString(R.string.msg_precision), this.lblInfoTop, this.lblInfoBottom);
			}
		}
	}

	/**
	 * Click handler that asks a ZXing scanner app for a scan with request code 1. onActivityResult
	 * receives the result. If no app handles the intent, startActivityForResult throws; the error
	 * is shown and a market search intent is opened instead.
	 */
	public void fnLeerQR(View view) {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		try {
			startActivityForResult(intent, 1);
		} catch (Exception ee) {
			func.alert(getString(R.string.msg_error_no_lector));
			Uri marketUri = Uri.parse("market://search?q=barcode%20scanner%20zxing%20team");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			startActivity(marketIntent);
		}
	}

	/**
	 * Click handler for saving one point. pubVal false makes validateAndSetValues check the three
	 * plant counts, and func.puedeInsertar must also allow it. insertUpdateLocal reads the counts
	 * from the text boxes, so clearTextBox must come after it, resetting them to "0" for the next
	 * point.
	 */
	public void fnSavePoint(View view){
		if(this.validateAndSetValues(false) && func.puedeInsertar()){
			insertUpdateLocal();

			wbv = (WebView) findViewById(R.id.wbv);
			_htmlval = this.getHTMLVal();
			setHTMLVal(wbv,_htmlval);

			this.clearTextBox();
		}
	}

	/**
	 * Click handler for the final save. pubVal true skips the plant-count checks, since the points
	 * already hold their counts, and func.hasFullRecords must allow the save before
	 * guardarLocalYEnLinea stores and uploads.
	 */
	public void fnGuardar(View view){
		if(this.validateAndSetValues(true) && func.hasFullRecords()){
			guardarLocalYEnLinea();
		}
	}

	/**
	 * Opens SubirDatos with request code 2. onActivityResult handles no result for it beyond
	 * clearing qrRead.
	 */
	private void subirDatos(){
		Intent dat = new Intent(getApplicationContext(), SubirDatos.class);
		startActivityForResult(dat, 2);
	}

	/**
	 * Opens mostrar with request code 3. As with code 2, the return only clears qrRead.
	 */
	private void revision(){
		Intent rev = new Intent(getApplicationContext(), mostrar.class);
		startActivityForResult(rev, 3);
	}

	/**
	 * Final save. It builds the record from the point vectors, stores it locally with status "2",
	 * and uploads it when online. The activity finishes after any outcome of the upload attempt
	 * and after an offline save. A JSONException, or a local store that returns no positive id,
	 * leaves it open.
	 */
	public void guardarLocalYEnLinea(){
		try {
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")] = func.getStringFromVector(Constants.vInd);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")] = func.getStringFromVector(Constants.vLat);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")] = func.getStringFromVector(Constants.vLon);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")] = func.getStringFromVector(Constants.vAcc);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")] = func.getStringFromVector(Constants.vDist);

			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas1")] = func.getStringFromVector(Constants.vPlantas1);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas2")] = func.getStringFromVector(Constants.vPlantas2);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas3")] = func.getStringFromVector(Constants.vPlantas3);

			// vectorsToArray rewrites the pt_* strings and also the totals and averages. When no
			// points remain, it blanks every slot outside noBorrar instead.
			vectorsToArray();

			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
			// fecha keeps the day only, while fechaHora and updated get the full timestamp of this
			// save.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "2";

			long newID = 0;
			List<NameValuePair> parList = new ArrayList<NameValuePair>();
			// The loop starts at 1, so SYS_FIELDS[0] and its value are never sent to insertar,
			// modificar or the server.
			for (int xL = 1; xL < Constants.SYS_FIELDS.length; xL++) {
				parList.add(new BasicNameValuePair(Constants.SYS_FIELDS[xL], Constants.SYS_VALUES[xL]));
			}

			int idRegistro = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
			String msg = "";
			// An id below 0 means no local row exists yet. The new row id is written back into
			// SYS_VALUES, so any later store updates that row instead of inserting again.
			if(idRegistro < 0){
				newID = this.dbH.insertar(parList);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(newID);
				msg = getString(R.string.msg_insertado);
			} else{
				newID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				this.dbH.modificar((int) newID, parList);
				msg = getString(R.string.msg_actualizado);
			}

			if(newID > 0){
				func.alert(getString(R.string.msg_insertado_local));
				func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
				setLastValues();

				if(this.func.isOnline()){
					// The same full parameter list goes to the server, plus the local row id, so
					// the uploaded record can be matched to the phone's row.
					parList.add(new BasicNameValuePair("id_bd_cel", String.valueOf(newID)));

					boolean upSuccess = false;
					try {
						JSONObject json = null;
						// Connectivity is checked again. If it was lost in between, json stays
						// null and the error branch runs.
						if(func.isOnline()){
							json = func.getJSONFromUrl(Constants.SYS_URL, parList);
						}

						// The upload counts as accepted only when "success" is 1 and "msg" equals
						// "Insertado". Any other reply, or no reply, shows the not-online message
						// and keeps the local status "2".
						if (json != null 
								&& (json.has("success") && json.isNull("success") == false 
								&& json.getInt("success") == 1) 
								&& (json.has("msg") && json.isNull("success") == false
								&& json.getString("msg").compareTo("Insertado") == 0)) {
							this.dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

							// The update list holds only the status field, set to "1" to mark the
							// row as uploaded.
							parList = new ArrayList<NameValuePair>();
							parList.add(new BasicNameValuePair("status", "1"));
							if(this.dbH.modificar((int) newID, parList)){
								upSuccess = true;
							}
							if(upSuccess){
								func.alert(getString(R.string.msg_insertado_linea));
								func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
								setDefaults();
								this.finish();
							}else{
								func.alert(getString(R.string.msg_error_act_status));
								func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
								this.finish();
							}
						} else {
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							func.alert(getString(R.string.msg_error_no_linea));
							setDefaults();
							this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else{
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
					this.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the current position, accuracy, distance, point index and three plant counts to the
	 * parallel vectors, one entry each, so all of them grow by one. The record is then stored with
	 * status "3", inserted on the first point and updated afterwards. setTopInfo later searches
	 * for status "3" records to resume an unfinished survey.
	 */
	public void insertUpdateLocal(){
		try {
			Constants.vLat.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLatitud)]);
			Constants.vLon.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomLongitud)]);
			Constants.vAcc.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomAccuracy)]);
			Constants.vDist.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomDistancia)]);
			// The new point index comes from func.getMaxValueOfVector over the existing indexes.
			// The index is stored as text like the other vector entries.
			Constants.vInd.add(String.valueOf(this.func.getMaxValueOfVector(Constants.vInd)));

			EditText text = (EditText)findViewById(R.id.txtNumPlantas1);
			// The Integer round trip normalizes the text, for example "007" becomes "7".
			// validateAndSetValues has accepted only whole numbers, so it does not throw.
			String valor = String.valueOf(Integer.valueOf(text.getText().toString()));
			Constants.vPlantas1.add(valor);

			text = (EditText)findViewById(R.id.txtNumPlantas2);
			valor = String.valueOf(Integer.valueOf(text.getText().toString()));
			Constants.vPlantas2.add(valor);

			text = (EditText)findViewById(R.id.txtNumPlantas3);
			valor = String.valueOf(Integer.valueOf(text.getText().toString()));
			Constants.vPlantas3.add(valor);

			vectorsToArray();

			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			// Status "3" marks the record as still being captured. guardarLocalYEnLinea replaces
			// it with "2" on the final save.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "3";

			long newID = 0;
			List<NameValuePair> parList = new ArrayList<NameValuePair>();
			for (int xL = 1; xL < Constants.SYS_FIELDS.length; xL++) {
				parList.add(new BasicNameValuePair(Constants.SYS_FIELDS[xL], Constants.SYS_VALUES[xL]));
			}

			int idRegistro = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
			String msg = "";

			if(idRegistro < 0){
				newID = this.dbH.insertar(parList);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(newID);
				msg = getString(R.string.msg_insertado);
			} else{
				newID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				this.dbH.modificar((int) newID, parList);
				msg = getString(R.string.msg_actualizado);
			}

			// setLastValues runs only after a successful store. The same position is then rejected
			// for the next point until the GPS reading changes.
			if(newID > 0){
				setLastValues();
				func.alert(msg);
				func.setMsg(msg, lblInfoTop, lblInfoBottom);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the record from the current SYS_VALUES without appending a point. WebAppInterface
	 * uses it after a deletion, once vectorsToArray has refreshed the pt_* strings and totals. The
	 * parameter is not read. With id "-1" it inserts a new row and keeps its id.
	 */
	public void insertUpdateLocal(boolean forceValues){
		try {
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "3";

			long newID = 0;
			List<NameValuePair> parList = new ArrayList<NameValuePair>();
			for (int xL = 1; xL < Constants.SYS_FIELDS.length; xL++) {
				parList.add(new BasicNameValuePair(Constants.SYS_FIELDS[xL], Constants.SYS_VALUES[xL]));
			}

			int idRegistro = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
			String msg = "";

			if(idRegistro < 0){
				newID = this.dbH.insertar(parList);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(newID);
				msg = getString(R.string.msg_insertado);
			} else{
				newID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				this.dbH.modificar((int) newID, parList);
				msg = getString(R.string.msg_actualizado);
			}

			if(newID > 0){
				setLastValues();
				func.alert(msg);
				func.setMsg(msg, lblInfoTop, lblInfoBottom);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always inserts a new row with status "2" from the current SYS_VALUES, then uploads it like
	 * guardarLocalYEnLinea. Unlike that method, it resets the screen with setDefaults instead of
	 * finishing the activity. A failed insert shows the insert-error message.
	 */
	public void insertaLocal(){
		try {
			long newID = 0;
			List<NameValuePair> parList = new ArrayList<NameValuePair>();

			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "2";

			for (int xL = 1; xL < Constants.SYS_FIELDS.length; xL++) {
				parList.add(new BasicNameValuePair(Constants.SYS_FIELDS[xL], Constants.SYS_VALUES[xL]));
			}

			newID = this.dbH.insertar(parList);
			if(newID > 0){
				func.alert(getString(R.string.msg_insertado_local));
				func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
				setLastValues();
				
				if(this.func.isOnline()){
					// Asigna el ID del registro en la bd en el celular
					parList.add(new BasicNameValuePair("id_bd_cel", String.valueOf(newID)));

					boolean upSuccess = false;
					try {
						JSONObject json = null;
						if(func.isOnline()){
							json = func.getJSONFromUrl(Constants.SYS_URL, parList);
						}

						if (json != null &&
								((json.has("success") && json.isNull("success") == false 
								&& json.getInt("success") == 1) && (json.has("msg")
								&& json.isNull("success") == false && json.getString("msg").compareTo("Insertado") == 0))) {

							this.dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

							parList = new ArrayList<NameValuePair>();
							parList.add(new BasicNameValuePair("status", "1"));
							if(this.dbH.modificar((int) newID, parList)){
								upSuccess = true;
							}
							if(upSuccess){
								func.alert(getString(R.string.msg_insertado_linea));
								func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
								setDefaults();
							}else{
								func.alert(getString(R.string.msg_error_act_status));
								func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
							}
						} else {
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							setDefaults();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else{
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
				}
			} else{
				func.alert(getString(R.string.msg_error_insertar));
				func.setMsg(getString(R.string.msg_error_insertar), lblInfoTop, lblInfoBottom);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(Constants.isDebuggable){
				func.alert(e.getMessage());
			}
		}
	}

	/**
	 * Blanks every slot except the noBorrar indexes. vectorsToArray calls it when the last point
	 * is gone, so point strings, totals and form values do not outlive the points.
	 */
	private void cleanVector(){
		for(int r = 0; r < Constants.SYS_FIELDS.length; r++){
			if(Arrays.asList(noBorrar).contains(r) == false){
				Constants.SYS_VALUES[r] = "";
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent){
		lblInfoTop = (TextView)findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView)findViewById(R.id.lblInfoBottom);

		super.onActivityResult(requestCode, resultCode, intent);
		qrRead = false;
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				// setDefaults clears the previous location's points and form before the new code
				// is parsed.
				setDefaults();
				String contents = intent.getStringExtra("SCAN_RESULT");
				// Appending "" turns a null scan result into the text "null", which fails the
				// numeric check in getQRParams.
				qrRead = this.getQRParams(contents + "");
			}
		}
	}

	/**
	 * Expects "&"-separated parts: 0 numeric location id, 1 name, 3 longitude, 4 latitude, 5 area
	 * in hectares, 6 crop name; part 2 is not read. For example, "17&Lot A&x&-99.1&19.4&7.5&Maize"
	 * loads id 17 at (-99.1, 19.4) with 7.5 ha, which gives 16 records. Fewer than seven parts
	 * throw inside the try and return false.
	 */
	private boolean getQRParams(String qr){
		boolean reply = true;
		lblInfoTop = (TextView)findViewById(R.id.lblInfoTop);
		lblInfoBottom = (TextView)findViewById(R.id.lblInfoBottom);

		try {
			String [] QRInfo = qr.split("&");

			// "&&&".split("&") yields an empty array, while "" yields one empty part. The length
			// check and the empty-string check cover both cases before isNumeric sees them.
			if(!(QRInfo.length > 0) || func.isNumeric(QRInfo[0]) == false || QRInfo[0].compareTo("") == 0){
				reply = false;
				return reply;
			}

			// campo_id, fecha and id are written before the numbers are parsed. A later parse
			// failure returns false but leaves these three slots set.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomIdentif)] = QRInfo[0];
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";

			Constants.QR_Lat = Float.valueOf(QRInfo[4]);
			Constants.QR_Lon = Float.valueOf(QRInfo[3]);
			Constants.QR_Name = QRInfo[1]; 
			Constants.QR_CultivoName = QRInfo[6];
			Constants.QR_Superf = Float.valueOf(QRInfo[5]);

			setLimits(Constants.QR_Superf);

			// setTopInfo returns false only when it throws. A location with zero coordinates only
			// raises a warning.
			if(setTopInfo()){
				qrRead = true;
			} else{
				qrRead = false;
				reply = false;
			}
		} catch (Exception e) {
			reply = false;
			e.printStackTrace();
		}
		return reply;
	}

	/**
	 * Turns the parallel vectors into the record's stored form: the delimited pt_* strings, the
	 * point count, per-weed totals and averages. Each average is the total divided by the number
	 * of points. For plant counts 3, 0 and 5 over three points, tot_plantas1 becomes "8" and
	 * prom_plantas1 becomes "2.6666667". An average stays "0" when its total is 0.
	 */
	private void vectorsToArray(){
		try {
			if(Constants.vInd.size() > 0){
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")] = func.getStringFromVector(Constants.vInd);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")] = func.getStringFromVector(Constants.vLat);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")] = func.getStringFromVector(Constants.vLon);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")] = func.getStringFromVector(Constants.vAcc);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")] = func.getStringFromVector(Constants.vDist);

				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas1")] = func.getStringFromVector(Constants.vPlantas1);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas2")] = func.getStringFromVector(Constants.vPlantas2);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas3")] = func.getStringFromVector(Constants.vPlantas3);

				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_puntos")] = String.valueOf(Constants.vLat.size());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas1")] = String.valueOf(func.getSumaFromVector(Constants.vPlantas1));
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas2")] = String.valueOf(func.getSumaFromVector(Constants.vPlantas2));
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas3")] = String.valueOf(func.getSumaFromVector(Constants.vPlantas3));

				// Calculando los promedios
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("prom_plantas1")] = "0";
				if(Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas1")]) > 0){
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("prom_plantas1")] = String.valueOf(Float.valueOf(func.getSumaFromVector(Constants.vPlantas1))/Float.valueOf(Constants.vLat.size()));
				}

				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("prom_plantas2")] = "0";
				if(Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas2")]) > 0){
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("prom_plantas2")] = String.valueOf(Float.valueOf(func.getSumaFromVector(Constants.vPlantas2))/Float.valueOf(Constants.vLat.size()));
				}

				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("prom_plantas3")] = "0";
				if(Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas3")]) > 0){
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("prom_plantas3")] = String.valueOf(Float.valueOf(func.getSumaFromVector(Constants.vPlantas3))/Float.valueOf(Constants.vLat.size()));
				}
			}else{
				cleanVector();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in this order: GPS enabled, position received, all three GPS values present,
	 * location loaded, position changed since the last store, accuracy acceptable. The first
	 * failing check alerts and returns false. After that come the weed selections and percentages.
	 * The method also writes num_malezas, maleza1-3 and diseminacion1-3 into SYS_VALUES and zeroes
	 * hidden inputs, even when a later check fails.
	 */
	private boolean validateAndSetValues(boolean pubVal){
		boolean reply = true;

		try {
			String msg = "";

			if (!this.hasGPS) {
				reply = false;
				func.alert(getString(R.string.msg_habilitar_GPS));
				return reply;
			}

			if (!this.hasGPSLock) {
				reply = false;
				func.alert(getString(R.string.msg_esperando_posicion));
				return reply;
			}

			if (!this.hasAllGPSValues()) {
				reply = false;
				func.alert(getString(R.string.msg_esperando_posicion));
				return reply;
			}

			if (!this.qrRead) {
				reply = false;
				func.alert(getString(R.string.msg_error_no_QR));
				return reply;
			}

			if (!this.compareLastValues()) {
				reply = false;
				func.alert(getString(R.string.msg_esperando_cambios));
				return reply;
			}

			// Valida Registros
			if (this.hasAccuracy == false) {
				reply = false;
				msg = getString(R.string.msg_precision);
				func.alert(msg);
				return reply;
			}

			RadioButton _rb1 = (RadioButton)findViewById(R.id.rd1);
			RadioButton _rb2 = (RadioButton)findViewById(R.id.rd2);
			RadioButton _rb3 = (RadioButton)findViewById(R.id.rd3);
			msg = getString(R.string.msg_valida_4);

			// The checked radio gives the weed count. "-1" means none is checked, which the next
			// test rejects.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("num_malezas")] = 
					(_rb1.isChecked() ? "1" : 
						_rb2.isChecked() ? "2" : 
							_rb3.isChecked() ? "3" : "-1");

			if(Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("num_malezas")]) < 0){
				reply = false;
			}
			if (reply == false) {
				msg = getString(R.string.msg_valida_4);
				func.alert(msg);
				_rb1.requestFocus();
				return reply;
			}

			// With one weed, the hidden second and third counts and percentages are set to "0"
			// before they are validated below, so they always pass. maleza2 and maleza3 are stored
			// as "-1".
			if (_rb1.isChecked()) {
				EditText numP2 = (EditText) findViewById(R.id.txtNumPlantas2);
				numP2.setText("0");

				EditText numP3 = (EditText) findViewById(R.id.txtNumPlantas3);
				numP3.setText("0");

				EditText pctDisP2 = (EditText) findViewById(R.id.txtPctDisp2);
				pctDisP2.setText("0");

				EditText pctDisP3 = (EditText) findViewById(R.id.txtPctDisp3);
				pctDisP3.setText("0");

				msg = getString(R.string.msg_valida_8);
				Spinner cbo1 = (Spinner) findViewById(R.id.cboMaleza1);
				// getSelectedItem is null when the spinner has no items. The resulting exception
				// goes to the catch below, which shows the generic validation alert.
				String valor = cbo1.getSelectedItem().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					cbo1.requestFocus();
					return reply;
				}
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza1")] = dbH.getIDPorValor("catMalezas", cbo1.getSelectedItem().toString());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza2")] = "-1";
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza3")] = "-1";

				numMalezas = 1;
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("num_malezas")] = String.valueOf(numMalezas);
			}

			if (_rb2.isChecked()) {
				EditText numP3 = (EditText) findViewById(R.id.txtNumPlantas3);
				numP3.setText("0");

				EditText pctDisP3 = (EditText) findViewById(R.id.txtPctDisp3);
				pctDisP3.setText("0");

				msg = getString(R.string.msg_valida_8);
				Spinner cbo1 = (Spinner) findViewById(R.id.cboMaleza1);
				String valor = cbo1.getSelectedItem().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					cbo1.requestFocus();
					return reply;
				}

				msg = getString(R.string.msg_valida_9);
				Spinner cbo2 = (Spinner) findViewById(R.id.cboMaleza2);
				valor = cbo2.getSelectedItem().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					cbo2.requestFocus();
					return reply;
				}

				// The two weeds are compared by their displayed names, so the same weed in both
				// spinners is rejected.
				if (cbo1.getSelectedItem().toString().compareTo(cbo2.getSelectedItem().toString()) == 0) {
					reply = false;
				}

				if (reply == false) {
					msg = getString(R.string.msg_valida_9);
					func.alert(msg);
					cbo2.requestFocus();
					return reply;
				}

				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza1")] = dbH.getIDPorValor("catMalezas", cbo1.getSelectedItem().toString());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza2")] = dbH.getIDPorValor("catMalezas", cbo2.getSelectedItem().toString());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza3")] = "-1";

				numMalezas = 2;
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("num_malezas")] = String.valueOf(numMalezas);
			}
			if (_rb3.isChecked()) {
				msg = getString(R.string.msg_valida_8);
				Spinner cbo1 = (Spinner) findViewById(R.id.cboMaleza1);
				String valor = cbo1.getSelectedItem().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					cbo1.requestFocus();
					return reply;
				}

				msg = getString(R.string.msg_valida_9);
				Spinner cbo2 = (Spinner) findViewById(R.id.cboMaleza2);
				valor = cbo2.getSelectedItem().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					cbo2.requestFocus();
					return reply;
				}

				msg = getString(R.string.msg_valida_10);
				Spinner cbo3 = (Spinner) findViewById(R.id.cboMaleza3);
				valor = cbo3.getSelectedItem().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					cbo3.requestFocus();
					return reply;
				}

				// All three pairs must differ. For example, weeds A, B, A fail on the
				// first-versus-third comparison.
				if (cbo1.getSelectedItem().toString().compareTo(cbo2.getSelectedItem().toString()) == 0
						|| cbo1.getSelectedItem().toString().compareTo(cbo3.getSelectedItem().toString()) == 0
						|| cbo2.getSelectedItem().toString().compareTo(cbo3.getSelectedItem().toString()) == 0) {
					reply = false;
				}

				msg = getString(R.string.msg_valida_11);
				if (reply == false) {
					func.alert(msg);
					cbo3.requestFocus();
					return reply;
				}

				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza1")] = dbH.getIDPorValor("catMalezas", cbo1.getSelectedItem().toString());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza2")] = dbH.getIDPorValor("catMalezas", cbo2.getSelectedItem().toString());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza3")] = dbH.getIDPorValor("catMalezas", cbo3.getSelectedItem().toString());

				numMalezas = 3;
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("num_malezas")] = String.valueOf(numMalezas);
			}

			msg = getString(R.string.msg_valida_1);
			EditText txtVal = (EditText) findViewById(R.id.txtPctDisp1);
			String valor = txtVal.getText().toString();
			reply = func.isNotEmpty(valor, msg);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			reply = func.isNumeric(valor);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			// Dissemination percentages are checked against 0 to 100; plant counts below are
			// checked as whole numbers against 0 to 1000.
			reply = func.validaRango(Float.valueOf(valor), msg, 0, 100);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			// Stored through Float, so an entry of "5" becomes "5.0".
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("diseminacion1")] = String.valueOf(Float.valueOf(valor));

			msg = getString(R.string.msg_valida_2);
			txtVal = (EditText) findViewById(R.id.txtPctDisp2);
			valor = txtVal.getText().toString();
			reply = func.isNotEmpty(valor, msg);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			reply = func.isNumeric(valor);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			reply = func.validaRango(Float.valueOf(valor), msg, 0, 100);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("diseminacion2")] = String.valueOf(Float.valueOf(valor));

			msg = getString(R.string.msg_valida_3);
			txtVal = (EditText) findViewById(R.id.txtPctDisp3);
			valor = txtVal.getText().toString();
			reply = func.isNotEmpty(valor, msg);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			reply = func.isNumeric(valor);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			reply = func.validaRango(Float.valueOf(valor), msg, 0, 100);
			if (reply == false) {
				func.alert(msg);
				txtVal.requestFocus();
				return reply;
			}
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("diseminacion3")] = String.valueOf(Float.valueOf(valor));

			// Plant counts are only checked here, not written to SYS_VALUES. insertUpdateLocal
			// reads them from the text boxes afterwards.
			if (!pubVal) {
				msg = getString(R.string.msg_valida_5);
				txtVal = (EditText) findViewById(R.id.txtNumPlantas1);
				valor = txtVal.getText().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}
				// The pattern admits digits only, so "2.5", "-1" and "+3" are refused even if
				// isNumeric accepts them.
				reply = func.isNumeric(valor) && valor.matches("[0-9]+");
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}
				reply = func.validaRango(Float.valueOf(valor), msg, 0, 1000);
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}

				msg = getString(R.string.msg_valida_6);
				txtVal = (EditText) findViewById(R.id.txtNumPlantas2);
				valor = txtVal.getText().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}
				reply = func.isNumeric(valor) && valor.matches("[0-9]+");
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}
				reply = func.validaRango(Float.valueOf(valor), msg, 0, 1000);
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}

				msg = getString(R.string.msg_valida_7);
				txtVal = (EditText) findViewById(R.id.txtNumPlantas3);
				valor = txtVal.getText().toString();
				reply = func.isNotEmpty(valor, msg);
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}
				reply = func.isNumeric(valor) && valor.matches("[0-9]+");
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}
				reply = func.validaRango(Float.valueOf(valor), msg, 0, 1000);
				if (reply == false) {
					func.alert(msg);
					txtVal.requestFocus();
					return reply;
				}
			}
		} catch (Exception e) {
			reply = false;
			func.alert("Hay un error en las validaciones");
			e.printStackTrace();
		}
		return reply;
	}

	/**
	 * Loads one stored record by id, copies every SYS_FIELDS column into SYS_VALUES, and rebuilds
	 * the eight vectors from their delimited pt_* strings. It then restores the weed spinners,
	 * layout and percentages. A field with no matching column makes getColumnIndex return -1; the
	 * read throws, and the catch leaves the copy partly done.
	 */
	public void fillFormFromDB(int idReg){
		Cursor c = this.dbH.selectRecordFromID(String.valueOf(idReg));
		try {
			if(c.moveToFirst()){
				for(int i = 0; i < Constants.SYS_FIELDS.length; i++){ 
					Constants.SYS_VALUES[i] = "";
					Constants.SYS_VALUES[i] = c.getString(c.getColumnIndex(Constants.SYS_FIELDS[i])); 
				}

				this.func.getVectorFromString(Constants.vLat, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")]);
				this.func.getVectorFromString(Constants.vLon, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")]);
				this.func.getVectorFromString(Constants.vAcc, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")]);
				this.func.getVectorFromString(Constants.vInd, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")]);
				this.func.getVectorFromString(Constants.vDist, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")]);

				this.func.getVectorFromString(Constants.vPlantas1, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas1")]);
				this.func.getVectorFromString(Constants.vPlantas2, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas2")]);
				this.func.getVectorFromString(Constants.vPlantas3, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas3")]);

				Spinner cboTmp = (Spinner) findViewById(R.id.cboMaleza1);
				ArrayAdapter<String> adaptador = (ArrayAdapter<String>) cboTmp.getAdapter(); //cast to an ArrayAdapter
				// The stored weed id is turned back into its name with dbH.getValorPorID and
				// located in the spinner's adapter. When the name is not in the list, getPosition
				// returns -1 and the current selection is kept.
				int spinnerSelectedPosition = adaptador.getPosition(dbH.getValorPorID("catMalezas", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza1")]));
				if(spinnerSelectedPosition >= 0){
					cboTmp.setSelection(spinnerSelectedPosition);
				}

				cboTmp = (Spinner) findViewById(R.id.cboMaleza2);
				adaptador = (ArrayAdapter<String>) cboTmp.getAdapter(); //cast to an ArrayAdapter
				spinnerSelectedPosition = adaptador.getPosition(dbH.getValorPorID("catMalezas", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza2")]));
				if(spinnerSelectedPosition >= 0){
					cboTmp.setSelection(spinnerSelectedPosition);
				}

				cboTmp = (Spinner) findViewById(R.id.cboMaleza3);
				adaptador = (ArrayAdapter<String>) cboTmp.getAdapter(); //cast to an ArrayAdapter
				spinnerSelectedPosition = adaptador.getPosition(dbH.getValorPorID("catMalezas", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("maleza3")]));
				if(spinnerSelectedPosition >= 0){
					cboTmp.setSelection(spinnerSelectedPosition);
				}

				// setDefaults(int) zeroes the percentage boxes of unused weeds and rebuilds the
				// table from the restored vectors. The stored percentages are therefore written
				// after it; in the other order they would be overwritten.
				this.setDefaults(Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("num_malezas")]));

				EditText txtVal = (EditText)findViewById(R.id.txtPctDisp1);
				txtVal.setText(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("diseminacion1")]);

				txtVal = (EditText)findViewById(R.id.txtPctDisp2);
				txtVal.setText(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("diseminacion2")]);

				txtVal = (EditText)findViewById(R.id.txtPctDisp3);
				txtVal.setText(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("diseminacion3")]);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets only the three plant-count boxes to "0", ready for the next point. Percentages are
	 * kept.
	 */
	private void clearTextBox(){
		EditText txtVal = (EditText)findViewById(R.id.txtNumPlantas1);
		txtVal.setText("0");

		txtVal = (EditText)findViewById(R.id.txtNumPlantas2);
		txtVal.setText("0");

		txtVal = (EditText)findViewById(R.id.txtNumPlantas3);
		txtVal.setText("0");
	}

	/**
	 * Zeroes the inputs and plant-count vector entries of weeds beyond the chosen count. With 1,
	 * the second and third are cleared; with 2, only the third. With 3, only the plant-count boxes
	 * are reset.
	 */
	private void clearTextBox(int numMalezas){
		try {
			clearTextBox();
			switch(numMalezas){
			case 1:
				EditText txtVal = (EditText)findViewById(R.id.txtPctDisp2);
				txtVal.setText("0");

				txtVal = (EditText)findViewById(R.id.txtPctDisp3);
				txtVal.setText("0");

				// clearVector sets entries to "0" instead of removing them, so vPlantas2 keeps the
				// same length as vLat and the indexes stay aligned.
				clearVector(Constants.vPlantas2);
				clearVector(Constants.vPlantas3);
				break;
			case 2:
				txtVal = (EditText)findViewById(R.id.txtPctDisp3);
				txtVal.setText("0");

				clearVector(Constants.vPlantas3);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the WebView to the shown rows and loads the table HTML. The row height is
	 * valorReferencia converted from dp to pixels. With 20 dp at density 2.0, a row is 40 px, so 5
	 * points plus 4 extra rows give a height of 360 px.
	 */
	public void setHTMLVal(WebView wvTemp, String html){
		try {
			float pixPorLinea = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.valorReferencia, getResources().getDisplayMetrics());
			int lineasMostradas = Constants.vLat.size() > Constants.numeroDeLineas ? Constants.numeroDeLineas : Constants.vLat.size();

			wvTemp.setWebViewClient(new WebViewClient());
			wvTemp.setWebChromeClient(new WebChromeClient());
			// The page's jsDelete calls Android.andrDelete. Only methods marked
			// @JavascriptInterface are reachable from the page.
			wvTemp.addJavascriptInterface(new WebAppInterface(), "Android");

			wvTemp.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			wvTemp.getSettings().setJavaScriptEnabled(true);
			wvTemp.getSettings().setLoadWithOverviewMode(true);
			wvTemp.getSettings().setUseWideViewPort(true);
			wvTemp.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			wvTemp.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			wvTemp.setVerticalScrollBarEnabled(true);
			wvTemp.getSettings().setSupportZoom(true);
			wvTemp.getSettings().setBuiltInZoomControls(true);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (wvTemp.getLayoutParams());
			lp.height = (lineasMostradas + this.filasHeaderFooter) * (int)pixPorLinea;
			// Reduce the number of shown lines until the table fits on screen
			while(lp.height > func.getHeight()){
				// The reduced count stays in Constants.numeroDeLineas. getHTMLVal then renders
				// fewer rows, and later calls start from the smaller value until
				// func.setNumeroDeLineas runs again in setDefaults.
				Constants.numeroDeLineas--;
				pixPorLinea = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.valorReferencia, getResources().getDisplayMetrics());
				lp.height = ((Constants.vLat.size() > Constants.numeroDeLineas ? Constants.numeroDeLineas : Constants.vLat.size()) + this.filasHeaderFooter) * (int)pixPorLinea;
			}

			wvTemp.setLayoutParams(lp);

			wvTemp.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>", "text/html", "utf-8", null); 
			// The second load replaces the placeholder page. With a null base URL, the page has no
			// origin for relative links.
			wvTemp.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			wvTemp.refreshDrawableState();
		} catch (Exception e) {
			e.printStackTrace();
			func.alert("Hubo un error al mostrar los datos");
		}
	}

	/**
	 * Builds the whole table page as one string from the eight vectors and the current weed
	 * selection. The header spans one plant column per chosen weed. Rows run from the newest point
	 * backwards, at most Constants.numeroDeLineas of them. The footer shows the point count and
	 * the plant totals. Any exception returns a short error page instead.
	 */
	public String getHTMLVal(){
		try {
			RadioButton _rb1 = (RadioButton)findViewById(R.id.rd1);
			RadioButton _rb2 = (RadioButton)findViewById(R.id.rd2);
			RadioButton _rb3 = (RadioButton)findViewById(R.id.rd3);

			Object [] lats = Constants.vLat.toArray();
			Object [] lons = Constants.vLon.toArray();
			Object [] accuracy = Constants.vAcc.toArray();
			Object [] inds = Constants.vInd.toArray();
			Object [] distancia = Constants.vDist.toArray();
			Object [] plantas1 = Constants.vPlantas1.toArray();
			Object [] plantas2 = Constants.vPlantas2.toArray();
			Object [] plantas3 = Constants.vPlantas3.toArray();

			String html = "";
			//DOCTYPE
			html += "<!DOCTYPE HTML>";

			//HTML
			html += "<html>";
			//START: HTML->HEAD
			html += "<head>";

			html += "<meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width, user-scalable=no\" />";
			html += "<style type='text/css'>";
					html += "*{font-size:" + String.valueOf(Constants.wbFontSize) + "px" +
								";color:white;" +
								"overflow:auto;" +
								"text-align:center;" +
							"}" +
							"table{" +
								"overflow: auto; " +
								"border-spacing:0; " +
								"border-collapse:collapse;" +
							"}" +
							"th{" +
								"background-color:#eaeaea;" +
								"color:#333333;" +
								"border:1px solid gray;" +
							"}" +
							"td{" +
								"border:1px solid gray;" +
							"}" +
							"tr:nth-child(even){" +
								"background-color: #555555;" +
							"}" + 
							"td.pos{" +
								"background-color:red;" +
								"color:red;" +
							"}" +
							"td.enf{" +
								"background-color:yellow;" +
								"color:yellow;" +
							"}" +
							"td.neg{" +
								"background-color:green;" +
								"color:green;" +
							"}";
			html += "</style>";

			html+= "<script type='text/javascript'>";
			html+= "function jsDelete(id){";
			html+= "Android.andrDelete(id);";
			html+= "}";
			html+= "</script>";

			//END: HTML->HEAD
			html += "</head>";

			//START: HTML->BODY
			html += "<body>";

			html += "<div style=\"overflow: -moz-scrollbars-vertical;\">";
			 //START: HTML->BODY->CONTENT

			//START: HTML->BODY->CONTENT->INFORMATION
			html += "<table width='100%'>";

			html += "<thead>";
			html += "<tr>";
			html += 	"<th rowspan='2'>" + "#" + "</th>";
			html += 	"<th rowspan='2'>" + "Lon." + "</th>";
			html += 	"<th rowspan='2'>" + "Lat." + "</th>";

			String mal;
			// The colspan is empty when no weed-count radio is checked.
			mal = _rb1.isChecked() ? "1" : _rb2.isChecked() ? "2" : _rb3.isChecked() ? "3" : "";
			html += 	"<th colspan = '" + mal + "'>" + "# Plantas" + "</th>";

			html += 	"<th rowspan='2'>" + "" + "</th>";
			html += "</tr>";

			html += "<tr>";
			Spinner cbo1 = (Spinner) findViewById(R.id.cboMaleza1);
			Spinner cbo2 = (Spinner) findViewById(R.id.cboMaleza2);
			Spinner cbo3 = (Spinner) findViewById(R.id.cboMaleza3);
			
			if(_rb1.isChecked()){
				// Weed names come from the spinner text, so they are HTML-encoded before going
				// into the header.
				html += 	"<th>" + TextUtils.htmlEncode(cbo1.getSelectedItem().toString()) + "</th>";
			}
			if(_rb2.isChecked()){
				html += 	"<th>" + TextUtils.htmlEncode(cbo1.getSelectedItem().toString()) + "</th>";
				html += 	"<th>" + TextUtils.htmlEncode(cbo2.getSelectedItem().toString()) + "</th>";
			}
			if(_rb3.isChecked()){
				html += 	"<th>" + TextUtils.htmlEncode(cbo1.getSelectedItem().toString())  + "</th>";
				html += 	"<th>" + TextUtils.htmlEncode(cbo2.getSelectedItem().toString())  + "</th>";
				html += 	"<th>" + TextUtils.htmlEncode(cbo3.getSelectedItem().toString())  + "</th>";
			}
			html += "</thead>";

			html += "<tbody>";
			//VALORES
			if(Constants.vLat.size() > 0){
				// Only the newest points are listed. With 12 points and numeroDeLineas 5, ini is 7
				// and rows 11 down to 7 are written.
				int ini = Constants.vLat.size() - Constants.numeroDeLineas > 0 ? Constants.vLat.size() - Constants.numeroDeLineas : 0;
				for(int i = Constants.vLat.size() - 1; i >= ini; i--){
					html += "<tr>";
						html += "<th>" + inds[i].toString() + "</th>";
						html += "<td>" + this.format.format(Double.valueOf(lons[i].toString())) + "</td>";
						html += "<td>" + this.format.format(Double.valueOf(lats[i].toString())) + "</td>";
						if(_rb1.isChecked()){
							html += "<td>" + this.format.format(Double.valueOf(plantas1[i].toString())) + "</td>";
						}
						if(_rb2.isChecked()){
							html += "<td>" + this.format.format(Double.valueOf(plantas1[i].toString())) + "</td>";
							html += "<td>" + this.format.format(Double.valueOf(plantas2[i].toString())) + "</td>";
						}
						if(_rb3.isChecked()){
							html += "<td>" + this.format.format(Double.valueOf(plantas1[i].toString())) + "</td>";
							html += "<td>" + this.format.format(Double.valueOf(plantas2[i].toString())) + "</td>";
							html += "<td>" + this.format.format(Double.valueOf(plantas3[i].toString())) + "</td>";
						}
						// The delete button passes the vector index i, not the displayed point
						// number from vInd. andrDelete removes that position from every vector.
						html += "<th><input type=\"button\" value=\"x\" style=\"background-color:red;color:white;border:none;\" onclick=\"jsDelete(" + String.valueOf(i) + ")\" /></th>";
					html +="</tr>";
				}
				html += "</tbody>";

				html += "<tfoot>";
				html += "<tr>";
				html += "<th colspan='3'>Totales: " + Constants.vLat.size() + " Puntos </th>";
				if(_rb1.isChecked()){
					html += "<th>" + this.format.format(func.getSumaFromVector(Constants.vPlantas1)) + "</th>";
				}
				if(_rb2.isChecked()){
					html += "<th>" + this.format.format(func.getSumaFromVector(Constants.vPlantas1)) + "</th>";
					html += "<th>" + this.format.format(func.getSumaFromVector(Constants.vPlantas2)) + "</th>";
				}
				if(_rb3.isChecked()){
					html += "<th>" + this.format.format(func.getSumaFromVector(Constants.vPlantas1)) + "</th>";
					html += "<th>" + this.format.format(func.getSumaFromVector(Constants.vPlantas2)) + "</th>";
					html += "<th>" + this.format.format(func.getSumaFromVector(Constants.vPlantas3)) + "</th>";
				}
				html += "<th></th>";
				html += "</tr>";
				html += "</tfoot>";
			}else{
				html += "</tbody>";
			}
			html += "</table>";
			//END: HTML->BODY->CONTENT->INFORMATION
			html += "</div>";

			 //END: HTML->BODY->CONTENT
			html += "</body>";

			//END: HTML->BODY
			html += "</html>";
			return html;
		} catch (Exception e) {
			e.printStackTrace();
			String html = "";
			//DOCTYPE
			html += "<!DOCTYPE HTML>";

			//HTML
			html += "<html>";
			//START: HTML->BODY
			html += "<body>";
			//START: HTML->BODY->CONTENT

			//START: HTML->BODY->CONTENT->INFORMATION
			html += "Hubo un error al tratar de mostrar los datos.";
			//END: HTML->BODY->CONTENT->INFORMATION

			 //END: HTML->BODY->CONTENT
			html += "</body>";

			//END: HTML->BODY
			html += "</html>";
			// The error page markup itself is passed to func.alert.
			this.func.alert(html);

			return html;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId())
			{
			// finish followed by killing the process ends the whole app, including every static
			// Constants value.
			case R.id.optSalir:
				this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				return true;
			case R.id.optSubir:
				subirDatos();
				return true;
			case R.id.optRevisar:
				revision();
				return true;
			// Refreshes the locations table through func.updateTable, then shows its row count in
			// lblUbicInfo through the lbl_ubic_info format string. On failure, break falls through
			// to the super call at the end of the method.
			case R.id.optActualizarUbicaciones:
				try {
					this.func.updateTable(Constants.cat_ubicaciones_name, true);
					TextView txtTmp = (TextView)findViewById(R.id.lblUbicInfo);
					Cursor c = this.dbH.getCountFromTable(Constants.cat_ubicaciones_name, true);
					if (c.moveToFirst() == true){
						int num = c.getInt(0);
						txtTmp.setText(getString(R.string.lbl_ubic_info, num));
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				return true;
			// Refreshes the weed catalogue and refills all three spinners from it. Any exception
			// returns false.
			case R.id.optActualizar:
				try {
					this.func.updateTable("catMalezas");

					Spinner cboTmp = (Spinner) findViewById(R.id.cboMaleza1);
					this.func.fillComboFromTable(dbH, "catMalezas", cboTmp);

					cboTmp = (Spinner) findViewById(R.id.cboMaleza2);
					this.func.fillComboFromTable(dbH, "catMalezas", cboTmp);

					cboTmp = (Spinner) findViewById(R.id.cboMaleza3);
					this.func.fillComboFromTable(dbH, "catMalezas", cboTmp);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			default:
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Enables or disables, together, the three weed spinners, three radio buttons, six numeric
	 * inputs, both buttons and the WebView. The first missing view throws, and the catch leaves
	 * the rest unchanged.
	 */
	public void habilitar(boolean reply){
		try {
			View v = findViewById(R.id.cboMaleza1);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.cboMaleza2);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.cboMaleza3);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.rd1);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.rd2);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.rd3);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.txtNumPlantas1);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.txtNumPlantas2);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.txtNumPlantas3);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.txtPctDisp1);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.txtPctDisp2);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.txtPctDisp3);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.btnSavePoint);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.btnGlobal);
			v.setClickable(reply);
			v.setEnabled(reply);

			v = findViewById(R.id.wbv);
			v.setClickable(reply);
			v.setEnabled(reply);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the screen for a new location: helpers, GPS registration, number formats, labels,
	 * spinners and inputs. It also sets imei and id "-1" in SYS_VALUES and empties the point
	 * vectors. The form then shows one weed and waits for a QR read. onCreate and onActivityResult
	 * rely on it running before a location is loaded.
	 */
	private void setDefaults(){
		try {
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// The one listener of this screen is registered again, replacing its registration.
			// Minimum time and distance of 0 deliver every update the GPS provider produces.
			// Because this is registered from the main thread, callbacks also run there and cannot
			// interleave with the handlers.
			mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
			if( mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
				this.hasGPS = true;
			}else{
				this.hasGPS = false;
			}

			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
			// Fixed separators keep coordinates displayed as "19.4321", whatever the device locale
			// uses.
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');

			this.format = new DecimalFormat("#.####", otherSymbols);
			this.format2 = new DecimalFormat("#.##", otherSymbols);

			func.setDefaults();

			lblInfoTop = (TextView)findViewById(R.id.lblInfoTop);
			lblInfoBottom = (TextView)findViewById(R.id.lblInfoBottom);
			
			this.hasAccuracy = false;
			// checkAccuracy runs with the accuracy from the last update, which can still be from
			// before this reset.
			this.checkAccuracy();
			btnGlobal = (Button)findViewById(R.id.btnGlobal);

			txtVal1 = (TextView)findViewById(R.id.txtVal1);
			txtVal1.setText("---");
			txtVal2 = (TextView)findViewById(R.id.txtVal2);
			txtVal2.setText("---");
			txtVal3 = (TextView)findViewById(R.id.txtVal3);
			txtVal3.setText("---");
			txtVal4 = (TextView)findViewById(R.id.txtVal4);
			txtVal4.setText("---");

			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")] = func.getIMEI();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] 		= "-1";

			cbo = (Spinner) findViewById(R.id.cboMaleza1);
			this.func.fillComboFromTable(dbH, "catMalezas", cbo);

			cbo = (Spinner) findViewById(R.id.cboMaleza2);
			this.func.fillComboFromTable(dbH, "catMalezas", cbo);

			cbo = (Spinner) findViewById(R.id.cboMaleza3);
			this.func.fillComboFromTable(dbH, "catMalezas", cbo);


			edit = (EditText) findViewById(R.id.txtNumPlantas1); 
			edit.setText("0");

			edit = (EditText) findViewById(R.id.txtNumPlantas2); 
			edit.setText("0");

			edit = (EditText) findViewById(R.id.txtNumPlantas3); 
			edit.setText("0");

			edit = (EditText) findViewById(R.id.txtPctDisp1); 
			edit.setText("0");

			edit = (EditText) findViewById(R.id.txtPctDisp2); 
			edit.setText("0");

			edit = (EditText) findViewById(R.id.txtPctDisp3); 
			edit.setText("0");

			// A new location update is required before any point can be stored.
			this.hasGPSLock = false;

			this.clearTextBox();
			this.clearVectors();
			
			func.setNumeroDeLineas();
			// Selects one weed, zeroes the extra weed inputs and rebuilds the table, which is
			// empty because the vectors were just cleared.
			this.setDefaults(1);

			qrRead = false;

			if(qrRead == false) 
			{
				func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
			}

			// Keeps the on-screen keyboard hidden when the screen appears.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the input and caption rows of the first numMaleza weeds and hides the rest with GONE,
	 * so they take no space. It checks the matching radio, clears the extra values and rebuilds
	 * the table. Values outside 1 to 3 change only numMalezas and the table.
	 */
	public void setDefaults(int numMaleza){
		this.numMalezas = numMaleza;
		switch(this.numMalezas){
		case 1:
			setVisible(findViewById(R.id.llMaleza1), true);
			setVisible(findViewById(R.id.llMaleza2), false);
			setVisible(findViewById(R.id.llMaleza3), false);

			setVisible(findViewById(R.id.llMaleza1_capt), true);
			setVisible(findViewById(R.id.llMaleza2_capt), false);
			setVisible(findViewById(R.id.llMaleza3_capt), false);

			RadioButton rTmp = (RadioButton)findViewById(R.id.rd1);
			rTmp.setChecked(true);
			this.clearTextBox(this.numMalezas);
			break;
			case 2:
				setVisible(findViewById(R.id.llMaleza1), true);
				setVisible(findViewById(R.id.llMaleza2), true);
				setVisible(findViewById(R.id.llMaleza3), false);

				setVisible(findViewById(R.id.llMaleza1_capt), true);
				setVisible(findViewById(R.id.llMaleza2_capt), true);
				setVisible(findViewById(R.id.llMaleza3_capt), false);

				rTmp = (RadioButton)findViewById(R.id.rd2);
				rTmp.setChecked(true);
				this.clearTextBox(this.numMalezas);
				break;
				case 3:
					setVisible(findViewById(R.id.llMaleza1), true);
					setVisible(findViewById(R.id.llMaleza2), true);
					setVisible(findViewById(R.id.llMaleza3), true);

					setVisible(findViewById(R.id.llMaleza1_capt), true);
					setVisible(findViewById(R.id.llMaleza2_capt), true);
					setVisible(findViewById(R.id.llMaleza3_capt), true);

					rTmp = (RadioButton)findViewById(R.id.rd3);
					rTmp.setChecked(true);
					this.clearTextBox(this.numMalezas);
					break;
		}

		wbv = (WebView) findViewById(R.id.wbv);
		_htmlval = this.getHTMLVal();
		setHTMLVal(wbv,_htmlval);
	}

	/**
	 * On failure the error is shown, and SYS_VALUES and qrRead stay as getQRParams left them.
	 */
	private void setDefaultsQR(String qr) {
		if(!this.getQRParams(qr)){
			func.alert(this.getString(R.string.msg_error_QR));
		}
	}

	/**
	 * Loads a location from the locations table by id, in the same way getQRParams loads one from
	 * a QR code. Column "x" gives the longitude and "y" the latitude. An unknown id alerts and
	 * leaves qrRead false.
	 */
	private boolean setDefaultsSel(int id_ubic) {
		boolean reply = true;
		Cursor c = this.dbH.selectRecordFromUbicaciones(String.valueOf(id_ubic));

		try {
			if(c.moveToFirst()){
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomIdentif)] = String.valueOf(id_ubic);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";

				Constants.QR_Lat = c.getFloat(c.getColumnIndex("y"));
				Constants.QR_Lon = c.getFloat(c.getColumnIndex("x"));
				Constants.QR_Name = c.getString(c.getColumnIndex("name"));
				Constants.QR_Superf = c.getFloat(c.getColumnIndex("superf"));
				Constants.QR_CultivoName = c.getString(c.getColumnIndex("cultivo"));

				setLimits(Constants.QR_Superf);

				if(setTopInfo()) {
					qrRead = true;
				} else{
					qrRead = false;
					reply = false;
				}
			}else{
				func.alert(this.getString(R.string.msg_error_ubicacion));
				qrRead = false;
				reply = false;
			}
			c.close();
		} catch (Exception e) {
			qrRead = false;
			reply = false;
			e.printStackTrace();
		}
		return reply;
	}

	/**
	 * Empties all eight vectors together, so they keep equal lengths.
	 */
	public void clearVectors(){
		Constants.vLat.clear();
		Constants.vLon.clear();
		Constants.vAcc.clear();
		Constants.vInd.clear();
		Constants.vDist.clear();
		Constants.vPlantas1.clear();
		Constants.vPlantas2.clear();
		Constants.vPlantas3.clear();
	}

	/**
	 * Overwrites each entry with "0" instead of removing it, preserving the vector's length and
	 * its alignment with vLat.
	 */
	public void clearVector(Vector myVector){
		try {
			for(int i = 0; i < myVector.size(); i++){
				myVector.set(i, "0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the loaded location's name, crop, area and coordinates, and the distance when GPS has
	 * a position. It enables the form only when accuracy is good. It then searches for a status
	 * "3" record with today's date and this location id. A positive id means an unfinished survey;
	 * that record is loaded with fillFormFromDB, so later stores update it.
	 */
	private boolean setTopInfo(){
		boolean reply = true;
		try {
			// A zero coordinate only triggers a warning; the location is still accepted.
			if( Constants.QR_Lat == 0 || Constants.QR_Lon == 0 ) {
				func.alert("Latitud y/o Longitud erronea en QR");
			}
			this.txtVal1 = (TextView)findViewById(R.id.txtVal1);
			this.txtVal2 = (TextView)findViewById(R.id.txtVal2); 
			this.txtVal3 = (TextView)findViewById(R.id.txtVal3);
			this.txtVal4 = (TextView)findViewById(R.id.txtVal4);
			this.txtVal5 = (TextView)findViewById(R.id.txtVal5);

			this.txtVal1.setText(Constants.QR_Name);
			this.txtVal2.setText(Constants.QR_CultivoName);
			this.txtVal3.setText(String.valueOf(Constants.QR_Superf) + " ha");
			this.txtVal4.setText("(" + " " + this.format.format(Constants.QR_Lon) + ", " + this.format.format(Constants.QR_Lat) +" )");
			if(this.hasGPS && this.hasGPSLock){
				// The distance and direction go into txtVal5.
				this.getDistance(this.txtVal5);

				if(this.hasAccuracy == false){
					this.habilitar(false);
					func.setMsg(this.getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
				} else{
					this.habilitar(true);
					func.setMsg(this.getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
				}
			} else{
				this.habilitar(false);
				if(this.hasGPS == false){
					func.setMsg(this.getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
				} else{
					func.setMsg(this.getString(R.string.msg_esperando_posicion), lblInfoTop, lblInfoBottom);
				}
			}

			//Insertar nuevo o actualizar
			int tienePendientes = func.checkIfExists(dbH, 
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")], 
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(this.nomIdentif)], "3");
			this.ID_REGISTRO = tienePendientes;
			if(tienePendientes > 0){
				// Setting id here makes the next store update the pending row instead of inserting
				// a new one.
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(tienePendientes);
				fillFormFromDB(tienePendientes);
			}
		} catch (Exception e) {
			reply = false;
			e.printStackTrace();
		}

		return reply;
	}

	/**
	 * GONE removes the view from the layout, and disabling it stops hidden inputs from taking
	 * clicks.
	 */
	private void setVisible(View v, Boolean visible){
		v.setEnabled(visible);
		v.setClickable(visible);
		if(visible){
			v.setVisibility(View.VISIBLE);
		}else{
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Click handler for the three weed-count radios. Reselecting the current count does nothing.
	 * When points already exist, func.confirm receives the new and current counts and asks first;
	 * with no points the new layout is applied immediately.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();

		switch(view.getId()) {
		case R.id.rd1:
			if (checked){
				if(1 != this.numMalezas){
					if(Constants.vLat.size() > 0){
						func.confirm(getString(R.string.confirm_title), getString(R.string.confirm_text), this, 1, this.numMalezas);
					} else{
						this.setDefaults(1);
					}
				}
			}

			break;
		case R.id.rd2:
			if (checked){
				if(2 != this.numMalezas){
					if(Constants.vLat.size() > 0){
						func.confirm(getString(R.string.confirm_title), getString(R.string.confirm_text), this, 2, this.numMalezas);
					} else{
						this.setDefaults(2);
					}
				}
			}

			break;
		case R.id.rd3:
			if (checked){
				if(3 != this.numMalezas){
					if(Constants.vLat.size() > 0){
						func.confirm(getString(R.string.confirm_title), getString(R.string.confirm_text), this, 3, this.numMalezas);
					} else{
						this.setDefaults(3);
					}
				}
			}

			break;
		}
	}

	/**
	 * Sets the required number of records from the area in hectares: above 0 and below 5 gives 12,
	 * 5 to 10 inclusive gives 16, above 10 gives 20. So 4.99 gives 12, 5 and 10 give 16, and 10.01
	 * gives 20. An area of 0 or less leaves Constants.numeroDeRegistros as it was.
	 */
	private void setLimits(float superficie){
		Constants.registrosObligados = false;
		if(superficie > 0 && superficie < 5){
			Constants.numeroDeRegistros = 12;
		}
		if(superficie >= 5 && superficie <= 10){
			Constants.numeroDeRegistros = 16;
		}
		if(superficie > 10){
			Constants.numeroDeRegistros = 20;
		}
	}

	/**
	 * Receives GPS updates for this screen and keeps the flags, labels and the shared position
	 * slots in SYS_VALUES current.
	 */
	public class MyLocationListener implements LocationListener{
		@Override
		public void onLocationChanged(Location loc) {
			try {
				hasGPS = true;
				hasGPSLock = true;
				TextView loc_Lat = (TextView)findViewById(R.id.txtLat);
				TextView loc_Lon = (TextView)findViewById(R.id.txtLon);
				TextView loc_Acc = (TextView)findViewById(R.id.txtAcc);

				loc_Lat.setText(format.format(loc.getLatitude()));
				loc_Lon.setText(format.format(loc.getLongitude()));
				loc_Acc.setText(format.format(loc.getAccuracy()));

				// The accuracy is stored before checkAccuracy, so the decision uses this update's
				// value.
				accuracy = loc.getAccuracy();
				checkAccuracy();

				// Stored with String.valueOf, so latitude and longitude keep full double precision
				// and accuracy keeps float text such as "4.0". compareLastValues compares against
				// this text.
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)] = String.valueOf(loc.getLatitude());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] = String.valueOf(loc.getLongitude());
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]  = String.valueOf(loc.getAccuracy());

				// The distance to the location is refreshed on each update, but only once a
				// location is loaded.
				if(qrRead){
					getDistance(txtVal5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			func.alert(getString(R.string.msg_habilitar_GPS));
			func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
			hasGPS = false;
			hasGPSLock = false;
			// Resetting accuracy to 10000 forces the next update to pass Constants.MIN_ACCURACY
			// again before the form is enabled.
			accuracy = 10000;
			hasAccuracy = false;
			habilitar(false);
			noGPS();
		}

		@Override
		public void onProviderEnabled(String provider) {
			// Accuracy is not trusted after the provider comes back. The form stays disabled until
			// an update passes checkAccuracy.
			hasAccuracy = false;
			hasGPS = true;
			func.alert(getString(R.string.msg_GPS_activado));

			if(qrRead){
				if(hasAccuracy){
					func.setMsg("", lblInfoTop, lblInfoBottom);
					habilitar(true);
				} else{
					func.setMsg(getString(R.string.edo_esperando_precision), lblInfoTop, lblInfoBottom);
					habilitar(false);
				}
			} else{
				func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
				habilitar(false);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Object exposed to the table page as "Android". Calls from JavaScript arrive on a WebView
	 * thread, not the main thread, so view work is posted with runOnUiThread.
	 */
	public class WebAppInterface {

		WebAppInterface() {
		}

		@JavascriptInterface
		public void andrDelete(final int ind){
			try {
				if(Constants.vLat.size() > 1){
					Constants.vLat.remove(ind);
					Constants.vLon.remove(ind);
					Constants.vAcc.remove(ind);
					Constants.vInd.remove(ind);
					Constants.vDist.remove(ind);
					Constants.vPlantas1.remove(ind);
					Constants.vPlantas2.remove(ind);
					Constants.vPlantas3.remove(ind);
				}else{
					clearVectors();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// vectorsToArray refreshes the stored strings and totals, or blanks the
						// record fields when no points remain. insertUpdateLocal(true) then saves
						// the reduced record without adding a point, and the plant-count boxes are
						// reset to "0".
						vectorsToArray();
						wbv = (WebView) findViewById(R.id.wbv);
						_htmlval = getHTMLVal();
						setHTMLVal(wbv,_htmlval);

						insertUpdateLocal(true);
						clearTextBox();

						wbv = (WebView) findViewById(R.id.wbv);
						_htmlval = getHTMLVal();
						setHTMLVal(wbv,_htmlval);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
