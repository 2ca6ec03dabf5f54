// Stand-in for the Tencent search SDK's com.tencent.lbssearch.object.param.ExploreParam (its
// searches ask Tencent's servers, which can't be reached here): the places around a point, by page
// (pages from 1).
package com.tencent.lbssearch.object.param;

public class ExploreParam {
    public final SearchParam.Nearby boundary;
    public int pageSize = 10;
    public int pageIndex = 1;

    public ExploreParam(SearchParam.Nearby boundary) {
        this.boundary = boundary;
    }

    public ExploreParam pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public ExploreParam pageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        return this;
    }
}
