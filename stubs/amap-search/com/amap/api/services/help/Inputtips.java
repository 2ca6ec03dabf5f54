// Stand-in for the AMap search SDK's com.amap.api.services.help.Inputtips (the input tips search):
// only the listener the location picker's AMap map fragment clears as its view goes.
package com.amap.api.services.help;

public class Inputtips {
    public interface InputtipsListener {
    }

    private InputtipsListener listener;

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }
}
