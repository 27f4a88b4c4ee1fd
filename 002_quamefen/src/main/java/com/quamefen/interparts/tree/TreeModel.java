/*
 * Holds the root node and a cache from context ID to node, and answers lookups by context ID, by
 * slash-separated context path and by label search; concrete subclasses supply the data loading.
 * Observers such as Tree receive TreeModelEvent objects through fireEvent. Path walks ask
 * getChildrenLoaded before descending, so a subclass can load children on demand through
 * loadChildren. The ID cache is filled lazily by getNodeByContextID and directly by
 * insertNodeInto.
 */
package com.quamefen.interparts.tree;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

/** TreeModel abstract class is a superclass for concrete tree model
    classes. Setting and loading the data source needs to be implemented
    by the respective concrete subclasses.
    */
public abstract class TreeModel extends Observable
{
	// top node of the tree
	TreeNode root;

	// mapping of context id => TreeNode
	Hashtable nodeIDMappedToObject = new Hashtable(100);


	public abstract void setDataSource(URL url);

	public abstract void loadAnotherDataSource(URL url);

	public abstract void loadData();



	/**
	 * Subclasses call this once they have built the tree; lookups return null or fail until root
	 * is set.
	 */
	protected void init(TreeNode root)
	{
		this.root = root;
	}

	// by default all children are loaded; subclasses that support
	// dynamic loading of children may override this
	public boolean getChildrenLoaded(TreeNode node)
	{
		return true;
	}

	// only used with TreeModels that support dynamic loading of children
	public void loadChildren(TreeNode node, long timeoutMillies)
	{
		System.out.println("dynamic loading of child trees not possible in this tree model");
	}


	/** This is a convenience function for firing treemodel events,
	    so that subclasses don't need to do setChanged() and notifyObservers()
	    */
	protected void fireEvent(Object event)
	{
		// Observable ignores notifyObservers unless setChanged was called first, so both steps are
		// always paired here.
		setChanged();
		notifyObservers(event);
	}

	/** This is a convenience function for firing treemodel events,
	    so that subclasses don't need to do setChanged() and notifyObservers()
	    */
	protected void fireNodesInsertedEvent(TreeNode node)
	{
		fireEvent(new TreeModelEvent("nodes inserted", node));
	}

	/** This is a convenience function for firing treemodel events,
	    so that subclasses don't need to do setChanged() and notifyObservers()
	    */
	protected void fireEvent(String eventType)
	{
		// Events without a node carry only their type string, which Tree reads through toString.
		fireEvent(new TreeModelEvent(eventType, (TreeNode) null));
	}



	/** Get an arbitrary node in the tree by searching for its context id.
	    Found nodes are cached.
	    */
	public TreeNode getNodeByContextID(String nodeID)
	{
		// Cached hits return without a walk; misses are cached only when the walk finds a node, so
		// an unknown ID is searched again on every call.
		if (nodeIDMappedToObject.containsKey(nodeID))
		{
			return (TreeNode) nodeIDMappedToObject.get(nodeID);
		}
		else
		{
			if (root != null)
			{
				// works from the root node
				TreeNode node = recursiveGetNodeByID(root, nodeID);
				if (node != null)
				{
					nodeIDMappedToObject.put(nodeID, node);
				}
				return node;
			}
		}

		return null;
	}


	/** Removes the first node from the given tree path. Used because even
	    for absolute paths, the first node is ignored.

	    @param treePath Path to check
	    @return Path with the first node stripped

	    @see #getNodeByContextPath
	    */
	private String stripFirstNode(String treePath)
	{
		// Removes the leading slash, then everything up to and including the next one; for example
		// "/root/a/b" becomes "a/b". A path without a second slash, such as "root", comes back
		// unchanged because indexOf returns -1 and the substring starts at 0.
		String firstStripped = treePath;
		if (firstStripped.startsWith("/"))
		{
			firstStripped = firstStripped.substring(1);
		}
		firstStripped = firstStripped.substring(firstStripped.indexOf("/") + 1);

		return firstStripped;
	}


	/** Recursively searches below searchRoot for the node with the
	    given context id.
	*/
	private TreeNode recursiveGetNodeByID(TreeNode searchRoot, String nodeID)
	{
		// terminate if the current node is one we search for
		if (searchRoot.getContextID().equals(nodeID))
		{
			return searchRoot;
		}
		else if (searchRoot.children() != null)
		{
			Enumeration e = searchRoot.children();
			while (e.hasMoreElements())
			{
				TreeNode tmp = (TreeNode) e.nextElement();

				// check children of current node for a match
				if (tmp.getContextID().equals(nodeID))
				{
					// Children are checked before recursing, and only folders are searched below,
					// so a match in a non-folder's subtree is not found.
					return tmp;
				}
				// otherwise if folder, search in folder
				else if (tmp.isFolder())
				{
					TreeNode returnNode = recursiveGetNodeByID(tmp, nodeID);
					if (returnNode != null)
					{ return returnNode; }
				}
			}
		}

		// not found below this node
		return null;
	}




	/** Get an arbitrary node in the tree by searching for its node id
	    using the context path starting at the root node, or relative
	    to the current node if not found from the root.
	    */
	public TreeNode getNodeByContextPath(TreeNode currentNode, String pathToNode)
	{
		// remove any "/" from the end of pathToNode
		while (pathToNode.endsWith("/"))
		{
			pathToNode = pathToNode.substring(0, pathToNode.length() - 1);
		}

		// if it is an absolute path name....
		if (pathToNode.startsWith("/"))
		{
			// For an absolute path, only the root-based walk is tried and currentNode is ignored.
			return getNodeByRelativePath(root, stripFirstNode(pathToNode));
		}

		// first try the path starting with the root node (neglecting
		// the first node!)
		TreeNode node = getNodeByRelativePath(root, stripFirstNode(pathToNode));

		// if nothing has been found until now, try relative to the current node
		if (node == null && currentNode != null)
		{
			node = getNodeByRelativePath(currentNode, pathToNode);
		}


		return node;
	}


	/** Get an arbitrary node in the tree by searching for its node id
	    using the context path (no absolute path!).
	    */
	public TreeNode getNodeByRelativePath(TreeNode baseNode, String pathToNode)
	{
		// Passed to loadChildren as its timeout in milliseconds.
		int timeout = 10000;

		// first get rid of terminal slashes (".../" or "../")
		while (pathToNode.endsWith("/"))
		{
			pathToNode = pathToNode.substring(0, pathToNode.length() - 1);
		}


		StringTokenizer pathTokens = new StringTokenizer(pathToNode, "/");

		TreeNode currentNode = baseNode;

		// Gives dynamically loading subclasses the chance to fetch children before each step; the
		// base class reports every node as loaded.
		if (!getChildrenLoaded(currentNode))
		{
			loadChildren(currentNode, timeout);
		}

		String currentNodeStr = null;
		while (pathTokens.hasMoreTokens())
		{
			currentNodeStr = pathTokens.nextToken();
			int index = currentNode.indexOf(currentNodeStr);
			// The walk stops at the first segment that names no child, leaving currentNode at the
			// last match.
			if (index <= -1)
			{
				// was not found ....
				break;
			}
			else
			{
				currentNode = currentNode.getChildAt(index);
			}

			if (!getChildrenLoaded(currentNode))
			{
				loadChildren(currentNode, timeout);
			}
		}

		// have to compare the contextID, as otherwise you could specify an invalid
		// page name without it being recognised by the above algorithm
		if (currentNodeStr != null && !currentNodeStr.equals(currentNode.getContextID()))
		{
			return null;
		}

		return currentNode;
	}



	private String convertRelativeToAbsolutePath(TreeNode currentNode, String relativePath)
	{
		// remove any "/" from the end of relativePath
		while (relativePath.endsWith("/"))
		{
			relativePath = relativePath.substring(0, relativePath.length() - 1);
		}

		// Resolves through getNodeByContextPath, so the same root-first and then relative order
		// applies.
		TreeNode node = getNodeByContextPath(currentNode, relativePath);

		if (node == null)
		{
			return null;
		}

		return getAbsoluteContextPath(node);
	}



	/** Returns the absolute path for a given TreeNode.

	    @param node TreeNode to generate the path for
	    */
	public String getAbsoluteContextPath(TreeNode node)
	{
		// Prepends each ancestor's ID up to the root, so node b under a under root gives
		// "/root/a/b". The root's ID is included, which is why path lookups skip the first
		// segment.
		StringBuffer sb = new StringBuffer(new StringBuffer().append("/").append(node.getContextID()).toString());

		while (node.getParent() != null)
		{
			node = node.getParent();
			sb.insert(0, new StringBuffer().append("/").append(node.getContextID()).toString());
		}

		return sb.toString();
	}


	public Object getRoot()
	{
		return root;
	}


	/**
	 * Inserts a new node at the given index under the given parent
	 * and registers it by its context id
	 */
	public void insertNodeInto(TreeNode newChild, TreeNode parent, int index)
	{
		parent.insert(newChild, index);

		// When an ID already exists, the first registered node stays in the cache.
		if (!nodeIDMappedToObject.containsKey(newChild.getContextID()))
		{
			nodeIDMappedToObject.put(newChild.getContextID(), newChild);
		}
	}



	public void setNodeVisible(TreeNode node, boolean show)
	{
		// setVisible is called only when the state actually changes.
		if (node.isVisible() != show)
		{
			node.setVisible(show);
		}
	}


	public void setNodeVisible(TreeNode baseNode, String pathToNode)
	{
		Vector nodes = new Vector(20, 10);


		// A null or empty path logs an error and changes nothing.
		if (pathToNode == null || "".equals(pathToNode))
		{
			System.err.println("Error in setNodeVisible: path is null");
			return;
		}

		if (baseNode != null)
		{
			// With a base node, the path is resolved first and rewritten as an absolute path
			// starting at the root's ID.
			String newPath = convertRelativeToAbsolutePath(baseNode, pathToNode);
			if (newPath == null)
			{
				System.err.println(new StringBuffer().append("Error in setNodeVisible: node not found: ").append(pathToNode).toString());
				return;
			}

			pathToNode = newPath;
		}

		StringTokenizer pathTokens = new StringTokenizer(pathToNode, "/");

		// skip the first node
		if (pathTokens.hasMoreTokens())
		{
			// Skips the root's own ID, matching the format from getAbsoluteContextPath.
			pathTokens.nextToken();
		}

		String nodeID = null;
		TreeNode node = root;

		while (pathTokens.hasMoreTokens())
		{
			nodeID = pathTokens.nextToken();

			int index = node.indexOf(nodeID);
			// A missing segment stops the walk, but nodes already made visible along the way stay
			// visible.
			if (index < 0)
			{
				System.err.println(new StringBuffer().append("Error in setNodeVisible: node not found: ").append(pathToNode).toString());
				return;
			}
			node = node.getChildAt(index);

			// Every node on the path is made visible, not just the last one; for "/root/a/b", both
			// a and b end up shown.
			if (!node.isVisible())
			{
				node.setVisible(true);
				nodes.addElement(node);
			}
		}
	}


	/** Static search starting at the root node, optionally restricted
	    to nodes below a folder
	    */
	public Hashtable staticSearch(String searchString, boolean caseSensitive,
	                              int maxHits, String language, String country,
	                              String belowFolder)
	{
		if (searchString == null || "".equals(searchString))
		{
			// Returns null rather than an empty table for a missing search string.
			return null;
		}

		SearchThread searchThread = new SearchThread(this, root, caseSensitive,
		                                             maxHits, searchString, language, country,
		                                             belowFolder);

		// wait until the search thread has delivered its result
		while (searchThread.hash == null)
		{
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException ie) {}
		}

		return searchThread.hash;
	}



	/**
	 * @param maxHits maximum number of hits, or -1 for no limit
	 */
	void staticSearch(TreeNode node, Hashtable hash,
	                  boolean caseSensitive, int maxHits, String searchString,
	                  String language, String country, String belowFolder)
	{
		// -1 means no limit; otherwise the search stops descending once the table holds maxHits
		// paths. With maxHits 5, nodes reached after the fifth hit are not examined.
		if (maxHits != -1 && hash.size() >= maxHits)
		{
			return;
		}

		String label = null;

		try
		{
			// A node without a label in the given locale is not a hit, but its children are still
			// searched.
			label = node.getLabel(language, country);
		}
		catch (IllegalArgumentException iae)
		{
			// if no label exists
			label = null;
		}


		String path = getAbsoluteContextPath(node);

		// Hits are keyed by absolute path and map to the matching label, so labels that are the
		// same but at different paths are all kept.
		if (label != null && compare(searchString, label, caseSensitive)
		  && isBelowFolder(path, belowFolder))
		{
			hash.put(path, label);
		}

		for (int i = 0; i < node.getChildCount(); i++)
		{
			staticSearch(node.getChildAt(i), hash, caseSensitive,
			             maxHits, searchString, language, country, belowFolder);
		}
	}


	/**
	 * Indicates whether needle is contained in haystack
	 *
	 * @param needle String we search for
	 * @param haystack String to search in
	 * @param caseSensitive whether the comparison is case sensitive
	 * @return boolean indicating match
	 */
	private static boolean compare(String needle, String haystack, boolean caseSensitive)
	{
		if (caseSensitive)
		{
			return haystack.indexOf(needle) >= 0;
		}
		else
		{
			// Both strings are lowercased with the German locale, which gives a case-insensitive
			// substring match.
			return haystack.toLowerCase(java.util.Locale.GERMAN).indexOf(needle.toLowerCase(java.util.Locale.GERMAN)) >= 0;
		}
	}

	private static boolean isBelowFolder(String toCheck, String belowFolder)
	{
		if (belowFolder == null || "".equals(belowFolder))
		{
			return true;
		}

		// Matches when the folder text appears anywhere in the absolute path, not only as its
		// leading part.
		return (toCheck.indexOf(belowFolder) != -1);
	}

}
