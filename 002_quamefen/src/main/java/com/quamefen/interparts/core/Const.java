/*
 * Holds the shared string keys that name modules and identify events, messages, properties, debug
 * levels and MIME types. Every member is a public static final String compile-time constant, so
 * the compiler copies its value into each class that uses it, and a changed value takes effect
 * there only after those classes are recompiled. Values are unique only within a group: several
 * keys in different groups share the same text, so a value alone does not show which group it
 * belongs to.
 */
package com.quamefen.interparts.core;

/**
 * Declares no constructor and no instance state; members are used only through the class name.
 */
public class Const {
    // module names
    public static final String GLOBAL_MODULE = "Global";
    /**
     * The module names differ from one another; compare them with equals, since a string built at
     * runtime is not the same object as these literals, even when its text is the same.
     */
    public static final String BASKET_MODULE = "Basket";
    public static final String CONSOLE_MODULE = "Console";
    public static final String IMAGEVIEW_MODULE = "ImageView";
    public static final String TABLE_MODULE = "Table";
    public static final String TOOLBAR_MODULE = "Toolbar";
    public static final String TREE_MODULE = "Tree";
    public static final String ALL_MODULES = "All";

    // debug levels
    public static final String DEBUG_LEVEL_ERROR = "Error";
    /**
     * The three debug level values; any other text matches none of them.
     */
    public static final String DEBUG_LEVEL_WARNING = "Warning";
    public static final String DEBUG_LEVEL_DEBUG = "Debug";

    // GENERIC events
    public static final String GENERIC_EVENT_OPEN_LINK = "OpenLink";
    /**
     * Generic event names; GENERIC_EVENT_SHOW_BASKET is "ShowBasket", which differs from
     * BASKET_MESSAGE_SHOW_BASKET, "Show".
     */
    public static final String GENERIC_EVENT_DEBUG_OUTPUT = "DebugOutput";
    public static final String GENERIC_EVENT_SET_DEBUG_LEVEL = "SetDebugLevel";
    public static final String GENERIC_EVENT_ADD_TO_BASKET = "AddToBasket";
    public static final String GENERIC_EVENT_ADD_SELECTION_TO_BASKET = "AddSelectionToBasket";
    public static final String GENERIC_EVENT_PRINT_IMAGE = "PrintImage";
    public static final String GENERIC_EVENT_PRINT_PARTLIST = "PrintPartList";
    public static final String GENERIC_EVENT_PRINT_IMAGE_AND_PARTLIST = "PrintImageAndPartList";
    public static final String GENERIC_EVENT_SHOW_BASKET = "ShowBasket";
    public static final String GENERIC_EVENT_DATA_LOCALE_CHANGED = "DataLocaleChanged";
    public static final String GENERIC_EVENT_GUI_LANGUAGE_CHANGED = "GUILanguageChanged";
    public static final String GENERIC_EVENT_COMPONENT_MOUSE_RELEASED = "ComponentMouseReleased";
    public static final String GENERIC_EVENT_COMPONENT_INITIATED = "ComponentInitiated";

    // GENERIC messages
    public static final String GENERIC_MESSAGE_APPLICATION_INIT = "AppInit";
    /**
     * Names for the four application lifecycle messages: init, start, stop and destroy.
     */
    public static final String GENERIC_MESSAGE_APPLICATION_START = "AppStart";
    public static final String GENERIC_MESSAGE_APPLICATION_STOP = "AppStop";
    public static final String GENERIC_MESSAGE_APPLICATION_DESTROY = "AppDestroy";
    /**
     * "ChangeDataLocale" and "ChangedDataLocale" differ by one letter, so a slip in one still
     * compiles as the other; TABLE_MESSAGE_CHANGE_DATA_LOCALE ends in "Internal" and so never
     * equals either.
     */
    public static final String GENERIC_MESSAGE_CHANGE_DATA_LOCALE = "ChangeDataLocale";
    public static final String GENERIC_MESSAGE_CHANGED_DATA_LOCALE = "ChangedDataLocale";
    public static final String GENERIC_MESSAGE_SET_GUI_PARAM = "SetGUIParam";
    public static final String GENERIC_MESSAGE_ENABLE_SHOPPING = "EnableShopping";
    public static final String GENERIC_MESSAGE_SET_GUI_LANGUAGE = "SetGUILanguage";

    // GLOBAL properties
    public static final String GLOBAL_PROPERTY_ITEM_DATA = "ItemData";
    public static final String GLOBAL_PROPERTY_ABSOLUTE_ITEM_PATH = "AbsoluteItemPath";
    public static final String GLOBAL_PROPERTY_PARTS_BY_FIELD = "PartsByField";
    /**
     * "PartsOrderable" differs by one letter from TABLE_PROPERTY_PART_ORDERABLE, "PartOrderable",
     * so these two never match.
     */
    public static final String GLOBAL_PROPERTY_PARTS_ORDERABLE = "PartsOrderable";
    public static final String GLOBAL_PROPERTY_SELECTION_ORDERABLE = "SelectionOrderable";
    public static final String GLOBAL_PROPERTY_ALL_IMAGES = "AllImages";
    public static final String GLOBAL_PROPERTY_IMAGE_COUNT = "ImageCount";
    /**
     * The value has no "Get" prefix, although the name does.
     */
    public static final String GLOBAL_PROPERTY_GET_SELECTED_PARTS = "SelectedParts";
    public static final String GLOBAL_PROPERTY_LOG_BUFFER = "LogBuffer";
    public static final String GLOBAL_PROPERTY_SYSTEM_INFO = "SystemInfo";
    /**
     * The value is "HotspotsWithColor", the same text as TABLE_PROPERTY_HOTSPOTS_WITH_COLOR, not
     * the name's wording.
     */
    public static final String GLOBAL_PROPERTY_HOTSPOT_COLOR = "HotspotsWithColor";

    //BASKET messages
    public static final String BASKET_MESSAGE_ADD = "Add";
    public static final String BASKET_MESSAGE_SHOW_BASKET = "Show";

    // BASKET properties
    public static final String BASKET_PROPERTY_BASKET_ENABLED = "BasketEnabled";

    // CONSOLE events
    public static final String CONSOLE_EVENT_APPEND_LINE = "AppendLine";

    // IMAGEVIEW event:
    public static final String IMAGEVIEW_EVENT_ZOOMED = "Zoomed";
    public static final String IMAGEVIEW_EVENT_HOTSPOTS_SELECTED = "HotspotsSelected";
    public static final String IMAGEVIEW_EVENT_HOTSPOTS_DESELECTED = "HotspotsDeselected";
    public static final String IMAGEVIEW_EVENT_HOTSPOT_DBL_CLICKED = "HotspotDblClicked";
    public static final String IMAGEVIEW_EVENT_ERROR_LOADING_IMAGE = "ErrorLoadingImage";
    /**
     * Same text as TABLE_MESSAGE_HOTSPOTS_LOADING_FINISHED, so one value serves as both an image
     * view event and a table message.
     */
    public static final String IMAGEVIEW_EVENT_HOTSPOTS_LOADING_FINISHED = "HotspotsLoadingFinished";
    public static final String IMAGEVIEW_EVENT_HOTSPOT_HOVERED = "HotspotHovered";
    public static final String IMAGEVIEW_EVENT_IMAGE_LOADED = "ImageLoaded";


    // IMAGEVIEW messages
    public static final String IMAGEVIEW_MESSAGE_LOAD_IMAGE = "LoadImage";
    public static final String IMAGEVIEW_MESSAGE_SELECT_HOTSPOTS = "SelectHotspots";
    public static final String IMAGEVIEW_MESSAGE_DESELECT_HOTSPOTS = "DeselectHotspots";
    /**
     * Same text as TABLE_MESSAGE_CLEAR_SELECTION; the module decides which selection is meant.
     */
    public static final String IMAGEVIEW_MESSAGE_CLEAR_SELECTION = "ClearSelection";
    public static final String IMAGEVIEW_MESSAGE_CLEAR_IMAGEVIEW = "ClearImageView";
    public static final String IMAGEVIEW_MESSAGE_ZOOM_IN = "ZoomIn";
    public static final String IMAGEVIEW_MESSAGE_ZOOM_OUT = "ZoomOut";
    public static final String IMAGEVIEW_MESSAGE_FIT_TO_WIDTH = "FitToWidth";
    public static final String IMAGEVIEW_MESSAGE_FIT_TO_WINDOW = "FitToWindow";
    public static final String IMAGEVIEW_MESSAGE_TOGGLE_LENS = "ToggleLens";
    public static final String IMAGEVIEW_MESSAGE_TOGGLE_FREE_SCALE = "ToggleFreeScale";
    /**
     * The value puts the words in the reverse order from the name: "AlwaysVisibleHotspots".
     */
    public static final String IMAGEVIEW_MESSAGE_HOTSPOTS_ALWAYS_VISIBLE = "AlwaysVisibleHotspots";

    //IMAGEVIEW properties
    public static final String IMAGEVIEW_PROPERTY_HOTSPOT_EXISTS = "HotspotExists";
    public static final String IMAGEVIEW_PROPERTY_ALL_HOTSPOTS = "AllHotspots";
    public static final String IMAGEVIEW_PROPERTY_CURRENT_STATE = "CurrentState";

    // TABLE events
    public static final String TABLE_EVENT_PARTS_SELECTED = "PartsSelected";
    public static final String TABLE_EVENT_PARTS_DESELECTED = "PartsDeselected";
    public static final String TABLE_EVENT_IMAGE_LIST_CHANGED = "ImageListChanged";
    public static final String TABLE_EVENT_LOAD_IMAGE = "LoadImage";
    public static final String TABLE_EVENT_SELECTION_CLEARED = "SelectionCleared";
    public static final String TABLE_EVENT_PARTLIST_LOADED = "PartListLoaded";

    // TABLE messages
    public static final String TABLE_MESSAGE_HOTSPOTS_LOADING_FINISHED = "HotspotsLoadingFinished";
    public static final String TABLE_MESSAGE_LOAD_PARTLIST = "LoadPartList";
    public static final String TABLE_MESSAGE_SELECT_PARTS = "SelectParts";
    public static final String TABLE_MESSAGE_DESELECT_PARTS = "DeselectParts";
    public static final String TABLE_MESSAGE_DBL_CLICK_PART = "DblClickPart";
    public static final String TABLE_MESSAGE_CLEAR_SELECTION = "ClearSelection";
    public static final String TABLE_MESSAGE_CLEAR_PARTLIST = "ClearPartList";
    public static final String TABLE_MESSAGE_CHANGE_IMAGE = "ChangeImage";
    public static final String TABLE_MESSAGE_TOGGLE_FILTER = "ToggleFilter";
    /**
     * This value differs from GENERIC_MESSAGE_CHANGE_DATA_LOCALE, so the table's locale change
     * cannot be mistaken for the generic message.
     */
    public static final String TABLE_MESSAGE_CHANGE_DATA_LOCALE = "ChangeDataLocaleInternal";


    //TABLE properties
    public static final String TABLE_PROPERTY_PARTS_BY_FIELD = "PartsByField";
    public static final String TABLE_PROPERTY_PART_DATA = "PartData";
    public static final String TABLE_PROPERTY_PART_ORDERABLE = "PartOrderable";
    public static final String TABLE_PROPERTY_SELECTION_ORDERABLE = "SelectionOrderable";
    public static final String TABLE_PROPERTY_SELECTION_COUNT = "SelectionCount";
    public static final String TABLE_PROPERTY_GET_SELECTED_PARTS = "SelectedParts";
    public static final String TABLE_PROPERTY_GET_ALL_PARTS = "AllParts";
    public static final String TABLE_PROPERTY_COLUMN_LABEL = "ColumnLabel";
    public static final String TABLE_PROPERTY_VISIBLE_COLUMNS = "VisibleColumns";
    public static final String TABLE_PROPERTY_PRINTABLE_COLUMNS = "PrintableColumns";
    public static final String TABLE_PROPERTY_ALL_IMAGES = "AllImages";
    public static final String TABLE_PROPERTY_IMAGE_COUNT = "ImageCount";
    public static final String TABLE_PROPERTY_HOTSPOTS_WITH_COLOR = "HotspotsWithColor";
    public static final String TABLE_PROPERTY_CURRENT_ITEMLIST = "CurrentItemList";

    //TOOLBAR events
    public static final String TOOLBAR_EVENT_BUTTON_CLICKED = "ButtonClicked";
    public static final String TOOLBAR_EVENT_CHOICE_CHANGED = "ChoiceChanged";

    // TOOLBAR messages
    public static final String TOOLBAR_MESSAGE_SET_BUTTON_STATES = "SetButtonStates";
    public static final String TOOLBAR_MESSAGE_SET_CHOICE_LIST = "SetChoiceList";
    public static final String TOOLBAR_MESSAGE_SET_SELECTED_CHOICE_ITEM = "SetSelectedChoiceItem";

    // TREE events
    public static final String TREE_EVENT_NODE_SELECTED = "TreeNodeSelected";
    public static final String TREE_EVENT_SELECTION_CLEARED = "TreeSelectionCleared";

    // TREE messages
    public static final String TREE_MESSAGE_SELECT_NODE = "SelectNode";
    public static final String TREE_MESSAGE_SET_DATA_SOURCE = "SetDataSource";

    // TREE properties
    public static final String TREE_PROPERTY_SEARCH = "Search";
    public static final String TREE_PROPERTY_NODE_DATA = "NodeData";
    public static final String TREE_PROPERTY_CURRENT_TREEPATH = "CurrentTreePath";
    public static final String TREE_PROPERTY_CURRENT_TREEDEF = "CurrentTreeDef";

    // MIME types
    public static final String MIME_TYPE_BELMEDIA = "application/x-belmedia";
    public static final String MIME_TYPE_CGM = "image/cgm";
    public static final String MIME_TYPE_GIF = "image/gif";
    public static final String MIME_TYPE_HD3 = "application/x-hd3";
    public static final String MIME_TYPE_HTML = "text/html";
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_PNG = "image/png";
    public static final String MIME_TYPE_SVG = "image/svg+xml";
    public static final String MIME_TYPE_TIFF = "image/tiff";
    public static final String MIME_TYPE_XVL = "application/x-xvlplayer";
}
