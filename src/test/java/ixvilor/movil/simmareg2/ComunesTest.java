/*
 * Robolectric tests for the shared helpers the screens call: DBHelper queries on the location and
 * record tables, AndroidFileFunctions on external storage, and the heading-to-direction mapping in
 * FuncionesGenerales. Each test builds its objects from the application context.
 */
package ixvilor.movil.simmareg2;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Las llamadas publicas de DBHelper, AndroidFileFunctions y FuncionesGenerales que las pantallas usan. */
@RunWith(RobolectricTestRunner.class)
public class ComunesTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void dbHelperBuscaCamposCercanosYRegresaRegistrosAPendientes() {
		DBHelper dbH = new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		dbH.execute("INSERT INTO catCampos VALUES (1, 'Cerca', 1, 27.401, -109.901, 3, 'Maiz')");
		dbH.execute("INSERT INTO catCampos VALUES (2, 'Lejos', 1, 27.5, -109.9, 3, 'Maiz')");
		// 27.401 is about 0.001° from the query point and 27.5 about 0.1°, so only the first
		// should come back.
		Cursor c = dbH.getNearlyPoints(27.4, -109.9);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("Cerca", c.getString(1));

		dbH.execute("INSERT INTO registros (fecha, status) VALUES ('2026-01-01', 1)");
		dbH.execute("INSERT INTO registros (fecha, status) VALUES ('2026-01-05', 3)");
		// One row is at status 1 and one at 3; both are expected at status 2 afterwards.
		assertTrue(dbH.regresarTodos());
		assertEquals(2, dbH.selectClavesPorStatus(2).getCount());
		assertEquals("2026-01-05", dbH.getDateLimit("MAX"));
		// Expects the weed catalog to already hold this id and name, and the lookup to work both
		// ways.
		assertEquals("Cuscuta spp.", dbH.getValorPorID("catMalezas", "18"));
		assertEquals("18", dbH.getIDPorValor("catMalezas", "Cuscuta spp."));
	}

	@Test
	public void archivosDelTelefono() {
		// Until storage is reported mounted, writing is expected to fail.
		assertFalse(AndroidFileFunctions.setFileValue("notas.txt", "uno", ctx));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AndroidFileFunctions.setFileValue("notas.txt", "uno", ctx));
		assertTrue(AndroidFileFunctions.appendFileValue("notas.txt", "\ndos", ctx));
		// Append adds to the existing text; reading back ends each line with a newline.
		assertEquals("uno\ndos\n", AndroidFileFunctions.getFileValue("notas.txt", ctx));
		// Set replaces the contents rather than appending.
		assertTrue(AndroidFileFunctions.setFileValue("notas.txt", "tres", ctx));
		assertEquals("tres\n", AndroidFileFunctions.getFileValue("notas.txt", ctx));
		AndroidFileFunctions.deleteFile("notas.txt", ctx);
		// A deleted file reads as null.
		assertNull(AndroidFileFunctions.getFileValue("notas.txt", ctx));
		assertFalse(AndroidFileFunctions.writeToFile("notas.txt", "x", ctx, Context.MODE_PRIVATE));
	}

	@Test
	public void orientacionDeUnRumbo() {
		FuncionesGenerales func = new FuncionesGenerales(ctx);
		// Headings from -180 to 180 in 45° steps; both ends map to S.
		String[] esperadas = {"S", "SO", "O", "NO", "N", "NE", "E", "SE", "S"};
		for (int i = 0; i < esperadas.length; i++) {
			assertEquals(esperadas[i], func.getOrien(-180 + 45 * i));
		}
		// The sector boundary sits at 22.5°.
		assertEquals("N", func.getOrien(22f));
		assertEquals("NE", func.getOrien(23f));
	}
}
