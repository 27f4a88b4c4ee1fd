/*
 * Joins a Tree component, a newly created tree model and a selection object into one manager
 * module named "Tree". The constructor creates the model and the selection, subscribes itself to
 * selection changes, then walks the component hierarchy and registers every observer-capable
 * component on the model or the selection. Selection events are republished as module events
 * carrying label, path, type, URL and attributes. Incoming messages drive the tree's init and
 * start, locale, data source and node jumps, and getProperty answers queries as query strings.
 */
package com.quamefen.interparts.tree;

import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.util.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;

public class TreeModule extends Module implements TreeSelectionObserver {

   private TreeModel treeModel;
   private TreeSelection treeSelection;
   private Tree tree;

   /**
    * Create core data tree and SelectionHandler objects
    * and set objects as listeners.
    */
   public TreeModule(Manager m, Component c) {
      super(m);

      // The component must be a Tree; any other type fails here with a ClassCastException before
      // anything is registered.
      tree=(Tree)c;
      treeModel=new PartsXMLTreeModel();
      treeSelection=new TreeSelection(treeModel);
      treeSelection.addObserver(TreeModule.this);
      // Registration happens once, so components added to the hierarchy later are not subscribed
      // to the model or the selection.
      recursiveAddObservers(c);
   }

   /**
    * Depth-first walk: a component implementing both interfaces is registered on both, and
    * children are visited from last to first, so they are added in reverse order of their
    * position.
    */
   private void recursiveAddObservers(Component c) {
      if (c instanceof TreeModelObserver) {
         treeModel.addObserver((TreeModelObserver)c);
      }
      if (c instanceof TreeSelectionObserver) {
         treeSelection.addObserver((TreeSelectionObserver)c);
      }
      if (c instanceof Container) {
         Container cn=(Container)c;
         for (int i=cn.getComponentCount()-1;i>=0;i--) {
            recursiveAddObservers(cn.getComponent(i));
         }
      }
   }

   /**
    * Convenience function to get a interParts Tree module.
    */
   public static TreeModule getTreeModule(Manager mgr) {
      // Casts whatever the manager holds under "Tree"; a module of another class stored there
      // fails the cast.
      return (TreeModule) mgr.getModule("Tree");
   }

   public TreeModel getTreeModel() {
      return treeModel;
   }

   public TreeSelection getTreeSelection() {
      return treeSelection;
   }

   public String getName() {
      return "Tree";
   }

   /**
    * The getProperty function recherches properties of the tree module and returns them.
    */
   public String getProperty(String requested, Hashtable params) {
      // Builds a query string for the node at the given context path, e.g.
      // "Label=...&URL=...&Target=...&NodeType=Folder&color=red"; values are escaped with
      // Toolbox.qsEscape, but attribute names are appended unescaped.
      if ("NodeData".equals(requested)) {
         TreeNode node=treeModel.getNodeByContextPath(null,(String)params.get("ItemPath"));
         // If no node matches, control falls through to the null return at the end.
         if (node!=null) {
            String l=super.manager.getCurrentDataLanguage();
            String c=super.manager.getCurrentDataCountry();
            StringBuffer sb=new StringBuffer();
            sb.append("Label=").append(Toolbox.qsEscape(node.getLabel(l,c)));
            sb.append("&URL=").append(Toolbox.qsEscape(((TreeUserObject)node.getUserObject()).getURL(l,c)));
            sb.append("&Target=").append(Toolbox.qsEscape(((TreeUserObject)node.getUserObject()).getTarget(l,c)));
            String nodeType=((TreeUserObject)node.getUserObject()).getDataType(l,c);
            // Any data type other than device or folder is reported as Document.
            if(nodeType.equals("device")) {
               nodeType="Device";
            } else if(nodeType.equals("folder")) {
               nodeType="Folder";
            } else {
               nodeType="Document";
            }
            sb.append("&NodeType=").append(nodeType);

            Enumeration e = node.attributeNames();
            while (e.hasMoreElements()) {
               String attributeName=(String)e.nextElement();
               String attributValue=(String)node.attributeValue(attributeName);
               sb.append("&").append(attributeName).append("=").append(Toolbox.qsEscape(attributValue));
            }

            return sb.toString();
         }
      }
      // Outputs the path of the currently selected node
      else if("CurrentTreePath".equals(requested)) {
         return treeSelection.getSelectedNodePath();
      }
      else if("Search".equals(requested)) {
         Hashtable hash = treeModel.staticSearch((String)params.get("KeyWord"),false,-1,
                   super.manager.getCurrentDataLanguage(),
                   super.manager.getCurrentDataCountry(),
                   (String)params.get("BelowFolder")
                 );
         int i=0;
         StringBuffer ret = new StringBuffer();
          // Keys become numbered entries joined with "&", e.g. two hits give
          // "ItemPath0=a&ItemPath1=b"; the order follows the Hashtable's enumeration, and no hits
          // give an empty string.
          for (Enumeration e = hash.keys() ; e.hasMoreElements() ;i++) {
             String key = (String)e.nextElement();
             ret.append("ItemPath").append(i).append("=").append(Toolbox.qsEscape(key));

             if(e.hasMoreElements()) {
                ret.append("&");
             }
          }
          return ret.toString();
      } else if ("CurrentTreeDef".equals(requested)) {
         return tree.getCurrentTreeDef();
      }
      // Unknown property names, and NodeData without a matching node, yield null.
      return null;
   }

   // Handles events from the tree selection.

   public void update(Observable obs,Object obj) {
      if (obs instanceof TreeSelection) {
         String language = super.manager.getCurrentDataLanguage();
         String country = super.manager.getCurrentDataCountry();
         // Whenever the source is a TreeSelection, the event object is cast to a
         // TreeSelectionEvent.
         TreeSelectionEvent e=(TreeSelectionEvent)obj;
         String eventType=e.getType();
         TreeSelection treeSelection=(TreeSelection)obs;

         if (eventType.equals("nodes selected")) {
            String itemPath=treeSelection.getSelectedNodePath();

            Hashtable params = new Hashtable();
            // Only the first node of the event is published, even when the event carries more.
            TreeNode treeNode=(TreeNode)e.getNodes().elementAt(0);
            // get label and url

            String label=treeNode.getLabel(language,country);
            TreeUserObject userObject=(TreeUserObject)treeNode.getUserObject();
            String url=userObject.getURL(language,country);
            String nodeType=userObject.getDataType(language,country);

            params.put("Label", label);
            params.put("ItemPath", itemPath);
            params.put("ItemType", nodeType);

            // Trailing IDs are the unmatched rest of a jump path, set by TreeSelection when a path
            // goes beyond the loaded children.
            if(e.getTrailingIDs()!=null) {
               params.put("ItemPathRemainder", e.getTrailingIDs());
            }

            if (url!=null) {
               params.put("URL", url);
            }
            Hashtable attributes=treeNode.attributes;

            Enumeration attributesEnumeration=attributes.keys();
            while (attributesEnumeration.hasMoreElements()) {
               String key=attributesEnumeration.nextElement().toString();
               String value=attributes.get(key).toString();
               // prepend "Attribute_" to the key to avoid problems when the value name equals value names reserved for other purpose
               params.put(new StringBuffer().append("Attribute_").append(key).toString(), value);
            }

            super.fireModuleEvent("TreeNodeSelected", params);
         } else if(eventType.equals("selection cleared")) {
            super.fireModuleEvent("TreeSelectionCleared");
         }
      }
   }

   public void messageHandler(String message,Hashtable paramHash) {
      if ("SetGUIParam".equals(message)) {
         // Calls the tree method named "set" plus the Name parameter, e.g. Name "BgColor" gives
         // "setBgColor", with the value and the document base as arguments.
         Toolbox.callMethod(tree,"set" + paramHash.get("Name"),(String)paramHash.get("Value"),super.manager.getDocumentBase());
      } else if ("SelectNode".equals(message)) {
         // ItemPath is matched by context IDs; IDItemPath, matched by persistent IDs, is used only
         // when ItemPath is absent.
         String path=(String)paramHash.get("ItemPath");
         if (path!=null) {
            treeSelection.jumpToNode(path);
         } else {
            treeSelection.jumpToNodeUseID((String)paramHash.get("IDItemPath"));
         }
      } else if ("AppInit".equals(message)) {
         // let the tree initialize its parameters
         tree.init();
      } else if ("AppStart".equals(message)) {
         // tree is now initialised and could get some data
         tree.start();
      } else if ("ChangeDataLocale".equals(message)) {
         // Only hands the locale to the manager; the tree itself changes on a ChangedDataLocale
         // message.
         String l=(String)paramHash.get("Locale");
         super.manager.setCurrentDataLocale(l);
      } else if ("ChangedDataLocale".equals(message)) {
         tree.setDataLocale((String)paramHash.get("Locale"));
         super.fireModuleEvent("DataLocaleChanged",paramHash);
      } else if ("SetDataSource".equals(message)) { 
         // Listeners are told that the selection is gone before the tree starts loading the new
         // source.
         super.fireModuleEvent("TreeSelectionCleared");
         tree.setNewDataSource((String)paramHash.get("URL"));
      } else if ("SetGUILanguage".equals(message)) {
         // Manager, then tree, then listeners: the tree refreshes only after the manager has
         // switched the language.
         super.manager.changeGUILanguage((String)paramHash.get("Language"),(String)paramHash.get("URL"));
         tree.changeGUILanguage();
         super.fireModuleEvent("GUILanguageChanged",paramHash);
      }
   }
}
