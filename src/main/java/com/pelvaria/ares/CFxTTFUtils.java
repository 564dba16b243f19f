/*
 * Registers the fonts listed in an XML font configuration with the native side. Init calls
 * LoadFontConfig, which runs a namespace-aware SAX parse. The parse's local handler turns each
 * font element into a TTFFont record holding style flags, numeric metrics, names and a file name.
 * Init then resolves each file name against the directory given to the constructor and passes the
 * record, with the full path, to CFxAresJni.registerFont. That directory path is the only shared
 * state: the constructor sets it and both methods read it.
 */
package com.pelvaria.ares;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CFxTTFUtils {
        
        /**
         * Plain record for one font element; any attribute missing from the element keeps the
         * default set here (false, 0 or an empty string). It is a non-static inner class, so each
         * instance belongs to a CFxTTFUtils, and the local handler inside LoadFontConfig can
         * create it through that enclosing instance.
         */
        class TTFFont {
            boolean _bold = false;
            boolean _italic = false;
            int     _charset = 0;
            int     _pitchAndFamily = 0;
            int     _weight = 0;
            String  _name = "";
            String  _family = "";
            String  _filename = "";
        };
        
        /**
         * Set only by the constructor; LoadFontConfig looks here for fontConfig.xml, and Init
         * resolves every font file name against it.
         */
        private String m_sFontDirectoryPath;
        
        public CFxTTFUtils(String sPath) {
                m_sFontDirectoryPath = sPath;
        }
        
        /**
         * A null list (no config, or a failure before the handler's list was taken) and an empty
         * list both return here with nothing registered. Otherwise fonts are registered in
         * document order, and an entry whose file is absent is skipped without stopping the rest.
         * Example: directory /data/fonts and filename a.ttf give the path /data/fonts/a.ttf.
         */
        public void Init() {
                List<TTFFont> fonts = LoadFontConfig();
                if(fonts == null || fonts.isEmpty()) {
                    return;
                }
                
                for(TTFFont font : fonts) {
                    
                    // Sanity check for the file.
                    String sFomtFileName = m_sFontDirectoryPath + File.separator + font._filename;
                    File d = new File(sFomtFileName);
                    // An empty filename attribute resolves to the directory itself, which exists,
                    // so such an entry still passes this check.
                    if(!d.exists()) {
                        continue;
                    }
                    
                    CFxAresJni.registerFont(
                            font._bold, font._italic, font._charset,
                            font._pitchAndFamily, font._weight, 
                            font._name, font._family, sFomtFileName);
                    
                }
                
                
        }
        
        /**
         * Returns null, not an empty list, when fontConfig.xml is absent from the directory or
         * when opening or parsing fails before the handler's list is taken; callers must handle
         * both null and empty.
         */
        private List<TTFFont> LoadFontConfig() {
                List<TTFFont> fonts = null;
                
                File xml = new File(m_sFontDirectoryPath + File.separator + "fontConfig.xml");
                // This file only decides whether parsing happens; the content actually read below
                // is the application asset fonts/fontConfig.xml.
                if(xml.exists()) {

                        try {
                                
                                // Collects one TTFFont per <font> element.
                                class XMLHandler extends DefaultHandler {
                                        
                                        /**
                                         * Filled in document order with one entry per font
                                         * element, duplicates included; read only after parse
                                         * returns.
                                         */
                                        public List<TTFFont> m_Fonts;
                                    
                                        public XMLHandler() {
                                            super();
                                            m_Fonts = new ArrayList<TTFFont>();
                                        }
                                    
                                        @Override
                                        public void startDocument() throws SAXException {
                                        }
                                    
                                        @Override
                                        public void endDocument() throws SAXException {
                                        }
                                    
                                        @Override
                                        public void startElement(String namespaceURI,
                                                String localName,
                                                String qName,
                                                Attributes atts) throws SAXException {
                                            
                                            // Matching on localName depends on the factory being
                                            // namespace-aware; elements other than font are
                                            // ignored.
                                            if("font".equals(localName)) {
                                                    TTFFont font = new TTFFont();
                                                                
                                                    // Attribute order does not matter, and attributes
                                                    // not named below are skipped.
                                                    for(int i = 0; i < atts.getLength(); ++i) {
                                                        String attrib = atts.getLocalName(i);
                                                        
                                                        if("bold".equals(attrib)) {
                                                            String value = atts.getValue(i);
                                                            // Only the exact text true sets the flag; True, 1 or
                                                            // yes all give false.
                                                            font._bold = "true".equals(value);
                                                        }
                                                        else if("italic".equals(attrib)) {
                                                            String value = atts.getValue(i);
                                                            font._italic = "true".equals(value);
                                                        }
                                                        else if("charset".equals(attrib)) {
                                                            String value = atts.getValue(i);
                                                            // Integer.parseInt accepts only plain integer text
                                                            // such as 0 or 700; anything else throws
                                                            // NumberFormatException instead of keeping the
                                                            // default.
                                                            font._charset = Integer.parseInt(value);
                                                        }
                                                        else if("pitchAndFamily".equals(attrib)) {
                                                            String value = atts.getValue(i);
                                                            font._pitchAndFamily = Integer.parseInt(value);
                                                        }
                                                        else if("weight".equals(attrib)) {
                                                            String value = atts.getValue(i);
                                                            font._weight = Integer.parseInt(value);
                                                        }
                                                        else if("name".equals(attrib)) {
                                                            font._name = atts.getValue(i);
                                                        }
                                                        else if("family".equals(attrib)) {
                                                            font._family = atts.getValue(i);
                                                        }
                                                        else if("filename".equals(attrib)) {
                                                            font._filename = atts.getValue(i);
                                                        }
                                                    }
                                                    
                                                    // Added even when no attribute matched, so a bare
                                                    // font element yields an all-default record.
                                                    m_Fonts.add(font);
                                            }
                                            
                                        }
                                    
                                        @Override
                                        public void endElement(String namespaceURI, 
                                                String localName, 
                                                String qName) throws SAXException {
                                        }
                                }
                                
                        
                                SAXParserFactory spf = SAXParserFactory.newInstance();
                                // Without namespace awareness a SAX parser may leave localName
                                // empty, and the font test in startElement would then never match.
                                spf.setNamespaceAware(true);
                                SAXParser sp =spf.newSAXParser();
                                XMLReader xr = sp.getXMLReader();
                                
                                
                                try {
                                        // Depends on the application object being available; the
                                        // stream is opened from the packaged assets, not from the
                                        // font directory.
                                        AssetManager assets = CFxApplication.GetApplication().getAssets();
                                        
                                        BufferedInputStream bis;
                                        bis = new BufferedInputStream(assets.open("fonts/fontConfig.xml"));
                                        // The finally below closes the stream whether parsing
                                        // succeeds or throws; an IOException from close is caught
                                        // by the IOException clause further out.
                                        try {
                                        InputSource is = new InputSource(bis);
                                                        
                                        XMLHandler handler = new XMLHandler();
                                        xr.setContentHandler(handler);
                                                        
                                        try {
                                                // An IOException while reading is only logged, and
                                                // the fonts collected before it are still returned.
                                                // A SAXException instead skips the assignment below,
                                                // leaving fonts null.
                                                xr.parse(is);
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                        }
                                                        
                                        fonts = handler.m_Fonts;
                                        } finally {
                                                bis.close();
                                        }
                                        
                                } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                                
                                
                        } catch (SAXException e) {
                                // Malformed XML ends up here after the finally has closed the
                                // stream, and fonts stays null.
                                e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                                e.printStackTrace();
                        }
                }
                
                return fonts;
        }
        
};
