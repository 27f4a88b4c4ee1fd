/*
 * Runs the viewer applet inside an applet host whose code base is the webapp's viewer directory,
 * then drives it as a page script would, through sendMessage and getProperty, and inspects its AWT
 * components and models directly. All tests share one static applet and its manager, started once
 * after a drawing file is written to the media base. State changed by one test carries into the
 * next, so tests that change the selection, card, filter, image or active notes server set it
 * back. Most waits poll with waitFor instead of assuming a fixed delay.
 */
package com.quamefen.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import applethost.AppletHost;

import com.quamefen.interparts.PartsApplet;
import com.quamefen.interparts.TestImages;
import com.quamefen.interparts.console.Console;
import com.quamefen.interparts.core.CardPane;
import com.quamefen.interparts.core.Manager;
import com.quamefen.interparts.imageview.Hotspot;
import com.quamefen.interparts.imageview.ImageModel;
import com.quamefen.interparts.imageview.ImageViewModule;
import com.quamefen.interparts.table.Table;
import com.quamefen.interparts.table.TableDef;
import com.quamefen.interparts.core.NoteWindow;
import com.quamefen.interparts.toolbar.Toolbar;
import com.quamefen.interparts.tree.Tree;
import com.quamefen.interparts.tree.TreeModule;
import com.quamefen.util.Toolbox;

/**
 * PartsApplet in the applet host against the running webapp, with the shipped GUIDef and
 * localedef (deploy_xxxx/viewer/), on the tests' data. A display is needed (Xvfb).
 */
public class PartsAppletIT {

	private static PartsApplet applet;
	private static Manager manager;

	@BeforeClass
	public static void start() throws Exception {
		// p100.tif is the drawing that the device's hotspot links to, so it must exist before the
		// device is opened.
		File drawings = new File(System.getProperty("it.media"), "deploy_xxxx/data/drawings");
		drawings.mkdirs();
		Files.write(new File(drawings, "p100.tif").toPath(), TestImages.tiff(true, 2000, 1200));
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("GUIDef", "guidef.xml");
		parameters.put("LocaleDef", "localedef.txt");
		parameters.put("DataLocales", "en_00,de_00");
		parameters.put("GUILocale", "en_00");
		applet = new PartsApplet();
		// The private manager field is read only after start, when the applet has been initialised
		// by the host.
		java.lang.reflect.Field field = PartsApplet.class.getDeclaredField("manager");
		field.setAccessible(true);
		// The base URL ends with a slash, so relative names such as guidef.xml and
		// ../data/drawings resolve inside and beside the viewer directory.
		new AppletHost(new java.net.URL(Http.BASE + "/deploy_xxxx/viewer/"), parameters).start(applet, 1000, 700);
		manager = (Manager) field.get(applet);
		// Opening the device here gives every test a loaded tree path, item list and drawing to
		// start from.
		openDevice();
	}

	/**
	 * As a page script calls the applet, a moment after the call before.
	 */
	private static String property(String module, String property, String query) throws InterruptedException {
		// The pause spaces calls out as separate script calls would be spaced;
		// callsRightAfterEachOtherAreEachServed skips it on purpose.
		Thread.sleep(300);
		return applet.getProperty(module, property, query);
	}

	private static void send(String module, String message, String query) throws InterruptedException {
		Thread.sleep(300);
		applet.sendMessage(module, message, query);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 100 ms, so about ten seconds. The last check runs again inside
		// assertTrue, so a timeout fails as an assertion instead of passing silently.
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		assertTrue(condition.call());
	}

	private static void openDevice() throws Exception {
		send("Tree", "SelectNode", "ItemPath=/0ROOT/F1/D1");
		// One hotspot reported means the drawing has loaded and its hotspots are attached, which
		// is the state the tests rely on.
		waitFor(() -> "Hotspot0=1".equals(property("ImageView", "AllHotspots", "")));
	}

	/**
	 * Depth-first search in component order. A matching child wins over anything nested inside it,
	 * and null means no match anywhere below the container.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void treeLoadsFromTheServerOneLevelAtATime() throws Exception {
		String pumps = property("Tree", "NodeData", "ItemPath=/0ROOT/F1");
		assertTrue(pumps, pumps.startsWith("Label=Pumps&"));
		assertTrue(pumps.contains("NodeType=Folder"));
		String device = property("Tree", "NodeData", "ItemPath=/0ROOT/F1/D1");
		assertTrue(device, device.contains("NodeType=Device"));
		// A path that does not exist gives null rather than an empty string.
		assertEquals(null, property("Tree", "NodeData", "ItemPath=/0ROOT/F1/NOPE"));
		assertEquals("/0ROOT/F1/D1", property("Tree", "CurrentTreePath", ""));
	}

	@Test
	public void childrenAskedForRightAfterEachOtherAreEachLoaded() throws Exception {
		com.quamefen.interparts.tree.TreeModel model = TreeModule.getTreeModule(manager).getTreeModel();
		com.quamefen.interparts.tree.TreeNode motors = model.getNodeByContextID("F2");
		com.quamefen.interparts.tree.TreeNode commission = model.getNodeByContextID("COM1");
		// Both nodes must still be unloaded, or the test would not exercise two loads requested
		// back to back.
		assertFalse(model.getChildrenLoaded(motors) || model.getChildrenLoaded(commission));
		// Both loads are started without waiting in between; the wait then requires that neither
		// request is lost.
		model.loadChildren(motors, -1);
		model.loadChildren(commission, -1);
		waitFor(() -> model.getChildrenLoaded(motors) && model.getChildrenLoaded(commission));
		assertNotNull(model.getNodeByContextID("FAC2"));
	}

	@Test
	public void aTreeMenuItemAddedAsAQueryStringPassesItsActionOn() throws Exception {
		String action = "message:Tree,SelectNode,ItemPath=/0ROOT/F1";
		// The action string is escaped once as the value of Action and then the whole Label/Action
		// query is escaped again as Value, so its ampersands and equals signs survive both levels
		// of parsing.
		send("Tree", "SetGUIParam", "Name=AddPopupMenuItem&Value=" + Toolbox.qsEscape("Label=Pumps&Action=" + Toolbox.qsEscape(action)));
		java.lang.reflect.Field field = Tree.class.getDeclaredField("popup");
		field.setAccessible(true);
		PopupMenu popup = (PopupMenu) field.get(find(applet, Tree.class));
		// The item is added asynchronously, so the test waits until the last popup entry carries
		// the new label.
		waitFor(() -> popup.getItemCount() > 0 && "Pumps".equals(popup.getItem(popup.getItemCount() - 1).getLabel()));
		MenuItem item = popup.getItem(popup.getItemCount() - 1);
		// The action event is dispatched straight to the menu item, without showing the popup.
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
		waitFor(() -> "/0ROOT/F1".equals(property("Tree", "CurrentTreePath", "")));
		// Selecting the folder left the device, so it is opened again for the tests that follow.
		openDevice();
	}

	@Test
	public void tableShowsTheItemListWithTheTabledefColumns() throws Exception {
		String parts = property("Table", "AllParts", "");
		assertTrue(parts, parts.contains("I1") && parts.contains("I2"));
		// The device list is expected to hold I1 and I2 but not I3.
		assertFalse(parts.contains("I3"));
		String columns = property("Table", "VisibleColumns", "");
		assertTrue(columns, columns.startsWith("ColumnName0=posno&ColumnName1=partno&ColumnName2=quantity&ColumnName3=description"));
		assertEquals("Part number", property("Table", "ColumnLabel", "ColumnName=partno"));
		send("Table", "SelectParts", "ItemPath0=DEV1/I2&Exclusive=true");
		waitFor(() -> "1".equals(property("Table", "SelectionCount", "")));
		assertTrue(property("Table", "SelectedParts", "").contains("I2"));
	}

	@Test(timeout = 30000)
	public void callsRightAfterEachOtherAreEachServed() throws Exception {
		// Both calls go straight to the applet with no pause, and the 30 second timeout turns a
		// call that is never served into a failure instead of a hang.
		applet.sendMessage("Table", "SelectParts", "ItemPath0=DEV1/I1&Exclusive=true");
		assertEquals("/0ROOT/F1/D1", applet.getProperty("Tree", "CurrentTreePath", ""));
		waitFor(() -> property("Table", "SelectedParts", "").contains("I1"));
	}

	/** A user's click at a point of a component. */
	private static void click(Component component, int x, int y) throws Exception {
		// Robot moves the real pointer in screen coordinates, so the component must be showing.
		// The 500 ms pause lets the press and release be handled before the test goes on.
		java.awt.Point at = component.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(at.x + x, at.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(500);
	}

	@Test
	public void tableSortsByAClickedHeaderAndFilters() throws Exception {
		Table table = find(applet, Table.class);
		click(table, 160, 10);
		// The first header click sorts ascending; the clicked point is expected to fall on the
		// partno header.
		waitFor(() -> property("Table", "AllParts", "").endsWith("SortColumn=partno&SortAscending=true"));
		click(table, 160, 10);
		// A second click on the same header reverses the order, so I2 now comes before I1.
		waitFor(() -> property("Table", "AllParts", "").equals("ItemPath0=DEV1/I2&ItemPath1=DEV1/I1&SortColumn=partno&SortAscending=false"));
		send("Table", "ToggleFilter", "");
		waitFor(() -> find(table, TextField.class) != null && find(table, TextField.class).isShowing());
		TextField filter = find(table, TextField.class);
		filter.setText("Housing");
		// Setting the text alone does not filter; the ActionEvent stands in for pressing Enter in
		// the field.
		filter.dispatchEvent(new ActionEvent(filter, ActionEvent.ACTION_PERFORMED, "Housing"));
		waitFor(() -> property("Table", "AllParts", "").startsWith("ItemPath0=DEV1/I1&SortColumn"));
		// The filter is toggled off again so later tests see the whole list.
		send("Table", "ToggleFilter", "");
	}

	@Test
	public void imageViewShowsTheDrawingWithItsHotspotsAndFollowsTheTable() throws Exception {
		assertEquals("Hotspot0=1", property("ImageView", "AllHotspots", ""));
		send("Table", "SelectParts", "ItemPath0=DEV1/I1&Exclusive=true");
		ImageModel image = ImageViewModule.getImageViewModule(manager).getImageModel();
		// Selecting I1 in the table is expected to select its hotspot, whose ID is 1, in the image
		// view.
		waitFor(() -> image.getSelectedHotspots().size() == 1);
		assertEquals("1", ((Hotspot) image.getSelectedHotspots().elementAt(0)).getID());
		String zoom = state();
		send("ImageView", "ZoomIn", "");
		waitFor(() -> !zoom.equals(state()));
		send("ImageView", "ToggleLens", "");
		waitFor(() -> image.isLensActive());
		send("ImageView", "ToggleLens", "");
		send("ImageView", "ToggleFreeScale", "");
		// With the lens toggled back off, turning free scale on must leave the lens inactive.
		waitFor(() -> !image.isLensActive() && image.isFreeScaleActive());
		send("ImageView", "ToggleFreeScale", "");
		waitFor(() -> !image.isFreeScaleActive());
	}

	@Test
	public void selectingADeviceShowsTheImageViewCard() throws Exception {
		Component view = find(applet, com.quamefen.interparts.imageview.ImageView.class);
		// The console card is brought to the front first, so the image view has to be shown again
		// by the device selection.
		find(applet, CardPane.class).setVisibleCard("Console");
		assertFalse(view.isShowing());
		send("Tree", "SelectNode", "ItemPath=/0ROOT/F1");
		openDevice();
		assertTrue(view.isShowing());
	}

	/** The image view's zoom and position, once an image is shown. */
	private static String state() throws Exception {
		// CurrentState is null until an image is shown, so the test waits for a value before
		// reading it.
		waitFor(() -> property("ImageView", "CurrentState", "") != null);
		return property("ImageView", "CurrentState", "");
	}

	private static void click(Component button) {
		// Synthetic press and release at (5,5) with a click count of 1, dispatched directly
		// without moving the real pointer.
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
	}

	@Test
	public void toolbarButtonsDriveTheImageView() throws Exception {
		Toolbar toolbar = find(applet, Toolbar.class);
		// The first entry of the choice is the drawing's label, matching the hotspot link text
		// that the server returns for I1.
		assertEquals("P100 drawing", find(toolbar, Choice.class).getItem(0));
		click(toolbar.getComponent(2));
		// The state after pressing component 2 is taken as the reference; pressing component 2
		// again must return to it after component 0 has changed it.
		Thread.sleep(1000);
		String fitted = state();
		click(toolbar.getComponent(0));
		waitFor(() -> !fitted.equals(state()));
		click(toolbar.getComponent(2));
		waitFor(() -> fitted.equals(state()));
	}

	@Test
	public void consoleShowsTheLogAndCClearsIt() throws Exception {
		find(applet, CardPane.class).setVisibleCard("Console");
		TextArea text = find(find(applet, Console.class), TextArea.class);
		send("Global", "SetDebugLevel", "Level=Warning");
		waitFor(() -> text.getText().contains("Setting debug level to 'Warning'"));
		// The key event for c is dispatched directly. The test expects the earlier log line to be
		// gone while the java.version line stays in the text.
		text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c'));
		assertFalse(text.getText().contains("Setting debug level"));
		assertTrue(text.getText().contains("java.version = "));
		// The drawing card is restored for the tests that follow.
		find(applet, CardPane.class).setVisibleCard("Drawing");
	}

	private static NoteWindow noteWindow() throws Exception {
		waitFor(() -> {
			// The window opens asynchronously, so the test waits until some visible NoteWindow
			// exists among all frames.
			for (Frame f : Frame.getFrames()) if (f instanceof NoteWindow && f.isVisible()) return true;
			return false;
		});
		for (Frame f : Frame.getFrames()) if (f instanceof NoteWindow && f.isVisible()) return (NoteWindow) f;
		return null;
	}

	private static void press(NoteWindow window, int button) {
		// Component 1 of the note window is expected to hold the buttons. The window's own
		// actionPerformed is called with the chosen button as the source.
		Container buttons = (Container) window.getComponent(1);
		window.actionPerformed(new ActionEvent(buttons.getComponent(button), ActionEvent.ACTION_PERFORMED, ""));
	}

	@Test
	public void notesAreWrittenReadAndDeletedThroughTheNoteWindow() throws Exception {
		// the viewer's notes go to the active server of the range "notes"
		Http http = new Http();
		// This Http instance keeps its own cookie, so the activate calls and the note checks share
		// one server session.
		http.get(Http.SERVER, "command", "activate", "server", "notes-database", "password", "admin-secret");
		Tree tree = find(applet, Tree.class);
		com.quamefen.interparts.tree.TreeNode node = TreeModule.getTreeModule(manager).getTreeModel().getNodeByContextID("F1");
		tree.displayNote(node);
		NoteWindow window = noteWindow();
		find(window, TextArea.class).setText("Seals & wipers: renew both");
		press(window, 0);
		// The note is checked on the server side. The ampersand must come back XML-escaped inside
		// field_content.
		waitFor(() -> http.get(Http.SERVER, "command", "note", "server", "notes-database", "id_note", "note_F1").contains("<field_content>Seals &amp; wipers: renew both</field_content>"));
		window.dispose();
		tree.displayNote(node);
		window = noteWindow();
		// Reopening the window must load the saved text back from the server.
		assertEquals("Seals & wipers: renew both", find(window, TextArea.class).getText());
		// In this test, button 2 removes the note, and the server must stop returning it.
		press(window, 2);
		waitFor(() -> !http.get(Http.SERVER, "command", "note", "server", "notes-database", "id_note", "note_F1").contains("Seals"));
		window.dispose();
		http.get(Http.SERVER, "command", "activate", "server", "notes-files", "password", "admin-secret");
		tree.displayNote(node);
		window = noteWindow();
		find(window, TextArea.class).setText("Check the seals");
		press(window, 0);
		waitFor(() -> http.get(Http.SERVER, "command", "note", "server", "notes-files", "id_note", "note_F1").contains("Check the seals"));
		window.dispose();
		// The note written to the files server is removed over HTTP, and the database server is
		// activated again, so later runs and tests start from the same notes state.
		http.get(Http.SERVER, "command", "note", "server", "notes-files", "action", "remove", "id_note", "note_F1");
		http.get(Http.SERVER, "command", "activate", "server", "notes-database", "password", "admin-secret");
	}

	@Test
	public void theIconsItAsksForAreShipped() throws Exception {
		// those of the tree, the toolbar and the filter (Toolbox's cache), and the table's
		List<Object> icons = new ArrayList<Object>();
		// Only icons already requested are in the cache, so the list depends on what earlier
		// startup and tests have loaded. Each key's string form is fetched as a URL below.
		java.lang.reflect.Field cache = Toolbox.class.getDeclaredField("iconHashtable");
		cache.setAccessible(true);
		icons.addAll(((Map<?, ?>) cache.get(null)).keySet());
		TableDef tableDef = new TableDef(manager);
		for (String files : new String[] { "iconFiles", "sortFiles" }) {
			java.lang.reflect.Field field = TableDef.class.getDeclaredField(files);
			field.setAccessible(true);
			for (String file : (String[]) field.get(tableDef)) icons.add(Http.BASE + "/deploy_xxxx/viewer/custom/images/" + file);
		}
		// Two known names are required so that an empty or partial list cannot pass the loop
		// below.
		assertTrue(icons.toString(), icons.toString().contains("/plus_notlast.gif") && icons.toString().contains("/close.gif"));
		Http http = new Http();
		for (Object icon : icons) {
			http.get(icon.toString());
			assertEquals(icon.toString(), 200, http.status);
		}
	}

	@Test
	public void aFailedImageLoadIsReported() throws Exception {
		// A drawing that does not exist must be reported in the console.
		send("ImageView", "LoadImage", "URL=../data/drawings/missing.tif");
		TextArea text = find(find(applet, Console.class), TextArea.class);
		waitFor(() -> text.getText().contains("Could not load raster image"));
		// The real drawing is loaded again with its image ID and MIME type, so its hotspot returns
		// for the tests that follow.
		send("ImageView", "LoadImage", "URL=../data/drawings/p100.tif&ImageID=DRW1&MIMEType=image/tiff");
		waitFor(() -> "Hotspot0=1".equals(property("ImageView", "AllHotspots", "")));
	}
}
