/*
 * Carries one tree event: its kind, chosen from the string constants below, the single node it
 * concerns, an optional string of trailing IDs, and the source object inherited from EventObject.
 * All fields are set once in the constructors and only read afterwards.
 */
package com.quamefen.interparts.tree;

import java.util.EventObject;
import java.util.Vector;

public class TreeSelectionEvent extends EventObject
{
	public static final String NODES_SELECTED = "nodes selected"; //$NON-NLS-1$
	public static final String SELECTION_CLEARED = "selection cleared"; //$NON-NLS-1$
	public static final String FOLDERS_EXPANDED = "folders expanded"; //$NON-NLS-1$
	public static final String FOLDERS_COLLAPSED = "folders collapsed"; //$NON-NLS-1$
	public static final String ALL_FOLDERS_COLLAPSED = "all folders collapsed"; //$NON-NLS-1$
	
	private String type;
	private Vector nodes;
	private String trailingIDs;
	
	public TreeSelectionEvent(Object o, String t, TreeNode theNode)
	{
		// Delegates with null, so getTrailingIDs returns null for events built this way.
		this(o, t, theNode, null);
	}
		
	public TreeSelectionEvent(Object o, String t, TreeNode theNode, String strIDs)
	{
		super(o);
		type = t;
		// The node list always holds exactly one element, which is theNode even when that is null.
		Vector temp = new Vector(1);
		temp.addElement(theNode);
		nodes = temp;
		trailingIDs = strIDs;
	}

	public String getType()
	{
		return type;
	}
	
	public Vector getNodes()
	{
		return nodes;
	}
	
	public String getTrailingIDs()
	{
		return trailingIDs;
	}
} // end TreeSelectionEvent
