// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): what the SDK may log.
package com.facebook;

public enum LoggingBehavior {
    REQUESTS, INCLUDE_RAW_RESPONSES, CACHE, APP_EVENTS, DEVELOPER_ERRORS, GRAPH_API_DEBUG_WARNING, GRAPH_API_DEBUG_INFO
}
