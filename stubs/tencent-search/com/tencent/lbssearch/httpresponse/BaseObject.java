// Stand-in for the Tencent search SDK's com.tencent.lbssearch.httpresponse.BaseObject (its searches
// ask Tencent's servers, which can't be reached here): an answer's status (0: ok) and message.
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
    public int status;
    public String message = "query ok";
}
