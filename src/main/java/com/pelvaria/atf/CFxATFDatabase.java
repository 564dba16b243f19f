/*
 * Builds two lists of test cases, once per process, from folders under
 * GetAresPath()/Documents/ATF. PerfOpen holds one folder per performance test, each with a
 * config.xml naming drawing files; Open holds plain files, each one an open test. instance() runs
 * the scan on first use, and the getters hand out the stored lists. A missing folder leaves the
 * matching list empty.
 */
package com.pelvaria.atf;

import com.pelvaria.ares.CFxApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CFxATFDatabase
{
  /**
   * Record of a test name and an absolute file path. As a non-static inner class, each instance is
   * tied to the database object.
   */
  public class CFxTestCase
  {
    public String _testName;
    public String _filePath;
  }

  private static String              s_ATF             = "ATF";
  private static String              s_Open            = "Open";
  private static String              s_PerfOpen        = "PerfOpen";
  private static String              s_testConfigName  = "config.xml";
  /**
   * Created when the class loads. The lists fill when instance() first finds m_Initialized false.
   */
  private static CFxATFDatabase      s_Instance        = new CFxATFDatabase();

  private AtomicBoolean              m_Initialized = new AtomicBoolean(false);
  List<CFxTestCase>                  m_PerfOpenTests   = new ArrayList<CFxTestCase>();
  List<CFxTestCase>                  m_OpenTests       = new ArrayList<CFxTestCase>();

  public static CFxATFDatabase instance()
  {
    // The flag is set at the very start of ParseTestFolder, so a scan that returns early is not
    // run again.
    if(!s_Instance.m_Initialized.get()) {
      s_Instance.ParseTestFolder();
    }
    return s_Instance;
  }

  private void ParseTestFolder()
  {
    m_Initialized.set(true);
    String atfFolderPath = CFxApplication.GetApplication().GetAresPath() + File.separator + "Documents";
    File   atfFolder     = new File(atfFolderPath);
    if (!atfFolder.exists())
      return;

    FileFilter atfFilter = new FileFilter()
    {
      public boolean accept(File file)
      {
        // compareTo equal to zero is an exact, case-sensitive match on the name.
        return file.getName().compareTo(s_ATF) == 0;
      }
    };

    File[] arrAtfFolder = atfFolder.listFiles(atfFilter);
    // Without exactly one ATF entry, both lists stay empty.
    if (arrAtfFolder.length != 1)
      return;

    FileFilter perfOpenFilder = new FileFilter()
    {
      public boolean accept(File file)
      {
        return file.getName().compareTo(s_PerfOpen) == 0;
      }
    };

    // PerfOpen and Open are looked up separately, so either can be absent without affecting the
    // other list.
    File[] arrPerfOpenFolder = arrAtfFolder[0].listFiles(perfOpenFilder);
    if (arrPerfOpenFolder.length == 1)
      ParsePerfOpenTests(arrPerfOpenFolder[0]);

    FileFilter OpenFilder = new FileFilter()
    {
      public boolean accept(File file)
      {
        return file.getName().compareTo(s_Open) == 0;
      }
    };

    File[] arrOpenFolder = arrAtfFolder[0].listFiles(OpenFilder);
    if (arrOpenFolder.length == 1)
      ParseOpenTests(arrOpenFolder[0]);
  }

  /**
   * Returns the stored list itself, not a copy, so callers see and can change the stored cases.
   */
  public List<CFxTestCase> getPerfOpenTests()
  {
    return m_PerfOpenTests;
  }

  public List<CFxTestCase> getOpenTests()
  {
    return m_OpenTests;
  }

  /**
   * Only subfolders count; loose files in PerfOpen are ignored. A subfolder whose config is
   * missing or unreadable adds nothing.
   */
  private void ParsePerfOpenTests(File perfOpenFolder)
  {
    FileFilter filterPerfOpenTests = new FileFilter()
    {
      public boolean accept(File file)
      {
        return file.isDirectory();
      }
    };

    File[] openTests = perfOpenFolder.listFiles(filterPerfOpenTests);
    for (File openTest : openTests)
    {
      List<CFxTestCase> cftc = InitPerfOpenTest(openTest);

      if (cftc != null)
        m_PerfOpenTests.addAll(cftc);
    }
  }

  /**
   * Only plain files count, and each becomes a case named after the file. Example: Open/t1 gives a
   * case named t1 with the absolute path of that file.
   */
  private void ParseOpenTests(File openFolder)
  {
    FileFilter filterPerfOpenTests = new FileFilter()
    {
      public boolean accept(File file)
      {
        return !file.isDirectory();
      }
    };

    File[] openTests = openFolder.listFiles(filterPerfOpenTests);
    for (File openTest : openTests)
    {
      CFxTestCase cftc = new CFxTestCase();
      cftc._testName = openTest.getName();
      cftc._filePath = openTest.getAbsolutePath();

      m_OpenTests.add(cftc);
    }
  }

  /**
   * Returns one case per drawing element in config.xml, each named after the test folder. It
   * returns null when there is not exactly one config.xml, the XML cannot be read, or any named
   * drawing file is missing. Example: folder T1 with drawings x and y gives two cases named T1,
   * with paths T1/x and T1/y.
   */
  private List<CFxTestCase> InitPerfOpenTest(File perfOpenTest)
  {
    FileFilter filterConfigNode = new FileFilter()
    {
      public boolean accept(File file)
      {
        return file.getName().compareTo(s_testConfigName) == 0;
      }
    };

    File[] arrConfigFiles = perfOpenTest.listFiles(filterConfigNode);
    if (arrConfigFiles.length != 1)
      return null;

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Coalescing merges CDATA sections into the text nodes next to them; the code below reads only
    // attributes.
    factory.setCoalescing(true);

    Document docConfig;
    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      File            config  = new File(arrConfigFiles[0].getAbsolutePath());
      // try-with-resources closes the stream even when parsing throws.
      try (FileInputStream configStream = new FileInputStream(config))
      {
        docConfig   = builder.parse(configStream);
      }
    }
    catch (ParserConfigurationException | SAXException | IOException e)
    {
      return null;
    }

    List<CFxTestCase> retValue  = new ArrayList<CFxTestCase>();
    NodeList nodeListOfDrawings = docConfig.getElementsByTagName("drawing");
    for (int i = 0; i < nodeListOfDrawings.getLength(); i++)
    {
      Element drawElement  = (Element)nodeListOfDrawings.item(i);
      String  drawName     = drawElement.getAttribute("name");
      File    drawFilePath = new File(perfOpenTest.getAbsolutePath() + "/" + drawName);
      // One missing drawing discards the whole folder, including drawings already collected for
      // it.
      if (!drawFilePath.exists())
        return null;

      CFxTestCase cftc = new CFxTestCase();
      // The folder name is used, not the drawing name, so all cases from one folder share a name.
      cftc._testName = perfOpenTest.getName();
      cftc._filePath = drawFilePath.getAbsolutePath();
      retValue.add(cftc);
    }

    return retValue;
  }
}
