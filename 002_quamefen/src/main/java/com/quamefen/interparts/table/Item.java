/*
 * Holds one part of an item list. The internal id, context id and owning ItemListModel are fixed
 * at construction. The position number, drawing id and hotspot color are set afterwards. Equality
 * depends on the context id alone.
 */
package com.quamefen.interparts.table;

/**
 * This Class contains information about one single item
 */
public class Item {
	protected String posno;
	protected String id;
	protected String contextID;
	private String drawingID;
	private String hotspotColor;
	private ItemListModel ilm;

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb
			.append("Part[id=")
			.append(id)
			.append(",contextID=")
			.append(contextID)
			.append(",posno=")
			.append(posno);
		sb.append(",drawingID=").append(drawingID).append("]");
		return sb.toString();
	}

	/**
	 * Inits a new Item
	 */
	public Item(String itemID, String contextID, ItemListModel itemListModel) {

		this.id = itemID;
		ilm = itemListModel;
		this.contextID = contextID;
	}

	/**
	 * Return the ItemListModel for this Item
	 */
	public ItemListModel getItemListModel() {
		return ilm;
	}

	/**
	 * Return the internal id of this Item (not the posno)
	 */
	public String getID() {
		return id;
	}

	/**
	 * Return the contextID of this Item
	 */
	public String getContextID() {
		return contextID;
	}

	/**
	 * Return the position number of this Item
	 */
	public String getPosno() {
		return posno;
	}

	/**
	 * Return the hotspot color for this Item
	 */
	public String getHotspotColor() {
		return this.hotspotColor;
	}

	/**
	 * Set the position number of this Item
	 */
	void setPosno(String posno) {
		this.posno = posno;
	}

	/**
	 * Set the drawID of this Item
	 */
	public void setDrawingID(String drawingID) {
		this.drawingID = drawingID;
	}

	public String getDrawingID() {
		return drawingID;
	}

	public void setHotspotColor(String hotspotColor) {
		this.hotspotColor = hotspotColor;
	}

	/**
	 * Two items are equal exactly when this item's contextID is non-null and equals the other's;
	 * id and posno are ignored. An item with a null contextID equals nothing, not even itself.
	 */
	public boolean equals(Object ob) {
		if (ob != null && ob instanceof Item) {
			if (contextID != null && contextID.equals(((Item) ob).getContextID()))
				return true;
		}
		return false;
	}

	public int hashCode() {
		return contextID != null ? contextID.hashCode() : 0;
	}
}
