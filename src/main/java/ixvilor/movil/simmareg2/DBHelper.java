package ixvilor.movil.simmareg2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

// db Helpers
public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Scratch buffer reused by onCreate and onUpgrade for each statement.
	 */
	String qry = "";
	Context context;
	/**
	 * This array is static and shared by all instances. The constructor fills it before
	 * getWritableDatabase can trigger onCreate or onUpgrade, which loop over it.
	 */
	static String[] DB_CATALOGOS = new String[Constants.numeroDeCatalogos]; // Arreglo de catalogos que contiene una tabla de menu
	String fldId = "campo_id";
	
	public DBHelper (Context context , String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context, name, factory, version);
		this.context = context;
		int idx = 0;
		DB_CATALOGOS[idx++] = "catMalezas"; // Catalogo de malezas
	}
	
	/**
	 * Tables are created before fillTable because the inserts need catMalezas to exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		int idx = 0;
		qry = Constants.CreateQry;
		db.execSQL(qry);
		//Crea las tablas de menu de acuerdo al parametro de catalogos
		for(idx = 0; idx < DB_CATALOGOS.length; idx++){
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[idx] + "  (";
			qry += "id integer primary key,";
			qry += "name text)";
			db.execSQL(qry);
		}
		//Crear tabla de ubicaciones
		if(Constants.cat_ubicaciones){
			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name + 
			" (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, superf REAL, cultivo TEXT);";
			db.execSQL(qry);
		}
		// Llena el catalogo de malezas
		fillTable(db, "catMalezas");
	}

	/**
	 * This ignores both version numbers and always drops registros, the catalogs and, when
	 * enabled, the location table. Dropping first keeps fillTable from hitting duplicate ids.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		int idx = 0;
		//Elimina tabla de historial
		db.execSQL("drop table if exists "+Constants.table1+";");
		//Borrar las tablas de menu de acuerdo al parametro de catalogos
		for(idx = 0; idx < DB_CATALOGOS.length; idx++){
			qry = "DROP TABLE IF EXISTS " +  DB_CATALOGOS[idx] + ";";
			db.execSQL(qry);
		}
		// Crea las tablas de nuevo
		qry = Constants.CreateQry;
		db.execSQL(qry);
		for(idx = 0; idx < DB_CATALOGOS.length; idx++){
			qry = "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[idx] + "  (";
			qry += "id integer primary key,";
			qry += "name text)";
			db.execSQL(qry);
		}
		//Borra la tabla de ubicaciones y la crea de nuevo si el parametro lo indica
		if(Constants.cat_ubicaciones){
			qry = "DROP TABLE IF EXISTS " +  Constants.cat_ubicaciones_name + ";";
			db.execSQL(qry);
			qry = "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name + 
			" (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, superf REAL, cultivo TEXT);";
			db.execSQL(qry);
		}
		// Llena el catalogo de malezas
		fillTable(db, "catMalezas");
	}
	
	//Inserta registro
	public long insertar (List<NameValuePair> parametros){
		long id = -1; 
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues nvalores = new ContentValues();
			for (int idx = 0 ; idx < parametros.size(); idx++){
				nvalores.put(parametros.get(idx).getName().toString(), parametros.get(idx).getValue().toString());
			}
			id = db.insert(Constants.table1, null, nvalores);
			db.close();
			return id;
		} catch (Exception ex) {
			ex.printStackTrace();
			id = -1; 
		}
		return id;
	}

	//Modifica registro
	public boolean modificar(int id, List<NameValuePair> parametros) {		
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues nvalores = new ContentValues();
			for (int idx = 0 ; idx < parametros.size(); idx++){
				nvalores.put(parametros.get(idx).getName().toString(), parametros.get(idx).getValue().toString());
			}	
			// Returns true only when exactly one row matched the id; zero rows gives false.
			int modificados = db.update(Constants.table1, nvalores, " id=" + id, null);
			db.close();
			return modificados == 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	//Registra todos como no enviados
	public boolean regresarTodos (){
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Sets status 2 on every row of registros, with no WHERE clause.
			String qry = "UPDATE " + Constants.table1 + " SET status = 2 ";
			db.execSQL(qry);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	//Llena tabla "al valor" usando inserts into
	public boolean fillTable(SQLiteDatabase db, String tableName){
		try {
			String qry = "INSERT INTO " + tableName + " (id, name) VALUES ";
			// The comparison ignores case, so "catmalezas" matches too.
			if(tableName.toUpperCase().compareTo("CATMALEZAS") == 0){
				qry = "INSERT INTO " + tableName + " (id, name) VALUES ";
				qry += "(1,\t'Ninguna')," ;
		        qry += "(2,\t'Cuscuta indecora')," ;
		        qry += "(3,\t'Cuscuta campestris')," ;
		        qry += "(17,\t'Polygonum convolvulus')," ;
		        qry += "(18,\t'Cuscuta spp.')," ;
		        qry += "(19,\t'Rottboellia cochinchinensis')," ;
		        qry += "(23,\t'Malezas Cuarentenarias')," ;
		        qry += "(24,\t'Aegilops cyl\u00edndrica');";
			}
			db.execSQL(qry);
			return true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	//Elimina registro por id
	public boolean eliminar (int id){
		boolean result = false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			int eliminados = db.delete(Constants.table1, " id=" + id, null);
			db.close();
			result = eliminados == 1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result ;
	}
	
	//Crea el cursor (id, name) de la tabla indicada para usarse en el spinner
	public Cursor selectFromTabla(String tabla){
		Cursor cursor = null;
		try {
			// Orders by the second selected column, name. Returns null on SQLiteException; the
			// caller owns and closes the cursor.
			cursor = this.getWritableDatabase().rawQuery("SELECT id, name from "+ tabla +" order by 2", null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}
	
	//Selecciona el registro
	public Cursor selectRecordFromUbicaciones(String ubicacionID){
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry =  "SELECT id, name, y, x, superf, cultivo "+ 
			"FROM " + Constants.cat_ubicaciones_name + " WHERE id = ?" ;
			// String.valueOf returns a String argument unchanged; a null argument becomes the text
			// "null".
			c = db.rawQuery(Qry, new String[] { String.valueOf(ubicacionID) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
        return c;
	}
	
	//Selecciona registro por clave
	public Cursor selectRecordFromClave(String clave){
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT * FROM " + Constants.table1 + " WHERE clave = ?";
			c = db.rawQuery(Qry, new String[] { String.valueOf(clave) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
        return c;
	}
	
	//Selecciona Registro por id
	public Cursor selectRecordFromID(String ID){
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT * FROM " + Constants.table1 + " WHERE id = ?";
			c = db.rawQuery(Qry, new String[] { String.valueOf(ID) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
        return c;
	}

	//Selecciona Registro desde la tabla por un ID especifico
	public Cursor selectRecordFromID(String tabla, String ID){
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT * FROM " + tabla + " WHERE id = ?";
			c = db.rawQuery(Qry, new String[] { String.valueOf(ID) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
        return c;
	}
	
	//Selecciona registro por status
	public Cursor selectClavesPorStatus(int status){
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT * FROM " + Constants.table1 + " WHERE status = " + status ;
			c = db.rawQuery(Qry,null);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
        return c;
	}
	
	//Obtiene el id desde la tabla por fecha y campo
	public Cursor getIDFechaCampo(String fecha, String campoId){
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT id from " + Constants.table1 + " WHERE fecha = ? AND " + fldId + " = ?";
			c = db.rawQuery(Qry, new String[] { String.valueOf(fecha), String.valueOf(campoId) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
        return c;
	}
	
	//Obtiene el id desde la tabla por fecha y campo y ultimo id
	public Cursor getIDFechaCampo(String fecha, String campoId,	String status){
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT id from " + Constants.table1 + " WHERE fecha = ? AND " + fldId + " = ?" ;
			// When several rows match, only the highest id is returned.
			Qry += " AND status = ? ORDER BY 1 DESC LIMIT 1 ";
			c = db.rawQuery(Qry, new String[] { String.valueOf(fecha), String.valueOf(campoId), String.valueOf(status) });
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
        return c;
	}
	
	//Obtiene el id de la tabla tabla por el valor de nombre
	public String getIDPorValor(String tabla, String nombre){
		String id = "";
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT id from " + tabla + " WHERE name = ? LIMIT 1 ";
			c = db.rawQuery(Qry, new String[] { String.valueOf(nombre) });
			if (c.moveToFirst()) {
				//Recorremos el cursor hasta que no haya siguiente registro
				do {
					id = c.getString(0);
				} while(c.moveToNext());
			}
			c.close();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			id = "-1";
		}
        return id;
	}
	
	/**
	 * Same contract as getIDPorValor: "" when not found and "-1" on SQLiteException.
	 */
	public String getValorPorID(String tabla, String id){
		String name = "";
		Cursor c = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String Qry = "SELECT name from " + tabla + " WHERE id = ? LIMIT 1 ";
			c = db.rawQuery(Qry, new String[] { String.valueOf(id) });
			if (c.moveToFirst()) {
				//Recorremos el cursor hasta que no haya siguiente registro
				do {
					name = c.getString(0);
				} while(c.moveToNext());
			}
			c.close();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			name = "-1";
		}
        return name;
	}
	
	//Ejecuta un query proporcionado 
	public boolean execute(String query){
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(query);
			return true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	//Crea el cursor (id, name) de la tabla indicada para usarse en el spinner
	public Cursor selectFromTable(String tabla){
		Cursor cursor = null ; 
		try {
			String query = "SELECT id, name from "+ tabla +" order by 2";
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery(query, null);
			return cursor;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}
	
	//Obtiene COUNT(1) de la tabla seleccionada
	public Cursor getCountFromTable(String tabla, boolean filtrarPorStatus){
		Cursor cursor = null ;
		try {
			String filtroStatus = "";
			// "WHERE 1 = 1" lets this optional filter be appended with AND; only status 1 is
			// counted.
			if (filtrarPorStatus) filtroStatus = " AND status = 1 ";
			String query = "SELECT COUNT(1) FROM " + tabla + " WHERE 1 = 1 " + filtroStatus;
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery(query, null);
			return cursor; 
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}
	
	//Busca registros cercanos de ubicaciones y regresa un cursor con el arreglo de los campos cercanos
	public Cursor getNearlyPoints(Double latitud, Double longitud){
		// Metros aproximados por grado
		Double metros = 111000.0;
		Double dlat , dlon;
		dlat = (Constants.distLat / metros);
		dlon = (Constants.distLon / metros);
		String tabla  = Constants.cat_ubicaciones_name;
		Cursor cursor = null ;
		try {
			SQLiteDatabase db = getWritableDatabase();
			String query = "SELECT id, name, x, y FROM " + tabla + 
				" WHERE x BETWEEN (" + longitud + 
				" - " + dlon + " ) AND (" + longitud +
				" + " + dlon + " )  AND y BETWEEN (" + latitud +
				" - " + dlat + " ) AND (" + latitud +
				" + " + dlat + " ) ";
			cursor = db.rawQuery(query, null);
			return cursor;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * condiciones is appended after "WHERE 1 = 1", so it must be empty or start with " AND". A
	 * null or empty campos selects "*".
	 */
	public Cursor SelectFromTabla(String tabla, String campos, String condiciones){
		Cursor cursor = null ;
		if(campos == null || campos.compareTo("") == 0) { campos = "*"; };
		try {
			String query = "SELECT " + campos + " FROM " + tabla + " WHERE 1 = 1 " + condiciones;
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery(query, null);
			return cursor;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	//Obtiene el arreglo de campos de la tabla de registros
	public Cursor getColumns(){
		Cursor cursor = null ; 
		try {
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery(" PRAGMA table_info('" + Constants.table1 + "')", null);
			return cursor; 
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	//Generico, utiliza cualquier query
	public Cursor getCursorFromQuery(String qry) {
		Cursor cursor = null ; 
		try {
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery(qry, null);
			return cursor;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}
	
	//Obtiene el cursor para un catalogo
	public Cursor getCursorCatalogo(String tabla) {
		String qry = "SELECT id, name as Nombre FROM " + tabla;
		Cursor cursor = null ;
		try {
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery(qry, null);
			return cursor;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return cursor;
	}

	//Obtiene la fecha inicial o final de la tabla registros
	public String getDateLimit(String function) {
		String rDate = "" ;
		String qry = "SELECT " + function + "(fecha) as Fecha FROM registros";
		Cursor cursor = null ;
		try {
			SQLiteDatabase db = getWritableDatabase();
			cursor = db.rawQuery(qry, null);
			if (cursor.moveToFirst()) {
				rDate = cursor.getString(0);
			} else {
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat formatter = DateFormat.getDateTimeInstance();
				String s = formatter.format(cal.getTime());
				rDate = localDateFormat.format(s).toString();
			}
			cursor.close();
			return rDate;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
