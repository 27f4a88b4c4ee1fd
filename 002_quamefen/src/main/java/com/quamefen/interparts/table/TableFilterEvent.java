/*
 * Carries a TableFilter state change to its observers, with the type being one of four constants.
 * Only FILTER events carry column names and a filter string; both stay null otherwise. There are
 * no setters.
 */
package com.quamefen.interparts.table;

/**
 * Whenever properties of the TableFilter-Component change, or the state of the
 * filter itself, the class sends an Observer -TableFilterEvent to inform about it.
 * Depending on the kind of event, it sends always the right (or no) dataset.
 * Example: If the event is a FILTER event then the column-list and the
 * filterString is specified. If the event is not such a filtering event, then
 * only one of the constant is the data set because this is the only useful data.
 */
public class TableFilterEvent
{
    public static final String FILTER = "Filter";

    public static final String SHOW_ALL = "ShowAll";

    public static final String SHOW_FILTER = "ShowFilter";

    public static final String HIDE_FILTER = "HideFilter";

    private String eventType;

    private String columnNames = null;

    private String filterString;

    public TableFilterEvent()
    {
        // The no-argument form is the show-all event that TableFilter sends for Show All or an
        // empty search.
        this(SHOW_ALL);
    }

    public TableFilterEvent(String eventType)
    {
        this.eventType = eventType;
    }

    public TableFilterEvent(String columnNames, String filterString)
    {
        eventType = FILTER;
        // The column names are kept as the single string given, unsplit.
        this.columnNames = columnNames;
        this.filterString = filterString;
    }

    public String getEventType()
    {
        return eventType;
    }

    public String getColumnNames()
    {
        return columnNames;
    }

    public String getFilterString()
    {
        return filterString;
    }
}
