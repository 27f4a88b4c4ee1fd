/*
 * Shows a tooltip over a TableCanvas cell whose content is wider than its column. Mouse events
 * from the canvas record the last pointer position and time and set a pending flag. A polling
 * thread started in the constructor wakes every 200 ms. It finds the row and column under the
 * pointer, measures the cell content with calcVars and, if the content overflows, marks the
 * tooltip visible and repaints the parent. The parent's painting then calls paint, which draws at
 * the x and y given through setX and setY. The event side and the polling thread share these
 * fields, and deactivate ends the polling loop.
 */
package com.quamefen.interparts.table;

import com.quamefen.util.LanguageData;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

class CellTooltip implements Runnable {
	private TableCanvas parent;
	private FontMetrics fm;
	/**
	 * Set only by the polling thread after a successful check; paint draws nothing while it is
	 * false.
	 */
	private boolean visible = false;
	private int row, col;
	private int x, y, w, h, neededW, align;
	private String text;
	private String[] multiLineText;
	private long lastTime;
	private int lastX, lastY = -1;
	/**
	 * Set by parentMouseEvent; cleared once the polling thread has evaluated the position, or by
	 * hide or by a cell with no localized text. The thread skips all work while it is false.
	 */
	private boolean mouseEvent2Handle = false;
	/**
	 * Loop condition of run; after deactivate the thread exits once its current sleep ends.
	 */
	private volatile boolean active = true;

	/**
	 * Construct a new CellTooltip object, assigning it to a parent for
	 * painting.
	 */
	public CellTooltip(TableCanvas parent) {
		// The polling thread starts right after this, so every constructed tooltip watches the
		// mouse until deactivate is called.
		this.parent = parent;

		// start a new thread who's sole competence is waking up from sleep and
		// checking
		// wether a tooltip needs to be displayed or not; much performance
		// nicer than to
		// to instantiate seperate threads for each event and computing this on
		// demand
		new Thread(this).start();
	}

	/**
	 * Marks this Tooltip as "not needed anymore".
	 */
	void deactivate() {
		active = false;
	}

	/**
	 * Answer with the cell object for the given row and column coordinates.
	 * 
	 * @param row
	 *            the table row
	 * @param col
	 *            the table column
	 */
	private Object cellObj(int row, int col) {
		// A single-row entry uses the model value. A multi-row entry prefers the row's own
		// multi-row cell and falls back to the model value. A negative row or column, or a
		// multiRowCount below 1, yields null.
		Object cellObj = null;

		// get respective tableData componente
		if ((row >= 0) && (col >= 0)) {
			TableRow rowExt = parent.tableData.getRowExtAt(row);
			if (rowExt.multiRowCount == 1) {
				cellObj = (parent.tableData.getValueAt(row, col));
			} else if (rowExt.multiRowCount > 1) {
				cellObj = rowExt.getMultiRowCell(col);
				if (cellObj == null) {
					cellObj = parent.tableData.getValueAt(row, col);
				}
			}
		}

		return cellObj;
	}

	/**
	 * Calculates the variables needed to display the tooltip
	 */
	private boolean calcVars(ItemListModel il, int cCol) {
		Object cellObj = cellObj(row, cCol);

		// get respective tableData component
		if ((row >= 0) && (cCol >= 0)) {
			TableRow rowExt = parent.tableData.getRowExtAt(row);
			if (rowExt.multiRowCount == 1) {
				cellObj = (parent.tableData.getValueAt(row, cCol));
			} else if (rowExt.multiRowCount > 1) {
				cellObj = rowExt.getMultiRowCell(cCol);
				if (cellObj == null) {
					cellObj = parent.tableData.getValueAt(row, cCol);
				}
			}
		}

		// calc neededW, fm and text for the object (if possible)
		if (cellObj != null) {
			// Padding counts on both sides; with xPad 3 and text 50 px wide, neededW is 56.
			int xPad2 = il.getTableDef().xPad + il.getTableDef().xPad;
			neededW = 0;

			if (cellObj instanceof LanguageData) {
				multiLineText = null;
				text = il.getStringValueAtNullIsNull(row, cCol,
						parent.manager.getCurrentDataLocale());
				// With no localized text the tooltip is abandoned: the canvas repaints, the
				// pending event is dropped, and true tells run to skip this cycle.
				if (text == null) {
					parent.repaint();
					this.mouseEvent2Handle = false;
					return true;
				}

				// Measured with the canvas font, which is also the font paint uses; the height is
				// one table row.
				fm = parent.getFontMetrics(parent.getFont());
				neededW = fm.stringWidth(text) + xPad2;
				h = il.getTableDef().rowHeight;
			} else if (cellObj instanceof String[]) {
				fm = parent.getFontMetrics(parent.getFont());
				multiLineText = (String[]) cellObj;
				text = null;
				// Alignment and height are read from parent.tableDef in this branch, while the
				// LanguageData branch uses il.getTableDef().
				align = parent.tableDef.align[cCol];
				h = parent.tableDef.getMultiRowHeight(multiLineText.length);

				// Each line is measured with its first tab turned into a space. neededW ends as
				// the widest line plus padding, so lines of 40 and 70 px with xPad 3 give 76.
				for (int i = multiLineText.length - 1; i >= 0; i--) {
					String s = multiLineText[i];
					int tabIdx = s.indexOf('\t');
					if (tabIdx != -1) {
						s = s.substring(0, tabIdx) + " " + s.substring(tabIdx + 1);
					}
					neededW = Math.max(fm.stringWidth(s) + xPad2, neededW);
				}
			} else {
				// Any other cell type clears both text fields, so run finds nothing to show.
				text = null;
				multiLineText = null;
			}
		} else {
			text = null;
			multiLineText = null;
		}
		// false means the measurements are updated and run should go on to decide visibility.
		return false;
	}

	/**
	 * This method is run from an own Thread (created in this Objects ctor) to
	 * sleep several ms and then checking the local lastTime which is set in the
	 * event part of this object. If the lastTime var hasn't changed and
	 * enough time has passed we try to do something sensefull insterad. Note
	 * that not a single new thread is created for handling a MouseMoved event,
	 * just once for the CellTooltip Object and then we "reuse" it.
	 */
	public void run() {
		long newTime;
		ItemListModel il;
		while (active) { // do while user wants to work w/ us

			// we're sleeping for 200 milliseconds
			try {
				// A fixed 200 ms poll; an interruption is swallowed and the loop simply continues.
				Thread.sleep(200);
			} catch (Exception e) {
				// Sowhat
			}

			if (mouseEvent2Handle) {
				// check wether we need to hide the tooltip
				newTime = System.currentTimeMillis();
				// Only a rest longer than 200 ms resets a tooltip that is already visible. When
				// none is visible, the position is evaluated on the first wake-up after the event,
				// however little time has passed.
				if (newTime - lastTime > 200) {
					visible = false;
				}

				// if we're not displaying a tooltip yet: display it!
				synchronized (this) {
				if (parent.tableData != null && !visible) {
					il = parent.tableData;
					row = parent.getRow(lastY);
					// The row comes from the canvas by y and the column from the table definition
					// by x. A negative column leaves the event pending, so it is tried again on
					// every wake-up.
					col = il.getTableDef().getColumn(lastX);

					// test if we hit a data field in the table
					if (col >= 0) {
						// if this is a column which hosts a hint column and no text should
						//  be displayed here, swap to the hint column for tooltip display
						int hcCol = il.getTableDef().getHintColumn(col);
						// A hint column with content takes over. Its tooltip is shown at full
						// needed width without the overflow test.
						if (hcCol != -1 && cellObj(row, hcCol) != null) {
							// calcVars has already repainted and cleared the flag, so continue
							// skips straight to the next sleep.
							if (calcVars(il, hcCol)) {
								continue;
							}
							visible = true;
							w = neededW;
						} else {
							if (calcVars(il, col)) {
								continue;
							}
							// column type 8 gets no tooltip
							if (il.getTableDef().getColumnType(col) != 8) {
								// if there is a text which won't fit completely into the available
							    // column width display tip
								// w appropriately
								if (text != null || multiLineText != null) {
									// The tooltip appears when the content needs at least the
									// column width: neededW 120 in a 120 px column shows it, and
									// 119 does not.
									if (neededW >= il.getTableDef().getWidth(col)) {
										visible = true;
										w = neededW;
									}
								}
							}
						}
						// This runs whether or not the tooltip became visible, so the same
						// position is not evaluated again until a new mouse event.
						parent.repaint();
						this.mouseEvent2Handle = false;
					}
				}
				}
			}
		}
	}

	/**
	 * Called when the tableCanvas (back to) holds the mouse. May hide
	 * this Tooltip object.
	 */
	public synchronized void parentMouseEvent(MouseEvent event) {
		if (parent.tableData == null) {
			return;
		}

		// Leaving the vertical band that starts at the tooltip's y and is one row high hides the
		// tooltip at once. Movement inside the band leaves the decision to run.
		if (event.getY() < this.y
			|| event.getY() > this.y + parent.tableData.getTableDef().rowHeight) {
			this.visible = false;
		}
		lastTime = System.currentTimeMillis();
		lastY = event.getY();
		lastX = event.getX();
		mouseEvent2Handle = true;
	}

	/**
	 * Paint a tooltip foregound text into the given graphics.
	 * 
	 * @param g the graphics to draw in
	 */
	public synchronized void paint(Graphics g) {
		if (!visible) {
			return;
		}

		int x = this.x;
		int y = this.y;
		// Clamping uses the width of the canvas's container, not of the canvas itself.
		int pw = parent.getParent().getSize().width;

		// if the tooltip extends the right parent border set w to fit inside
		// the parent
		if ((x + w) >= pw) {
			// With pw 500, x 450 and w 80, x becomes 419, which keeps the right edge one pixel
			// inside.
			x = (pw - w - 1);
		}

		// if the tooltip extends the left parent border
		// display it starting at the left parent border
		if (x < 0) {
			// Applied after the right-edge clamp, so a tooltip wider than the container is pinned
			// at its left edge.
			x = 0;
		}

		// draw background
		g.setColor(parent.tableData.getTableDef().tooltipBGColor);
		g.fillRect(x, y, w, h);

		// draw border if this is not switched off
		if (parent.tableData.getTableDef().tooltipBorderColor != null) {
			g.setColor(parent.tableData.getTableDef().tooltipBorderColor);
			g.drawRect(x, y, w, h);
		}

		// draw text
		g.setColor(parent.tableData.getTableDef().tooltipTextColor);
		g.setFont(parent.getFont());

		int xPos;
		// The first baseline is the top plus the font ascent plus the vertical padding; each
		// further line moves down by the font height.
		int yPos = y + fm.getAscent() + parent.tableData.getTableDef().yPad;
		if (text != null) {
			g.drawString(text, x + parent.tableData.getTableDef().xPad, yPos);
		} else if (multiLineText != null) {
			for (int i = 0; i < multiLineText.length; i++) {
				String curRow = multiLineText[i];
				// The part before the first tab is drawn left-aligned and the rest right-aligned
				// against the tooltip's right edge.
				if (curRow.indexOf('\t') != -1) {
					String s1, s2;
					s1 = curRow.substring(0, curRow.indexOf('\t'));
					s2 = curRow.substring(curRow.indexOf('\t') + 1);
					curRow = s1 + " " + s2;
					g.drawString(s1, x + parent.tableDef.xPad, yPos);
					g.drawString(
						s2,
						x + w - fm.stringWidth(s2) - parent.tableDef.xPad,
						yPos);
				} else {
					xPos = x;
					// -1: left, 0: center, 1: right
					switch (align) {
						case 0 :
							xPos += (w / 2) - (fm.stringWidth(curRow) / 2);
							break;
						case 1 :
							xPos += w - fm.stringWidth(curRow) - parent.tableDef.xPad;
							break;
						case -1 :
							xPos += parent.tableDef.xPad;
							break;
						default :
							break;
					}
					g.drawString(curRow, xPos, yPos);
				}
				yPos += fm.getHeight();
			}
		}
	}

	/**
	 * Return the tableRow coordinate of this tooltip.
	 * 
	 * @return the table row coordinate.
	 */
	int getRow() {
		return row;
	}

	/**
	 * Return the tableColumn coordinate of this tooltip.
	 * 
	 * @return the table column coordinate.
	 */
	int getColumn() {
		return col;
	}

	/**
	 * Set the canvas relative x coordinate for this tooltip.
	 * 
	 * @param x the x coordinate;
	 */
	void setX(int x) {
		this.x = x;
	}

	/**
	 * Set the canvas relative y coordinate for this tooltip.
	 * 
	 * @param y the y coordinate.
	 */
	void setY(int y) {
		this.y = y;
	}

	/**
	 * Returns the visibility state of this tooltip.
	 * 
	 * @return true if visible, false else.
	 */
	boolean isVisible() {
		return visible;
	}

	/**
	 * Marks this tooltip as invisible nad fires a repaint event in the parent
	 * TableCanvas to clean up the view.
	 */
	void hide() {
		// Clearing the pending flag keeps the polling thread from showing the tooltip again before
		// the next mouse movement.
		this.mouseEvent2Handle = false;
		this.visible = false;
		parent.repaint();
	}
}
