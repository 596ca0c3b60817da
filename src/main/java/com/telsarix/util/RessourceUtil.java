package com.telsarix.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class RessourceUtil {
	final static String TAG = "telsarix.RessourceUtil";
	
	/**
	 * Reads a text-Ressource and returns the content as a String
	 * 
	 * @param pContext application context
	 * @param pResID ID of text-ressource to read
	 * @return Content of the ressource if successful read. Otherwise null
	 */
	public static String loadResToString(Context pContext, int pResID) {
		String result=null;
		
		try {
            // The resource is read in 4096-byte chunks until read returns -1.
            InputStream is = pContext.getResources().openRawResource(pResID);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            while (true) {
                int read = is.read(buffer);
                if (read == -1)
                    break;
                baos.write(buffer, 0, read);
            }
            baos.close();
            is.close();
            
            // This decodes with the platform default charset.
            result = baos.toString();
            
            //adding a space in front of each linebreak
            result = result.replaceAll("\r\n"," \r\n");
            result = result.replaceAll("\n\r"," \n\r");
            
        } catch (Exception e) {
            // On any failure null is returned. If a read throws, the stream is left open.
            Log.e(TAG, "ResourceUtils failed to load resource to string", e);
        }
				
		return result;
	}
	
}
