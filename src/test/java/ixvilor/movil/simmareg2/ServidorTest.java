package ixvilor.movil.simmareg2;

import static ixvilor.movil.simmareg2.RegistroTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorSimmareg;

/** Los trabajos que hablan con el servidor, contra el servidor de prueba de stubs/ en esta maquina. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();
	File datos;
	HttpServer servidor;
	Application app;

	@Before
	public void iniciarServidor() throws Exception {
		app = prepararEquipo();
		datos = carpeta.getRoot();
		for (String archivo : new String[] {"catMalezas.txt", "catCampos.txt"}) {
			Files.copy(Paths.get("stubs", archivo), new File(datos, archivo).toPath());
		}
		iniciar();
	}

	void iniciar() throws Exception {
		servidor = ServidorSimmareg.iniciar(Integer.parseInt(System.getProperty("simmareg.stub.port")), datos);
	}

	@After
	public void detenerServidor() {
		servidor.stop(0);
	}

	registro capturarRegistroCompleto() {
		registro act = abrirConQR("9&Chico&x&-109.9&27.4&0.5&Maiz");
		for (int i = 1; i <= 12; i++) {
			guardarPunto(act, i, "2");
		}
		fijar(act, 27.5, -109.9, 5f);
		return act;
	}

	int status() {
		Cursor c = registros(app);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		return c.getInt(0);
	}

	List<String> recibidos() throws Exception {
		File archivo = new File(datos, "registros_recibidos.txt");
		return archivo.exists() ? Files.readAllLines(archivo.toPath(), StandardCharsets.UTF_8) : List.of();
	}

	@Test
	public void guardaElRegistroYLoEnviaAlServidor() throws Exception {
		registro act = capturarRegistroCompleto();
		act.findViewById(R.id.btnGlobal).performClick();
		assertEquals(1, status());
		assertTrue(act.isFinishing());
		List<String> lineas = recibidos();
		assertEquals(1, lineas.size());
		assertTrue(lineas.get(0).contains("\"campo_id\":\"9\""));
		assertTrue(lineas.get(0).contains("\"tot_puntos\":\"12\""));
		assertTrue(lineas.get(0).contains("\"id_bd_cel\":\"1\""));
	}

	@Test
	public void noGuardaElRegistroSinLosPuntosRequeridos() {
		registro act = abrirConQR("9&Chico&x&-109.9&27.4&0.5&Maiz");
		guardarPunto(act, 1, "2");
		fijar(act, 27.5, -109.9, 5f);
		act.findViewById(R.id.btnGlobal).performClick();
		assertEquals(app.getString(R.string.msg_faltan_puntos, 11), ShadowToast.getTextOfLatestToast());
		assertEquals(3, status());
	}

	@Test
	public void sinServidorQuedaPendienteYSubirDatosLoEnviaDespues() throws Exception {
		servidor.stop(0);
		capturarRegistroCompleto().findViewById(R.id.btnGlobal).performClick();
		assertEquals(2, status());

		SubirDatos subir = Robolectric.buildActivity(SubirDatos.class).setup().get();
		assertEquals(app.getString(R.string.msg_pendientes, 1), texto(subir, R.id.lblPendientes));
		subir.findViewById(R.id.btnSubir).performClick();
		assertEquals(2, status());
		assertEquals(app.getString(R.string.msg_enviados, 0, 1), texto(subir, R.id.lblPendientes));

		iniciar();
		subir.findViewById(R.id.btnSubir).performClick();
		assertEquals(1, status());
		assertEquals(app.getString(R.string.msg_enviados, 1, 0), texto(subir, R.id.lblPendientes));
		assertTrue(recibidos().get(0).contains("\"id_bd_cel\":\"1\""));
	}

	@Test
	public void elMenuAbreSubirDatos() {
		registro act = abrir(new Intent());
		shadowOf(act).clickMenuItem(R.id.optSubir);
		Intent siguiente = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(SubirDatos.class.getName(), siguiente.getComponent().getClassName());
	}

	@Test
	public void actualizaLosCamposYCargaUnoDeLaLista() {
		registro act = abrir(new Intent());
		shadowOf(act).clickMenuItem(R.id.optActualizarUbicaciones);
		assertEquals(app.getString(R.string.lbl_ubic_info, 2), texto(act, R.id.lblUbicInfo));

		registro otra = abrir(new Intent().putExtra("method", "list").putExtra("id_ubic", 102));
		assertEquals("Lote Sur", texto(otra, R.id.txtVal1));
		assertEquals("Trigo", texto(otra, R.id.txtVal2));
		assertEquals(16, Constants.numeroDeRegistros);
	}

	@Test
	public void actualizaElCatalogoDeMalezas() throws Exception {
		Files.writeString(new File(datos, "catMalezas.txt").toPath(), "id\tname\n1\tNinguna\n30\tAmaranthus palmeri\n");
		registro act = abrir(new Intent());
		shadowOf(act).clickMenuItem(R.id.optActualizar);
		for (int id : new int[] {R.id.cboMaleza1, R.id.cboMaleza2, R.id.cboMaleza3}) {
			Spinner cbo = act.findViewById(id);
			assertEquals(2, cbo.getAdapter().getCount());
			assertEquals("Amaranthus palmeri", cbo.getAdapter().getItem(0));
		}
	}

	@Test
	public void sinServidorLosCatalogosNoCambian() {
		servidor.stop(0);
		registro act = abrir(new Intent());
		shadowOf(act).clickMenuItem(R.id.optActualizar);
		assertEquals(app.getString(R.string.msg_error_no_linea), ShadowToast.getTextOfLatestToast());
		assertEquals(8, ((Spinner) act.findViewById(R.id.cboMaleza1)).getAdapter().getCount());
	}
}
