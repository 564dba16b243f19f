/*
 * Static callbacks that pass command, document and drawing events on to the application's message
 * queue, the active document activity, its command bar, the file browser and analytics. Most
 * handlers fetch the active document first and return early when there is none, so they do nothing
 * while no document is open. OnCommandStarted and OnCommandEnded notify the message queue before
 * that check, so the queue is told even when there is no document.
 */
package com.pelvaria.ares;

import android.view.View;

public class CFxReactor
{
    /**
     * Ends the command on the message queue and on the active document. Only the sheet control
     * command also refreshes the property window button.
     */
    public static void OnCommandEnded(String pchCommand)
    {
        CFxApplication.GetApplication().GetMessageQueue().OnCommandEnded();
        
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
      
        if (document == null) return;
        		
		    document.OnCommandEnded();
      
      if (pchCommand.compareTo("_SHEET_CONTROL") == 0) {
        // After _SHEET_CONTROL, sync the property window button with the left dock area's visibility
        document.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            final View leftdockarea = document.findViewById(R.id.leftdockarea);
            document.updateBtnPropertyWindow(leftdockarea.getVisibility() == View.VISIBLE);
          }
        });
      }
        
	}
    
    public static void OnModelessOperationEnded (String szCommand)
    {
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        
        if (document == null) return;
        
        document.ModelessOperationEnded ();
        
	}
    
    /**
     * Returns true in every case, including when no document is active. The label and transparency
     * flag go to the document's command bar, and the raw command name goes to analytics.
     */
    public static boolean OnCommandStarted(String pchCommand, String szCommandLabel, boolean bTransparentAllowed)
    {
    	CFxApplication.GetApplication().GetMessageQueue().OnCommandStarted();
    	
    	final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
    	if (document == null) return true;
    	
    	document.OnCommandStarted(pchCommand);
    	
    	document.GetCommandBar().SetCommandName(szCommandLabel, bTransparentAllowed);

    	CFxApplication.GetApplication().GetAnalytics().OnCommand(pchCommand);

        return true;
    }

    /**
     * Ends the command on the document before showing the error box, so the document does not stay
     * in a running-command state while the box is open.
     */
    public static void OnUnknownCommand(String pchCommand) 
    {
    	CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
    	if (document == null) return;
    	document.OnCommandEnded();
    	CFxJNIEntryPoint.doMessageBox("ARES Touch Edition", "Unrecognized command "+pchCommand, CFxMessageBox.MBButtonOk);
	}
    
    public static void OnDocumentCreated () 
    {
        CFxApplication.GetApplication().OnDocumentOpened();
    }
    
    public static void OnDocumentActivated(String pchDocumentName)
    {
    	CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();

      doc.OnDocumentActivated ();
      doc.HideRunCommandListIfVisible();
        
    }
    
    public static void OnDocumentDestroyed () 
    {
		CFxApplication.GetApplication().OnDocumentClosed();
    }
    
    /**
     * When the cloud feature flag is at least 1 and the open drawing came from that cloud page,
     * the save is sent back there. Otherwise the file list provider is told the local path.
     * Analytics and the active document are notified whether or not a browser exists.
     */
    public static void OnDrawingSaved(final String pchSaveAsPath)
    {
      CFxApplication app = CFxApplication.GetApplication();
      CFxFileBrowser fileBrowser = app.GetBrowser();

      if (fileBrowser != null) {
        CFxAresKudoConnection activeareskudo = fileBrowser.GetAresKudo();

        if (app.getResources().getInteger(R.integer.feature_cloud_areskudo) >= 1 && activeareskudo != null && activeareskudo.OpendDrawingFromAreskudoPage() != null) {
          activeareskudo.SaveOpendDrawingFromAreskudoPage();
        } else {
          fileBrowser.GetFileList().GetProvider().OnFileSaved(pchSaveAsPath);
        }
      }

      CFxAnalytics analytics = app.GetAnalytics();
      analytics.OnDrawingSaved();

      app.GetActiveDocument().OnDrawingSaved(pchSaveAsPath);
    }
    
    public static void OnDrawingOpen(String szFile)
    {
        CFxAnalytics analytics = CFxApplication.GetApplication().GetAnalytics();
        analytics.OnDrawingOpen(szFile);
    }

    public static void OnDrawingOpened(int trialViolation)
    {
        CFxAnalytics analytics = CFxApplication.GetApplication().GetAnalytics();
        analytics.OnDrawingOpened(trialViolation);
    }
}
