/*
 * Shared helpers for the screens: toasts and labels, device and network checks, input checks,
 * comma-joined point vectors, catalog spinners and the server exchange. Server calls go through
 * getJSONFromUrl, which posts form-encoded pairs and parses a JSON reply; actualizaTabla builds on
 * it to replace a local table inside one transaction. The point-count checks read the static
 * Constants.vLat and Constants.numeroDeRegistros, so a field must be loaded before puedeInsertar
 * or hasFullRecords run. Network and database work runs on the calling thread.
 */
package ixvilor.movil.simmareg2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Funciones comunes de las pantallas: mensajes, validaciones, vectores de puntos, catalogos y
 * comunicacion con el servidor.
 */
public class FuncionesGenerales {
	/**
	 * Used for toasts, resources, system services and every DBHelper this class opens.
	 */
	Context context;

	/**
	 * Column lists for actualizaTabla; their order fixes both the INSERT column list and which
	 * JSON keys are read from each row.
	 */
	static final String[] COLUMNAS_CATALOGO = {"id", "name"};
	static final String[] COLUMNAS_UBICACIONES = {"id", "name", "status", "y", "x", "superf", "cultivo"};
	static final String[] ORIENTACIONES = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};

	public FuncionesGenerales(Context context) {
		this.context = context;
	}

	public void alert(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the same text in both labels.
	 */
	public void setMsg(String msg, TextView top, TextView bottom) {
		top.setText(msg);
		bottom.setText(msg);
	}

	//Identificador del equipo; null cuando no hay
	public String getIMEI() {
		// Any exception from the service, a missing permission among them, ends in null instead of
		// reaching the caller.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//Llena SYS_FIELDS y SYS_TYPES con las columnas de la tabla de registros, en su orden
	public void setDefaults() {
		DBHelper dbH = new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		Cursor c = dbH.getColumns();
		int idx = 0;
		// Copies at most SYS_PARAM_NUMBER rows; if the cursor has fewer, the later slots keep what
		// they held. Each copied slot also gets an empty value.
		while (c.moveToNext() && idx < Constants.SYS_PARAM_NUMBER) {
			Constants.SYS_FIELDS[idx] = c.getString(c.getColumnIndex("name"));
			Constants.SYS_TYPES[idx] = c.getString(c.getColumnIndex("type"));
			Constants.SYS_VALUES[idx++] = "";
		}
		c.close();
		dbH.close();
	}

	public void setNumeroDeLineas() {
		Constants.numeroDeLineas = 20;
	}

	public int getHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	//Rumbo en grados (-180 a 180) a uno de los ocho puntos cardinales
	public String getOrien(float grados) {
		// Folds any angle into 0–360, then rounds to the nearest 45° sector; the last %8 sends
		// values that round to 8 back to N. Example: -135 gives -135 % 360 = -135, +360 = 225, /45
		// = 5, so SO; 22 gives 0.49, so N; 23 gives 0.51, so NE.
		int sector = Math.round(((grados % 360) + 360) % 360 / 45f) % 8;
		return ORIENTACIONES[sector];
	}

	public boolean isNumeric(String valor) {
		try {
			// A null argument throws inside parseDouble and so gives false.
			Double.parseDouble(valor);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isNotEmpty(String valor, String msg) {
		// Text made only of spaces counts as empty.
		return valor != null && valor.trim().length() > 0;
	}

	public boolean validaRango(float valor, String msg, int min, int max) {
		// Both bounds are inclusive.
		return valor >= min && valor <= max;
	}

	public String getStringFromVector(Vector<String> vector) {
		// An empty vector gives an empty string.
		return TextUtils.join(",", vector);
	}

	public void getVectorFromString(Vector<String> vector, String valor) {
		// Clears first, so a null or empty string leaves the vector empty; split drops trailing
		// empty pieces but keeps inner ones, so "1,,2" gives three entries with an empty middle.
		vector.clear();
		if (valor != null && valor.length() > 0) {
			for (String v : valor.split(",")) {
				vector.add(v);
			}
		}
	}

	public int getSumaFromVector(Vector<String> vector) {
		int suma = 0;
		for (String v : vector) {
			// Each entry must be an integer after trimming, otherwise NumberFormatException
			// reaches the caller; an empty vector sums to 0.
			suma += Integer.parseInt(v.trim());
		}
		return suma;
	}

	//Etiqueta del siguiente punto: uno mas que la mayor, 1 si no hay
	public int getMaxValueOfVector(Vector<String> vector) {
		int max = 0;
		for (String v : vector) {
			// Example: entries 1 and 3 give a max of 3 and return 4; an entry that is not an
			// integer throws.
			max = Math.max(max, Integer.parseInt(v.trim()));
		}
		return max + 1;
	}

	public boolean puedeInsertar() {
		// At the limit the insert is refused with a toast naming it, e.g. 12 stored of 12 allowed.
		if (Constants.vLat.size() >= Constants.numeroDeRegistros) {
			alert(context.getString(R.string.msg_limite_puntos, Constants.numeroDeRegistros));
			return false;
		}
		return true;
	}

	public boolean hasFullRecords() {
		// Example: 16 required and 10 stored gives 6 missing and a toast; more than required also
		// passes.
		int faltan = Constants.numeroDeRegistros - Constants.vLat.size();
		if (faltan > 0) {
			alert(context.getString(R.string.msg_faltan_puntos, faltan));
			return false;
		}
		return true;
	}

	public void fillComboFromTable(DBHelper dbH, String tabla, Spinner cbo) {
		List<String> nombres = new ArrayList<String>();
		Cursor c = dbH.selectFromTable(tabla);
		while (c.moveToNext()) {
			// Shows the second column of each row in cursor order; the spinner position is the
			// only link back to the row.
			nombres.add(c.getString(1));
		}
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, nombres);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbo.setAdapter(adapter);
	}

	//Id del registro mas reciente de esa fecha, campo y status; 0 si no hay
	public int checkIfExists(DBHelper dbH, String fecha, String campoId, String status) {
		Cursor c = dbH.getIDFechaCampo(fecha, campoId, status);
		// Only column 0 of the first row is read.
		int id = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return id;
	}

	/**
	 * Yes applies the new value and No reapplies the previous one, both through
	 * registro.setDefaults. Because the dialog is not cancelable, it can only close by one of the
	 * two running.
	 */
	public void confirm(String title, String text, final registro act, final int nuevo, final int anterior) {
		new AlertDialog.Builder(act)
			.setTitle(title)
			.setMessage(text)
			.setCancelable(false)
			.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					act.setDefaults(nuevo);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					act.setDefaults(anterior);
				}
			})
			.show();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as offline.
		NetworkInfo red = cm.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	//Envia los pares por POST (form-urlencoded) y regresa la respuesta como JSON; null si falla
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> parametros) {
		try {
			StringBuilder cuerpo = new StringBuilder();
			for (NameValuePair p : parametros) {
				// Builds name=value pairs joined by &, each side URL-encoded; a null value goes
				// out as the text "null".
				if (cuerpo.length() > 0) cuerpo.append('&');
				cuerpo.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(cuerpo.toString().getBytes("UTF-8"));
			os.close();
			// For HTTP error statuses getInputStream throws, so such replies end in null just like
			// a network failure or a body that is not a JSON object.
			InputStream is = con.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) > 0; ) {
				respuesta.write(buffer, 0, n);
			}
			is.close();
			con.disconnect();
			return new JSONObject(respuesta.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Catalog tables: only id and name are stored.
	 */
	public boolean updateTable(String tabla) {
		return actualizaTabla(tabla, Constants.SYS_URL_UPDTABLE, COLUMNAS_CATALOGO);
	}

	//Actualiza la tabla de ubicaciones (campos) desde el servidor
	public boolean updateTable(String tabla, boolean ubicaciones) {
		// Same flow as the catalog overload but with its own URL and the seven
		// COLUMNAS_UBICACIONES.
		return actualizaTabla(tabla, Constants.SYS_URL_UPDTABLEUBIC, COLUMNAS_UBICACIONES);
	}

	//Reemplaza los renglones de la tabla con los que regresa el servidor
	private boolean actualizaTabla(String tabla, String url, String[] columnas) {
		JSONObject json = null;
		// Offline skips the request, leaving json null so the same error toast and false follow.
		if (isOnline()) {
			List<NameValuePair> parList = new ArrayList<NameValuePair>();
			parList.add(new BasicNameValuePair("tabla", tabla));
			json = getJSONFromUrl(url, parList);
		}
		// The reply must carry success equal to 1 and a rows array; otherwise nothing local is
		// touched.
		if (json == null || json.optInt("success") != 1 || json.optJSONArray("rows") == null) {
			alert(context.getString(R.string.msg_error_no_linea));
			return false;
		}
		JSONArray renglones = json.optJSONArray("rows");
		String marcas = "?";
		// One placeholder per column: two for catalogs, seven for locations.
		for (int j = 1; j < columnas.length; j++) {
			marcas += ",?";
		}
		String qry = "INSERT INTO " + tabla + " (" + TextUtils.join(",", columnas) + ") VALUES (" + marcas + ")";
		DBHelper dbH = new DBHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		SQLiteDatabase db = dbH.getWritableDatabase();
		// The delete and the inserts share one transaction; if any row fails, endTransaction runs
		// without setTransactionSuccessful and the old rows stay.
		db.beginTransaction();
		try {
			db.delete(tabla, null, null);
			for (int i = 0; i < renglones.length(); i++) {
				JSONObject renglon = renglones.getJSONObject(i);
				Object[] valores = new Object[columnas.length];
				for (int j = 0; j < columnas.length; j++) {
					// opt gives null for a missing key, and that is bound as SQL NULL.
					valores[j] = renglon.opt(columnas[j]);
				}
				db.execSQL(qry, valores);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			alert(context.getString(R.string.msg_error_no_linea));
			// The finally block still ends the transaction and closes the helper after this
			// return.
			return false;
		} finally {
			db.endTransaction();
			dbH.close();
		}
		// Reports the table name and the count of rows received, e.g. 8 for a reply with 8 rows.
		alert(context.getString(R.string.msg_tabla_actualizada, tabla, renglones.length()));
		return true;
	}
}
