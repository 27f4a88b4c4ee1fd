/*
 * Tracks which tree nodes are selected and which folders are expanded, and broadcasts every change
 * to its observers as a TreeSelectionEvent with a type such as "nodes selected" or "folders
 * collapsed". Expanding or jumping makes nodes visible and asks the model to load children that
 * are missing. Paths given before the model has a root are remembered and replayed by
 * jumpToStartupNode. With onlyOnePathOpen set, expanding a folder collapses every expanded folder
 * that is not its ancestor.
 */
package com.quamefen.interparts.tree;

import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TreeSelection extends Observable {
   private TreeModel treeModel;
   private boolean expandOnSelect=false;
   private String selectAtStartup=null;
   private boolean onlyOnePathOpen=false;

   int maximumNetWait=30000;
   private Vector expandedNodes=new Vector(15);
   private boolean multipleSelectionAllowed=false;
   /**
    * The capacity is chosen when the field is initialised, while multipleSelectionAllowed is still
    * false, so it is 1.
    */
   private Vector selectedNodes=new Vector(multipleSelectionAllowed?10:1);

   public TreeSelection(TreeModel model) {
      treeModel=model;
   }

   public boolean getOnlyOnePathOpen() {
      return onlyOnePathOpen;
   }
   
   public void setOnlyOnePathOpen(boolean onlyOnePathOpen) {
      if (this.onlyOnePathOpen!=onlyOnePathOpen) {
         this.onlyOnePathOpen=onlyOnePathOpen;      
         // Switching the mode on collapses everything at once, so no stale branches stay open.
         if (onlyOnePathOpen && !expandedNodesIsEmpty()) {
            collapseAllNodes();
         }
      }
   }
   
   /**
    * setChanged is required first; without it Observable.notifyObservers delivers nothing.
    */
   protected void fireSelectionEvent(TreeSelectionEvent e) {
      this.setChanged();
      this.notifyObservers(e);
  	}

   public boolean expandedNodesIsEmpty() {
      return expandedNodes.isEmpty();
   }

   public boolean isEmpty() {
      return selectedNodes.isEmpty();
   }

   public TreeNode getSelectedNode() {
      // takes care of single and multiple selection automatically
      return selectedNodes.isEmpty()?null:(TreeNode)selectedNodes.elementAt(0);
   }

   public boolean isSelected(TreeNode node) {
      return selectedNodes.contains(node);
   }
   
   public boolean isExpanded(TreeNode node) {
      return expandedNodes.contains(node);
   }
  
   public String getSelectAtStartup() {
      return selectAtStartup;
   }
		
   public void collapseAllNodes() {
      if (expandedNodes.size()>0) {
         expandedNodes.removeAllElements();
         // The event is fired only when something was expanded, and it names the root as its node.
         fireSelectionEvent(new TreeSelectionEvent(this,"all folders collapsed",(TreeNode)treeModel.getRoot()));
      }
   }

   public String getSelectedNodePath() {
      if (selectedNodes.isEmpty())
         return null;
      else return treeModel.getAbsoluteContextPath(getSelectedNode());
   }

   public void jumpToStartupNode() {
      if (selectAtStartup!=null) {
         jumpToNode(selectAtStartup);
      }
   }

   public void selectNode(TreeNode node) {
      selectNode(node, null);
   }
   
   public void selectNode(TreeNode node, String trailingIDs) {
      // In single-selection mode the previous selection is replaced silently; no "selection
      // cleared" event precedes the new one.
      if (!multipleSelectionAllowed && !selectedNodes.isEmpty()) {
         selectedNodes.removeAllElements();
      }
      selectedNodes.addElement(node);
      if (!node.isVisible()) treeModel.setNodeVisible(node,true);
      if (expandOnSelect) setExpanded(node,true,true);
      // Exceptions thrown by observers while they handle the event are swallowed, so selection
      // still completes.
      try {
      	fireSelectionEvent(new TreeSelectionEvent(this,"nodes selected",node, trailingIDs));
      } catch (Exception e) {

      }
  }


   public void unselectAllNodes() {
      if (!selectedNodes.isEmpty()) {
         selectedNodes.removeAllElements();
         fireSelectionEvent(new TreeSelectionEvent(this,"selection cleared",null));
      }
   }

   public void setExpanded(TreeNode node,boolean expand, boolean asynch) {
      // Leaf nodes are ignored, and a repeated expand or collapse of the same node fires no event.
      if (!node.isFolder()) return;
      if (expand) {
         if (!expandedNodes.contains(node)) {
            if (!node.isVisible()) {
               treeModel.setNodeVisible(node,true);
            }
            if (!treeModel.getChildrenLoaded(node)) {
               // Passes -1 when asynch is set, otherwise maximumNetWait (30000), as the wait
               // argument.
               treeModel.loadChildren(node,asynch?-1L:maximumNetWait);
            }
             if (onlyOnePathOpen && !expandedNodes.isEmpty()) {
                // The index advances only when a node is kept, because removeElement shifts the
                // rest down; e.g. expanded [A, B, C] and expanding D under A leaves [A], then D is
                // added.
                for (int i=0;i<expandedNodes.size();) {
                   TreeNode anchestor=(TreeNode)expandedNodes.elementAt(i);
                   if (!node.isAnchestor(anchestor)) {
                      expandedNodes.removeElement(anchestor);
                   } else {
                      i++;   
                   }
                }
             }
             expandedNodes.addElement(node);
             fireSelectionEvent(new TreeSelectionEvent(this,"folders expanded",node));
         }
      } else {
         if (expandedNodes.contains(node)) {
             expandedNodes.removeElement(node);
             fireSelectionEvent(new TreeSelectionEvent(this,"folders collapsed",node));
         }
      }
   }
      
   public void jumpToNodeUseID(String treePath) {
      jumpToNode(treePath,true,true);
   }

   public void jumpToNode(String treePath) {
      jumpToNode(treePath,false,true
      );
   }
  
   /**
    * Guards against re-entry: selectNode notifies observers, and a jump started from inside that
    * notification returns immediately instead of nesting.
    */
   private int jumpToNodeSemaphore=0;
   private void jumpToNode(String treePath,boolean useID, boolean emitEvent) {
   	  String trailingIDs = null;
   	
      // Empty and bare "/" paths are rejected with a message, and nothing changes.
      if (treePath==null || "".equals(treePath) || "/".equals(treePath)) {
         System.err.println("Error in jumpToNode: cannot jump to empty tree path");
     	} else {
         if (treeModel==null || treeModel.getRoot()==null) {
            // No root yet: the path is remembered for jumpToStartupNode, and no event is fired.
            selectAtStartup=treePath;
         } else {
            if (jumpToNodeSemaphore>0) {
               return;
            }
            jumpToNodeSemaphore++;
            try {

            StringTokenizer pathTokens=new StringTokenizer(treePath,"/",false);
            String nodeID=null;
            TreeNode node=(TreeNode)treeModel.getRoot();
            // A path starting with "/" is absolute, and its first token must name the root; any
            // other path is resolved from the current selection, or from the root when nothing is
            // selected.
            boolean checkForOtherIDType=!treePath.startsWith("/");
           	if (treePath.startsWith("/")) {
               String rootID=useID?node.getID():node.getContextID();

               String tmp=null;
               if (pathTokens.hasMoreTokens()) {
                  tmp=pathTokens.nextToken();
               }

               if (!tmp.equals(rootID)) {
                  System.out.println("Actual root node "+rootID+" and root note in parameter "+tmp+" not match.");
                  // The semaphore is released by the finally block on every exit, or all later
                  // jumps would be ignored.
                  return;
               }
            } else if (!isEmpty()) {
               node=getSelectedNode();
            }
            if (!node.isVisible()) treeModel.setNodeVisible(node,true);
            if (!treeModel.getChildrenLoaded(node)) treeModel.loadChildren(node,maximumNetWait);
            if (pathTokens.hasMoreTokens()) setExpanded(node,true,false);
            boolean completedJumpToNode=true;
            while (pathTokens.hasMoreTokens()) {
               nodeID=pathTokens.nextToken();
               int index=useID?node.indexOfUseID(nodeID):node.indexOf(nodeID);
               if (index>=0) {
                  setExpanded(node,true,false);
                  node=node.getChildAt(index);
                  if (!node.isVisible()) treeModel.setNodeVisible(node,true);
                  if (!treeModel.getChildrenLoaded(node)) {
                     treeModel.loadChildren(node,maximumNetWait);
                  }
                  // The cross-ID hint below can therefore only be printed when the first token of
                  // a relative path fails.
                  checkForOtherIDType=false;
               } else {
                  if (treeModel.getChildrenLoaded(node)) {
                     if (checkForOtherIDType){
                        if ((useID?node.indexOf(nodeID):node.indexOfUseID(nodeID))>=0) {
                           String id1=useID?"ID":"ContextID";
                           String id2=useID?"ContextID":"ID";
                           System.out.println(id1+" '"+nodeID+"' not found - but there is a "+id2+" with that key");
                        }
                     }
                     // Children are loaded but none matches: stop here, select this node, and pass
                     // on the unmatched rest, e.g. "/r/a/x/y" with no x under a selects a with
                     // trailingIDs "x/y".
                     trailingIDs = nodeID;
                     if (pathTokens.hasMoreTokens()){
                        // add remaining tokens separated by '/' to trailingIDs
                        String tmp = pathTokens.nextToken("");
                        if (tmp.startsWith("/")){
                        	trailingIDs += tmp;
                        } else {
                        	trailingIDs += "/"+tmp;
                        }
                     }                     
                  } else {
                     // Children are still loading: nothing is selected and selectAtStartup stays
                     // as it was, so a path stored at startup can be replayed later.
                     completedJumpToNode=false;
                  }
                  break;
               }
            }
            if (completedJumpToNode && node!=null) {
               // A successful jump consumes any remembered startup path, even when no event is
               // emitted.
               selectAtStartup=null;
               if (emitEvent) {
	               selectNode(node, trailingIDs);
               }
            }
            // The final node also gets its children requested, so it is ready to expand.
            if (!treeModel.getChildrenLoaded(node)) {
               treeModel.loadChildren(node,maximumNetWait);
            }
            } finally {
               jumpToNodeSemaphore--;
            }
         }
      }
   }

   // Tree Selection Options:
   public boolean getExpandOnSelect() {
      return expandOnSelect;
   }
   
   public void setExpandOnSelect(boolean expandOnSelect) {
      this.expandOnSelect=expandOnSelect;
   }
}
