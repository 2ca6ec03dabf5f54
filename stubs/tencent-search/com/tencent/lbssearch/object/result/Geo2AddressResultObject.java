// Stand-in for the Tencent search SDK's com.tencent.lbssearch.object.result.Geo2AddressResultObject
// (its searches ask Tencent's servers, which can't be reached here): a point's address.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;

public class Geo2AddressResultObject extends BaseObject {
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
    }

    public static class ReverseAddressResult {
        public String address;
        public AddressComponent address_component;
    }

    public ReverseAddressResult result;
}
