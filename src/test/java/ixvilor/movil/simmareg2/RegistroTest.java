/*
 * Robolectric tests for the capture screen registro, driven the way Android would run it.
 * Activities are built through setup, GPS fixes are simulated on the LocationManager shadow with
 * the main looper idled so listeners run, and dialogs are answered by clicking their buttons.
 * Points live in static Constants vectors and last-position fields, so prepararEquipo resets the
 * last position before each test. The static helpers here are also used by MostrarTest.
 */
package ixvilor.movil.simmareg2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Los trabajos de la pantalla de captura (registro), como Android la inicia. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
	/**
	 * Fields separated by &; as the tests read them, the first is the numeric id, the second the
	 * name, the fourth and fifth the coordinate pair, the sixth the area in ha and the last the
	 * crop.
	 */
	static final String QR = "123&Lote 5&x&-109.9&27.4&7.5&Maiz";
	Application app;

	@Before
	public void preparar() {
		app = prepararEquipo();
	}

	/** Un equipo con identificador y permisos; ninguna posicion guardada de una prueba anterior. */
	static Application prepararEquipo() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions and a device id are needed for the screen to stay open, as
		// sinIdentificadorDelEquipoSeCierra shows.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Constants.lastLatitud = Constants.lastLongitud = Constants.lastAccuracy = -9999;
		return app;
	}

	static registro abrir(Intent intent) {
		return Robolectric.buildActivity(registro.class, intent).setup().get();
	}

	static registro abrirConQR(String qr) {
		return abrir(new Intent().putExtra("method", "qr").putExtra("qr", qr));
	}

	static void fijar(Activity act, double lat, double lon, float precision) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(precision);
		loc.setTime(System.currentTimeMillis());
		// Gives the fix a current timestamp on both clocks.
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Runs the queued location callbacks before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texto(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void escribir(Activity act, int id, String valor) {
		((TextView) act.findViewById(id)).setText(valor);
	}

	/** Guarda un punto nuevo: una posicion distinta de la anterior y las plantas dadas. */
	static void guardarPunto(registro act, int n, String plantas) {
		// Each n moves latitude by 0.0001°, so consecutive points differ in position, and 5 m
		// accuracy is good enough to enable saving.
		fijar(act, 27.4 + n * 0.0001, -109.9, 5f);
		escribir(act, R.id.txtNumPlantas1, plantas);
		act.findViewById(R.id.btnSavePoint).performClick();
	}

	static Cursor registros(Context ctx) {
		return new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION)
			.getCursorFromQuery("SELECT status, tot_puntos, pt_plantas1, pt_ind FROM registros ORDER BY id");
	}

	static void responder(int boton) {
		// Idles the looper so the button's handler has run by the time this returns.
		ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void abreLaFormaConElCatalogoDeMalezas() {
		registro act = abrir(new Intent());
		assertFalse(act.isFinishing());
		Spinner cbo = act.findViewById(R.id.cboMaleza3);
		// Eight entries in the weed spinner; the form opens with one weed, zero plants and a
		// waiting-for-QR message.
		assertEquals(8, cbo.getAdapter().getCount());
		assertNotNull(cbo.getSelectedItem());
		assertEquals("0", texto(act, R.id.txtNumPlantas1));
		assertTrue(((RadioButton) act.findViewById(R.id.rd1)).isChecked());
		assertEquals(View.GONE, act.findViewById(R.id.llMaleza2).getVisibility());
		assertEquals(act.getString(R.string.msg_esperando_lectura_QR), texto(act, R.id.lblInfoTop));
		// No totals appear until a point exists.
		assertFalse(shadowOf(act.wbv).getLastLoadDataWithBaseURL().data.contains("Totales"));
	}

	@Test
	public void sinIdentificadorDelEquipoSeCierra() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// Without a device id the screen finishes during creation.
		assertTrue(abrir(new Intent()).isFinishing());
	}

	@Test
	public void cargaElCampoDesdeElLectorQR() {
		ActivityController<registro> pantalla = Robolectric.buildActivity(registro.class, new Intent()).setup();
		registro act = pantalla.get();
		act.fnLeerQR(null);
		Intent pedido = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", pedido.getAction());

		// A scan that does not parse leaves the placeholder text and loads no field.
		shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "no es un QR"));
		assertEquals("---", texto(act, R.id.txtVal1));
		assertFalse(act.qrRead);

		shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", QR));
		assertTrue(act.qrRead);
		assertEquals("Lote 5", texto(act, R.id.txtVal1));
		assertEquals("Maiz", texto(act, R.id.txtVal2));
		assertEquals("7.5 ha", texto(act, R.id.txtVal3));
		assertEquals("( -109.9, 27.4 )", texto(act, R.id.txtVal4));
		// 7.5 ha gives 16 points here; compare 20 for 12 ha and 12 for 0.5 ha in the other tests.
		assertEquals(16, Constants.numeroDeRegistros);

		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		// One location listener while the screen is open, removed on destroy.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		pantalla.destroy();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void unQRInvalidoAlIniciarAvisa() {
		// The first field is not a number, so the QR is rejected with a toast.
		registro act = abrirConQR("abc&Lote&x&1&2&3&Maiz");
		assertFalse(act.qrRead);
		assertEquals(app.getString(R.string.msg_error_QR), toast());
	}

	@Test
	public void cargaElCampoDeLaListaLocal() {
		new DBHelper(app, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION)
			.execute("INSERT INTO catCampos VALUES (7, 'Lote Norte', 1, 27.49, -109.93, 12, 'Trigo')");
		registro act = abrir(new Intent().putExtra("method", "list").putExtra("id_ubic", 7));
		assertTrue(act.qrRead);
		assertEquals("Lote Norte", texto(act, R.id.txtVal1));
		assertEquals(20, Constants.numeroDeRegistros);

		// An id missing from catCampos loads no field.
		act = abrir(new Intent().putExtra("method", "list").putExtra("id_ubic", 8));
		assertFalse(act.qrRead);
		assertEquals(app.getString(R.string.msg_error_ubicacion), toast());
	}

	@Test
	public void sigueAlGPS() {
		registro act = abrirConQR(QR);
		// An accuracy of 40 m does not enable saving; 5 m below does.
		fijar(act, 27.41, -109.9, 40f);
		assertEquals("27.41", texto(act, R.id.txtLat));
		assertFalse(act.findViewById(R.id.btnSavePoint).isEnabled());

		fijar(act, 27.41, -109.9, 5f);
		assertTrue(act.findViewById(R.id.btnSavePoint).isEnabled());
		assertEquals(app.getString(R.string.msg_listo), texto(act, R.id.lblInfoTop));
		// The device is 0.01° of latitude north of the field, about 1.1 km, so the direction is S;
		// the pattern allows for the thousands comma and decimals.
		assertTrue(texto(act, R.id.txtVal5).matches("1,1\\d\\d(\\.\\d+)? m\\. \\| Dir: S"));

		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		// Turning GPS off clears the latitude and disables saving; turning it back on waits for
		// accuracy again.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.msg_habilitar_GPS), texto(act, R.id.lblInfoTop));
		assertFalse(act.findViewById(R.id.btnSavePoint).isEnabled());
		assertEquals("", texto(act, R.id.txtLat));

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.edo_esperando_precision), texto(act, R.id.lblInfoTop));
	}

	@Test
	public void sinCampoLaPrecisionNoHabilitaLaForma() {
		registro act = abrir(new Intent());
		// A good fix alone enables nothing until a field is loaded.
		fijar(act, 27.41, -109.9, 5f);
		assertFalse(act.findViewById(R.id.btnSavePoint).isEnabled());
		assertEquals(app.getString(R.string.msg_esperando_lectura_QR), texto(act, R.id.lblInfoTop));
	}

	@Test
	public void eligeCuantasMalezasYPreguntaSiHayPuntos() {
		registro act = abrirConQR(QR);
		act.findViewById(R.id.rd3).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.llMaleza3_capt).getVisibility());
		act.findViewById(R.id.rd1).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.llMaleza2).getVisibility());

		guardarPunto(act, 1, "4");
		// Once points are saved, changing the weed count asks first; No reverts to one weed and
		// Yes switches to two.
		act.findViewById(R.id.rd2).performClick();
		responder(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(((RadioButton) act.findViewById(R.id.rd1)).isChecked());
		assertEquals(View.GONE, act.findViewById(R.id.llMaleza2).getVisibility());

		act.findViewById(R.id.rd2).performClick();
		responder(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, act.findViewById(R.id.llMaleza2).getVisibility());
		assertEquals(2, act.numMalezas);
	}

	@Test
	public void guardaUnPuntoDeMuestreo() {
		registro act = abrirConQR(QR);
		guardarPunto(act, 1, "7");
		assertEquals(1, Constants.vLat.size());
		assertEquals("0", texto(act, R.id.txtNumPlantas1));
		assertTrue(shadowOf(act.wbv).getLastLoadDataWithBaseURL().data.contains("Totales: 1 Puntos"));
		Cursor c = registros(act);
		assertTrue(c.moveToFirst());
		// The saved row has status 3 and the plant list holds just 7.
		assertEquals(3, c.getInt(0));
		assertEquals("7", c.getString(2));
		assertEquals(1, c.getCount());
	}

	@Test
	public void rechazaPuntosQueNoPasanLasValidaciones() {
		registro act = abrirConQR(QR);
		// Checks run in order, and each case below passes the earlier ones: no fix yet, then
		// unchanged position and values, then percentage 150, then 2.5 and 2000 plants, then the
		// two-weed form set through setDefaults(2).
		act.fnSavePoint(null);
		assertEquals(app.getString(R.string.msg_esperando_posicion), toast());

		guardarPunto(act, 1, "3");
		escribir(act, R.id.txtNumPlantas1, "3");
		act.fnSavePoint(null);
		assertEquals(app.getString(R.string.msg_esperando_cambios), toast());

		fijar(act, 27.5, -109.9, 5f);
		escribir(act, R.id.txtPctDisp1, "150");
		act.fnSavePoint(null);
		assertEquals(app.getString(R.string.msg_valida_1), toast());

		escribir(act, R.id.txtPctDisp1, "10");
		escribir(act, R.id.txtNumPlantas1, "2.5");
		act.fnSavePoint(null);
		assertEquals(app.getString(R.string.msg_valida_5), toast());

		escribir(act, R.id.txtNumPlantas1, "2000");
		act.fnSavePoint(null);
		assertEquals(app.getString(R.string.msg_valida_5), toast());

		act.setDefaults(2);
		act.fnSavePoint(null);
		assertEquals(app.getString(R.string.msg_valida_9), toast());
		// None of the rejected attempts adds a point.
		assertEquals(1, Constants.vLat.size());
	}

	@Test
	public void noGuardaMasPuntosDeLosQuePideElCampo() {
		// 0.5 ha allows 12 points; the 13th is refused with the limit toast.
		registro act = abrirConQR("9&Chico&x&-109.9&27.4&0.5&Maiz");
		for (int i = 1; i <= 13; i++) {
			guardarPunto(act, i, "1");
		}
		assertEquals(12, Constants.vLat.size());
		assertEquals(app.getString(R.string.msg_limite_puntos, 12), toast());
	}

	@Test
	public void borraUnPuntoDesdeLaTabla() {
		registro act = abrirConQR(QR);
		guardarPunto(act, 1, "5");
		guardarPunto(act, 2, "6");
		guardarPunto(act, 3, "7");
		registro.WebAppInterface pagina = (registro.WebAppInterface) shadowOf(act.wbv).getJavascriptInterface("Android");
		// Index 1 is the second point, so 6 is removed, and the saved row is rewritten with 2
		// points.
		pagina.andrDelete(1);
		assertEquals("[5, 7]", Constants.vPlantas1.toString());
		assertTrue(shadowOf(act.wbv).getLastLoadDataWithBaseURL().data.contains("Totales: 2 Puntos"));
		Cursor c = registros(act);
		assertTrue(c.moveToFirst());
		assertEquals("2", c.getString(1));
		assertEquals("5,7", c.getString(2));

		guardarPunto(act, 4, "8");
		// The new label is one more than the largest remaining label, 3, so it is 4.
		assertEquals("[1, 3, 4]", Constants.vInd.toString());
	}

	@Test
	public void retomaElRegistroEnCursoDelMismoCampoYDia() {
		registro act = abrirConQR(QR);
		guardarPunto(act, 1, "5");
		guardarPunto(act, 2, "6");
		act.finish();

		// Opening without a QR clears the vectors.
		abrir(new Intent());
		assertEquals(0, Constants.vLat.size());
		// The same field and day reload the in-progress record: its two points come back and the
		// next point is appended to the same row.
		registro otra = abrirConQR(QR);
		assertEquals(2, Constants.vLat.size());
		assertEquals("[5, 6]", Constants.vPlantas1.toString());
		assertTrue(shadowOf(otra.wbv).getLastLoadDataWithBaseURL().data.contains("Totales: 2 Puntos"));
		guardarPunto(otra, 3, "1");
		Cursor c = registros(otra);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("5,6,1", c.getString(2));
	}

	@Test
	public void salirCierraLaPantalla() {
		registro act = abrir(new Intent());
		// The exit menu item finishes the screen.
		shadowOf(act).clickMenuItem(R.id.optSalir);
		assertTrue(act.isFinishing());
	}
}
