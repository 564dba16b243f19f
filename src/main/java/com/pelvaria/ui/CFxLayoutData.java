/*
 * Keeps an item's ordered children plus pending added and removed lists for a layout to consume.
 * AddItem and InsertItem ignore items already present and store the weight on the item. RemoveItem
 * drops the item from the children and from pending additions, then queues it as removed. The
 * m_Added vector is the lock for these changes.
 */
package com.pelvaria.ui;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class CFxLayoutData {


	interface CFxLayoutItemProcessor
	{
		void process (CFxLayoutItem item);
	}

	Vector<CFxLayoutItem> m_Children;
	Vector<CFxLayoutItem> m_Added;
	Vector<CFxLayoutItem> m_Removed;
	
	CFxLayoutData ()
	{
		m_Children = new Vector<CFxLayoutItem>();
		m_Added = new Vector<CFxLayoutItem>();
		m_Removed = new Vector<CFxLayoutItem>();
	}
	
	void AddItem (CFxLayoutItem item, float weight)
	{
		synchronized (m_Added) {
			if (m_Children.contains(item))
				return;
			item.SetWeight(weight);
			m_Added.add(item);
			m_Children.add(item);
		}
	}
	
	void InsertItem (CFxLayoutItem item, float weight, int pos)
	{
		synchronized (m_Added) {
			if (m_Children.contains(item))
				return;
			item.SetWeight(weight);
			m_Added.add(item);
			// pos must lie between 0 and the current size, or insertElementAt throws.
			m_Children.insertElementAt(item, pos);
		}
	}
	
	void RemoveItem (CFxLayoutItem item)
	{
		synchronized (m_Added) {
			m_Removed.add (item);
			m_Added.remove (item);
			m_Children.remove(item);
		}
	}
	
	Vector<CFxLayoutItem> GetChildren()
	{
		return m_Children;
	}
	
	Vector<CFxLayoutItem> GetAdded()
	{
		synchronized (m_Added) {
			// Pending items are sorted by their current child index; the same m_Added vector is
			// returned, not a copy.
			Map<Integer, CFxLayoutItem> ms = new TreeMap<Integer, CFxLayoutItem>();
			for (int i=0; i<m_Added.size(); i++)
			{
				CFxLayoutItem item = m_Added.get(i);
				ms.put(m_Children.indexOf(item), item);
			}
			m_Added.clear();
			for (Map.Entry<Integer,CFxLayoutItem> entry : ms.entrySet())
				m_Added.add(entry.getValue());
			return m_Added;
		}
	}
	
	int GetLayoutIndex (CFxLayoutItem item)
	{	
	   return m_Children.indexOf(item);
	}
	
	Vector<CFxLayoutItem> GetRemoved()
	{
		return m_Removed;
	}
    void IterateVisibleItems (CFxLayoutItemProcessor processor)
    {
        for (int i=0; i < m_Children.size(); i++)
        {
            CFxLayoutItem item = m_Children.get(i);
            if (item.IsVisible())
                processor.process(item);
        }
    }
    
    public static void InvalidateBranch(CFxLayoutItem item) {
    	// Walks from the given item up through each parent, clearing the valid flag on every one.
    	while (item != null) {
    		item.Invalidate();
    		item = item.GetParent();
    	}
    }
}
