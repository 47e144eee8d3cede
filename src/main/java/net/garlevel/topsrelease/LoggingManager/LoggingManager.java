/*
 * Keeps an app-private text log file and turns it into diagnostic reports. One shared instance,
 * created lazily by getInstance, holds the Context; its constructor creates the log file when
 * write-external-storage permission is granted. addLogToReport appends date-stamped lines,
 * getLogReport reads them back and clearReport empties the file. getFullReportToEmail joins a
 * timestamp, the device, permission and network summary from getSubReport, the SessionManager key
 * values and the log contents into one string. The constructor and the read, write and clear
 * methods touch the file only when that permission is granted, and most I/O failures are swallowed
 * rather than thrown.
 */
package net.garlevel.topsrelease.LoggingManager;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import net.garlevel.topsrelease.SupportingFiles.SessionManager;
import net.garlevel.topsrelease.SupportingFiles.Utilities;

public class LoggingManager {
	 private final String TAG = getClass().getSimpleName();
    
     /**
      * Holds the single instance; the Context given on the first getInstance call is the one every
      * later call uses.
      */
     private static LoggingManager sharedManager;
     
     
     /**
      * Bare file name in the app's files directory; openFileOutput and openFileInput resolve the
      * same name to the same file that setupFileAccess creates.
      */
     private final String LOG_FILE_NAME = "log_report.txt";
     
     public final static int REQUEST_PERMISSIONS = 5;
     
     /**
      * These three permission strings feed the check methods below and the permissions section of
      * getSubReport.
      */
     public static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
     public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
     public static final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

	 private final Context mContext;     

     /**
      * Creates the file only when write permission is already granted; otherwise nothing exists on
      * disk until a later write.
      */
     private LoggingManager(Context context) {
            mContext = context;
            if(checkWriteExternalPermission()) {
            	setupFileAccess();	
            }
     }
     
     private boolean checkWriteExternalPermission() {
        // checkCallingOrSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so
        // only a grant maps to true.
        int result = mContext.checkCallingOrSelfPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
        	return true;
        } else {
            return false;
        }

     }
     
     private boolean checkCameraPermission() {
	        int result = mContext.checkCallingOrSelfPermission(PERMISSION_CAMERA);
	        if (result == PackageManager.PERMISSION_GRANTED) {
	        	return true;
	        } else {
	            return false;
	        }

	     }
     
     private boolean checkLocationPermission() {
	        int result = mContext.checkCallingOrSelfPermission(PERMISSION_LOCATION);
	        if (result == PackageManager.PERMISSION_GRANTED) {
	        	return true;
	        } else {
	            return false;
	        }

	     }
     
    /**
     * The first call builds the instance with its context; later calls return that same instance
     * and ignore their argument.
     */
    public static LoggingManager getInstance(Context context) {
        if (sharedManager == null) {
        	sharedManager = new LoggingManager(context);
        }
        return sharedManager;
    }
    
    /**
     * setupFileAccess()
     * Setups the internal file access with the logging report thats associated with this phone
     * only your app can access this file
     */
    public void setupFileAccess() {
    	// Same directory and name that openFileOutput uses, so this pre-creates the file that the
    	// append and read methods open.
    	File log_file = new File(mContext.getFilesDir(),LOG_FILE_NAME);
    	
		if (!log_file.exists()) {
			try {
				// The IOException is ignored, so a failure leaves no file; opening it for append
				// in addLogToReport can still create it later.
				log_file.createNewFile();
			} catch (IOException e) {
			}
		}
    }
    /**
     * AddLogToReport(String message)
     * @param message - String that needs to appened to the bottom of the log report
     * Appened the message with a date to the log report.
     */
    public void addLogToReport(String message) {
    	if(checkWriteExternalPermission()) {
    	// For example, "Sync failed" becomes "[ <current date> ] - Sync failed", with the date
    	// text taken from Utilities.getCurrentDate.
    	message = "[ "+Utilities.getCurrentDate()+" ] - "+ message;
			try {
				// MODE_APPEND keeps earlier entries, and try-with-resources closes and flushes the
				// writer after both appends.
				try (OutputStreamWriter outPutStreamWriter = new OutputStreamWriter(mContext.openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND))) {
				outPutStreamWriter.append(message);
		        // The separator keeps each entry on its own line, which the readLine loops in
		        // getLogReport and getFullReportToEmail rely on.
		        outPutStreamWriter.append(System.getProperty("line.separator"));   
				}
			} catch (IOException e) {
			}
        }
    }
    /**
     * getLogReport()
     * @return String of the all the logging reports thats been generated for this user
     * @throws IOException 
     */
    public String getLogReport() throws IOException {
    	// Stays empty when the file is missing or reading fails, because those exceptions are
    	// caught below.
    	String logReport = "";
    	if(checkWriteExternalPermission()) {
			// openFileInput throws FileNotFoundException, a kind of IOException, when the file is
			// absent, so a never-written log yields "".
			try (InputStream inputStream = mContext.openFileInput(LOG_FILE_NAME)) {
				
			    if ( inputStream != null ) {
			        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			        String receiveString = "";
			        StringBuilder stringBuilder = new StringBuilder();
			        
			        // readLine drops line terminators, so each one is re-added; two stored entries
			        // come back as two lines, each ending with a separator.
			        while ( (receiveString = bufferedReader.readLine()) != null ) {
			            stringBuilder.append(receiveString+ System.getProperty("line.separator"));
			        }

			        logReport = stringBuilder.toString();
			    }
			}
			catch (IOException | NullPointerException e) {
				// Catch the exception but no need to crash the app if the log report is not to be found.
			}
    		return logReport;
    	} else { return "WRITE PERMISSION DOES NOT EXIST. PLEASE ENABLE IN SETTINGS."; }
    }
    
	public String getSubReport() {
			// Carrier name comes from the current network operator, read up front and printed at
			// the end of the network section.
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = telephonyManager.getNetworkOperatorName();
		    ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		    actManager.getMemoryInfo(memInfo);
		    // totalMem is the device's total RAM in bytes, which Utilities.formatSize turns into
		    // readable text.
		    long totalRamAvail = memInfo.totalMem;
		    String subReport = " -------- TOPS DRIVER ---------- " + System.getProperty("line.separator");
		    subReport += " -------- ANDROID DEVICE REPORT ---------- " + System.getProperty("line.separator");
		    subReport += "RAM :" + Utilities.formatSize(totalRamAvail) + System.getProperty("line.separator");
		    subReport += "INTERNAL MEMORY :" + Utilities.getAvailableInternalMemorySize() + " / " + Utilities.getTotalInternalMemorySize() + System.getProperty("line.separator");
		    subReport += "EXTERNAL MEMORY :" + Utilities.getAvailableExternalMemorySize() + " / " + Utilities.getTotalExternalMemorySize() + System.getProperty("line.separator");
		    subReport += "MANUFACTURE :" + Build.MANUFACTURER + System.getProperty("line.separator");
		    subReport += "DISPLAY : " + Build.DISPLAY + System.getProperty("line.separator");
		    subReport += "SERIAL: " + Build.SERIAL + System.getProperty("line.separator");
		    subReport += "MODEL: " + Build.MODEL + System.getProperty("line.separator");
		    subReport += "ID: " + Build.ID + System.getProperty("line.separator");
		    subReport += "BRAND: " + Build.BRAND + System.getProperty("line.separator");
		    // Build.VERSION_CODES.BASE is the fixed constant 1, not the device's level; the SDK
		    // INT line carries the actual API level.
		    subReport += "BASE: " + Build.VERSION_CODES.BASE + System.getProperty("line.separator");
		    subReport += "INCREMENTAL " + Build.VERSION.INCREMENTAL + System.getProperty("line.separator");
		    subReport += "SDK INT " + Build.VERSION.SDK_INT + System.getProperty("line.separator");
		    subReport += "BOARD: " + Build.BOARD + System.getProperty("line.separator");
		    subReport += "HOST " + Build.HOST + System.getProperty("line.separator");
		    subReport += "FINGERPRINT: " + Build.FINGERPRINT + System.getProperty("line.separator");
		    subReport += "VERSION RELEASE: " + Build.VERSION.RELEASE + System.getProperty("line.separator");
		    subReport += System.getProperty("line.separator");
		    subReport += " -------- PERMISSIONS REPORT ---------- " + System.getProperty("line.separator");
		    subReport += "WRITE: " + ((checkWriteExternalPermission())? "GRANTED" : "DENIED") + System.getProperty("line.separator");
		    subReport += "CAMERA: " + ((checkCameraPermission())? "GRANTED" : "DENIED") + System.getProperty("line.separator");
		    subReport += "LOCATION: " + ((checkLocationPermission())? "GRANTED" : "DENIED") + System.getProperty("line.separator");
		    PackageInfo pinfo = null;
		    try {
		    	// Flags of 0 ask only for basic package info, which includes versionName.
		    	pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		    } catch (PackageManager.NameNotFoundException e) {
		    	
		    }
		    subReport += "TXI MOBILE APP VERSION: " + pinfo.versionName + System.getProperty("line.separator");
		    subReport += System.getProperty("line.separator");
		    subReport += " ---------- NETWORK REPORT ------- " + System.getProperty("line.separator");
		    subReport += "IS CONNECTED TO WIFI: " + ((Utilities.isWifiConnected(mContext)) ? "YES":"NO") + System.getProperty("line.separator");
		    try {
				// No separator follows this entry, so the CARRIER-preceding cellular line starts
				// right after the last address, or on this line when there are none; a
				// SocketException leaves the entry out.
				subReport += " IP ADDRESS: " + ipAddresses().toString();
			} catch (SocketException e) {}
		    subReport += "IS CONNECTED TO CELLULAR: " + ((Utilities.is3GConnection(mContext))? "YES":"NO") + System.getProperty("line.separator");
		    subReport += "CARRIER: " + carrierName + System.getProperty("line.separator");
		    return subReport;
	 }
    
	 public String getFullReportToEmail() {
		 	String fullReport = "";
		 	// Unlike getSubReport alone, the whole report is gated on write permission and
		 	// replaced by a short failure message without it.
		 	if(checkWriteExternalPermission()) {
			    fullReport += "This report generated at: " + Utilities.getCurrentDate() +  System.getProperty("line.separator");
			    fullReport += getSubReport();

				fullReport += " ---------- KEY VALUES ----------- " + System.getProperty("line.separator");
				// Dumps the stored preference key values between the device summary and the log
				// contents.
				fullReport += SessionManager.getInstance(mContext).getAllPrefs() + System.getProperty("line.separator");
						
				// The file is read here rather than through getLogReport so that read failures are
				// written into the report text instead of returning "".
				try (InputStream inputStream = mContext.openFileInput(LOG_FILE_NAME)) {
					
				    if ( inputStream != null ) {
				        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				        String receiveString = "";
				        StringBuilder stringBuilder = new StringBuilder();
				        
				        while ( (receiveString = bufferedReader.readLine()) != null ) {
				            stringBuilder.append(receiveString);
				            stringBuilder.append(System.getProperty("line.separator"));
				        }

				        fullReport += System.getProperty("line.separator");
				        fullReport += " ------------- START OF LOGGED ERRORS ----------- "  + System.getProperty("line.separator");
				        fullReport += stringBuilder.toString();
				        fullReport += System.getProperty("line.separator");
				        fullReport += " ------------- END OF LOGGED ERRORS ----------- "  + System.getProperty("line.separator");
				    }
				}
				 catch (FileNotFoundException e) {
				    fullReport += " ------------- REPRORT ----------- ";
				    fullReport += "File not found: " + e.toString();
				    fullReport += " ----------- END REPORT ---------- ";
				} catch (IOException e) {
					 fullReport += " ------------- REPRORT ----------- ";
				     fullReport += "Can not read file: " + e.toString();
				     fullReport += " ----------- END REPORT ---------- ";
				}
				return fullReport;
			} else {
				fullReport = "getFullReportToEmail Failed. Permission does not exist";
				
				return fullReport;
			}
		}
		
	    /**
	     * clearReport()
	     * Clears all the logging information for this log report.
	     */
		public void clearReport() {
			if(checkWriteExternalPermission()) {
				// MODE_PRIVATE opens the file for overwrite, truncating it, so writing "" leaves
				// an empty log that later appends start from.
				try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE))) {
					outputStreamWriter.write("");
				} catch (IOException e) { }
	        }
		}

		/**
		 * Collects the IPv4 addresses of the active, non-loopback network interfaces.
		 * @return
		 * @throws SocketException
		 */
		public StringBuilder ipAddresses() throws SocketException {
			StringBuilder resultIP = new StringBuilder();

		    // Walks every interface the system reports, keeping only those that are up and not
		    // loopback.
		    Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
		    while (networkInterfaceEnumeration.hasMoreElements()) {
		        final NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
		        if (!networkInterface.isLoopback() && networkInterface.isUp()) {
		            for (final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
		                // A 4-byte raw address is IPv4; IPv6 addresses have 16 bytes and are
		                // skipped.
		                if (interfaceAddress.getAddress().getAddress().length == 4) {
		                	resultIP.append(interfaceAddress.getAddress() + System.getProperty("line.separator"));
		                }
		            }
		        }
		    }
		    return resultIP;
		}

}
