/*
 * Ribbon tool that opens and closes the command list flyout by posting flyout commands to the
 * message queue; it also holds the static entry point for running a typed command. ExecuteCommand
 * logs the command name, checks availability and only then posts the command for execution. A
 * visible flag keeps the show and hide messages from being posted twice in a row.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

public class CFxRunCommandTool extends CFxTool
{
	private boolean m_bVisible = false;

	public CFxRunCommandTool(Context context)
	{
		super(context, "Run command", 0, "");
	}

	@Override
	public void DoAction()
	{
	}
	
    /**
     * Only the text before the first newline is treated as the command name. For analytics, the
     * name has ^C, quotes and underscores stripped and keeps only its first word: for example,
     * "^C^C_LINE 0,0" logs "LINE". Availability is checked against the full original string.
     */
    public static void ExecuteCommand(String pchCommand)
    {
        if (pchCommand.isEmpty())
            return;
        
        String pchCommandNoOption = null;
        if (pchCommand.contains("\n"))
        {
            String [] words = pchCommand.split("\n");
            if (words.length > 0)
              pchCommandNoOption = words[0];
        }
        else
        {
            pchCommandNoOption = pchCommand;
        }
        
    	CFxApplication application = CFxApplication.GetApplication();
    	if(pchCommandNoOption != null) {
    		String cleanedCommandNoOptions = pchCommandNoOption.replace("^C", "");
    		String cleanedCommandNoOptions2 = cleanedCommandNoOptions.replace("'", "");
    		String cleanedCommandNoOptions3 = cleanedCommandNoOptions2.replace("_", "");
    		
    		String[] commandParts = cleanedCommandNoOptions3.split(" ");
    		String commandName = null;
    		if(commandParts != null && commandParts.length > 0) {
    			commandName = commandParts[0];
    		} else {
    			commandName = cleanedCommandNoOptions3;
    		}
    		application.GetAnalytics().logEvent("execute_command", "name", commandName);			
    	}
    	
        CFxToolSet.UnavailabilityReason reason = CFxToolSet.CommandAvailability(pchCommand);
        // An unavailable command is never posted. Only the NOT_ALLOWED_WL reason also requests the
        // full version.
        if (reason != CFxToolSet.UnavailabilityReason.AVAILABLE) {
           
            if (reason == CFxToolSet.UnavailabilityReason.NOT_ALLOWED_WL) {
                CFxJNIEntryPoint.RequestFullVersion();
            }
            return;
        }
        
		CFxAnalytics.logCrashlyticsData("last_active_command", pchCommand);
        CFxMessageQueue messageQueue = application.GetMessageQueue();
        messageQueue.PostMessage(messageQueue.new CFxRunCommand(pchCommand));
    }

	@Override
	public View GetChildView() 
	{
		return null;
	}

	/**
	 * Posts the show flyout only when the flag is clear; repeat calls just keep the flag set.
	 */
	@Override
	public void Activate(Animation animation)
	{
		if (!m_bVisible)
		{
			CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
			messageQueue.PostMessage(messageQueue.new CFxRunCommand("'_FLYOUT\n_COMMANDS\n_SHOW\n"));
		}
		m_bVisible = true;
	}
	
	

	@Override
	public void Deactivate(Animation animation) 
	{
		if (!m_bVisible) return;
		CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
		messageQueue.PostMessage(messageQueue.new CFxRunCommand("'_FLYOUT\n_COMMANDS\n_HIDE\n"));
		m_bVisible = false;
	}
	
	/**
	 * Hides by simulating a tap on the tool, so its click handling runs, then clears the flag.
	 */
	public void Hide()
	{
		if (!m_bVisible) return;
		performClick();
		m_bVisible = false;
	}

	public boolean IsVisible() 
	{
		return m_bVisible;
	}
}
