/*
 * Chooses between an endpoint's old and new interceptor lists. Old interceptors whose class names
 * are in a fixed set are set aside, and the rest are compared with the new list by position and
 * exact class. On a full match the old list is returned unchanged; otherwise the set-aside ones
 * are appended to the new list, which is returned.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Keeps the old interceptors when the new ones are of the same classes, otherwise uses the new interceptors and carries
 * the non-mergeable old interceptors over to them.
 */
public class InterceptorsMerger {
	private static final Logger log = LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX);

	/**
	 * Matched by exact class name, so subclasses of these classes count as mergeable.
	 */
	private static final Set<String> NON_MERGABLE_INTERCEPTORS;

	static {
		HashSet<String> set = new HashSet<String>();
		set.add("org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor");
		set.add("org.apache.cxf.ws.mex.MEXInInterceptor");
		NON_MERGABLE_INTERCEPTORS = Collections.unmodifiableSet(set);
	}

	public static List<Object> merge(List<Object> oldInterceptors, List<Object> newInterceptors) {
		List<Object> oldFiltered = new ArrayList<Object>();
		List<Object> nonMergable = new ArrayList<Object>();

		for(Object o : oldInterceptors){
			String className = o.getClass().getName();
			if(NON_MERGABLE_INTERCEPTORS.contains(className)){
				nonMergable.add(o);
			}else{
				oldFiltered.add(o);
			}
		}

		// Different lengths skip the loop: two filtered old interceptors against three new ones
		// means replacement.
		boolean sameClasses = oldFiltered.size() == newInterceptors.size();

		if(sameClasses){
			for(int i = 0; i < oldFiltered.size(); i++){
				Object o1 = oldFiltered.get(i);
				Object o2 = newInterceptors.get(i);
				if(!o1.getClass().equals(o2.getClass())){
					sameClasses = false;
					break;
				}
			}
		}

		if(sameClasses){
			// The original list is returned, with its set-aside interceptors still in place.
			return oldInterceptors;
		}else{
			for(Object o : nonMergable){
				log.info("Interceptor copied {} migrated to new interceptors as-is", o);
				// Appends to the caller's list in place rather than to a copy.
				newInterceptors.add(o);
			}
			log.info("Endpoint interceptors {} replaced with {}", oldInterceptors, newInterceptors);
			return newInterceptors;
		}
	}
}
