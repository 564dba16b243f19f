/*
 * Describes one menu entry (command, icon id and name, label, tag, visibility, UID, class name)
 * and links entries into a tree through m_Parent and m_Children. Label and icon each have a final
 * override: once it is set to a non-null value, GetFinalLabel or GetFinalIcon returns it in place
 * of the base value. Items sort by UID when both have one and by label otherwise, and clone gives
 * a field-by-field copy.
 */
package com.pelvaria.ares;

import java.util.ArrayList;
import java.util.List;

public class CFxMenuItemInfo implements Comparable, Cloneable {

    public CFxMenuItemInfo() {
        m_Type = 0;
        m_IconId = 0;
        m_Command = "";
        m_Label = "";
        m_Tag = "";
        m_active = false;
        m_Visibility = null;
        m_UID = null;
        m_ClassName = "";
        m_Children = new ArrayList<CFxMenuItemInfo>();
        m_FinalLabel = null;
        m_FinalIconName = null;
    }

    /**
     * Leaves m_Label and m_Tag null and m_Type 0, whereas the no-argument constructor sets those
     * strings to "".
     */
    public CFxMenuItemInfo(String strCommand, int iIconId) {
        m_IconId = iIconId;
        m_Command = strCommand;
        m_active = false;
        m_Visibility = null;
        m_UID = null;
        m_ClassName = "";
        m_Children = new ArrayList<CFxMenuItemInfo>();
        m_FinalLabel = null;
        m_FinalIconName = null;
    }

    public CFxMenuItemInfo(String strCommand, int iIconId, String strLabel) {
        this(strCommand, iIconId);
        m_Label = strLabel;
        m_active = false;
        m_Visibility = null;
        m_UID = null;
        m_ClassName = "";
        m_Children = new ArrayList<CFxMenuItemInfo>();
        m_FinalLabel = null;
        m_FinalIconName = null;
    }

    public int m_Type;
    public int m_IconId;
    public String m_Command;
    private String m_Label;
    private String m_IconName;
    public String m_Tag;
    public String m_DisableDIESELExpr;
    public CFxMenuItemInfo m_Parent;
    public boolean m_active;
    public String m_Visibility;
    public String m_UID;
    public String m_ClassName;

    public List<CFxMenuItemInfo> m_Children;

    public String GetLabel() {
        return m_Label;
    }

    public void SetLabel(String strLabel) {
        m_Label = strLabel;
    }

    public void SetFinalLabel(String strLabel) {
        m_FinalLabel = strLabel;
    }

    public String GetFinalLabel() {
        if (m_FinalLabel == null)
            return m_Label;
        else
            return m_FinalLabel;
    }

    public void SetIcon(String strIcon) {
        m_IconName = strIcon;
    }

    public void SetFinalIcon(String strIcon) {
        m_FinalIconName = strIcon;
    }

    public String GetIcon() {
        return m_IconName;
    }

    public String GetFinalIcon() {
        if (m_FinalIconName == null)
            return m_IconName;
        else
            return m_FinalIconName;
    }

    @Override
    public int compareTo(Object other) {

        CFxMenuItemInfo otherMI = null;
        if (other instanceof CFxMenuItemInfo) otherMI = (CFxMenuItemInfo) other;

        // An argument that is not a menu item compares as equal.
        if (otherMI == null)
            return 0;

        // Falls back to labels when either UID is null, reading a null label as "". For example,
        // an item with UID "b" and label "Zoom" against one with no UID and label "Pan" compares
        // "Zoom" with "Pan" and sorts after it.
        if (m_UID != null && otherMI.m_UID != null)
            return m_UID.compareTo(otherMI.m_UID);
        else
            return (m_Label == null ? "" : m_Label).compareTo(otherMI.m_Label == null ? "" : otherMI.m_Label);
    }

    @Override
    public CFxMenuItemInfo clone() {
        try {
            // Object.clone copies field references, so the clone shares the m_Children list and
            // m_Parent with the original.
            return (CFxMenuItemInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    private String m_FinalLabel;
    private String m_FinalIconName;

}
