package com.pelvaria.filebrowser;

import com.pelvaria.ares.CFxApplication;

import java.util.Iterator;
import java.util.List;

// Looks up the file list entry matching a cloud item of the given name
class CFxKPSMaxContentProvider$4
  implements Runnable
{
  final CFxKPSMaxContentProvider provider;
  final List items;
  final String name;
  final CFxKPSMaxContentProvider.OnRemoteFileFound listener;

  CFxKPSMaxContentProvider$4(CFxKPSMaxContentProvider provider, List items, String name, CFxKPSMaxContentProvider.OnRemoteFileFound listener)
  {
    this.provider = provider;
    this.items = items;
    this.name = name;
    this.listener = listener;
  }

  @Override
  public void run()
  {
    // Only the first non-header item with this name that is available in the cloud is looked up.
    // The method returns after it.
    Iterator iterator = this.items.iterator();
    while (iterator.hasNext())
    {
      CFxFileBrowserItem cloudItem = (CFxFileBrowserItem)iterator.next();
      if ((cloudItem instanceof CFxFileListHeader) || (!cloudItem.GetDisplayName().equals(this.name)) || (!cloudItem.IsAvailableInCloud())) {
        continue;
      }
      CFxFileBrowserItem found = null;
      CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
      // A drawing with the same id wins at once. Otherwise the last cloud-available namesake is
      // chosen, or else the first one. The scan stops at the first other entry after a match, so
      // same-named entries are taken as adjacent.
      for (int i = 0; i < list.getCount(); i++)
      {
        CFxFileBrowserItem listItem = list.getItem(i);
        if ((listItem != null) && (!(listItem instanceof CFxFileListHeader)) && listItem.GetDisplayName().equals(this.name))
        {
          if ((cloudItem instanceof CFxKPSMaxDrawing) && (listItem instanceof CFxKPSMaxDrawing))
          {
            String id = ((CFxKPSMaxDrawing)cloudItem).m_Item.id;
            CFxKPSMaxDrawing drawing = (CFxKPSMaxDrawing)listItem;
            if (id.compareTo(drawing.m_Item.id) == 0)
            {
              drawing.m_Item.isAvailableInCloud = true;
              found = listItem;
              break;
            }
          }
          if ((found == null) || (listItem.IsAvailableInCloud())) {
            found = listItem;
          }
        }
        else if (found != null)
        {
          break;
        }
      }
      if (found != null)
      {
        this.listener.onDone(found);
        return;
      }
      // When the item is not in the visible list, the item itself is reported, marked as available
      // in the cloud.
      if ((cloudItem instanceof CFxKPSMaxDrawing)) {
        ((CFxKPSMaxDrawing)cloudItem).m_Item.isAvailableInCloud = true;
      }
      this.listener.onDone(cloudItem);
      return;
    }
    // Null when no item qualifies.
    this.listener.onDone(null);
  }
}
