package com.pelvaria.ares;

import android.content.Context;

/**
 * Ribbon button that runs one command string. Built without a caption it gets the icon-only
 * layout (see CFxTool), and its icon and command are set afterwards.
 */
public class CFxButtonTool extends CFxTool
{
    public CFxButtonTool(Context context)
    {
        // An empty caption and no icon: the button stays hidden until setIcon gets a valid id.
        super(context, "", 0, "");
    }

    public CFxButtonTool(CFxDocumentActivity activity, String command, String label, int iconId, String finalIcon)
    {
        super(activity, label, iconId, finalIcon);
        m_Command = command;
    }

    /**
     * Runs the command, then drops the active look again, since a button has no panel to keep
     * open. A missing or empty command does nothing.
     */
    @Override
    public void DoAction()
    {
        if (m_Command != null)
            CFxRunCommandTool.ExecuteCommand(m_Command);
        Deactivate(null);
    }
}
