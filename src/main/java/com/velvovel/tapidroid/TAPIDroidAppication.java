/*
 * Starts crash reporting when the application starts and makes the application context available
 * to the rest of the app.
 */
package com.velvovel.tapidroid;

import android.app.Application;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

//Needed for ACRA Remote Reporting
@ReportsCrashes(	
    formKey = "",
    mode = ReportingInteractionMode.DIALOG,
    resToastText = R.string.crash_toast_text,
    resDialogText = R.string.crash_dialog_text,
    resDialogIcon = android.R.drawable.ic_dialog_info,
    resDialogTitle = R.string.crash_dialog_title,
    resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
    resDialogOkToast = R.string.crash_dialog_ok_toast
)

public class TAPIDroidAppication extends Application {
	@Override
    public void onCreate() {
        // ACRA is set up first, and its report sender is replaced with an ACRA_JsonSender for a
        // fixed server address. Any failure here is logged and start-up continues without
        // reporting.
        try {
        	ACRA.init(this);
        	ACRA_JsonSender jsonSender = new ACRA_JsonSender("http://www.reports.example/acra-server/index.php", null);
    		ACRA.getErrorReporter().setReportSender(jsonSender); 		        	
        } catch (Exception e) {
        	Log.e("AndroidTapiAppication", e.toString());
        }
        super.onCreate();
        // Set before any component starts, so every process has it, also one woken by a push.
        CommonUtilities.ServiceContext = this;
   }
	    
}
