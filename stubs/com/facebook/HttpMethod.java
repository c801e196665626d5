// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the methods of a graph request.
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
