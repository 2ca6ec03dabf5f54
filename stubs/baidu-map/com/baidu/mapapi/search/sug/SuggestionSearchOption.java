// Stand-in for Baidu Search SDK's com.baidu.mapapi.search.sug.SuggestionSearchOption (not served by
// any registry): a keyword and the city to prefer.
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {
    String city;
    String keyword;

    public SuggestionSearchOption city(String city) {
        this.city = city;
        return this;
    }

    public SuggestionSearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }
}
