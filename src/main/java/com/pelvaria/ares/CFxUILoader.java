/*
 * Reads a UI description XML, from a file path or from the app assets with an English fallback,
 * and builds menu structures from it. Definitions are parsed first into a map by id, because menu
 * items then copy their command, icon, label and disable expression from them. After that come the
 * top-level tool set, the context tool sets keyed by UID, the object context tool sets keyed by
 * object class, the double-click commands keyed by class and the document menu. The getters return
 * what the last Load built, and GetDocumentMenu evaluates flexible visibility expressions through
 * the native parser on every call.
 */
package com.pelvaria.ares;

import android.content.res.AssetManager;

import androidx.collection.ArrayMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CFxUILoader {
    /**
     * Definitions keyed by their id attribute; an element without an id is stored under the empty
     * string.
     */
    private ArrayMap<String, CFxMenuItemInfo> m_Definitions;
    /**
     * True when loading from assets: icons are then always looked up as drawables, never as .png
     * files in the support folder.
     */
    private boolean m_Default;
    CFxApplication m_Context = CFxApplication.GetApplication();

    public ArrayList<CFxMenuItemInfo> m_ToolSet;
    /**
     * Created here so GetDocumentMenu has a list before any Load; replaced only at the end of a
     * successful Load.
     */
    public List<CFxMenuItemInfo> m_DocumentMenu = new ArrayList<CFxMenuItemInfo>();
    public ArrayMap<String, CFxMenuItemInfo> m_ContextToolSet;
    public ArrayMap<String, CFxMenuItemInfo> m_ObjectContextToolSet;

    /**
     * Maps an element's class attribute to the command of the definition it references.
     */
    public ArrayMap<String, String> m_DoubleClickActionSet;

    /**
     * Document menu items whose visibility starts with "$" and whose UID starts with "DM_";
     * GetDocumentMenu re-evaluates them on each call.
     */
    public List<CFxMenuItemInfo> m_DocumentMenuItemsWithFlexibleVisibility;

    /**
     * Builds the path as component/language/file, e.g. "ui", "german", "menu.xml" gives
     * "ui/german/menu.xml", then fills every collection from that document.
     */
    public void Load(String _szLanguage, String _szComponent, String _szFileName, boolean _bLoadFromFile) {
        String filePath = _szComponent + "/" + _szLanguage + "/" + _szFileName;

        m_Default = !_bLoadFromFile;

        // All collections are recreated, so a failed parse leaves them empty rather than holding
        // the previous load.
        m_Definitions = new ArrayMap<String, CFxMenuItemInfo>();
        m_ToolSet = new ArrayList<CFxMenuItemInfo>();
        m_DocumentMenuItemsWithFlexibleVisibility = new ArrayList<CFxMenuItemInfo>();
        m_ContextToolSet = new ArrayMap<String, CFxMenuItemInfo>();
        m_DoubleClickActionSet = new ArrayMap<String, String>();
        m_ObjectContextToolSet = new ArrayMap<String, CFxMenuItemInfo>();

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into the surrounding text nodes.
        builderFactory.setCoalescing(true);

        Document doc;

        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            InputStream is;

            if (_bLoadFromFile) {
                File file = new File(filePath);
                is = new FileInputStream(file);
            } else {
                AssetManager assetManager = CFxApplication.GetApplication().getAssets();

                String relativeLangPath = filePath;

                // fall back to english when the language is not shipped in the assets
                List<String> languages = Arrays.asList(assetManager.list("ui"));
                // The language list always comes from the "ui" asset folder, whatever _szComponent
                // is; a language not found there gives component/english/file.
                if (!languages.contains(_szLanguage))
                    relativeLangPath = _szComponent + "/english/" + _szFileName;

                is = assetManager.open(relativeLangPath, AssetManager.ACCESS_STREAMING);
            }

            // The stream is closed whether or not parsing succeeds; errors from close are ignored.
            try {
                doc = builder.parse(is);
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        } catch (ParserConfigurationException pce) {
            // Parser, XML and I/O failures end Load silently, with no exception reaching the
            // caller.
            return;
        } catch (SAXException se) {
            return;
        } catch (IOException e) {
            return;
        }

        // parse definitions
        Node node = doc.getElementsByTagName("definitions").item(0);
        // Must run before any LoadMenus call, since menu items resolve definition_ref through
        // m_Definitions.
        LoadDefinitions(node);
        // parse standard menu
        node = doc.getElementsByTagName("menus").item(0);
        // A null parent sends top-level items into m_ToolSet; bContext is false, so no UIDs are
        // read.
        LoadMenus(null, node, false);
        // Load Context Toolset menu
        node = doc.getElementsByTagName("context_menus").item(0);
        // A throwaway root collects the items; only its direct children are put in the map, keyed
        // by UID, and a later duplicate UID replaces an earlier one.
        CFxMenuItemInfo pMenu = new CFxMenuItemInfo();
        LoadMenus(pMenu, node, true);
        for (int n = 0; n < pMenu.m_Children.size(); n++) {
            CFxMenuItemInfo CurrItem = pMenu.m_Children.get(n);
            m_ContextToolSet.put(CurrItem.m_UID, CurrItem);
        }
        // Load Object Context Toolset menu
        node = doc.getElementsByTagName("context_object_menus").item(0);
        if (node != null) {
            pMenu = new CFxMenuItemInfo();
            // Context mode is off here, so items are keyed by their object_class attribute instead
            // of a UID.
            LoadMenus(pMenu, node, false);
            for (int n = 0; n < pMenu.m_Children.size(); n++) {
                CFxMenuItemInfo CurrItem = pMenu.m_Children.get(n);
                m_ObjectContextToolSet.put(CurrItem.m_ClassName, CurrItem);
            }
        }
        // Load Double Click Actions
        node = doc.getElementsByTagName("double_click_actions").item(0);
        if (node != null) {
            Element ele = (Element) node;
            NodeList elementlst = ele.getChildNodes();
            int iMax = elementlst.getLength();
            for (int n = 0; n < iMax; n++) {
                Node currentNode = elementlst.item(n);
                if (currentNode instanceof Element) {
                    Element element = (Element) currentNode;
                    String DXFName = element.getAttribute("class");
                    String ActionRef = element.getAttribute("definition_ref");
                    // References to unknown definitions are skipped, so that class gets no
                    // double-click action.
                    CFxMenuItemInfo pDefinition = m_Definitions.get(ActionRef);
                    if (pDefinition != null)
                        m_DoubleClickActionSet.put(DXFName, pDefinition.m_Command);
                }
            }
        }
        // Load Document Menu
        node = doc.getElementsByTagName("document_menu").item(0);
        pMenu = new CFxMenuItemInfo();
        // Context mode is on so that UIDs are read, which the flexible-visibility list needs.
        LoadMenus(pMenu, node, true);
        m_DocumentMenu = pMenu.m_Children;
    }

    /**
     * Turns each child element of rootNode into an item under m_Parent, or into m_ToolSet when
     * m_Parent is null. Items without a definition_ref recurse to load their own children, and
     * items with one take their data from the definition.
     */
    private void LoadMenus(CFxMenuItemInfo m_Parent, Node rootNode, boolean bContext) {
        Element rootElement = (Element) rootNode;

        String szMenuItemName;
        String szMenuItemIcon;
        String szMenuItemDefRef;
        String szPlatformExclude;
        String szSuppClassName;
        String szDocMenuUID;
        String szPackageName;
        String szFinalPath;

        szPackageName = m_Context.GetResourcePackageName();
        szFinalPath = CFxApplication.GetApplication().GetSupportPath() + "/icons/";

        // go to definitions
        NodeList definitionLst = rootElement.getChildNodes();
        int iMax = definitionLst.getLength();
        for (int n = 0; n < iMax; n++) {
            Node currentNode = definitionLst.item(n);
            if (currentNode instanceof Element) {
                Element element = (Element) currentNode;
                szMenuItemDefRef = element.getAttribute("definition_ref");
                szMenuItemName = element.getAttribute("name");
                szMenuItemIcon = element.getAttribute("icon");
                szPlatformExclude = element.getAttribute("exclude");
                // object-based tool set class
                szSuppClassName = element.getAttribute("object_class");

                szDocMenuUID = element.getAttribute("uid");
                // skip items excluded for Android and the feedback item when the feature is off
                if (szPlatformExclude.compareToIgnoreCase("Android") == 0 || !szDocMenuUID.isEmpty() && 0 == szDocMenuUID.compareTo("DM_FEEDBACK") && CFxApplication.GetApplication().getResources().getInteger(R.integer.FeatureFeedback) == 0) {
                    continue;
                }
                // create entry

                CFxMenuItemInfo pMenuItem = new CFxMenuItemInfo();

                // Populate Child array for most cases
                // But use m_ToolSet for top-level menu items
                if (m_Parent != null)
                    m_Parent.m_Children.add(pMenuItem);
                else
                    m_ToolSet.add(pMenuItem);

                pMenuItem.m_Parent = m_Parent;
                pMenuItem.SetLabel(szMenuItemName);
                pMenuItem.SetIcon(szMenuItemIcon);
                pMenuItem.m_ClassName = szSuppClassName;
                if (bContext) {
                    // The lowercase "uid" attribute is tried first, then "UID" when it is empty.
                    pMenuItem.m_UID = element.getAttribute("uid");
                    if (pMenuItem.m_UID == null || pMenuItem.m_UID.length() == 0)
                        pMenuItem.m_UID = element.getAttribute("UID");

                }
                // check item visibility
                if (element.hasAttribute("visibility")) {
                    pMenuItem.m_Visibility = element.getAttribute("visibility");

                    // The UID is only taken from the element in context mode, so only context and
                    // document menu items can join this list.
                    if (pMenuItem.m_Visibility != null && pMenuItem.m_Visibility.startsWith("$") && pMenuItem.m_UID != null) {
                        if (pMenuItem.m_UID.startsWith("DM_"))
                            m_DocumentMenuItemsWithFlexibleVisibility.add(pMenuItem);
                    }
                }
                // check menu item type
                if (element.hasAttribute("type")) {
                    // A non-numeric type makes parseInt throw NumberFormatException, which none of
                    // Load's catch blocks handle.
                    pMenuItem.m_Type = Integer.parseInt(element.getAttribute("type"));
                    pMenuItem.m_Tag = element.getAttribute("tag");

                }
                // resolve icon: drawable resource, or a .png from the support icons folder for custom UI

                if (m_Default) {
                    // getIdentifier returns 0 when no drawable has that name.
                    pMenuItem.m_IconId = m_Context.getResources().getIdentifier(pMenuItem.GetIcon(), "drawable", szPackageName);
                } else {
                    // In a custom UI, "tool.png" becomes support path + "/icons/tool.png" and
                    // m_IconId is left unset; any other name is looked up as a drawable.
                    if (pMenuItem.GetIcon().endsWith(".png"))
                        pMenuItem.SetIcon(szFinalPath + pMenuItem.GetIcon());
                    else
                        pMenuItem.m_IconId = m_Context.getResources().getIdentifier(pMenuItem.GetIcon(), "drawable", szPackageName);

                }
                // An empty definition_ref marks a submenu, whose nested elements are loaded
                // recursively; items with a reference are leaves.
                if (szMenuItemDefRef.isEmpty()) {
                    // load nested element info
                    LoadMenus(pMenuItem, element, bContext);
                } else {
                    // set CFxMenuItem from the definitions
                    CFxMenuItemInfo pDefinition = m_Definitions.get(szMenuItemDefRef);
                    if (pDefinition != null) {

                        // The definition's command, icon and icon id replace whatever was resolved
                        // above for this element.
                        pMenuItem.m_Command = pDefinition.m_Command;
                        pMenuItem.m_IconId = pDefinition.m_IconId;
                        pMenuItem.SetIcon(pDefinition.GetIcon());
                        // The item's own name wins; the definition's label is only used when the
                        // name is empty.
                        if (pMenuItem.GetLabel().isEmpty()) {
                            pMenuItem.SetLabel(pDefinition.GetLabel());
                        }

                        if (pDefinition.m_DisableDIESELExpr != null)
                            pMenuItem.m_DisableDIESELExpr = pDefinition.m_DisableDIESELExpr;

                    }

                }
            }
        }
    }

    /**
     * getElementsByTagName returns "definition" elements at any depth below rootNode, not only its
     * direct children.
     */
    private void LoadDefinitions(Node rootNode) {
        String szMenuItemIcon;
        String szMenuItemName;
        String szFinalPath;
        String szPackageName;
        Element rootElement = (Element) rootNode;

        NodeList definitionNode = rootElement.getElementsByTagName("definition");

        CFxMenuItemInfo pMenuItem = null;
        szFinalPath = CFxApplication.GetApplication().GetSupportPath() + "/icons/";
        szPackageName = m_Context.GetResourcePackageName();
        for (int i = 0; i < definitionNode.getLength(); i++) {

            // create array element
            Element element = (Element) definitionNode.item(i);
            pMenuItem = new CFxMenuItemInfo();

            String szKey = element.getAttribute("id");
            // command
            pMenuItem.m_Command = element.getAttribute("command");


            szMenuItemIcon = element.getAttribute("icon");
            pMenuItem.SetIcon(szMenuItemIcon);

            // name
            szMenuItemName = element.getAttribute("name");
            pMenuItem.SetLabel(szMenuItemName);

            //disable expression
            pMenuItem.m_DisableDIESELExpr = element.getAttribute("disable_state");

            if (m_Default) {
                pMenuItem.m_IconId = m_Context.getResources().getIdentifier(pMenuItem.GetIcon(), "drawable", szPackageName);
            } else {
                if (pMenuItem.GetIcon().endsWith(".png"))
                    pMenuItem.SetIcon(szFinalPath + pMenuItem.GetIcon());
                else
                    pMenuItem.m_IconId = m_Context.getResources().getIdentifier(pMenuItem.GetIcon(), "drawable", szPackageName);
            }
            // A repeated id replaces the earlier definition.
            m_Definitions.put(szKey, pMenuItem);
        }
    }

    //Get Menu structure
    public List<CFxMenuItemInfo> GetMenus() {
        return m_ToolSet;
    }

    //Get Document Menu with flexible visibility evaluated
    public List<CFxMenuItemInfo> GetDocumentMenu() {
        // Copying keeps removals and replacements out of m_DocumentMenu; the items themselves are
        // still shared.
        List<CFxMenuItemInfo> result = new ArrayList(m_DocumentMenu);

        for (CFxMenuItemInfo item : m_DocumentMenuItemsWithFlexibleVisibility) {
            // The first three characters of the parser's result are dropped, and a remainder of
            // "~" removes the item; a result shorter than three characters makes substring throw.
            String szExpr = CFxJNIEntryPoint.ParseDIESEL(item.m_Visibility);
            szExpr = szExpr.substring(3);
            if (szExpr.equals("~")) {
                result.remove(item);
            } else {
                // Only items in the top-level document menu are found; nested ones give -1 and are
                // left as they are.
                int position = result.indexOf(item);
                if (position < 0)
                    continue;
                // A clone takes the evaluated value at the same position, so the stored item keeps
                // its "$" expression for the next call.
                CFxMenuItemInfo newItem = item.clone();
                newItem.m_Visibility = szExpr;
                result.remove(item);
                result.add(position, newItem);
            }
        }

        return result;
    }

    //Get Context Toolset
    public Map<String, CFxMenuItemInfo> GetContextToolSet() {
        // Returns the live map, so changes by the caller affect this loader.
        return m_ContextToolSet;
    }

    //Get Object Context Toolset
    public Map<String, CFxMenuItemInfo> GetObjectContextToolSet() {
        return m_ObjectContextToolSet;
    }

    //Return default double click action suggested by XML definition for particular DXF name
    public String GetDoubleClickAction(String szDXFName) {
        // Returns null when no action is defined for the name, or before any Load.
        return m_DoubleClickActionSet.get(szDXFName);
    }

}
