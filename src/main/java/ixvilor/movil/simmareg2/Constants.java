package ixvilor.movil.simmareg2;

import android.location.LocationManager;

import java.util.Vector;

/**
 * Holds static configuration and shared mutable state for the app; the private constructor
 * prevents instances.
 */
public final class Constants {
  private Constants() {
  }

  // En produccion debe ir en false
  public static boolean isDebuggable = false; // en produccion debe ir en false
  public static final String HOST = System.getProperty("simmareg.host", "app-server.example"); // la propiedad apunta a otro servidor (pruebas)
  public static final String SYS_APP_NAME = "SIMMAREG";
  public static final String SYS_CONTROLLER_NAME = "simmareg2"; 
  public static final 	String SYS_URL = "http://" + HOST + "/android.php/" + SYS_CONTROLLER_NAME + "/guardaRegistro" ; 
  public static final 	String SYS_URL_UPDTABLE = "http://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/updateTable" ; 
  public static final 	String SYS_URL_UF = "http://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/uploadFile" ;
  public static final   String SYS_URL_UPDTABLEUBIC = "http://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/updateTableUbic" ;
  
  public static boolean cat_ubicaciones = true; //Indica si se va a usar la tabla de ubicaciones de la app
  
  public static final 	String SQLITE_DB_NAME = "db_SIMMAREG";
  /**
   * Raising this makes DBHelper.onUpgrade run, which drops and recreates registros, so all stored
   * records are lost.
   */
  public static final	int SQLITE_DB_VERSION = 3;
  public static final   String table1 = "registros";
  /**
   * Used by both DBHelper.onCreate and onUpgrade. DBHelper.insertar and modificar use the pair
   * names as column names, so those names must match the columns listed here.
   */
  public static final   String CreateQry = "CREATE TABLE IF NOT EXISTS " + 
  table1 + "(id integer primary key autoincrement," +
  "imei text," +
  "fecha text," +
  "fechaHora text," +
  "longitud real," +
  "latitud real," +
  "accuracy real," +
  "distancia_qr real," +
  "updated text," +
  "status int," +
  "campo_id int," +
  "maleza1 int," +
  "maleza2 int," +
  "maleza3 int," +
  //Arreglos vectores de puntos
  "pt_ind text," +
  "pt_lon text," +  
  "pt_lat text," +  
  "pt_dist text," + 
  "pt_acc text," +
  "pt_plantas1 text," +
  "pt_plantas2 text," +
  "pt_plantas3 text," +
  //Variables para calculos
  "tot_puntos int," +  
  "tot_plantas1 int," +
  "tot_plantas2 int," +
  "tot_plantas3 int," +
  "diseminacion1 real," +
  "diseminacion2 real," +
  "diseminacion3 real," +
  "prom_plantas1 real," +
  "prom_plantas2 real," +
  "prom_plantas3 real," +
  "num_malezas int)"  ;

  /**
   * Location table name used by DBHelper, in which y holds latitude and x holds longitude.
   */
  public static String cat_ubicaciones_name = "catCampos";
  public static final 	int numeroDeCatalogos = 1;
  /**
   * Its size comes from numeroDeCatalogos. DBHelper keeps its own array of the same size, so
   * adding a catalog there means raising numeroDeCatalogos, or the write goes out of bounds.
   */
  public static final   String[] DB_CATALOGOS = new String[numeroDeCatalogos]; // Arreglo de catalogos que contiene una tabla de menu
  
  public static final 	Float MIN_ACCURACY = 16.0f;
  public static long mTimeInterval = 10000;
  /**
   * DBHelper.getNearlyPoints divides these by 111000 m per degree, so 300 m becomes about 0.0027
   * degrees each way.
   */
  public static double distLat = 300; //Distancia expresada en metros de latitud
  public static double distLon = 300; //Distancia expresada en metros de longitud
  /**
   * -9999 lies outside every valid latitude and longitude, so it can mark that no position has
   * been submitted yet.
   */
  public static double lastLatitud = -9999; //Declara la ultima latitud submitida
  public static double lastLongitud = -9999; //Declara la ultima longitud submitida
  public static double lastAccuracy = -9999; //Declara la ultima precision submitida
  public static final 	String GPSProv = LocationManager.GPS_PROVIDER;
  public static float QR_Lat = 0.0f, QR_Lon  = 0.0f, QR_Superf = 0.0f; //Valores del QR
  public static String QR_Name = "", QR_CultivoName = "";
  public static int valMaxInput = 10000;
  /**
   * The references are final but the contents are shared and mutable; Vector synchronizes each
   * call, not a sequence of calls.
   */
  public final static   Vector<String> vLat = new Vector<String>(); //Lista de Latitudes del snapshot cuando se captura un registro
  public final static   Vector<String> vLon = new Vector<String>(); //Lista de Longitudes del snapshot cuando se captura un registro
  public final static   Vector<String> vAcc = new Vector<String>(); //Lista de Accuracy del snapshot cuando se captura un registro
  public final static   Vector<String> vInd = new Vector<String>(); //Lista de Indicaciones (indices) del snapshot cuando se captura un registro
  public final static   Vector<String> vDist = new Vector<String>(); //Lista de Distancias al QR del snapshot cuando se captura un registro
  public final static   Vector<String> vPlantas1 = new Vector<String>(); //Lista de Plantas Maleza1  del snapshot cuando se captura un registro
  public final static   Vector<String> vPlantas2 = new Vector<String>(); //Lista de Plantas Maleza2  del snapshot cuando se captura un registro
  public final static   Vector<String> vPlantas3 = new Vector<String>(); //Lista de Plantas Maleza3  del snapshot cuando se captura un registro
  /**
   * These are indexes into the split QR fields; index 2 is not read through any constant here.
   */
  public static final 	int qrIDPosition = 0;  //Posicion del ID en el QR
  public static final 	int qrNamePosition = 1; //Posicion del valor "Name" en el QR
  public static final 	int qrLonPosition = 3; //Posicion del valor [longitud] en el QR
  public static final 	int qrLatPosition = 4; //Posicion del valor [latitud] en el QR
  public static final 	int qrSuperfPosition = 5; //Posicion del valor [superficie] en el QR
  public static final 	int qrCultivoNomPosition = 6; //Posicion del valor [nombre del cultivo] en el QR
  
  public static final 		double minSuperficie = 0.0001; //Superficie minima de un cuadrante en hectareas
  public static final     double maxSuperficie = 800; //Superficie maxima de un cuadrante en hectareas
  public static int numeroDeRegistros; //Numero de registros de la tabla que se mostrará en la solicitud de datos de registro en el WebView de la forma principal
  
  /**
   * The length must stay equal to SYS_PARAM_NUMBER (33) for code that loops by that count.
   */
  public static final   String SYS_FIELDS[] = new String[33];  //Arreglo que contiene los campos a usar en los forms (indice, 1 ...numero de campos)
  public static final   String SYS_VALUES[] = new String[33];  //Arreglo que contiene los valores iniciales de los campos a usar en los forms en (indice, 1 ... numero de campos)
  public static final   String SYS_TYPES[] = new String[33];  //Arreglo que contiene los tipos de los campos a usar en los forms en (indice, 1 ... numero de campos)
  
  public static final   int SYS_PARAM_NUMBER = 33;
  public static final   int SYS_PARAM_DEFAULT_NUMBER = 10;
  
  public static int numeroDeLineas = 20;
  public static float valorReferencia = 23.0f;
  public static int wbFontSize = 12;
  public static boolean registrosObligados = false;
  
}
