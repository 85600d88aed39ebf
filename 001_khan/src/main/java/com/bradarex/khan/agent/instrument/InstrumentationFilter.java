/*
 * Decides which classes the agent may instrument and which interceptors apply to a class.
 * initialize builds an inclusion regex and an exclusion regex over internal, slash-separated class
 * names from fixed package lists. isExcluded checks inclusion first, so the SQL, I/O, networking
 * and naming packages stay instrumentable even though the broader java and javax entries would
 * exclude them. matchingInterceptors and filterInterceptors choose from the interceptor list given
 * to the constructor by asking each interceptor's class type matcher about a ClassReader.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.interceptor.Interceptor;
import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Filter instrumentable package, interceptor, etc.
 *
 */

public class InstrumentationFilter {
    private Logger2 LOG = LoggerFactory2.getLogger();

    // Pattern filters
    public Pattern includePattern;
    private Pattern excludePattern;

    /**
     * This is the caller's list, shared with it; it is iterated on every match and never modified
     * here.
     */
    private final List interceptors;

    public InstrumentationFilter(List interceptors) {
        this.interceptors = interceptors;
        // The patterns are built during construction, so isExcluded can be called as soon as the
        // object exists.
        initialize();
    }

    /**
     * Build the package inclusion and exclusion patterns.
     */
    public void initialize() {
        String[] includes = {
                "java/sql/.*",
                "java/io/.*",
                "java/net/.*",
                "javax/naming/.*",
                "javax/rs/.*",
                "sun/net/www/protocol/http/.*"
        };

        // The entries are joined into one alternation such as java/sql/.*|java/io/.*, which
        // String.matches tests against the whole internal class name.
        StringBuilder sb = new StringBuilder();
        for (String include : includes) {
            sb.append(include).append("|");
        }

        includePattern = Pattern.compile(sb.toString());
        if (LOG.isInfoEnabled()) {
            LOG.info("[InstrumentationFilter] Package inclusion pattern used: " + includePattern.pattern());
        }

        String[] excludes = {
                "javax/.*",
                "java/.*",
                "sun/.*",
                "org/w3c/dom/.*",
                "org/xml/sax/.*",
                "org/apache/xerces/.*",
                "org/apache/xml/.*",
                "com/sun/.*",
                "com/arjuna/.*",
                "com/ctc/.*",
                "com/omg/.*",
                "org/codehaus/stax2/.*",
                "org/xnio/.*",
                "org/picketbox/.*",
                "__redirected/.*",
                "org/apache/jasper/runtime/.*",
                "com/bradarex/khan/agent/.*",
                "com/javaservice/jennifer/.*",
                "com/javaservice/lwst/.*",
                "jennifer/.*"
        };

        StringBuilder sb2 = new StringBuilder();
        for (String exclude : excludes) {
            sb2.append(exclude).append("|");
        }
        excludePattern = Pattern.compile(sb2.toString());
        if (LOG.isInfoEnabled()) {
            LOG.info("[InstrumentationFilter] Package exclusion pattern used: " + excludePattern.pattern());
        }
    }

    /**
     * Returns true if className matches the exclusion pattern and not the inclusion pattern.
     *
     * @param className internal class name
     * @return true for an excluded class
     */
    public boolean isExcluded(final String className) {
        // included packages are never excluded
        if (className.matches(includePattern.pattern())) {
            // For example, java/io/File matches java/io/.* and stays included; java/lang/String
            // misses every include but matches java/.* and is excluded; a/b/Foo matches neither
            // pattern and is not excluded.
            return false;
        }
        return className.matches(excludePattern.pattern());
    }

    /**
     * Get the interceptors whose class type matcher matches the class
     *
     * @param cr ClassReader
     * @return matching interceptors
     */
    public List matchingInterceptors(ClassReader cr) {
        List ret = new ArrayList(1);
        for (Interceptor interceptor : (List<Interceptor>) interceptors) {
            // An interceptor without a class type matcher cannot match any class, so it is skipped
            // rather than dereferenced.
            if (interceptor.getClassTypeMatcher() == null) continue;

            if (interceptor.getClassTypeMatcher().matchesClass(cr)) {
                ret.add(interceptor);
            }
        }

        return ret;
    }

    /**
     * filter Interceptor List
     *
     * @param candidates List of interceptors
     * @param cr  ClassReader
     * @return filtered interceptors
     */
    public List filterInterceptors(List candidates, ClassReader cr) {
        List filtered = new ArrayList();
        for (Iterator infoIterator = candidates.iterator(); infoIterator.hasNext(); ) {
            Interceptor interceptor = (Interceptor) infoIterator.next();
            // Only class-name and any-class matchers are considered, and an interceptor with any
            // other matcher type is dropped. An any-class matcher is tested with matchesNameFinder
            // instead of matchesClass.
            if (interceptor.getClassTypeMatcher() instanceof ClassNameFinder) {
                if (interceptor.getClassTypeMatcher().matchesClass(cr)) {
                    filtered.add(interceptor);
                }
            } else if (interceptor.getClassTypeMatcher() instanceof AnyClassFinder) {
                if (((AnyClassFinder) interceptor.getClassTypeMatcher()).matchesNameFinder(cr)) {
                    filtered.add(interceptor);
                }
            }
        }

        return filtered;
    }

}
