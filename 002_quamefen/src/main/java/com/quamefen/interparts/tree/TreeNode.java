/*
 * Node of the tree: holds two identifiers, a parent link, an ordered child list, per-locale
 * labels, string attributes, icons and an optional note marker. Both constructors delegate to
 * init, which starts with an empty child list and, when given a parent, appends the node to that
 * parent, so construction builds the tree top-down. Lookups by context ID or persistent ID scan
 * the children linearly, while path, level and ancestor queries walk the parent links up to the
 * root.
 */
package com.quamefen.interparts.tree;

import com.quamefen.util.LanguageData;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TreeNode {
	/**
	 * Unique identifier (needed if a tree needs to coexist with another tree)
	 */
	String contextID;
	/**
	 * Persistent identifier (equal to contextID when coexist is not necessary)
	 */
	String id;
	TreeNode parent;
	/**
	 * Reference the user object associated with this node (multi-purpose class)
	 */
	TreeUserObject userObject;
	boolean isFolder;
	boolean isVisible=true;
	Vector children;
	LanguageData label=new LanguageData();
	Hashtable attributes;
	/**
	 * Icons of the node and the strings naming them.
	 */
	Image openIcon=null;
	Image closedIcon=null;
	String openIconString=null;
	String closedIconString=null;
	String noteID=null;
	String noteTitle=null;

	// The Overlay image can have the following values:
	// -1 ... no overlay
	// 0 ... Note Symbol or other overlay exists
	int overlayImage=-1;

	public TreeNode(
		String contextID,
		String id,
		TreeNode parent,
		TreeUserObject userObject,
		boolean isFolder,
		boolean isVisible,
		LanguageData label,
		String openIconString,
		String closedIconString,
		Hashtable attributes)
	{
		// Same as the other constructor, with overlay -1, meaning no overlay.
		init(
			contextID,
			id,
			parent,
			userObject,
			isFolder,
			isVisible,
			label,
			null,
			openIconString,
			closedIconString,
			null,
			null,
			-1,
			attributes);
	}

	public TreeNode(
		String contextID,
		String id,
		TreeNode parent,
		TreeUserObject userObject,
		boolean isFolder,
		boolean isVisible,
		LanguageData label,
		String openIconString,
		String closedIconString,
		int overlayImage,
		Hashtable attributes)
	{
		init(
			contextID,
			id,
			parent,
			userObject,
			isFolder,
			isVisible,
			label,
			null,
			openIconString,
			closedIconString,
			null,
			null,
			overlayImage,
			attributes);
	}

	private void init(
		String contextID,
		String id,
		TreeNode parent,
		TreeUserObject userObject,
		boolean isFolder,
		boolean isVisible,
		LanguageData label,
		Vector children,
		String openIconString,
		String closedIconString,
		Image openIcon,
		Image closedIcon,
		int overlayImage,
		Hashtable attributes)
	{
		this.contextID = contextID;
		this.id = id;
		this.parent = parent;
		this.userObject = userObject;
		this.isVisible = isVisible;
		this.isFolder = isFolder;
		this.isVisible = isVisible;
		// Both constructors pass null here, so every node gets its own empty Vector.
		this.children = children == null ? new Vector() : children;
		// The given LanguageData replaces the one created at field initialisation and is shared
		// with the caller, so setLabel adds entries to the caller's object.
		this.label = label;
		this.attributes = attributes;
		this.overlayImage = overlayImage;

		// Null icon arguments leave the field defaults, which are null as well.
		if (openIconString != null)
		{
			this.openIconString = openIconString;
		}
		if (closedIconString != null)
		{
			this.closedIconString = closedIconString;
		}
		if (openIcon != null)
		{
			this.openIcon = openIcon;
		}
		if (closedIcon != null)
		{
			this.closedIcon = closedIcon;
		}
		// Attaching here means callers must not also call add on the parent, or the node would
		// appear twice among its children.
		if (parent != null)
		{
			parent.add(this);
		}
	}

	/**
	 * Only the child list changes; the child's parent field is set separately, through setParent
	 * or the constructor.
	 */
	public void insert(TreeNode child, int index)
	{
		children.insertElementAt(child, index);
	}

	public void add(TreeNode child)
	{
		children.addElement(child);
	}

	public void remove(int index)
	{
		children.removeElementAt(index);
	}

	/**
	 * Removes the first occurrence only; a node that is not present is ignored.
	 */
	public void remove(TreeNode node)
	{
		if (children.contains(node))
		{
			children.removeElement(node);
		}
	}

	/**
	 * Clears only this node's upward link; the former parent's child list is left unchanged.
	 */
	public void removeFromParent()
	{
		parent = null;
	}

	public void setUserObject(TreeUserObject object)
	{
		userObject = object;
	}

	public void setLabel(String language, String country, String label)
	{
		this.label.addEntry(language, country, label);
	}

	public void setParent(TreeNode newParent)
	{
		parent = newParent;
	}

	public void setIsFolder(boolean isFolder)
	{
		this.isFolder = isFolder;
	}

	public void setVisible(boolean show)
	{
		isVisible = show;
	}

	public boolean isVisible()
	{
		return isVisible;
	}

	public void setOpenIcon(Image openIcon)
	{
		this.openIcon = openIcon;
	}

	public void setClosedIcon(Image closedIcon)
	{
		this.closedIcon = closedIcon;
	}

	public void setOpenIconString(String openIconString)
	{
		this.openIconString = openIconString;
	}

	public void setClosedIconString(String closedIconString)
	{
		this.closedIconString = closedIconString;
	}

	public Enumeration children()
	{
		try
		{
			return children.elements();
		}
		catch (java.lang.NullPointerException npe)
		{
			return null;
		}
	}

	/**
	 * Returns null instead of throwing when the node was built without attributes.
	 */
	public Enumeration attributeNames()
	{
		try
		{
			return attributes.keys();
		}
		catch (java.lang.NullPointerException npe)
		{
			return null;
		}
	}

	public String attributeValue(String name)
	{
		try
		{
			return (String)attributes.get(name);
		}
		catch (java.lang.NullPointerException npe)
		{
			return null;
		}
	}

	/**
	 * sets or deletes an Overlay image. Possible values are:
	 * 
	 *  <p> <i>-1</i> .. remove overlay image
	 *  <br><i> 0</i> .. Note exists
	 *
	 */
	public void setOverlayImage(int imageIndex)
	{
		this.overlayImage = imageIndex;
	}

	public int getOverlayImage()
	{
		return overlayImage;
	}

	public TreeNode getChildAt(int childIndex)
	{
		return (TreeNode)children.elementAt(childIndex);
	}

	public int getChildCount()
	{
		return children.size();
	}

	public int getIndex(TreeNode node)
	{
		return children.indexOf(node);
	}

	/**
	 * Locks the child list during the scan and returns the index of the first child whose context
	 * ID equals the argument, or -1 when none does.
	 */
	public int indexOf(String contextID)
	{
		synchronized (children)
		{
			int chSize = children.size();

			for (int i = 0; i < chSize; i++)
			{
				if (((TreeNode)children.elementAt(i)).getContextID().equals(contextID))
					return i;
			}
			return -1;
		}
	}

	/**
	 * Same scan as indexOf but by persistent ID; TreeSelection uses it for jumps given as ID
	 * paths.
	 */
	public int indexOfUseID(String nodeID)
	{
		synchronized (children)
		{
			int chSize = children.size();

			for (int i = 0; i < chSize; i++)
			{
				if (((TreeNode)children.elementAt(i)).getID().equals(nodeID))
					return i;
			}
			return -1;
		}
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public boolean isFolder()
	{
		return isFolder;
	}

	public TreeUserObject getUserObject()
	{
		return userObject;
	}

	/**
	 * Null when LanguageData returns nothing for that language and country.
	 */
	public String getLabel(String language, String country)
	{
		Object o = label.getUserObject(language, country);
		if (o != null)
		{
			return (String)o;
		}
		return null;
	}

	/**
	 * Prepends each ancestor's label, e.g. labels Parts, Motors, Pump give "/Parts/Motors/Pump"; a
	 * missing label appears as "null".
	 */
	public String getSelectedTreePathLabel(String language, String country)
	{
		TreeNode node = this;
		StringBuffer sb = new StringBuffer("/" + node.getLabel(language, country));

		while (node.getParent() != null)
		{
			node = node.getParent();
			sb.insert(0, "/" + node.getLabel(language, country));
		}
		return sb.toString();
	}

	public String getContextID()
	{
		return contextID;
	}

	public String getID()
	{
		return id;
	}

	public String getOpenIconString()
	{
		return openIconString;
	}

	public String getClosedIconString()
	{
		return closedIconString;
	}

	public Image getOpenIcon()
	{
		return openIcon;
	}

	public Image getClosedIcon()
	{
		return closedIcon;
	}

	/**
	 * Counts parent links: the root is 0, its children are 1, and so on.
	 */
	public int getLevel()
	{
		int level = 0;
		TreeNode node = this;
		while (node.getParent() != null)
		{
			level++;
			node = node.getParent();
		}
		return level;
	}

	// returns true if the parameter node is an anchestor of this node

	public boolean isAnchestor(TreeNode anchestor)
	{
		// Checks strictly above this node, so a node is never its own ancestor; TreeSelection
		// relies on this to keep only one path open.
		TreeNode node = this;

		while (node.getParent() != null)
		{
			node = node.getParent();
			if (node == anchestor)
				return true;
		}
		return false;
	}

	public String getNoteID()
	{
		return noteID;
	}

	public boolean hasNote()
	{
		return noteID != null;
	}

	public String getNoteTitle()
	{
		return noteTitle;
	}

	/**
	 * A non-null note ID also turns the overlay on (0); null turns it off (-1) and clears the note
	 * ID.
	 */
	public void setNoteAvailable(String noteID, String title)
	{
		this.overlayImage = noteID != null ? 0 : -1;
		this.noteID = noteID;
		this.noteTitle = title;
	}
}
