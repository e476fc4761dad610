package org.apache.cxf.ws.mex;

/** Test fixture: an interceptor of a class that InterceptorsMerger never merges. */
public class MEXInInterceptor {
}
