/*
 * Robolectric tests for the review screen. Setup saves three records with distinct dates and
 * statuses, opens the capture screen and follows its review menu item, then starts mostrar with
 * the intent the capture screen launched. Dates are picked through the same DatePickerDialog a
 * picker opens, and rows are read back from the list adapter. Shared helpers come from
 * RegistroTest by static import.
 */
package ixvilor.movil.simmareg2;

import static ixvilor.movil.simmareg2.RegistroTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** La revision de los registros guardados (mostrar), abierta desde el menu de registro. */
@RunWith(RobolectricTestRunner.class)
public class MostrarTest {
	mostrar pantalla;

	@Before
	public void guardarRegistrosYAbrir() {
		Application app = prepararEquipo();
		DBHelper dbH = new DBHelper(app, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		// Each entry is fecha, campo_id and status, stored out of date order so the listing's sort
		// shows.
		String[][] registros = {{"2026-01-10", "5", "2"}, {"2026-03-15", "7", "1"}, {"2026-02-01", "6", "3"}};
		for (String[] r : registros) {
			List<NameValuePair> valores = new ArrayList<NameValuePair>();
			valores.add(new BasicNameValuePair("fecha", r[0]));
			valores.add(new BasicNameValuePair("campo_id", r[1]));
			valores.add(new BasicNameValuePair("status", r[2]));
			valores.add(new BasicNameValuePair("num_malezas", "1"));
			valores.add(new BasicNameValuePair("tot_puntos", "12"));
			valores.add(new BasicNameValuePair("tot_plantas1", "30"));
			valores.add(new BasicNameValuePair("tot_plantas2", "0"));
			valores.add(new BasicNameValuePair("tot_plantas3", "0"));
			dbH.insertar(valores);
		}
		registro act = abrir(new Intent());
		shadowOf(act).clickMenuItem(R.id.optRevisar);
		// Checks that the menu starts mostrar for a result, then builds the screen with that same
		// intent.
		Intent siguiente = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(mostrar.class.getName(), siguiente.getComponent().getClassName());
		pantalla = Robolectric.buildActivity(mostrar.class, siguiente).setup().get();
	}

	List<String> lista() {
		ListView lst = pantalla.findViewById(R.id.lstRegistros);
		List<String> renglones = new ArrayList<String>();
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			renglones.add((String) lst.getAdapter().getItem(i));
		}
		return renglones;
	}

	void elegirFecha(int id, int anio, int mes, int dia) {
		pantalla.findViewById(id).performClick();
		DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based as in DatePickerDialog, so month 1 shows as 02 in the picker.
		dialogo.updateDate(anio, mes, dia);
		responder(DatePickerDialog.BUTTON_POSITIVE);
	}

	@Test
	public void muestraLosRegistrosGuardados() {
		// The pickers open at the earliest and latest stored dates.
		assertEquals("2026-01-10", texto(pantalla, R.id.dtpDesde));
		assertEquals("2026-03-15", texto(pantalla, R.id.dtpHasta));
		pantalla.fnMostrar(null);
		assertEquals("Registros: 3", texto(pantalla, R.id.lblTotal));
		// Newest first; status 1 shows as Enviado, 3 as En proceso and 2 as Pendiente.
		assertEquals("2026-03-15 | Campo 7 | Malezas: 1 | Puntos: 12 | Plantas: 30/0/0 | Enviado", lista().get(0));
		assertTrue(lista().get(1).startsWith("2026-02-01 | Campo 6"));
		assertTrue(lista().get(1).endsWith("En proceso"));
		assertTrue(lista().get(2).endsWith("Pendiente"));
	}

	@Test
	public void filtraPorElRangoDeFechas() {
		// Moving the start to the February record's own day drops only the January one, since the
		// range is inclusive.
		elegirFecha(R.id.dtpDesde, 2026, 1, 1);
		assertEquals("2026-02-01", texto(pantalla, R.id.dtpDesde));
		pantalla.fnMostrar(null);
		assertEquals(2, lista().size());
		assertTrue(lista().get(1).startsWith("2026-02-01"));

		// The end now falls one day before the March record, leaving only February.
		elegirFecha(R.id.dtpHasta, 2026, 2, 14);
		pantalla.fnMostrar(null);
		assertEquals(1, lista().size());

		// The start is one day after the February record: nothing matches, and the label shows the
		// no-records text.
		elegirFecha(R.id.dtpDesde, 2026, 1, 2);
		pantalla.fnMostrar(null);
		assertEquals(0, lista().size());
		assertEquals(pantalla.getString(R.string.msg_sin_registros), texto(pantalla, R.id.lblTotal));
	}

	@Test
	public void elSelectorAbreElDialogoConCualquierTexto() {
		// Text in another format is set first; the dialog still opens and its choice replaces that
		// text.
		escribir(pantalla, R.id.dtpDesde, "01/02/2026");
		elegirFecha(R.id.dtpDesde, 2026, 0, 5);
		assertEquals("2026-01-05", texto(pantalla, R.id.dtpDesde));

		// A picker made without attributes still writes a date when accepted.
		DateDisplayPicker otro = new DateDisplayPicker(pantalla, null, 0);
		otro.performClick();
		responder(DatePickerDialog.BUTTON_POSITIVE);
		assertNotEquals("", otro.getText().toString());
	}
}
