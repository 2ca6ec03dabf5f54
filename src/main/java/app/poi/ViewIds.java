/*
 * Holds view id constants as mutable static ints, used for lookups such as those in PoiAdapter and
 * SuggestionAdapter. The upper group are fixed integer literals, and findViewById finds a view
 * with one of them only if it equals a generated id in the inflated layout. The lower group is
 * read from R.id when the class is initialized. Because none of the fields is final, any code can
 * reassign them, and a lookup uses whatever value is present at that moment.
 */
package app.poi;

/**
 * View resource ids.
 */
public abstract class ViewIds {
    public static int poiRecyclerId = 2131296421;

    public static int poiEndTextId = 2131296457;

    public static int poiFromTextId = 2131296458;

    public static int poiExchangeId = 2131296470;

    public static int recommendRouteTextId = 2131296654;

    /** 选中状态图标 */
    public static int selectionIconId = 2131296708;

    public static int loadingFailLayoutId = 2131296736;

    public static int aiCardLayoutId = 2131296794;

    public static int dynamicLayoutId = 2131296795;

    public static int poiActionLayoutId = 2131296821;

    public static int deleteButtonId = 2131296823;

    /**
     * 列表中显示的 poi/suggestion 地址
     */
    public static int addressViewId = 2131296941;

    /**
     * 列表中显示的 poi/suggestion 名字
     */
    public static int nameViewId = 2131296942;

    public static int poiSearchMapId = 2131296943;

    public static int deleteSearchTextId = 2131297023;

    public static int deleteTextId = 2131297129;

    public static int startOrEndLayoutId = 2131297209;

    public static int settingsButtonId = 2131297228;

    public static int hotGraphLayoutId = 2131297229;

    /**
     * From here on, the values come from R.id rather than fixed literals.
     */
    public static int mapView = R.id.mapView;

    public static int poiList = R.id.rvPoiList;

    public static int suggestionList = R.id.rvSuggestionList;

    public static int toggleButton = R.id.fabTogglePanel;

    public static int searchBar = R.id.llSearch;

    public static int topLayout = R.id.container;

    public static int cancelSearch = R.id.tvCancelSearch;

    public static int listWrapper = R.id.clWrapList;

    public static int searchBox = R.id.etSearch;

    public static int confirmButton = R.id.tvConfirm;

    public static int backButton = R.id.tvCancel;

    public static int locateButton = R.id.targetPosition;

    public static int cardImage = R.id.mapThumbnail;
}
