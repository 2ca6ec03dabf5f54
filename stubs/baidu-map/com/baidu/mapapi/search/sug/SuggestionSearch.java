// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.sug.SuggestionSearch (not served by any
// registry). Suggestions are the places of the stand-in's place book (core/places.tsv) whose name
// or address holds the keyword, the option's city first, at most ten. The answer comes on the
// main looper.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private static final int MAX_SUGGESTIONS = 10;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;
    private boolean destroyed;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (destroyed || option == null || option.keyword == null) return false;
        final SuggestionResult result = new SuggestionResult();
        List<SuggestionResult.SuggestionInfo> list = new ArrayList<>();
        for (Places.Place p : Places.match(option.keyword, option.city)) {
            if (list.size() == MAX_SUGGESTIONS) break;
            SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
            info.key = p.name;
            info.city = p.city;
            info.district = p.district;
            info.address = p.address();
            info.pt = p.location;
            list.add(info);
        }
        if (list.isEmpty()) result.error = SuggestionResult.ERRORNO.RESULT_NOT_FOUND;
        else result.suggestions = list;
        handler.post(() -> {
            if (!destroyed && listener != null) listener.onGetSuggestionResult(result);
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
