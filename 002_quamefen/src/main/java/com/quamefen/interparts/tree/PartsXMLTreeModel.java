/*
 * Builds a tree of TreeNode objects from an XML document read at a URL, either all at once or,
 * when the URL contains the id placeholder, one subtree per request. Loading always runs on a
 * separate thread: loadData, loadAnotherDataSource and loadChildren start a Thread on run(), which
 * hands a PartsXMLTreeParser to the XMLWrapper. The parser's SAX callbacks then create nodes,
 * register them and fire insert events. childrenLoaded and beingLoaded are shared between the
 * loader threads and callers of loadChildren, which poll childrenLoaded until a node's children
 * are marked complete. run reads the source set by setDataSource, so that call comes first.
 */
package com.quamefen.interparts.tree;

import com.quamefen.util.LanguageData;
import com.quamefen.util.Toolbox;
import com.quamefen.xml.XMLWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;

public class PartsXMLTreeModel extends TreeModel implements Runnable {

  XMLWrapper xmlWrapper=null;

  URL treeXMLSource=null;
  /**
   * Context IDs of nodes whose children are all present; filled by addChildrenLoaded and polled by
   * loadChildren.
   */
  Vector childrenLoaded=new Vector(30,10);
  /**
   * Context IDs with a load in progress, so loadChildren waits on a running load instead of
   * starting a second one for the same node; an ID leaves this list when addChildrenLoaded records
   * it.
   */
  Vector beingLoaded=new Vector(3,3);
  /**
   * Set by the first run; in single-document mode it stops later runs from parsing again.
   */
  boolean dataLoaded=false;

  public String rootID=null;
  public String idPlaceholder="$ID$";

  /**
   * Context ID of the subtree the next run should fetch; written by loadChildren just before it
   * starts the loader thread, and set back to null by run once taken.
   */
  protected String loadThisSubTreeContextID=null;
  protected String preURL=null;
  protected String postURL=null;
  protected boolean dynamicSubTreeLoadingEnabled=false;
  /**
   * Parser of the most recent load, kept so run can report which callback failed and with what.
   */
  protected PartsXMLTreeParser lastParser=null;

  /**
   * Sets the URL of the XML input file. A URL containing the id placeholder
   * enables dynamic subtree loading; a subtree is then loaded from the URL
   * with the placeholder replaced by the node's context id.
   */
  public void setDataSource(URL dataSource) {
    // Only the first call takes effect; loadAnotherDataSource clears treeXMLSource so a new source
    // can be set.
    if (treeXMLSource==null) {
      String urlStr=dataSource.toString();

      // Example: a URL string of the form a$ID$b gives preURL "a" and postURL "b", so
      // getURLOfTree("42") yields a42b.
      if (urlStr.indexOf(idPlaceholder)!=-1) {
        dynamicSubTreeLoadingEnabled=true;

        try {
          preURL=urlStr.substring(0, urlStr.indexOf(idPlaceholder));
          postURL=urlStr.substring(urlStr.indexOf(idPlaceholder)+idPlaceholder.length());

        } catch (Exception e) {
          // If splitting fails, missing halves become empty strings so getURLOfTree still
          // concatenates without nulls.
          if (preURL==null) preURL="";
          if (postURL==null) postURL="";
        }
      }

      treeXMLSource=dataSource;
    }
  }

  /**
   * Loads another tree to this model and completely resets previously loaded tree
   * @param n_url the new tree URL
   */
  public void loadAnotherDataSource(URL n_url) {
    // Stops the running loader before the fields it writes are reset; t is only set by loadData or
    // an earlier call here, so one of those must have run first.
    t.stop();
    xmlWrapper=null;
    treeXMLSource=null;
    childrenLoaded=new Vector(30,10);
    beingLoaded=new Vector(3,3);
    dataLoaded=false;
    rootID=null;
    // Restored before setDataSource below, which checks the new URL for this marker.
    idPlaceholder="$ID$";
    loadThisSubTreeContextID=null;
    preURL=null;
    postURL=null;
    dynamicSubTreeLoadingEnabled=false;
    lastParser=null;
    root=null;
    setDataSource(n_url);
    t=new Thread(this);
    t.start();
  }

  public URL getURLOfTree(String nodeID) throws MalformedURLException {
    if (dynamicSubTreeLoadingEnabled) {
      return new URL(preURL+nodeID+postURL);
    } else throw new RuntimeException("dynamic subtree loading not defined in guidef");
  }

  public PartsXMLTreeModel() {
    init(null);
  }

  public void loadData() {
    t=new Thread(this);
    t.start();
  }

  Thread t=null;
  /**
   * Loader thread body: fetches the subtree named by loadThisSubTreeContextID if set, otherwise
   * rootID, otherwise the empty id.
   */
  public void run()  {
    String loadTreeID;
    synchronized (this) {
      loadTreeID= (loadThisSubTreeContextID!=null ? loadThisSubTreeContextID : rootID);
      loadThisSubTreeContextID=null;
      notifyAll();
    }
    if (loadTreeID==null) loadTreeID="";

    // Runs on the first call, and on every call when a placeholder split the URL, since preURL is
    // only non-null then; in single-document mode later calls do nothing.
    if (!dataLoaded || preURL!=null) {
      fireEvent("started loading");
      dataLoaded=true;
      xmlWrapper=XMLWrapper.getDefaultXMLWrapper();

      URL url=null;
      try {
        if (dynamicSubTreeLoadingEnabled) {
          url=getURLOfTree(loadTreeID);
          // retry once if the document could not be opened
          try {
            // A fresh parser per attempt, so no half-filled state from the failed attempt carries
            // over.
            lastParser=new PartsXMLTreeParser(loadTreeID);
            xmlWrapper.parseFile(url, lastParser);
          } catch (IOException ioe) {
            System.out.println("Error opening document \""+url+"\" - retrying once / "+ioe.toString());
            lastParser=new PartsXMLTreeParser(loadTreeID);
            xmlWrapper.parseFile(url, lastParser);
          }
        } else {
          url=treeXMLSource;
          try {
            lastParser=new PartsXMLTreeParser(null);
            xmlWrapper.parseFile(url, lastParser);
          } catch (IOException ioe) {
            System.out.println("Error opening document \""+url+"\" - retrying once / "+ioe.toString());
            lastParser=new PartsXMLTreeParser(null);
            xmlWrapper.parseFile(url, lastParser);
          }
        }
      }
      catch (IOException ioe) {
        // A second IOException, or a malformed subtree URL (MalformedURLException is an
        // IOException), ends up here.
        fireEvent("io error loading document",url,ioe);
      } catch (Throwable t) {
        // Parser callbacks catch their own errors into lastThrowable, so the message reports the
        // last recorded one with the method it came from.
        fireEvent("error parsing tree document",url,new Throwable("Error parsing tree in method "+lastParser.throwableInMethod+"   Exception: "+lastParser.lastThrowable));
      }
    }
  }

  private void fireEvent(String eventType, URL url, Throwable t) {
    fireEvent(new TreeModelEvent(eventType,url,t));
  }

  public boolean getChildrenLoaded(TreeNode node) {
    return childrenLoaded.contains(node.getContextID());
  }

  /**
   * Recording a node as complete also ends its in-progress state; a repeated ID changes nothing.
   */
  private void addChildrenLoaded(String nodeID) {
    if (!childrenLoaded.contains(nodeID)) {
      childrenLoaded.addElement(nodeID);
      beingLoaded.removeElement(nodeID);
    }
  }

  /**
   * Waits for node's children, polling every 200 ms. timeoutMillies 0 waits without limit and a
   * negative value returns at once; 1000 allows five sleeps, as the loop stops once elapsedTime
   * reaches 1000.
   */
  public void loadChildren(TreeNode node, long timeoutMillies) {
    int elapsedTime=0;
    int sleep=200;
    // In single-document mode the whole tree is already being read, so this only waits.
    if (!dynamicSubTreeLoadingEnabled) {
      while (!getChildrenLoaded(node) && (timeoutMillies==0 || timeoutMillies>elapsedTime))
        try { Thread.sleep(sleep); elapsedTime+=sleep; } catch (InterruptedException ie) {}
    } else {
      if (getChildrenLoaded(node))
        return;
      if (beingLoaded.contains(node.getContextID())) {
        if (timeoutMillies<0)
          return;
        while (!getChildrenLoaded(node) && (timeoutMillies==0 || timeoutMillies>elapsedTime))
          try { Thread.sleep(sleep); elapsedTime+=sleep; } catch (InterruptedException ie) {}
      } else {
        // Marked before the thread starts so a concurrent call for the same node waits rather than
        // loading again.
        beingLoaded.addElement(node.getContextID());
        fireEvent(new TreeModelEvent("load children",node));
        synchronized (this) {
          // run reads this field to choose the subtree URL and sets it back to null; a call waits
          // until the thread started before it has taken its ID, so no ID is replaced unread.
          while (loadThisSubTreeContextID!=null)
            try { wait(); } catch (InterruptedException ie) {}
          loadThisSubTreeContextID=node.getContextID();
          new Thread(this).start();
        }

        if (timeoutMillies<0)
          return;

        while (!getChildrenLoaded(node) && (timeoutMillies==0 || timeoutMillies>elapsedTime))
          try { Thread.sleep(sleep); elapsedTime+=sleep; } catch (InterruptedException ie) {}
      }
    }
  }

  /**
   * SAX handler that turns parsed elements into TreeNode objects. A node's data is gathered from
   * its start tag and its child elements and only turned into a TreeNode when the next node tag
   * starts or the tree tag ends; parentIDs is the stack of open node context IDs, whose pops
   * killCount defers until then so the pending node's parent stays at size-2.
   */
  class PartsXMLTreeParser implements DocumentHandler {
    public Throwable lastThrowable = null;
    public String throwableInMethod=null;
    private Vector parentIDs;
    private String currentTag=null;
    private String lastEndTag=null;
    private String currentContextID=null;
    private String currentID=null;
    private String currentLanguage="00";       // for characters() method
    private String currentCountry="00";
    private String currentNodeNoteID=null;
    private String currentNodeNoteTitle=null;
    private String currentOpenIcon=null;
    private String currentClosedIcon=null;
    private LanguageData currentDataType=new LanguageData();
    private LanguageData currentNodeLabel=new LanguageData();
    private boolean currentNodeIsVisible=true;
    private LanguageData currentURL=new LanguageData();
    private LanguageData currentTarget=new LanguageData();
    private LanguageData currentTargetParameters=new LanguageData();
    private final int NONE_NODE=0;
    private final int LEAF_NODE=1;
    private final int FOLDER_NODE=2;
    private final int DEVICE_NODE=3;
    private int currentNodeType=NONE_NODE;
    private Hashtable currentAttributes=new Hashtable();
    private boolean ignoreRootNode=false;
    /**
     * Number of node end tags since the last node start tag; that many entries are popped from
     * parentIDs at the next node start.
     */
    private int killCount=0;

    /**
     * With an existing root, topID is the node whose subtree is loading: it becomes the stack
     * bottom and parent of new nodes, and the document's own top element, which stands for that
     * same node, is skipped once.
     */
    public PartsXMLTreeParser(String topID) {
      parentIDs=new Vector(10);
      if (root!=null){
        parentIDs.addElement(topID);
        ignoreRootNode=true;
      }
    }

    public void startDocument () {
    }

    public void endDocument () {
      try {
        fireEvent("finished loading");
        // The stack bottom is the loaded node or the root, so its subtree is complete when the
        // document ends.
        if (parentIDs.size()>0)
          addChildrenLoaded((String)parentIDs.elementAt(0));
      } catch (Throwable t) { throwableInMethod="endDocument()";lastThrowable=t;}
    }

    public void ignorableWhitespace (char ch[], int start, int length) {
    }

    public void processingInstruction (String target, String data) {
    }

    public void setDocumentLocator (Locator l) {
    }

    public void characters (char ch[], int start, int length) {
      try {
        if (isLabelTag(currentTag)) {
          String label=null;
          // Text starting with a line break is stored as a null label.
          if (ch[start]!='\n') label=new String(ch, start, length);
          currentNodeLabel.addEntry(currentLanguage,currentCountry,label);
        }
      } catch (Throwable t) { throwableInMethod="characters(char[] ch, int start, int length)";lastThrowable=t;}
    }

    /**
     * Counter for generated IDs within one parser: __defaultID0, __defaultID1 and so on.
     */
    int id=0;

    public void startElement (String tag, AttributeList attList) {
      try {
        currentTag=tag;
        if (isNodeTag(tag)) {
          int parentIDSize=parentIDs.size();
          // Creates the node whose data was gathered since the previous node tag; the tree tag
          // opens the document, so nothing is pending then.
          if (!tag.equals("tree")) createCurrentNode();

          for(int i=0,index=parentIDSize-1;i<killCount;i++,index--)
            parentIDs.removeElementAt(index);
          killCount=0;

          String tmp = attList.getValue("invisible");
          if (tmp!=null) {
            // Any value starting with t, in either case, hides the node.
            if (tmp.toLowerCase(Locale.GERMAN).startsWith("t")) {
              currentNodeIsVisible=false;
            }
          }
          if ((tmp = attList.getValue("itemlist_href"))!=null) {
            currentURL.addEntry("00","00",tmp);
          }
          // projectid wins over contextid; without either a generated ID is used, and id falls
          // back to the context ID.
          if ((currentContextID = attList.getValue("projectid"))==null)
            currentContextID = attList.getValue("contextid");
          if (currentContextID==null)
            currentContextID = "__defaultID" + (id++); // fallback when no id attribute is given
          if ((currentID = attList.getValue("id"))==null)
            currentID = currentContextID; // replace with contextid

          // A subtree load with an empty top ID takes its stack bottom from the first node read.
          if (parentIDs.size()==1 && "".equals(parentIDs.elementAt(0))) {
            parentIDs.removeElementAt(0);
            parentIDs.insertElementAt(currentContextID,0);
          }

          // During the first load every node counts as in progress, so loadChildren waits instead
          // of fetching it.
          if (root==null) beingLoaded.addElement(currentContextID);
          // Only ancestors still on the stack are checked.
          if (!ignoreRootNode && parentIDs.contains(currentContextID))
            System.err.println("Error: Found duplicate node IDs in tree: "+currentContextID);
          if ("false".equals(attList.getValue("haschildren")))
            addChildrenLoaded(currentContextID);

          // Leaves never get children, so they are complete at once; folder, device and tree nodes
          // stay open until their end tags or haschildren=false mark them.
          if (!isFolderTag(tag)) {
            addChildrenLoaded(currentContextID);
            currentNodeType=LEAF_NODE;
          } else if (tag.equals("device")) {
            currentNodeType=DEVICE_NODE;
          } else {
            currentNodeType=FOLDER_NODE;
          }
          parentIDs.addElement(currentContextID);

          int numberOfAttributes=attList.getLength();
          for (int attributeIndex=0;attributeIndex<attList.getLength();attributeIndex++) {
            String attributeName=attList.getName(attributeIndex);
            String attributeValue=attList.getValue(attributeIndex);
            currentAttributes.put(attributeName,attributeValue);
          }

        } else if (isLanguageTag(tag)) {
          String tmp;

          // Language and country default to 00 when the a tag omits them; they also key the label
          // text read by characters.
          currentLanguage = "00";
          currentCountry = "00";
          if ((tmp = attList.getValue("lang"))!=null) {
            currentLanguage=tmp;
          }
          if ((tmp = attList.getValue("country"))!=null) {
            currentCountry=tmp;
          }
          if (tag.equals("a")) {
            if ((tmp = attList.getValue("href"))!=null) {
              currentURL.addEntry(currentLanguage,currentCountry,tmp);
            }
            if ((tmp = attList.getValue("target"))!=null) {
              currentTarget.addEntry(currentLanguage,currentCountry,tmp);
            }
            // Example: target_width 300, target_height 200 and target_bars StatusBar;Resizable
            // give
            // width=300,height=200,statusbar=yes,scrollbars=no,locationbar=no,menubar=no,resizable=yes,
            // followed by target_parameters if given; unknown bar names are ignored.
            StringBuffer tparams=new StringBuffer();
            if ((tmp = attList.getValue("target_width"))!=null) {
              tparams.append("width="+tmp+",");
            }
            if ((tmp = attList.getValue("target_height"))!=null) {
              tparams.append("height="+tmp+",");
            }
            if ((tmp = attList.getValue("target_bars"))!=null) {
              StringTokenizer st=new StringTokenizer(tmp,";");
              boolean statusbar=false,scrollbars=false,locationbar=false,menubar=false,resizable=false;
              while (st.hasMoreTokens()) {
                String nt=st.nextToken();
                if (nt.equals("StatusBar")) statusbar=true;
                else if (nt.equals("ScrollBars")) scrollbars=true;
                else if (nt.equals("LocationBar")) locationbar=true;
                else if (nt.equals("MenuBar")) menubar=true;
                else if (nt.equals("Resizable")) resizable=true;
              }
              tparams.append(statusbar?"statusbar=yes,":"statusbar=no,");
              tparams.append(scrollbars?"scrollbars=yes,":"scrollbars=no,");
              tparams.append(locationbar?"locationbar=yes,":"locationbar=no,");
              tparams.append(menubar?"menubar=yes,":"menubar=no,");
              tparams.append(resizable?"resizable=yes,":"resizable=no,");
            }
            if ((tmp = attList.getValue("target_parameters"))!=null && !"".equals(tmp))
              tparams.append(tmp);
            int tl=tparams.length();
            if (tl>0 && tparams.charAt(tl-1)==',')
              tparams=Toolbox.deleteCharAt(tparams,--tl);
            // Only a non-empty parameter string is stored.
            if (tl>0)
            currentTargetParameters.addEntry(currentLanguage,currentCountry,tparams.toString());
            if ((tmp = attList.getValue("type"))!=null) {
              currentDataType.addEntry(currentLanguage,currentCountry,tmp);
            }
          }
        } else if (tag.equals("nodeglyph")) {
          currentOpenIcon = attList.getValue("open_href");
          currentClosedIcon = attList.getValue("closed_href");
        } else if (tag.equals("note")) {
          // A note after closed node tags goes to an already created node, the entry killCount
          // below the stack top, e.g. F in [R,F,D] right after D closes and R once F closes too;
          // otherwise it is held for the pending node.
          if (isNodeTag(lastEndTag)) {
            getNodeByContextID((String)parentIDs.elementAt(parentIDs.size()-killCount-1))
                  .setNoteAvailable(attList.getValue("id"),attList.getValue("title"));
          } else {
            currentNodeNoteID=attList.getValue("id");
            currentNodeNoteTitle=attList.getValue("title");
          }
        }
      } catch (Throwable t) { throwableInMethod="startElement(String tag, AttributeList attList)";lastThrowable=t;}
    }

    public void endElement (String tag) {
      try {
        if (isNodeTag(tag)) {
          // In subtree mode a node closed right after its own start (killCount 0) is not marked
          // complete, since its children may be fetched later; leaves and haschildren=false mark
          // such nodes at their start. Otherwise the closing node sits at size-killCount-1 because
          // pops are deferred.
          if (!dynamicSubTreeLoadingEnabled || killCount>0) {
            String pID=(String)parentIDs.elementAt(parentIDs.size()-killCount-1);
            addChildrenLoaded(pID);
          }
          // Flushes the last pending node, since no further node tag will start.
          if (tag.equals("tree")) createCurrentNode();
          killCount++;
        }
        lastEndTag=tag;
      } catch (Throwable t) { throwableInMethod="endElement(String tag)";lastThrowable=t;}
    }

    public boolean isNodeTag(String tag) { return (isFolderTag(tag) || isLeafTag(tag)); }
    public boolean isFolderTag(String tag) { return (("tree".equals(tag) || "folder".equals(tag) || "device".equals(tag))); }
    /**
     * Relies on DEVICE_NODE being above FOLDER_NODE, so devices count as folders.
     */
    public boolean currentIsFolderNode() { return currentNodeType>=FOLDER_NODE; }
    public boolean isLeafTag(String tag) { return "document".equals(tag); }
    boolean isLabelTag(String tag)        { return "a".equals(tag); }
    boolean isLanguageTag(String tag)     { return "a".equals(tag); }

    TreeNode createCurrentNode() {
      TreeNode currentNode=null;
      TreeNode parentNode=null;

      // Without a type from an a tag, the node type supplies it: folder, device or document.
      if (currentDataType.isEmpty()) {
        if (currentNodeType==FOLDER_NODE)
          currentDataType.addEntry("00","00","folder");
        else if (currentNodeType==DEVICE_NODE)
          currentDataType.addEntry("00","00","device");
        else
          currentDataType.addEntry("00","00","document");
      }
      // Device nodes get default icon ids when no nodeglyph gave them.
      if (currentNodeType==DEVICE_NODE) {
        if (currentOpenIcon==null) currentOpenIcon="0007";
        if (currentClosedIcon==null) currentClosedIcon="0006";
      }

      TreeUserObject userObject=new TreeUserObject(currentURL, currentTarget, currentTargetParameters, currentDataType);
      // The pending node is on the stack top, so its parent is one below it.
      int pID=parentIDs.size();
      if (pID>1) {
        parentNode=getNodeByContextID((String)parentIDs.elementAt(pID-2));
      }

      // Skips the subtree's top element once, as that node already exists in the tree. A child
      // with the same context ID already under the parent is not added again; either way the
      // pending state is reset below.
      if (!ignoreRootNode && (parentNode==null || parentNode.indexOf(currentContextID)==-1)) {
        currentNode=new TreeNode(currentContextID,currentID,parentNode,userObject,currentIsFolderNode(),currentNodeIsVisible,currentNodeLabel,currentOpenIcon,currentClosedIcon,currentAttributes);
        if (currentNodeNoteID!=null) {
          currentNode.setNoteAvailable(currentNodeNoteID,currentNodeNoteTitle);
        }
        nodeIDMappedToObject.put(currentContextID,currentNode);
        // The first node created becomes the root.
        if (root==null)
          root=currentNode;
        fireNodesInsertedEvent(currentNode);
      } else ignoreRootNode=false;

      // New objects rather than cleared ones, so those passed to the node just created are not
      // reused for the next.
      currentContextID=null; currentID=null; currentDataType=new LanguageData(); currentNodeLabel=new LanguageData();
      currentURL=new LanguageData(); currentTarget=new LanguageData(); currentTargetParameters=new LanguageData();
      currentOpenIcon=null; currentClosedIcon=null;
      currentNodeIsVisible=true;
      currentNodeNoteID=null; currentNodeNoteTitle=null;
      currentAttributes=new Hashtable();
      return currentNode;
    }
  }
}
