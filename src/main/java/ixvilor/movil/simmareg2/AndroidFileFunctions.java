/*
 * Static helpers that read, write and delete text files in the app's private files directory, each
 * resolved by file name against the given Context. getFileValue reads a whole file back as text.
 * appendFileValue and setFileValue both go through writeToFile and differ only in whether it
 * appends or truncates. Writes are refused unless external storage reports MEDIA_MOUNTED, and
 * failures come back as null or false instead of exceptions.
 */
package ixvilor.movil.simmareg2;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AndroidFileFunctions {
    
    public static String getFileValue(String fileName, Context context){
		try {
			StringBuffer fileContent = new StringBuffer("");
			FileInputStream fis = context.openFileInput (fileName);
			InputStreamReader isr = new InputStreamReader( fis ) ;
			try (BufferedReader buffreader = new BufferedReader( isr ) ) {
				String readString = buffreader.readLine();
				// Each line read gets a "\n" appended, so "a\nb" with no trailing newline comes
				// back as "a\nb\n". An empty file gives "", and a file that can't be opened gives
				// null.
				while( readString != null ) {
					fileContent.append(readString);
					fileContent.append("\n");
					readString = buffreader.readLine() ;
				}
			}
			return fileContent.toString() ;
		} catch (IOException ioe) {
			return null ;
		}
	}
	
	public static boolean appendFileValue(String fileName, String fileValue, Context context){
		return writeToFile (fileName, fileValue, context, Context.MODE_APPEND ) ;
	}
	
	public static boolean setFileValue(String fileName, String fileValue, Context context){
		// MODE_WORLD_READABLE acts only as a selector here: writeToFile uses it to choose
		// truncate-and-write and does not use it for file permissions.
		return writeToFile (fileName, fileValue, context, Context.MODE_WORLD_READABLE ) ;
	}
	
	/**
	 * Writes to fileName in the app-private storage, the same place getFileValue and deleteFile
	 * use. Returns false when the storage is not mounted writable and nothing is written.
	 */
	public static boolean writeToFile(String fileName, String valuetoWrite, Context context, int openMode) {
		String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // We can neither read nor write
			return false;
	    }
	    if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
			return false;
		}
		File file = new File (context.getFilesDir(), fileName);
	    if(openMode != Context.MODE_WORLD_READABLE && 
	    openMode != Context.MODE_WORLD_WRITEABLE && 
	    openMode != Context.MODE_APPEND){
	    		return false;
	    	}
		// The append flag is true only for MODE_APPEND, so the other two accepted modes replace
		// the file's contents.
		try (FileOutputStream fos = new FileOutputStream(file, openMode == Context.MODE_APPEND)) {
    	    fos.write(valuetoWrite.getBytes());
		}  catch (IOException ioe) {
			  return false;
		}
		return true;
	}
	
	public static void deleteFile (String fileName, Context context){
		context.deleteFile (fileName) ;
	}


}
