/*
 * Builds the lists of ribbon tools for three contexts: main, selection and grip. GetToolSet picks
 * the menu definition. PopulateRibbonTools posts a task to the message queue, where
 * GenerateFinalItems filters the items and evaluates their DIESEL labels, icons and visibility.
 * GenerateToolList then turns the items into tool views on the UI thread and passes them to the
 * handler. CommandAvailability limits commands while the licence is expired or the file came from
 * another app. The sheets, layer, plugin, add, remove and finish tools are created once and reused
 * in every list.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.view.View;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CFxToolSet {
    public static final int eMain = 0;
    public static final int eSelection = 1;
    public static final int eGrip = 2;

    public CFxToolSet(CFxDocumentActivity activity) {
        m_RunCommandTool = new CFxRunCommandTool(activity);
        m_RunCommandTool.setVisibility(View.GONE);
        m_SheetsTool = new CFxSheetsTool(activity);
        m_SheetsTool.setTag("layout");
        m_LayerTool = new CFxLayerTool(activity);
        m_LayerTool.setTag("layers");
        m_PluginTool = new CFxPluginTool(activity, activity.getResources().getString(R.string.plugins), R.drawable.plugins, "");
        CFxSelectionModeTool addTool = new CFxSelectionModeTool(activity, activity.getResources().getString(R.string.seladd), R.drawable.ic_add, 0);
        CFxSelectionModeTool removeTool = new CFxSelectionModeTool(activity, activity.getResources().getString(R.string.selremove), R.drawable.ic_remove, 1);
        // Each selection-mode tool holds the other, so activating one deactivates its partner.
        addTool.SetOppositeTool(removeTool);
        removeTool.SetOppositeTool(addTool);
        m_AddTool = addTool;
        m_RemoveTool = removeTool;
        // Finishing posts an Esc event to the message queue and clears this tool's highlight. Its
        // child view is null, so the null animation is never started.
        m_FinishTool = new CFxTool(activity, activity.getResources().getString(R.string.seldeselect_all), R.drawable.ic_finish, "") {
            @Override
            public void DoAction() {
                CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
                messageQueue.PostMessage(messageQueue.new CFxEscEvent());
                Deactivate(null);
            }
        };
    }

    interface ResultHandler {
        void onReady(List<CFxTool> tools);
    }

    public void GetToolSet(int type, ResultHandler handler) {
        GetToolSet(type, "", handler);
    }

    /**
     * Results arrive through handler asynchronously. eSelection may call it twice, once for the
     * context list and once for the className object list, each from its own task. It is not
     * called at all when a list is absent. Any type other than the three constants produces no
     * call.
     */
    public void GetToolSet(int type, String className, ResultHandler handler) {
        Map<String, CFxMenuItemInfo> contextToolSet = CFxApplication.GetApplication().GetUI().GetContextToolSet();
        switch (type) {
            case eMain:
                // The main tool set is built from the UI definitions
                PopulateRibbonTools(null, "", handler);
                break;

            case eSelection: {
                CFxMenuItemInfo selectionToolList = contextToolSet.get("ID_CtxSelection");
                if (selectionToolList != null)
                    PopulateRibbonTools(selectionToolList, className != null ? className : "", handler);
                // A second list, for the object's class, is fetched only when a class name is
                // given, so the handler may then be called twice.
                if (className != null && !className.isEmpty()) {
                    CFxMenuItemInfo selectionObjectsToolList = CFxApplication.GetApplication().GetUI().GetObjectContextToolSet()
                            .get(className);
                    if (selectionObjectsToolList != null)
                        PopulateRibbonTools(selectionObjectsToolList, className, handler);
                }
                break;
            }

            case eGrip: {
                CFxMenuItemInfo gripToolList = contextToolSet.get("ID_CtxGripEdit");
                if (gripToolList != null)
                    PopulateRibbonTools(gripToolList, "", handler);
                break;
            }
        }
    }

    public CFxRunCommandTool GetRunCommandTool() {
        return m_RunCommandTool;
    }

    public CFxLayerTool GetLayerTool() {
        return m_LayerTool;
    }

    public CFxSheetsTool GetLayoutTool() {
        return m_SheetsTool;
    }

    public CFxPluginTool GetPluginTool() {
        return m_PluginTool;
    }

    /**
     * Makes the ribbon bar show the grip set when grip is true, and the selection set otherwise.
     */
    public void SwitchSelectionTool(boolean grip) {
        if (grip) {
            CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveToolSet(eGrip);
        } else {
            CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveToolSet(eSelection);
        }
    }

    protected class CFxSelectionModeTool extends CFxTool {
        public CFxSelectionModeTool(Context context, String caption, int icon, int type) {
            super(context, caption, icon, "");
            m_iType = type;
        }

        /**
         * Skips the base onClick, so these tools respond even while disabled and never become the
         * ribbon's active tool.
         */
        @Override
        public void onClick(View view) {
            DoAction();
        }

        /**
         * Nothing happens if this tool's mode (0 or 1) is already the current mode. Otherwise the
         * mode is switched and the highlight moves from the opposite tool to this one.
         */
        public void DoAction() {
            CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
            int mode = doc.GetSelectionMode();
            if (m_iType != mode) {
                doc.SwitchSelectionMode();
                Activate(null);
                m_OppositeTool.Deactivate(null);
            }
        }

        /**
         * When the tool is placed on the ribbon, its highlight is brought in line with the current
         * selection mode.
         */
        public void OnAdded() {
            CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
            int mode = doc.GetSelectionMode();
            if (m_iType == mode) {
                Activate(null);
            } else {
                Deactivate(null);
            }
        }

        void SetOppositeTool(CFxTool tool) {
            m_OppositeTool = tool;
        }

        public void OnReleased() {
        }

        private int m_iType;
        CFxTool m_OppositeTool;
    }

    public void PopulateRibbonTools(CFxMenuItemInfo tool, ResultHandler handler) {
        PopulateRibbonTools(tool, "", handler);
    }

    public void PopulateRibbonTools(CFxMenuItemInfo tool, String className, ResultHandler handler) {
        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
        class UpdateRibbonTask implements Runnable {
            CFxMenuItemInfo tool;
            String className;
            ResultHandler handler;
            UpdateRibbonTask(CFxMenuItemInfo tool, String className, ResultHandler handler) {
                this.tool = tool; this.className = className; this.handler = handler;
            }

            @Override
            public void run() {
                // Run it in separate thread not to block UI
                ArrayList<CFxMenuItemInfo> itemsToProcess = GenerateFinalItems(tool, className);
                CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                // If the document was closed meanwhile, the results are dropped and the handler is
                // never called.
                if (activity == null)
                    // It may happen in case if this task was still running, when we closed document
                    return;
                activity.runOnUiThread(()-> {
                    List<CFxTool> r = GenerateToolList(itemsToProcess);
                    handler.onReady(r);
                });
            }
        }
        messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new UpdateRibbonTask(tool, className, handler)));
    }

    enum UnavailabilityReason {
        AVAILABLE,
        NOT_ALLOWED_WL,
        NOT_ALLOWED_BL
    }
    /**
     * A command item is available when its command is. An item with no command is available when
     * it has no children or when any descendant is. For example, a split button with children
     * [blocked, allowed] counts as available.
     */
    boolean isRibbonTreeAvailable(CFxMenuItemInfo menuItemInfo) {
        String command = menuItemInfo.m_Command;
        if(!command.isEmpty()) {
            if(CommandAvailability(command) == UnavailabilityReason.AVAILABLE)
                return true;
        }
        else {
            if(menuItemInfo.m_Children.isEmpty())
                return true;
            for(CFxMenuItemInfo child: menuItemInfo.m_Children)
                if(isRibbonTreeAvailable(child))
                    return true;
        }
        return false;
    }

    /**
     * Returns AVAILABLE unless the licence is expired (the test mode) or the document came from
     * another app. In those cases the first word of the command, with its prefixes stripped, is
     * checked against the whitelist and blacklist held in space-separated string resources.
     */
    static UnavailabilityReason CommandAvailability(String command) {
        UnavailabilityReason unavailabilityReason = UnavailabilityReason.AVAILABLE;
        boolean isTestMode = com.pelvaria.licensing.android.utils.LicensingAndroidUtils.getInstance().isExpired();
        CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
        boolean isFileSentFromOtherApp = doc != null && doc.IsFileSentFromOtherApp();
        test_mode:{
            if(command.equalsIgnoreCase("^C") || command.equalsIgnoreCase("^C^C"))
                // ^C is escape, it is always available
                break test_mode;
            // An export to local storage is still allowed for files sent from other apps, because
            // only the blacklist check depends on that flag.
            if (command.contains("_EXPORT LOCAL"))
                isFileSentFromOtherApp = false;
            if(isTestMode || isFileSentFromOtherApp) {
                // For a '$M=$' command, only the text after the first ',_', ',\'_' or ',^C^C_' is
                // checked, tried in that order. If none of them is found, the whole string is
                // kept.
                if (command.startsWith("$M=$") || command.startsWith("^C^C$M=$")) {
                    final String addCommand = ",_";
                    final String addQuotedCommand = ",'_";
                    final String addEscapedCommand = ",^C^C_";
                    int addCommandStart = command.indexOf(addCommand);
                    int addQuotedCommandStart = command.indexOf(addQuotedCommand);
                    int addHyphenCommandStart = command.indexOf(addEscapedCommand);
                    if (addCommandStart != -1) {
                        command = command.substring(addCommandStart + addCommand.length());
                    } else if (addQuotedCommandStart != -1) {
                        command = command.substring(addQuotedCommandStart + addQuotedCommand.length());
                    } else if(addHyphenCommandStart != -1) {
                        command = command.substring(addHyphenCommandStart + addEscapedCommand.length());
                    }
                }
                // replace removes every '^C', not only the leading one. For example, '^C^C_LINE '
                // becomes '_LINE '.
                if (command.startsWith("^C")) {
                    command = command.replace("^C", "");
                }
                // example "*^CMODETOMM20^C^PMODETOMM20^P"
                String[] arr = command.split("\\s");
                if (arr.length == 0)
                    break test_mode;
                String commandWithInitChar = arr[0];
                String commandWOInitSymbol = commandWithInitChar;
                // If the token starts or ends with '^P', every '^P' in it is removed.
                if (commandWOInitSymbol.startsWith("^P") || commandWOInitSymbol.endsWith("^P")) {
                    commandWOInitSymbol = commandWOInitSymbol.replace("^P", "");
                }
                // At most one of each prefix is removed, in the order quote, dot, underscore. So
                // '\'._LINE' becomes 'LINE', but '_.LINE' becomes '.LINE'.
                if (commandWOInitSymbol.startsWith("'"))
                    commandWOInitSymbol = commandWOInitSymbol.substring(1);
                if (commandWOInitSymbol.startsWith("."))
                    commandWOInitSymbol = commandWOInitSymbol.substring(1);
                if (commandWOInitSymbol.startsWith("_"))
                    commandWOInitSymbol = commandWOInitSymbol.substring(1);
                // The list match is exact and case-sensitive. A token missing from the whitelist
                // is NOT_ALLOWED_WL, and the blacklist check below is then skipped.
                if (isTestMode) {
                    if (!Arrays.asList(CFxApplication.GetApplication().getResources().getString(R.string.CommandsSimpleWhitelist).split(" "))
                            .contains(commandWOInitSymbol)) {
                        unavailabilityReason = UnavailabilityReason.NOT_ALLOWED_WL;
                    }
                }
                if (unavailabilityReason == UnavailabilityReason.AVAILABLE && isFileSentFromOtherApp) {
                    if (Arrays.asList(CFxApplication.GetApplication().getResources().getString(R.string.CommandsUnavailableIfFileSentFromOtherApp).split(" "))
                            .contains(commandWOInitSymbol)) {
                        unavailabilityReason = UnavailabilityReason.NOT_ALLOWED_BL;
                    }
                }
            }
        }
        return unavailabilityReason;
    }
    /**
     * The candidates are the top-level UI menus when tool is null, and otherwise tool's children.
     * The items are returned in their original order.
     */
    ArrayList<CFxMenuItemInfo> GenerateFinalItems(CFxMenuItemInfo tool, String className) // Gets all the available tools for a given set
    {
        // The list is copied into a new list, so the source menu collection is only read.
        List<CFxMenuItemInfo> itemsToProcess =
                tool == null ? new LinkedList<>(CFxApplication.GetApplication().GetUI().GetMenus()) :
                        new LinkedList<>(tool.m_Children);
        // Items with a class name are kept only when it equals className. Items without one are
        // always kept, and an empty className keeps only those.
        ArrayList<CFxMenuItemInfo> output = new ArrayList<>();
        // For each item from a given toolset
        for (CFxMenuItemInfo selectionToolItem : itemsToProcess) {
            // If it is context menu item
            if ((className.isEmpty() && !selectionToolItem.m_ClassName.isEmpty()) || !className.isEmpty() && !selectionToolItem.m_ClassName.isEmpty() && className.compareTo(selectionToolItem.m_ClassName) != 0)
                continue;
            // If it is the last anchor
            if (selectionToolItem.m_Children.isEmpty()) {
                // If it is a layer/sheet tool button
                if (selectionToolItem.m_Type == 2) {
                    output.add(selectionToolItem);
                }
                // It is a command button
                else {
                    // These selection commands must match exactly, including the trailing space.
                    // They bypass the visibility checks and the DIESEL checks.
                    if (selectionToolItem.m_Command.compareTo("^C^C_ADD_SELECTION ") == 0 ||
                                selectionToolItem.m_Command.compareTo("^C^C_REMOVE_SELECTION ") == 0 ||
                                selectionToolItem.m_Command.compareTo("^C^C_FINISH_SELECTION ") == 0) {
                            output.add(selectionToolItem);
                    } else {
                        // DIESEL is evaluated here, on the task thread. The final label and icon
                        // are stored on the shared item objects, and GenerateToolList later reads
                        // them.
                        if (isItemVisible(selectionToolItem)) {
                            output.add(selectionToolItem);
                            // Resolve DIESEL labels
                            if(selectionToolItem.GetLabel().startsWith("$")){
                                selectionToolItem.SetFinalLabel(CFxJNIEntryPoint.ParseDIESEL(selectionToolItem.GetLabel()));
                            }
                            if(selectionToolItem.GetIcon().startsWith("$")){
                                // Keep the icon only if the DIESEL expression yields a "$M=" value
                                String iconStr = CFxJNIEntryPoint.ParseDIESEL(selectionToolItem.GetIcon());
                                if (iconStr.startsWith("$M=")) {
                                    selectionToolItem.SetFinalIcon(iconStr.substring(3));
                                }else{
                                    selectionToolItem.SetFinalIcon(null);

                                }
                            }
                        }
                    }
                }
            }
            // Else if it is menu button
            else
            {
                // A submenu is kept if it is visible. Its label and icon are not resolved here.
                if (isItemVisible(selectionToolItem)) {
                    output.add(selectionToolItem);
                }
            }
        }
        return output;
    }

    /**
     * An item is hidden only when its visibility expression evaluates to exactly '$M=~'. For
     * example, '$M=~x', a result without '$M=', and a null or empty expression all leave the item
     * visible.
     */
    boolean isItemVisible(CFxMenuItemInfo selectionToolItem)
    {
        if(selectionToolItem.m_Visibility != null && !selectionToolItem.m_Visibility.isEmpty()) {
            String str = CFxJNIEntryPoint.ParseDIESEL(selectionToolItem.m_Visibility);
            if (str.startsWith("$M="))
            {
                if (str.substring(3).compareToIgnoreCase("~") == 0)
                    return false;
            }
        }
        return true;
    }


    /**
     * Must run on the UI thread because it creates views. Its output follows the order of
     * itemsToProcess.
     */
    List<CFxTool> GenerateToolList(List<CFxMenuItemInfo> itemsToProcess) // Initializes tools for every item in the docked toolset
    {
        ArrayList<CFxTool> output = new ArrayList<CFxTool>();
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        // With no active document the handler receives an empty list.
        if (activity == null)
            return output;
        for (CFxMenuItemInfo item : itemsToProcess) {
            CFxTool tool = null;
            // If it is the last anchor
            if (item.m_Children.isEmpty()) {
                // If it is a layout/layer tool button
                if (item.m_Type == 2) {
                    // Sheet, layer and plugin items reuse the shared tool views, and only their
                    // caption is updated from the item label.
                    if (item.m_Tag.compareTo("sheet") == 0) {
                        tool = GetLayoutTool();
                    } else if (item.m_Tag.compareTo("layer") == 0) {
                        tool = GetLayerTool();
                    } else if (item.m_Tag.compareTo("plugin") == 0) {
                        tool = GetPluginTool();
                    }
                    tool.setText(item.GetLabel());
                } else {
                    // It is a command button
                    if (item.m_Command.compareTo("^C^C_ADD_SELECTION ") == 0) {
                        tool = m_AddTool;
                    } else if (item.m_Command.compareTo("^C^C_REMOVE_SELECTION ") == 0) {
                        tool = m_RemoveTool;
                    } else if (item.m_Command.compareTo("^C^C_FINISH_SELECTION ") == 0) {
                        tool = m_FinishTool;
                    } else {
                        // Other commands get a new button with the DIESEL-resolved label and icon.
                        // Unavailable commands are only dimmed, through the CFxTool.setEnabled
                        // override.
                        tool = new CFxButtonTool(activity, item.m_Command, item.GetFinalLabel(), item.m_IconId, item.GetFinalIcon());
                        String command = item.m_Command;
                        if( !command.isEmpty() && CommandAvailability(command) != UnavailabilityReason.AVAILABLE) {
                            tool.setEnabled(false);
                        }
                    }
                }
            } else {
                // If it is some kind of a split button
                tool = new CFxMenuTool(activity, item);
            }
            // When the resource flag equals 1, any tool whose tree has no available command is
            // dropped. The three selection tools are always kept.
            if(activity.getResources().getInteger(R.integer.feature_hide_locked_commands_in_simplemode) == 1 && tool != m_AddTool && tool != m_RemoveTool
                    && tool != m_FinishTool) {
                if(!isRibbonTreeAvailable(item)) {
                    tool = null;
                }
            }
            if (tool != null)
                output.add(tool);
        }
        return output;
    }

    private CFxSheetsTool m_SheetsTool;
    private CFxLayerTool m_LayerTool;
    private CFxPluginTool m_PluginTool;
    private CFxRunCommandTool m_RunCommandTool;
    private List<Integer> m_GripToolMask = new ArrayList<>();
    private List<CFxTool> m_SelectionTools = new ArrayList<>();
    private CFxTool m_AddTool;
    private CFxTool m_RemoveTool;
    private CFxTool m_FinishTool;
}
