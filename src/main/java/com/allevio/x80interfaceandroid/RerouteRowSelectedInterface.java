/*
 * Callback through which a reroute row reports its selected node id.
 */
package com.allevio.x80interfaceandroid;

public interface RerouteRowSelectedInterface {

    void onRouteSelected(int nodeID);
}
