/*
 * Rewrites classes as the JVM loads them and returns null, which keeps the original bytes,
 * whenever a class is skipped or any step fails. Each class passes name and package filters, is
 * parsed once with SafeClassReader, and is scanned by an AnnotationAdapter whose matches add the
 * class's own interceptor to those that InstrumentationFilter selected. Several candidates are
 * narrowed by filterBestMatch. A second pass then runs InstrumentingClassVisitor into a
 * KhanClassWriter, after the loader is stored in the TransactionStore book.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.instrument.interceptor.Interceptor;
import com.bradarex.khan.agent.instrument.interceptor.MethodInterceptor;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;
import com.bradarex.khan.agent.org.objectweb.asm.ClassVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.ClassWriter;
import com.bradarex.khan.agent.org.objectweb.asm.Opcodes;
import com.bradarex.khan.agent.transaction.TransactionStore;
import com.bradarex.khan.agent.util.JvmFeatures;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

public class TraceTransformer implements ClassFileTransformer {

    private final InstrumentationFilter interceptorMatcher;

    public static String excludedPackage = "sun/net/www";

    private Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Annotation interceptors built once at construction and shared by every AnnotationAdapter
     * this transformer creates.
     */
    private List interceptors;

    public TraceTransformer(KhanAgent khanAgent) {
        this.interceptorMatcher = new InstrumentationFilter(InterceptorFactory.getInterceptors());

        this.interceptors = InterceptorFactory.createAnnotationInterceptors();
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {

        try {
            if (LOG.isTraceEnabled()) {
                LOG.trace("transform/Loading Clz: " + className);
            }

            // skip ProxyClass
            if (className == null) {
                // A null return from transform means the class stays unchanged, the convention
                // every exit of this method uses.
                return null;
            }

            // skip if it is dynamic class
            if (className.startsWith("$") || className.startsWith("$$")) {
                return null;
            }

            // skip if it is from agent
            if (className.startsWith("com/bradarex/khan/agent")) {
                // Agent classes are never rewritten, so the agent does not instrument its own
                // tracing code.
                return null;
            }

            // isExcluded is true for a class in an excluded package, which is skipped.
            if (interceptorMatcher.isExcluded(className)) {
                return null;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("transform/THIS CLASS is in includedPackage: " + className);
            }

            // if it is interface class return it immediately
            ClassReader classReader = new SafeClassReader(classfileBuffer);
            if (classReader == null || (classReader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }


            // The returned list is added to and edited in place below, so it must be modifiable.
            List matchingInterceptors = interceptorMatcher.matchingInterceptors(classReader);
            AnnotationAdapter annotationAdapter = new AnnotationAdapter(className, interceptors);
            // The first pass only reads: the adapter registers interceptors and mapping paths as a
            // side effect.
            classReader.accept(annotationAdapter, ClassReader.EXPAND_FRAMES);
            if (annotationAdapter.isClassAnnotated()) {
                // Adds the same interceptor the adapter looked up by class name and registered.
                matchingInterceptors.add(InterceptorFactory.findInterceptor(className));
            }

            final int matchingSize = matchingInterceptors.size();
            if (matchingSize == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No matching point cuts for the class " + className);
                }
                return null;
            }

            if (LOG.isTraceEnabled()) LOG.trace("transform/matchingInterceptors.size() " + className);


            // Narrowing runs only with two or more candidates, so a single match is used as is.
            if (matchingSize > 1) {
                matchingInterceptors = filterBestMatch(matchingInterceptors, classReader);
            }

            if (LOG.isTraceEnabled()) LOG.trace("transform/matchingInterceptors.size() " + className);


            // if conditions to instrument a class are matching then instrument it.
            // KhanClassWriter resolves common superclasses for the recomputed frames through this loader.
            TransactionStore.TRANSACTION_BOOK.get().classLoader = loader;
            final KhanClassWriter cw = new KhanClassWriter(classReader, ClassWriter.COMPUTE_FRAMES);

            if (LOG.isTraceEnabled()) LOG.trace("transform/matchingInterceptors.size() " + className);

            try {
                // instrument a class using classVisitor
                ClassVisitor classVisitor = new InstrumentingClassVisitor(cw, className, classBeingRedefined, matchingInterceptors, null);
                // The second pass runs over the same reader, and classWriterFlags decides whether
                // frames are expanded for the visitor.
                classReader.accept(classVisitor, classWriterFlags());

				if(LOG.isTraceEnabled()) LOG.trace("transform/[ClassTransformer] >>>>> class instrumented: "+className+" <<<<<");
            } catch (Exception e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("[ClassTransformer] Exception while creating BasicClassAdapter for class " + className);
                    e.printStackTrace();
                }

                // A failed rewrite discards cw so the original bytes load; the stack trace is
                // printed only when warn logging is on.
                return null;
            }

            return cw.toByteArray();

        } catch (Throwable e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("[ClassTransformer] Exception occurred while transforming", e);

                LOG.warn("[ClassTransformer] Arguments: " +
                        "ClassLoader: " + loader + " " +
                        "className: " + className);
            }
            // Catching Throwable covers errors as well as exceptions, and the class then loads
            // unchanged.
            return null;
        }
    }

    /**
     * Picks the interceptors to apply when several match. If InstrumentationFilter proposes an
     * empty best subset, all matches are kept. If every best match is a MethodInterceptor, the
     * full list is kept when it has the same size, and otherwise those method interceptors are
     * removed from it. In any other case the best subset is returned minus its method
     * interceptors. Example: matches [A, M1, M2] with best [M1, M2] give [A], and best [A, M1]
     * also gives [A].
     */
    private List filterBestMatch(List matchingInterceptors, ClassReader classReader) {
        List bestMatchInterceptor = interceptorMatcher.filterInterceptors(matchingInterceptors, classReader);
        int bestMatchSize = bestMatchInterceptor.size();
        if (bestMatchSize == 0) {
            // if bestMatch size is 0 then do nothing
            return matchingInterceptors;
        }

        List hasMethodInterceptor = new ArrayList(2);
        for (Object anBestMatchInterceptor : bestMatchInterceptor) {
            Interceptor interceptor = (Interceptor) anBestMatchInterceptor;
            if (interceptor instanceof MethodInterceptor) {
                hasMethodInterceptor.add(interceptor);
            }
        }

        // Both branches use removeAll, which edits the passed-in list or the filter's list in
        // place rather than a copy.
        if (hasMethodInterceptor.size() == bestMatchSize) {
            if (matchingInterceptors.size() == bestMatchSize) {
                // if matchingInterceptor size equals best match interceptor size return matchingInterceptor
                return matchingInterceptors;
            }
            // remove the method interceptors, leaving the default interceptors
            matchingInterceptors.removeAll(hasMethodInterceptor);
            if(LOG.isDebugEnabled()) LOG.debug("[ClassTransformer] BestMatch interceptors removed / return default interceptors");
            return matchingInterceptors;
        }

        bestMatchInterceptor.removeAll(hasMethodInterceptor);
        return bestMatchInterceptor;
    }

    /**
     * EXPAND_FRAMES is used only when JvmFeatures allows it; otherwise 0 keeps the frames
     * compressed as read.
     */
    private int classWriterFlags() {
        // expand stack map frames when the JVM feature check allows it
        if (JvmFeatures.shouldExpandFrames()) {
            return ClassReader.EXPAND_FRAMES;
        }
        return 0;
    }


    /**
     * Rewrites a class read by name through FileOpenClassVisitor, which receives the
     * slash-separated internal name. Debug info is skipped, only max stack and locals are
     * recomputed, and any failure is logged and yields null.
     */
    private byte[] fileTransform(Class<?> clazz) {
        try {
            if (LOG.isDebugEnabled()) LOG.debug(">>>>>>>>>>>> fileTransform >>>>>>>>>>>> ");
            ClassReader cr = new ClassReader(clazz.getName());

            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

            FileOpenClassVisitor cv = new FileOpenClassVisitor(cw, clazz.getName().replace('.', '/'));
            cr.accept(cv, ClassReader.SKIP_DEBUG);
            return cw.toByteArray();
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(e.getMessage(), e);
            }
        } catch (Throwable th) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(th.getMessage(), th);
            }
        }

        return null;
    }

    /**
     * Same flow as fileTransform but with SocketClassAdapter, and the writer also recomputes stack
     * map frames.
     */
    private byte[] socketTransform(Class<?> clazz) {
        try {
            if (LOG.isDebugEnabled()) LOG.debug(">>>>>>>>>>>> socketTransform >>>>>>>>>>>> ");
            ClassReader cr = new ClassReader(clazz.getName());
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            SocketClassAdapter cv = new SocketClassAdapter(cw);
            cr.accept(cv, ClassReader.SKIP_DEBUG);
            return cw.toByteArray();
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(e.getMessage(), e);
            }
        } catch (Throwable th) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(th.getMessage(), th);
            }
        }

        return null;
    }

}
