/*
 * Lists saved records whose fecha falls between two date pickers. The pickers start at the
 * earliest and latest stored fecha. fnMostrar queries the records table over that range and fills
 * the list with one formatted line per row, plus a total label.
 */
package ixvilor.movil.simmareg2;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Revision de los registros guardados en el telefono, entre dos fechas.
 */
public class mostrar extends Activity {
	DBHelper dbH;
	DateDisplayPicker dtpDesde;
	DateDisplayPicker dtpHasta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mostrar);
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		dtpDesde = (DateDisplayPicker)findViewById(R.id.dtpDesde);
		dtpHasta = (DateDisplayPicker)findViewById(R.id.dtpHasta);
		// The opening range covers every stored record.
		dtpDesde.setText(dbH.getDateLimit("MIN"));
		dtpHasta.setText(dbH.getDateLimit("MAX"));
	}

	public void fnMostrar(View view){
		String qry = "SELECT fecha, campo_id, num_malezas, tot_puntos, tot_plantas1, tot_plantas2, tot_plantas3, status FROM "
				+ Constants.table1 + " WHERE fecha BETWEEN ? AND ? ORDER BY fecha DESC, id DESC";
		// BETWEEN is inclusive at both ends and compares text, which orders correctly for
		// year-month-day strings like those the pickers show.
		Cursor c = dbH.getReadableDatabase().rawQuery(qry, new String[] { dtpDesde.getText().toString(), dtpHasta.getText().toString() });
		String[] estados = getResources().getStringArray(R.array.estados);
		List<String> renglones = new ArrayList<String>();
		while(c.moveToNext()){
			// Column 7 is status; values 1 to 3 index the estados array shifted by one, and any
			// other value prints as stored.
			int status = c.getInt(7);
			renglones.add(getString(R.string.msg_registro, c.getString(0), c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), c.getString(5), c.getString(6), status >= 1 && status <= 3 ? estados[status - 1] : c.getString(7)));
		}
		c.close();
		TextView lblTotal = (TextView)findViewById(R.id.lblTotal);
		// An empty result shows the no-records text instead of a count of 0.
		lblTotal.setText(renglones.isEmpty() ? getString(R.string.msg_sin_registros) : getString(R.string.msg_total_registros, renglones.size()));
		ListView lst = (ListView)findViewById(R.id.lstRegistros);
		lst.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, renglones));
	}
}
