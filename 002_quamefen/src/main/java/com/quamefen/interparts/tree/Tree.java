/*
 * Wraps a tree view in an AWT panel. init takes the shared model and selection from the tree
 * module, points the model at the definition URL, and places a TreeComponent inside a BScrollPane;
 * start then loads the data. Mouse presses on the component record the node under the pointer and
 * open a popup menu whose items come back through actionPerformed, either to note and favorites
 * handling or to the module's popupMenuAction. Every popup addition is also recorded, so
 * changeGUILanguage can rebuild the menu with freshly localised labels. Edits and deletions from
 * note windows return through the NoteListener callbacks, which write through the personals
 * manager and update the node's note marker.
 */
package com.quamefen.interparts.tree;

import com.quamefen.interparts.core.BScrollPane;
import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.core.Module;
import com.quamefen.interparts.core.Note;
import com.quamefen.interparts.core.NoteListener;
import com.quamefen.interparts.core.NoteWindow;
import com.quamefen.interparts.core.OKDialog;
import com.quamefen.interparts.core.PersonalsManager;
import com.quamefen.util.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

public class Tree extends Panel implements ActionListener, NoteListener, MouseListener, TreeModelObserver 
{
    /**
     * Used both as a Manager and, through casts, as a PersonalsManager for notes, favorites and
     * the notes-editable flag, so those paths need an object implementing both.
     */
    private Manager                manager                     = null;
    /**
     * Assigned only in init, so the debug and event calls made through it depend on init having
     * run.
     */
    private TreeModule             treeModule                  = null;
    private BScrollPane            bScrollPane;
    /**
     * Created eagerly so the look-and-feel setters below can forward to it before init.
     */
    private TreeComponent          treeComponent               = new TreeComponent();
    private TreeModel              treeModel;
    private TreeSelection          treeSelection;

    /**
     * If this is still null when init runs, it defaults to custom/images/ under the document base.
     */
    private URL                    iconDirectory               = null;
    private URL                    treeDef;
    private String                 iconImageExtension          = "gif";
    /**
     * Kept here because the selection object does not exist until init; init applies it then.
     */
    private boolean                onlyOnePathOpen             = false;
    private String                 dataLanguage;
    private String                 dataCountry;

    private PopupMenu              popup                       = new PopupMenu();
    /**
     * Maps a builtin name such as EditNote to its MenuItem, so showPopupMenu can enable or disable
     * that entry for each click.
     */
    private Hashtable              menuItems                   = new Hashtable();
    /**
     * Overwritten on every mouse press; the popup actions act on this node rather than on the
     * current selection.
     */
    private TreeNode               lastClickedNode             = null;
    /**
     * Log of popup-building calls, replayed by changeGUILanguage. Each entry is a String array
     * holding a tag and the call's arguments: addPopupMenu0 for a separator, addPopupMenu1 plus
     * builtin, addPopupMenu2 plus label key and action, setAddPopupMenu plus query string.
     */
    private Vector                 popupMenuItems              = new Vector(0, 1);
    /**
     * Turned off during a replay, so replayed calls do not append to the log again and double it
     * on every language change.
     */
    private boolean                addToPopupMenuItems         = true;
    /**
     * Read at the end of init, so it must be set before init to have any effect.
     */
    private boolean                fireComponentInitiatedEvent = false;

    /**
     * Constructor sets the <code>manager</code> instance variable and the
     * data locale.
     * 
     * @param manager
     *            <code>Manager</code> instance to provide access to other
     *            components
     * @see Manager
     */
    public Tree(Manager manager)
    {
        // The manager must be set first because setDataLocale and later calls read it.
        this.manager = manager;
        setDataLocale(manager.getCurrentDataLocale());
    }

    /**
     * Sets the locale used for data, this overrides the current locale in
     * <code>TreeComponent</code>
     * 
     * @param locale
     *            the locale to switch to
     * @see TreeComponent#setDataLocale
     */
    void setDataLocale(String locale)
    {
        // Expects a locale string of at least five characters with a separator in position 2; for
        // example "en_GB" gives language "en" and country "GB". A shorter string throws
        // StringIndexOutOfBoundsException.
        dataLanguage = locale.substring(0, 2);
        dataCountry = locale.substring(3, 5);

        // The component gets the full string, while this class keeps the split parts for
        // TreeNode.getLabel calls.
        treeComponent.setDataLocale(locale);
    }

    /**
     * Sets a new data source for the tree, that is the document that contains
     * the tree structure. Prerequisite: The tree has already been
     * initialised.
     * 
     * @param url
     *            path to the document as string
     * @see TreeModel#loadAnotherDataSource
     */
    public void setNewDataSource(String url)
    {
        try
        {
            // Resolved against the document base, so a relative value such as "data/other.xml"
            // points next to the page.
            URL sourceUrl = new URL(manager.getDocumentBase(), url);
            setTreeDef(sourceUrl);
            // treeModel is only assigned in init, so this call needs init to have run.
            treeModel.loadAnotherDataSource(treeDef);
        }
        catch (java.net.MalformedURLException mue)
        {
            ((Module) treeModule).debug("Could not set new data source, URL malformed", "Error", mue);
            mue.printStackTrace();
        }

        // The repaint runs after both the successful and the failed load path.
        treeComponent.repaintAfterDataChanged();
    }

    /**
     * Adds a separator to the end of the popup menu.
     */
    public void addPopupMenuItem()
    {
        if (addToPopupMenuItems)
        {
            // Logged before the change so that changeGUILanguage can repeat the call later.
            popupMenuItems.addElement(new String[] { "addPopupMenu0" });
        }

        popup.addSeparator();
    }

    /**
     * Adds a builtin menu entry to the tree's built-in popup menu.
     * 
     * @param builtin
     *            A string representing the type of menu entry to add. The
     *            following menu entry types are supported:
     * 
     *            <pre>
     *    EditNote		Edit or View Note
     *    AddToFavorites	Add to personalised Favorites
     *            </pre>
     */
    public void addPopupMenuItem(String builtin)
    {
        if (addToPopupMenuItems)
        {
            popupMenuItems.addElement(new String[] { "addPopupMenu1", builtin });
        }

        // Stays null for any name other than the two builtins. Such a call adds no menu item but
        // is still logged.
        String label = null;

        if ("EditNote".equals(builtin))
        {
            label = manager.getLocalisedString("Global.editNoteMenuLabel");
        }
        else if ("AddToFavorites".equals(builtin))
        {
            label = manager.getLocalisedString("Global.addToFavoritesMenuLabel");
        }

        if (label != null)
        {
            MenuItem mi = new MenuItem(label);
            mi.addActionListener(this);
            // The command becomes, for example, "builtin:EditNote"; actionPerformed strips the
            // 8-character prefix to recover the name.
            mi.setActionCommand(new StringBuffer().append("builtin:").append(builtin).toString());
            popup.add(mi);
            // A second call with the same builtin replaces the map entry, so only the newest item
            // is enabled or disabled by showPopupMenu.
            menuItems.put(builtin, mi);
        }
    }

    /**
     * Adds a user-defined menu entry to the tree's popup menu.
     * 
     * @param label
     *            Key of the menu item label in the locale file.
     * @param action
     *            The action passed to the module when the entry is chosen
     */
    public void addPopupMenuItem(String label, String action)
    {
        if (addToPopupMenuItems)
        {
            popupMenuItems.addElement(new String[] { "addPopupMenu2", label, action });
        }

        // label is a localisation key, not display text; the logged key is looked up again on each
        // language change.
        MenuItem mi = new MenuItem(manager.getLocalisedString(label));
        mi.addActionListener(this);
        // The "action:" prefix (7 characters) tells actionPerformed to forward the rest to the
        // module.
        mi.setActionCommand(new StringBuffer().append("action:").append(action).toString());
        popup.add(mi);
    }

    /**
     * Rebuilds the popup from the log so that every label is looked up in the current
     * localisation, keeping the original order of items and separators.
     */
    public void changeGUILanguage()
    {
        addToPopupMenuItems = false;

        try
        {
            // The old popup is detached from the panel before a new one is created, so the two
            // menus never sit on the panel together.
            remove(popup);
            popup = new PopupMenu();
            // Cleared because replaying the builtin entries puts fresh items back under the same
            // names.
            menuItems.clear();

            int count = popupMenuItems.size();
            String[] storedMenu;

            for (int i = 0; i < count; i++)
            {
                storedMenu = (String[]) popupMenuItems.elementAt(i);

                // Entries are dispatched on tag and array length together; an entry that matches
                // no branch is skipped.
                if ((storedMenu.length == 1) && (storedMenu[0].equals("addPopupMenu0")))
                {
                    addPopupMenuItem();
                }
                else if (storedMenu.length == 2)
                {
                    if (storedMenu[0].equals("addPopupMenu1"))
                    {
                        addPopupMenuItem(storedMenu[1]);
                    }
                    else if (storedMenu[0].equals("setAddPopupMenu"))
                    {
                        setAddPopupMenuItem(storedMenu[1]);
                    }
                }
                else if ((storedMenu.length == 3) && (storedMenu[0].equals("addPopupMenu2")))
                {
                    addPopupMenuItem(storedMenu[1], storedMenu[2]);
                }
            }

            // Attaches the rebuilt menu; a popup must be added to a component before show can use
            // it.
            add(popup);
        }
        catch (Exception e)
        {
            ((Module) treeModule).debug("Could not change GUI Language", "Error", e);
        }
        finally
        {
            // Done in finally so that logging resumes even when a replayed call throws.
            addToPopupMenuItems = true;
            // Goes through the update override below, which paints without clearing the panel
            // first.
            repaint();
        }
    }

    /**
     * Only items carrying a "builtin:" or "action:" prefix do anything here; items from
     * addPopupMenuItem and setAddPopupMenuItem carry "action:".
     */
    public void actionPerformed(ActionEvent e)
    {
        MenuItem mi = (MenuItem) e.getSource();
        String action = mi.getActionCommand();

        if (action.startsWith("builtin:"))
        {
            String builtin = action.substring(8);

            if ("EditNote".equals(builtin))
            {
                displayNote(lastClickedNode);
            }
            else if ("AddToFavorites".equals(builtin) && lastClickedNode != null)
            {
                // The favorite is stored with the node's label in the data locale and its context
                // ID. A result beginning with "success" counts as success; any other text is
                // appended to the localised error message.
                String result = ((PersonalsManager) manager).addToFavorites(lastClickedNode.getLabel(dataLanguage,
                        dataCountry), lastClickedNode.getContextID());
                String message = null;

                if (result.startsWith("success"))
                {
                    message = manager.getLocalisedString("Global.addToFavoritesSuccess");
                }
                else
                {
                    message = new StringBuffer().append(manager.getLocalisedString("Global.addToFavoritesError"))
                            .append(result).toString();
                }

                String addToFavoritesStr = manager.getLocalisedString("Global.addToFavoritesMenuLabel");
                new OKDialog(addToFavoritesStr, message);
            }
        }
        else if (action.startsWith("action:"))
        {
            ((Module) treeModule).popupMenuAction(action.substring(7));
        }
    }

    /**
     * The node under the pointer is found from the vertical position alone, so any x on a row
     * selects that row.
     */
    private void showPopupMenu(MouseEvent e)
    {
        TreeNode node = treeComponent.getNodeAt(e.getY());
        MenuItem mi = (MenuItem) menuItems.get("EditNote");

        if (mi != null)
        {
            // EditNote is enabled only over a node that either already has a note or could get one
            // because notes are editable; over empty space it is disabled.
            mi.setEnabled(node != null && (node.hasNote() || ((PersonalsManager) manager).getNotesEditable()));
        }

        // The event is in TreeComponent coordinates and the popup belongs to this panel, so the
        // scroll offset is subtracted. For example, a click at y=500 with the view scrolled down
        // by 300 shows the menu at y=200.
        Point p = bScrollPane.getScrollPosition();

        // An empty popup is not shown.
        if (popup.getItemCount() > 0)
        {
            popup.show(this, e.getX() - p.x, e.getY() - p.y);
        }
    }

    public void mousePressed(MouseEvent e)
    {
        // All bits of the hotkey mask must be present, not just any one of them.
        if ((e.getModifiers() & Manager.DEBUG_HOTKEY_EVENT_MASK) == Manager.DEBUG_HOTKEY_EVENT_MASK)
        {
            ((Module) treeModule).fireModuleEvent("SetDebugLevel", "Level", "Debug");
            ((Module) treeModule).debug("Enabled debug messages", "Debug");
            ((Module) treeModule).debug(new StringBuffer().append("Tree Data: ").append(treeDef).toString(), "Debug");
        }

        // Recorded on every press before the popup check, so a later menu action uses the node
        // under the most recent press.
        lastClickedNode = treeComponent.getNodeAt(e.getY());

        // The trigger is checked on both press and release because AWT platforms differ in which
        // of the two events reports it.
        if (e.isPopupTrigger())
        {
            showPopupMenu(e);
        }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
        // Covers platforms where the popup trigger arrives on release rather than on press.
        if (e.isPopupTrigger())
        {
            showPopupMenu(e);
        }
    }

    /**
     * Adds a menu item to the tree's built-in popup menu. The following
     * parameters need to be defined as a querystring:
     * 
     * <pre>
     * Label        Menu label
     * Action       Menu action command
     * Index        Position in the menu, starting with 0 (optional)
     * </pre>
     * 
     * @param params
     *            A querystring containing the parameters of the function
     */
    public void setAddPopupMenuItem(String params)
    {
        // Adds an item from query-string parameters. The Label value is a localisation key, and
        // Index, when present, must parse as an int or Integer.parseInt throws
        // NumberFormatException.
        if (addToPopupMenuItems)
        {
            popupMenuItems.addElement(new String[] { "setAddPopupMenu", params });
        }

        Hashtable paramHash = Toolbox.qsDecode(params);

        MenuItem mi = new MenuItem(manager.getLocalisedString((String) paramHash.get("Label")));

        String action = (String) paramHash.get("Action");

        // Without an Action the item gets no listener, so choosing it does nothing.
        if (action != null)
        {
            mi.setActionCommand(new StringBuffer().append("action:").append(action).toString());
            mi.addActionListener(this);
        }

        String index = (String) paramHash.get("Index");

        if (index == null)
        {
            popup.add(mi);
        }
        else
        {
            // The index is a position in the popup's current item list, so the result depends on
            // which items were added before this call.
            popup.insert(mi, Integer.parseInt(index));
        }
    }

    public String getLabel(String treePath)
    {
        // A null current node means only the root-based lookup is tried; the result is null when
        // the path resolves to no node.
        TreeNode node = treeModel.getNodeByContextPath(null, treePath);

        return (node != null) ? node.getLabel(dataLanguage, dataCountry) : null;
    }

    public String getCurrentTreeDef()
    {
        return treeDef.toString();
    }

    /**
     * An existing note is read from the personals manager. If the node has none, a blank note is
     * created only when notes are editable; otherwise nothing opens.
     */
    public void displayNote(TreeNode node)
    {
        Note note = null;

        if (node.hasNote())
        {
            try
            {
                note = ((PersonalsManager) manager).readNote(node.getNoteID(), node.getID());

                // Supplies a localised default when the stored note has no title.
                if (note.getTitle() == null)
                {
                    note.setTitle(manager.getLocalisedString("Global.defaultTitle"));
                }

                // if the note no longer exists, remove the note
                // reference from the tree node as well
                if (note.getID() == null)
                {
                    String openNoteFailed = manager.getLocalisedString("Global.openNoteFailed");
                    String noteHasBeenDeleted = manager.getLocalisedString("Global.noteHasBeenDeleted");
                    new OKDialog(openNoteFailed, new StringBuffer().append(noteHasBeenDeleted).append(" (ID:  ")
                            .append(node.getNoteID()).append(")").toString());
                    // A read that returns a note without an ID means the note is gone, so the
                    // node's marker is cleared to keep it from offering the stale note again.
                    node.setNoteAvailable(null, null);

                    return;
                }
            }
            catch (MalformedURLException mue)
            {
                ((Module) treeModule).debug("Could not read note, URL malformed", "Error", mue);
            }
            catch (Exception e)
            {
                ((Module) treeModule).debug("Could not read note", "Error", e);
            }
        }
        else if (((PersonalsManager) manager).getNotesEditable())
        {
            // The new note has no ID yet; noteChanged assigns one after the first write.
            note = new Note(null, node.getLabel(dataLanguage, dataCountry), null, node.getContextID());
        }

        if (note != null)
        {
            NoteWindow.create(note, ((PersonalsManager) manager).getNotesEditable(), manager);
            // The listener is added after the window is created, so this panel receives the
            // window's later save and delete callbacks.
            note.addNoteListener(this);
        }
    }

    /**
     * Deletes a note
     * 
     * @param note
     *            the note to delete
     */
    public void noteDeleted(Note note)
    {
        // A note that was never saved has no ID, so nothing is deleted on the server and only the
        // redraw happens.
        if (note.getID() != null)
        {
            try
            {
                // The note's object ID is the node's context ID, found through the model's ID
                // cache.
                TreeNode node = treeModel.getNodeByContextID(note.getObjectID());

                ((PersonalsManager) manager).deleteNote(note.getID(), note.getObjectID());
                node.setNoteAvailable(null, null);
            }
            catch (MalformedURLException mue)
            {
                ((Module) treeModule).debug("Could not delete note, URL malformed", "Error", mue);
            }
            catch (Exception e)
            {
                ((Module) treeModule).debug("Could not delete note", "Error", e);
            }
        }

        // Redrawn in every case so that the note marker reflects the change.
        treeComponent.redrawIfVisible();
    }

    /**
     * Saves a note to the server
     * 
     * @param note
     *            the note to save
     */
    public void noteChanged(Note note)
    {
        // When notes are not editable, the change is not written and only the redraw runs.
        if (((PersonalsManager) manager).getNotesEditable())
        {
            try
            {
                TreeNode node = treeModel.getNodeByContextID(note.getObjectID());
                // The ID returned by the write is stored in the note, so a later delete of this
                // note has an ID to pass to the server.
                String noteID = ((PersonalsManager) manager).writeNote(note);
                note.setID(noteID);
                node.setNoteAvailable(note.getID(), note.getTitle());
            }
            catch (MalformedURLException mue)
            {
                ((Module) treeModule).debug("Could not save note, URL malformed", "Error", mue);
            }
            catch (Exception e)
            {
                ((Module) treeModule).debug("Could not save note", "Error", e);
            }
        }

        treeComponent.redrawIfVisible();
    }

    /**
     * Initialises tree. Reads data and sets options and parameters.
     */
    public void init()
    {
        treeModule = TreeModule.getTreeModule(manager);
        // Keeps a directory set earlier through setIconDir; the default is used only when none was
        // given.
        if (iconDirectory == null)
        {
            try
            {
                iconDirectory = new URL(manager.getDocumentBase(), "custom/images/");
            }
            catch (java.net.MalformedURLException mue)
            {
                ((Module) treeModule).debug(new StringBuffer().append("Error initialising tree: ").append(mue)
                        .toString(), "Error");
            }
        }

        // get tree model and tree selection from the tree module
        // Model and selection are shared through the module rather than created here.
        treeModel = treeModule.getTreeModel();
        treeSelection = treeModule.getTreeSelection();

        // Applies a value stored by setOnlyOnePathOpen before init, when no selection existed yet.
        if (onlyOnePathOpen && treeSelection != null)
        {
            treeSelection.setOnlyOnePathOpen(true);
        }

        // The listener is on the TreeComponent, so event coordinates are in its space, which
        // showPopupMenu corrects for.
        treeComponent.addMouseListener(this);

        add(popup);

        // now tell the tree where to read its data
        treeModel.setDataSource(treeDef);

        // tell the tree about the treemodel
        treeComponent.setTreeModel(treeModel);

        if (treeSelection == null)
        {
            // Falls back to a selection of its own when the module supplies none.
            treeSelection = new TreeSelection(treeModel);

            if (onlyOnePathOpen)
            {
                treeSelection.setOnlyOnePathOpen(true);
            }
        }

        // set the tree selection
        treeSelection.setExpandOnSelect(treeComponent.getDummyUserClick());
        treeComponent.setTreeSelection(treeSelection);

        // tell it the path for the icons
        treeComponent.setIconDir(iconDirectory);

        // now let treecomponent fully initialise
        treeComponent.init();

        // this is the whole panel
        bScrollPane = new BScrollPane(1, true);
        bScrollPane.add(treeComponent);

        // now add the treecomponent object with attached treemodel
        setLayout(new BorderLayout());
        add(bScrollPane, BorderLayout.CENTER);

        // The extension is passed late, after the component's own init, and defaults to gif unless
        // changed.
        treeComponent.setImageExtension(iconImageExtension);
        treeComponent.addOverlayImage("0001");

        // Fired last, so listeners see a fully laid out panel.
        if (fireComponentInitiatedEvent)
        {
            ((Module) treeModule).fireModuleEvent("ComponentInitiated");
        }
    }

    /**
     * Causes tree to read its data. You need to call {@link #init} first,
     * otherwise the tree will not know where to retrieve its data.
     * 
     * @see TreeModel#loadData
     */
    public void start()
    {
        // Needs init first; before it, treeModel is null.
        treeModel.loadData();
    }

    /**
     * Only events from a TreeModel are handled, and only the two load-failure types are logged;
     * every other event is ignored.
     */
    public void update(Observable obs, Object arg)
    {
        String eventType = arg.toString();

        // if it is a treeModelEvent (generated by TreeModel)
        if (obs instanceof TreeModel)
        {
            // The cast relies on a TreeModel always notifying with a TreeModelEvent.
            TreeModelEvent e = (TreeModelEvent) arg;

            // if trying to open the source document for the treemodel failed...
            if (eventType.equals("error parsing tree document"))
            {
                ((Module) treeModule).debug(new StringBuffer().append("Error parsing tree: ").append(e.getURL())
                        .toString(), "Error", e.getThrowable());
            }
            else if (eventType.equals("io error loading document"))
            {
                ((Module) treeModule).debug(new StringBuffer().append("IO Error loading tree: ").append(e.getURL())
                        .toString(), "Error", e.getThrowable());
            }
        }
    }

    /**
     * Paints the panel without clearing it first.
     * 
     * @param graphics
     *            the graphics context
     */
    public void update(Graphics graphics)
    {
        // AWT's default update clears the background before painting; calling paint directly skips
        // that clearing step.
        paint(graphics);
    }

    /**
     * Sets whether or not the <code>ComponentInitiated</code> event is
     * fired from this component at the end of {@link #init}.
     * 
     * @param enable
     *            Enable/disable the event
     */
    public void setFireComponentInitiatedEvent(boolean enable)
    {
        fireComponentInitiatedEvent = enable;
    }

    /**
     * Sets URL of the document containing the tree structure.
     * 
     * @param treeDefURL
     *            URL to the document
     * 
     * @see TreeModel#setDataSource
     */
    public void setTreeDef(URL treeDefURL)
    {
        // Only stored; init passes it to the model, while setNewDataSource passes it on
        // immediately after storing it.
        treeDef = treeDefURL;
    }

    /**
     * Sets the URL to a directory where the tree component looks for icon image
     * files. This method also adds a slash "/" to the end of the URL if it was
     * forgotten
     * 
     * @param iconDirURL
     *            the directory containing the icons that TreeComponent uses
     */
    public void setIconDir(URL iconDirURL)
    {
        // The trailing slash matters for URL resolution: resolving "a.gif" against ".../icons"
        // would replace "icons", while against ".../icons/" it lands inside the directory.
        if (!iconDirURL.toString().endsWith("/"))
        {
            try
            {
                iconDirURL = new URL(new StringBuffer().append(iconDirURL.toString()).append("/").toString());
            }
            catch (java.net.MalformedURLException mue)
            {
            }
        }

        iconDirectory = iconDirURL;

        // Forwarded directly as well, so the change also takes effect after init.
        treeComponent.setIconDir(iconDirURL);
    }

    /**
     * Sets the URL to a directory where the tree component looks for icon image
     * files created by the user.
     * 
     * @param userIconDirURL
     *            the directory containing the icons
     */
    public void setUserIconDir(URL userIconDirURL)
    {
        treeComponent.setUserIconDir(userIconDirURL);
    }

    // Look and feel related parameters

    /**
     * Sets whether or not background image is tiled across screen
     * 
     * @param tileBackground
     *            enable/disable
     */
    public void setTileBackground(boolean tileBackground)
    {
        treeComponent.setTileBackground(tileBackground);
    }

    /**
     * Sets whether all the screen is background image/color or only the tree
     * area
     * 
     * @param scrollBackground
     *            enable/disable
     */
    public void setScrollBackground(boolean scrollBackground)
    {
        treeComponent.setScrollBackground(scrollBackground);
    }

    /**
     * Sets width in pixels of node icons
     */
    public void setIconWidth(int width)
    {
        treeComponent.setIconWidth(width);
    }

    /**
     * Sets height in pixels of node icons
     */
    public void setIconHeight(int height)
    {
        treeComponent.setIconHeight(height);
    }

    /**
     * Sets background image for tree
     * 
     * @param image
     *            Image object
     */
    public void setBackgroundImage(Image image)
    {
        treeComponent.setBackgroundImage(image);
    }

    /**
     * Sets text color of nodes
     * 
     * @param color
     *            Color object
     */
    public void setTextColor(Color color)
    {
        treeComponent.setTextColor(color);
    }

    /**
     * Sets text color of selected nodes
     * 
     * @param color
     *            Color object
     */
    public void setSelectedTextColor(Color color)
    {
        treeComponent.setSelectedTextColor(color);
    }

    /**
     * Sets color of the background rectangle of selected nodes
     * 
     * @param color
     *            Color object
     */
    public void setSelectedColor(Color color)
    {
        treeComponent.setSelectedColor(color);
    }

    /**
     * Sets text color of selected nodes where the mouse button is over
     * 
     * @param color
     *            Color object
     */
    public void setMouseOverSelectedTextColor(Color color)
    {
        treeComponent.setMouseOverSelectedTextColor(color);
    }

    /**
     * Sets color of the background rectangle of selected nodes where the mouse
     * button is over
     * 
     * @param color
     *            Color object
     */
    public void setMouseOverSelectedColor(Color color)
    {
        treeComponent.setMouseOverSelectedColor(color);
    }

    /**
     * Sets text color of mouseOver (node where mouse button is currently over)
     * 
     * @param color
     *            Color object
     */
    public void setMouseOverTextColor(Color color)
    {
        treeComponent.setMouseOverTextColor(color);
    }

    /**
     * Sets color of the background rectangle of the node where the mouse button
     * is over
     * 
     * @param color
     *            Color object
     */
    public void setMouseOverColor(Color color)
    {
        treeComponent.setMouseOverColor(color);
    }

    // functional behaviour

    /**
     * If <code>true</code> root node is displayed, if <code>false</code> not
     * 
     * @param displayRoot
     *            Enable/disable root node display
     */
    public void setDisplayRoot(boolean displayRoot)
    {
        treeComponent.setDisplayRoot(displayRoot);
    }

    /**
     * If <code>true</code> draws a line of text if the mouse is over a node
     * that is longer (wider) than the text shown inside the tree frame is a
     * "tooltip"-like balloon.
     * 
     * @param drawToolTips
     *            Enable/disable tooltips
     */
    public void setDrawToolTips(boolean drawToolTips)
    {
        treeComponent.setDrawToolTips(drawToolTips);
    }

    /**
     * If <code>true</code> displays plus/minus node symbol
     * 
     * @param displayPlusMinus
     *            Enable/disable plus/minus symbols
     */
    public void setDisplayPlusMinus(boolean displayPlusMinus)
    {
        treeComponent.setDisplayPlusMinus(displayPlusMinus);
    }

    /**
     * Sets the level of nodes displayed on startup, for example, if this value
     * is set to 1, it means that any folder whose level in the tree is 1 or
     * less is displayed
     * 
     * @param level
     *            the level
     */
    public void setOpenFoldersAtStartup(int level)
    {
        treeComponent.setOpenFoldersAtStartup(level);
    }

    /**
     * If set, highlights the terminal node on the remembered path of the
     * tree.
     * 
     * @param openFirstDevice
     *            Enable/disable 'open first device ' option
     */
    public void setOpenFirstDevice(boolean openFirstDevice)
    {
        treeComponent.setOpenFirstDevice(openFirstDevice);
    }

    /**
     * Sets whether single mouse or dummy double mouse click should be
     * interpreted as a click.
     * 
     * @param dummyUserClick
     *            Force double click behaviour (if <code>true</code>) or
     *            single click behaviour (if <code>false</code>)
     */
    public void setDummyUserClick(boolean dummyUserClick)
    {
        // init reads this value to set expand-on-select on the selection, so changes after init
        // reach only the component.
        treeComponent.setDummyUserClick(dummyUserClick);
    }

    /**
     * Does not allow more than one path in the tree to be open.
     * 
     * @param onlyOnePathOpen
     *            Enable/disable 'only one path open' option
     * 
     * @see TreeSelection#setOnlyOnePathOpen
     */
    public void setOnlyOnePathOpen(boolean onlyOnePathOpen)
    {
        // Stored so that init can apply it if the selection does not exist yet; otherwise it is
        // forwarded at once.
        this.onlyOnePathOpen = onlyOnePathOpen;

        if (treeSelection != null)
        {
            treeSelection.setOnlyOnePathOpen(onlyOnePathOpen);
        }
    }
}
