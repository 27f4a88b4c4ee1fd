/*
 * Keeps a three-level cursor over search results: a list of queries, the result rows of the
 * current query, and the to-path rows built for the current result row, each of which gets an
 * actual-path container attached on first visit. Every move funnels through set, which lazily
 * creates each container, caches it per query or per query-and-result, and loads the current row's
 * columns into the shared ParameterContainer before the next level's template is built. The plain
 * next and previous methods stay within one level, while the WithOverflow variants carry a move
 * across a boundary: to-path into result, and result into query. destroy releases every cached
 * container.
 */
package com.quamefen.dataconnect;

import java.util.ArrayList;

public class SearchResultContainer {

    private DatabaseManager m_databaseManager;

    private ParameterContainer m_parameterContainer;

    /**
     * Selects RecursiveRowContainer instead of ResultSetRowContainer for actual-path containers;
     * m_reverseTree further wraps either one in a ReverseRowContainer.
     */
    private boolean m_recursiveTree;
    private boolean m_reverseTree;
    /**
     * Passed to every result container; m_countResults picks ResultSetRowContainer when true and
     * LiberatedResultSetRowContainer when false.
     */
    private int m_maxRows;
    private boolean m_countResults;

	/**
	 * These arrays are indexed by query index; result containers stay null until set first visits
	 * that query.
	 */
	private String[] m_queryNames;
	private String[] m_queryTemplates;
	private String[] m_toPathQueryTemplates;
    private String[] m_actualPathQueryTemplates;
    private RowContainer[] m_resultRowContainers;
    /**
     * Entry i holds one to-path container per result index of query i, padded with nulls for rows
     * not yet visited.
     */
    private ArrayList[] m_toPathRowContainerLists;
    private RowContainer[] m_tabledefRowContainers;

    /**
     * The result and to-path indexes are -1 while the current query has no result rows.
     */
    private int m_queryIndex;
    private int m_resultIndex ;
    private int m_toPathIndex ;

    /**
     * Position recorded at construction after skipping leading empty queries; isAtStart compares
     * against it.
     */
    private int m_queryStart;
    private int m_resultStart;
    private int m_toPathStart;

    /**
     * -1 marks the totals as not yet computed; resultCountHelper computes them once and keeps
     * them.
     */
    private int m_resultCount = -1;
    private boolean m_resultContinuesAfterLast;

    private RowContainer m_currentResultRowContainer;
    private RowContainer m_currentToPathRowContainer;


    /**
     * The query, to-path and actual-path template arrays are read with the same query index, so
     * they must be at least as long as queryTemplates; tabledef containers are built eagerly, and
     * a null template leaves a null entry.
     */
    public SearchResultContainer(DatabaseManager databaseManager, ParameterContainer parameterContainer, String[] queryNames, String[] queryTemplates, String[] toPathQueryTemplates, String[] actualPathQueryTemplates, String[] tabledefTemplates, boolean recursiveTree, boolean reverseTree, int maxRows, boolean countResults) {
        m_databaseManager = databaseManager;
        m_parameterContainer = parameterContainer;
        m_recursiveTree = recursiveTree;
        m_reverseTree = reverseTree;
        m_maxRows = maxRows;
        m_countResults = countResults;

		m_queryNames = queryNames;
		m_queryTemplates = queryTemplates;
        m_toPathQueryTemplates = toPathQueryTemplates;
        m_actualPathQueryTemplates = actualPathQueryTemplates;
        m_resultRowContainers = new RowContainer[queryTemplates.length];
        m_toPathRowContainerLists = new ArrayList[queryTemplates.length];
        for (int i = 0; i < queryTemplates.length; i++) {
            m_toPathRowContainerLists[i] = new ArrayList();
        }
        m_tabledefRowContainers = new RowContainer[tabledefTemplates.length];
        for (int i = 0; i < tabledefTemplates.length; i++) {
            String tabledefTemplate = tabledefTemplates[i];
            if (tabledefTemplate != null) {
                Template template = new Template(tabledefTemplate, m_parameterContainer);
                m_tabledefRowContainers[i] = new ResultSetRowContainer(m_databaseManager, template);
            }
        }


		set(0, 0, 0);
        // A non-empty result always gets a to-path container with at least one row, so this only
        // moves when query 0 has no results, advancing to the first query that does; if none do,
        // the cursor stops on the last query with indexes -1.
        currentToPathWithOverflow();

        m_queryStart = m_queryIndex;
		m_resultStart = m_resultIndex;
		m_toPathStart = m_toPathIndex;
	}

    public synchronized void setParameterContainer(ParameterContainer parameterContainer) {
        m_parameterContainer = parameterContainer;
    }

    /**
     * Throws IllegalArgumentException for a query index outside the templates array; the result
     * and to-path indexes are applied by the containers' setPosition and then read back, so the
     * stored indexes are what the containers report rather than the raw arguments.
     */
    public synchronized void set(int newQueryIndex, int newResultIndex, int newToPathIndex) {
        if (newQueryIndex < 0 || newQueryIndex >= m_queryTemplates.length) {
            throw new IllegalArgumentException("New query index out of bounds");
        }
        m_queryIndex = newQueryIndex;
        m_currentResultRowContainer = m_resultRowContainers[m_queryIndex];
        if (m_currentResultRowContainer == null) {
            if (m_countResults) {
                Template queryTemplate = new Template(m_queryTemplates[m_queryIndex], m_parameterContainer);
                m_currentResultRowContainer = new ResultSetRowContainer(m_databaseManager, queryTemplate, m_maxRows);
            } else {
                Template queryTemplate = new Template(m_queryTemplates[m_queryIndex], m_parameterContainer);
                m_currentResultRowContainer = new LiberatedResultSetRowContainer(m_databaseManager, queryTemplate, m_maxRows);
            }
            m_resultRowContainers[m_queryIndex] = m_currentResultRowContainer;
        }
        // An empty query gets a row-less to-path list, so currentToPath returns null and the index
        // getters return -1.
        if (m_currentResultRowContainer.isEmpty()) {
            ListRowContainer listRowContainer = new ListRowContainer(new String[] {"id_id_device", "id_parent", "id_object"});
            m_currentToPathRowContainer = listRowContainer;
            m_resultIndex = -1;
            m_toPathIndex = -1;
        } else {
            m_currentResultRowContainer.setPosition(newResultIndex);
            m_resultIndex = m_currentResultRowContainer.getPosition();
            Row currentResultRow = m_currentResultRowContainer.currentRow();
            // The result row's columns are loaded into the ParameterContainer before the to-path
            // Template below is built on that container.
            m_parameterContainer.setResponderVariables(currentResultRow);
            String id_id_device = currentResultRow.getString("id_device");
            String id_parent = currentResultRow.getString("id_parent");
            String id_object = currentResultRow.getString("id_object");
            ArrayList toPathRowContainerList = m_toPathRowContainerLists[m_queryIndex];
            // Pads the list so index m_resultIndex exists; for example, size 2 and result index 4
            // adds three nulls, giving size 5.
            while (toPathRowContainerList.size() <= m_resultIndex) {
                toPathRowContainerList.add(null);
            }
            m_currentToPathRowContainer = (RowContainer) toPathRowContainerList.get(m_resultIndex);
            // Built only once per query and result pair, then reused when the cursor comes back to
            // this row.
            if (m_currentToPathRowContainer == null) {
                String toPathQueryTemplate = m_toPathQueryTemplates[m_queryIndex];
                if(toPathQueryTemplate != null && !toPathQueryTemplate.trim().equals("")) {
                    Template template = new Template(toPathQueryTemplate, m_parameterContainer);
                    m_currentToPathRowContainer = new ResultSetRowContainer(m_databaseManager, template);
                    // When the to-path query returns nothing, a single fallback row with only
                    // id_object, and null device and parent, takes its place.
                    if (m_currentToPathRowContainer.isEmpty()) {
                        ListRowContainer listRowContainer = new ListRowContainer(new String[] {"id_device", "id_parent", "id_object"});
                        Row row = new Row(listRowContainer, new Object[] {null, null, id_object});
                        listRowContainer.addRow(row);
                        m_currentToPathRowContainer = listRowContainer;
                    }
                } else {
                    // With a null or blank to-path template, the result row's own id_device,
                    // id_parent and id_object form the only to-path row.
                    ListRowContainer listRowContainer = new ListRowContainer(new String[] {"id_device", "id_parent", "id_object"});
                    Row row = new Row(listRowContainer, new Object[] {id_id_device, id_parent, id_object});
                    listRowContainer.addRow(row);
                    m_currentToPathRowContainer = listRowContainer;
                }
                toPathRowContainerList.set(m_resultIndex, m_currentToPathRowContainer);
            }
            m_currentToPathRowContainer.setPosition(newToPathIndex);
            m_toPathIndex = m_currentToPathRowContainer.getPosition();
            Row currentToPathRow = m_currentToPathRowContainer.currentRow();
            // The actual-path container is attached only on a row's first visit; later visits keep
            // it and skip the variable updates below.
            if (currentToPathRow.getContainingRowContainer() == null) {
                // The to-path row's columns, pathdepth "0" and an empty id_found are loaded before
                // the actual-path Template is built.
                m_parameterContainer.setResponderVariables(currentToPathRow);
                m_parameterContainer.setResponderVariable("pathdepth", "0");
                m_parameterContainer.setResponderVariable("id_found", "");
                String actualPathQueryTemplate = m_actualPathQueryTemplates[m_queryIndex];
                if (actualPathQueryTemplate != null && !actualPathQueryTemplate.trim().equals("")) {
                    Template template = new Template(actualPathQueryTemplate, m_parameterContainer);
                    AbstractRowContainer rowContainer;
                    // For example, with both flags true, the row gets a ReverseRowContainer
                    // wrapping a RecursiveRowContainer.
                    if (m_recursiveTree) {
                        rowContainer = new RecursiveRowContainer(m_databaseManager, template);
                    }
                    else {
                        rowContainer = new ResultSetRowContainer(m_databaseManager, template);
                    }
                    if (m_reverseTree) {
                        rowContainer = new ReverseRowContainer(rowContainer);
                    }
                    currentToPathRow.setContainingRowContainer(rowContainer);
                } else {
                    // With no actual-path template, the row gets an empty list as its containing
                    // container.
                    ListRowContainer listRowContainer = new ListRowContainer(new String[] {"id_device", "id_parent", "id_object"});
                    currentToPathRow.setContainingRowContainer(listRowContainer);
                }
            }
        }
    }

    /**
     * Destroys every cached result and to-path container and nulls the list entries; set reads
     * those lists for non-empty queries, so no navigation should follow destroy.
     */
    public synchronized void destroy() {
        for (int i = 0; i < m_resultRowContainers.length; i++) {
            RowContainer rowContainer = m_resultRowContainers[i];
            if (rowContainer != null) {
                rowContainer.destroy();
                m_resultRowContainers[i] = null;
            }
        }
        for (int i = 0; i < m_toPathRowContainerLists.length; i++) {
            ArrayList toPathRowContainerList = m_toPathRowContainerLists[i];
            if (toPathRowContainerList != null) {
                for (int j = 0; j < toPathRowContainerList.size(); j++) {
                    RowContainer rowContainer = (RowContainer)toPathRowContainerList.get(j);
                    if (rowContainer != null) {
                        rowContainer.destroy();
                        toPathRowContainerList.set(j, null);
                    }
                }
                m_toPathRowContainerLists[i] = null;
            }
        }
    }

    /**
     * Prints the three indexes in query, result, to-path order, for example "SearchResultContainer
     * position: 0 2 1".
     */
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SearchResultContainer position: ");
        buffer.append(currentQueryIndex());
        buffer.append(" ");
        buffer.append(currentResultIndex());
        buffer.append(" ");
        buffer.append(currentToPathIndex());
        return buffer.toString();
    }

    public synchronized boolean hasPreviousToPath() {
        return m_currentToPathRowContainer.hasPrevious();
    }

    /**
     * Moves through set rather than the container alone, so responder variables and the
     * actual-path container follow the new row.
     */
    public synchronized Row previousToPath() {
        if (m_currentToPathRowContainer.hasPrevious()) {
            set(m_queryIndex, m_resultIndex, m_toPathIndex - 1);
            return m_currentToPathRowContainer.currentRow();
        } else {
            return null;
        }
    }

    /**
     * At the recorded start it returns null; otherwise it steps back a to-path row, or, when at
     * the first one, steps back a result (possibly into the previous query) and lands on that
     * result's last to-path row.
     */
    public synchronized Row previousToPathWithOverflow() {
        if (isAtStart()) {
            return null;
        }
        if (hasPreviousToPath()) {
            return previousToPath();
        }
        previousResultWithOverflow();
        // negative overflow from result
        m_currentToPathRowContainer.setToEnd();
        m_toPathIndex = m_currentToPathRowContainer.getPosition();
        set(m_queryIndex, m_resultIndex, m_toPathIndex);
        return m_currentToPathRowContainer.currentRow();
    }

    public synchronized int currentToPathIndex() {
        return m_toPathIndex;
    }

    /**
     * Returns null for the row-less list that set installs for a query without results.
     */
    public synchronized Row currentToPath() {
        if (!m_currentToPathRowContainer.isEmpty()) {
            return m_currentToPathRowContainer.currentRow();
        } else {
            return null;
        }
    }

    public synchronized boolean hasNextToPath() {
        return m_currentToPathRowContainer.hasNext();
    }

    public synchronized Row nextToPath() {
        if (m_currentToPathRowContainer.hasNext()) {
            set(m_queryIndex, m_resultIndex, m_toPathIndex + 1);
            return m_currentToPathRowContainer.currentRow();
        } else {
            return null;
        }
    }

    /**
     * Returns null at the very end; after overflowing into the next result, the to-path container
     * is reset and checked with hasNext before set places the cursor on index 0.
     */
    public synchronized Row nextToPathWithOverflow() {
        if (checkEnd()) {
            return null;
        }
        if (hasNextToPath()) {
            return nextToPath();
        }
        nextResultWithOverflow();
        // positive overflow from result
        m_currentToPathRowContainer.resetPosition();
        if (m_currentToPathRowContainer.hasNext()) {
            set(m_queryIndex, m_resultIndex, 0);
            return m_currentToPathRowContainer.currentRow();
        } else {
            return null;
        }
    }

	/**
	 * Only an empty to-path container, meaning a query without results, triggers the move forward
	 * to the next query with results; it returns null when none remain.
	 */
	public synchronized Row currentToPathWithOverflow() {
        if (!m_currentToPathRowContainer.isEmpty()) {
            return currentToPath();
        } else {
            currentResultWithOverflow();
            // positive overflow from result
            return currentToPath();
        }
    }

    /**
     * Falls back to hasNextResultWithOverflow, which probes and then restores the current
     * position.
     */
    public synchronized boolean hasNextToPathWithOverflow() {
        if (checkEnd()) {
            return false;
        }
        if (hasNextToPath()) {
            return true;
        } else {
            return hasNextResultWithOverflow();
        }
    }

    public synchronized boolean hasPreviousResult() {
        return m_currentResultRowContainer.hasPrevious();
    }

    /**
     * Moving to another result always restarts its to-path cursor at index 0.
     */
    public synchronized Row previousResult() {
        if (m_currentResultRowContainer.hasPrevious()) {
            set(m_queryIndex, m_resultIndex - 1, 0);
            return m_currentResultRowContainer.currentRow();
        } else {
            return null;
        }
    }

    /**
     * At the first result of a query, it moves to the previous query and then to that query's last
     * result, with to-path index 0.
     */
    public synchronized Row previousResultWithOverflow() {
        if (isAtStart()) {
            return null;
        }
        if (hasPreviousResult()) {
            return previousResult();
        }
        previousQuery();
        // negative overflow from query
        m_currentResultRowContainer.setToEnd();
        m_resultIndex = m_currentResultRowContainer.getPosition();
        set(m_queryIndex, m_resultIndex, 0);
        return m_currentResultRowContainer.currentRow();
    }

    public synchronized int currentResultIndex() {
        return m_resultIndex;
    }

    public synchronized Row currentResult() {
        if (!m_currentResultRowContainer.isEmpty()) {
            return m_currentResultRowContainer.currentRow();
        } else {
            return null;
        }
    }

    public synchronized boolean hasNextResult() {
        return m_currentResultRowContainer.hasNext();
    }

    /**
     * Delegates to the current query's container; continuesFromHere uses it only once the cursor
     * is at the end.
     */
    private synchronized boolean continuesAfterLastResult() {
        return m_currentResultRowContainer.resultContinuesAfterLast();
    }

    public synchronized Row nextResult() {
        if (m_currentResultRowContainer.hasNext()) {
            set(m_queryIndex, m_resultIndex + 1, 0);
            return m_currentResultRowContainer.currentRow();
        } else {
            return null;
        }
    }

    /**
     * Queries whose result containers are empty are skipped; if no later query has rows, it
     * returns null and the cursor stays on the last query it visited.
     */
    public synchronized Row nextResultWithOverflow() {
        if (checkEnd()) {
            return null;
        }
        if (hasNextResult()) {
            return nextResult();
        }
        while (hasNextQuery()) {
            nextQuery();
            // positive overflow from query
            m_currentResultRowContainer.resetPosition();
            if (m_currentResultRowContainer.hasNext()) {
                set(m_queryIndex, 0, 0);
                return m_currentResultRowContainer.currentRow();
            }
        }
        return null;
    }

	/**
	 * Unlike nextResultWithOverflow, it keeps the current row of a non-empty query and does not
	 * reset positions.
	 */
	public synchronized Row currentResultWithOverflow() {
        if (!m_currentResultRowContainer.isEmpty()) {
            return currentResult();
        }
        while (hasNextQuery()) {
            nextQuery();
            // positive overflow from query
            if (!m_currentResultRowContainer.isEmpty()) {
                return currentResult();
            }
        }
        return null;
    }

    /**
     * Probes later queries by really moving the cursor, then calls set with the saved indexes to
     * restore position and responder variables; containers created while probing stay cached.
     */
    public synchronized boolean hasNextResultWithOverflow() {
        if (checkEnd()) {
            return false;
        }
        if (hasNextResult()) {
            return true;
        } else {
            int fleetingQueryIndex = m_queryIndex;
            int fleetingResultIndex = m_resultIndex;
            int fleetingToPathIndex = m_toPathIndex;
            while (hasNextQuery()) {
                nextQuery();
                // positive overflow from query
                if (!m_currentResultRowContainer.isEmpty()) {
                    set(fleetingQueryIndex, fleetingResultIndex, fleetingToPathIndex);
                    return true;
                }
            }
            set(fleetingQueryIndex, fleetingResultIndex, fleetingToPathIndex);
        }
        return false;
    }

    public synchronized boolean hasPreviousQuery() {
        return m_queryIndex > 0;
    }

    /**
     * Does nothing on the first query; otherwise it lands on result 0 and to-path 0 of the
     * previous query.
     */
    public synchronized void previousQuery() {
        if (m_queryIndex > 0) {
            set(m_queryIndex - 1, 0, 0);
        }
    }

    public synchronized int currentQueryIndex() {
        return m_queryIndex;
    }

    /**
     * True while the current query is not the last one in the templates array.
     */
    public synchronized boolean hasNextQuery() {
        return m_queryIndex < m_queryTemplates.length - 1;
    }

    public synchronized void nextQuery() {
        if (m_queryIndex < m_queryTemplates.length - 1) {
            set(m_queryIndex + 1, 0, 0);
        }
    }

	/**
	 * Reads the name stored at the current query index, so m_queryNames must be at least as long
	 * as the templates array.
	 */
	public String currentQueryName() {
		return m_queryNames[m_queryIndex];
	}

    /**
     * Runs once while m_resultCount is -1; it sums each query container's resultCount and ORs
     * their continuation flags, for example counts 3, 0 and 5 give 8, then restores the saved
     * position through set.
     */
    private synchronized void resultCountHelper() {
        if (m_resultCount == -1) {
            m_resultContinuesAfterLast = false;
            m_resultCount = 0;
            int fleetingQueryIndex = m_queryIndex;
            int fleetingResultIndex = m_resultIndex;
            int fleetingToPathIndex = m_toPathIndex;
            // visit every query so that all result containers exist
            set(0, 0, 0);
            while (hasNextQuery()) {
                nextQuery();
            }
            for (int i = 0; i < m_resultRowContainers.length; i++) {
                m_resultCount += m_resultRowContainers[i].resultCount();
                // True if any one query's container reports that its results continue after the
                // last row.
                m_resultContinuesAfterLast |= m_resultRowContainers[i].resultContinuesAfterLast();
            }
            set(fleetingQueryIndex, fleetingResultIndex, fleetingToPathIndex);
        }
    }

    /**
     * Later calls return the totals from the first computation.
     */
    public int resultCount() {
        resultCountHelper();
        return m_resultCount;
    }

    public boolean resultContinuesAfterLast() {
        resultCountHelper();
        return m_resultContinuesAfterLast;
    }

    /**
     * True only on the last query, at its last result, on that result's last to-path row.
     */
    private boolean checkEnd() {
        return !hasNextQuery() && !hasNextResult() && !hasNextToPath();
    }

    /**
     * Each index is compared with its recorded start separately, so all three must be at or before
     * their starts.
     */
    public synchronized boolean isAtStart() {
        return m_queryIndex <= m_queryStart && m_resultIndex <= m_resultStart && m_toPathIndex <= m_toPathStart;
    }

    /**
     * True when the cursor is at the start and no query from there on yields a to-path row.
     */
    public synchronized boolean isEmpty() {
        return isAtStart() && currentToPathWithOverflow() == null;
    }

    /**
     * True only when the cursor is at the very end and the current result container reports that
     * results continue after its last row.
     */
    public synchronized boolean continuesFromHere() {
        return checkEnd() && continuesAfterLastResult();
    }

    /**
     * Returns null for a query whose tabledef template was null.
     */
    public synchronized RowContainer currentTabledef() {
        return m_tabledefRowContainers[m_queryIndex];
    }

}
