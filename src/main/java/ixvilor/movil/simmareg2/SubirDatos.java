/*
 * Uploads locally saved records still at status 2. On open it shows how many there are. fnSubir
 * posts each one to Constants.SYS_URL through FuncionesGenerales.getJSONFromUrl and marks it
 * status 1 locally only when the server answers success 1 with msg "Insertado". Rows that fail
 * keep status 2 and are counted again on the next attempt.
 */
package ixvilor.movil.simmareg2;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Envia al servidor los registros guardados que quedaron pendientes (status 2).
 */
public class SubirDatos extends Activity {
	FuncionesGenerales func;
	DBHelper dbH;
	TextView lblPendientes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Igual que registro: la base de datos y el servidor se usan desde el hilo principal
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subir_datos);
		func = new FuncionesGenerales(this);
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		lblPendientes = (TextView)findViewById(R.id.lblPendientes);
		lblPendientes.setText(getString(R.string.msg_pendientes, getPendientes()));
	}

	private int getPendientes(){
		// Only the row count of the status-2 cursor is used.
		Cursor c = dbH.selectClavesPorStatus(2);
		int num = c.getCount();
		c.close();
		return num;
	}

	public void fnSubir(View view){
		// When offline it stops here with a toast; nothing is read or sent.
		if(!func.isOnline()){
			func.alert(getString(R.string.msg_error_no_linea));
			return;
		}
		int enviados = 0;
		Cursor c = dbH.selectClavesPorStatus(2);
		while(c.moveToNext()){
			String id = c.getString(c.getColumnIndex("id"));
			// Todas las columnas menos id, y el id local como id_bd_cel, igual que registro
			List<NameValuePair> parList = new ArrayList<NameValuePair>();
			for(String campo : c.getColumnNames()){
				if(!campo.equals("id")){
					parList.add(new BasicNameValuePair(campo, c.getString(c.getColumnIndex(campo))));
				}
			}
			parList.add(new BasicNameValuePair("id_bd_cel", id));

			JSONObject json = func.getJSONFromUrl(Constants.SYS_URL, parList);
			// Any other reply, or null from a failed request, leaves the row at status 2 and moves
			// on to the next.
			if(json != null && json.optInt("success") == 1 && json.optString("msg").compareTo("Insertado") == 0){
				List<NameValuePair> status = new ArrayList<NameValuePair>();
				status.add(new BasicNameValuePair("status", "1"));
				// Counted as sent only if the local update also succeeds.
				if(dbH.modificar(Integer.valueOf(id), status)){
					enviados++;
				}
			}
		}
		c.close();
		// Pending is recounted from the table rather than derived, so rows whose local update
		// failed still show as pending.
		int pendientes = getPendientes();
		String msg = getString(R.string.msg_enviados, enviados, pendientes);
		lblPendientes.setText(msg);
		// Leftover rows append the no-connection text to the toast.
		func.alert(pendientes > 0 ? msg + ". " + getString(R.string.msg_error_no_linea) : msg);
	}
}
