/*
 * Scans a class without producing any output, because the visitor has no delegate, to find traced
 * method annotations and Spring web mapping paths. For each visible method annotation that a
 * configured annotation interceptor matches, it configures the interceptor that InterceptorFactory
 * returns for this class to include that method, registers it, and raises the class flag.
 * Class-level RequestMapping paths and method mapping paths are written to AnnotationRegistry, and
 * a method path gets the class path as its prefix. ASM visits class annotations before methods,
 * which is what makes that prefix available in time.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.instrument.interceptor.AnnotationRegistry;
import com.bradarex.khan.agent.instrument.interceptor.Interceptor;
import com.bradarex.khan.agent.instrument.finder.ClassNameFinder;
import com.bradarex.khan.agent.instrument.finder.AnyClassFinder;
import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.objectweb.asm.AnnotationVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.ClassVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.MethodVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.Opcodes;

import java.util.List;

public class AnnotationAdapter extends ClassVisitor {

    // ASM9: JDK 17 의 record 클래스도 읽는다
    private static final int API_VERSION = Opcodes.ASM9;

    private String className;
    private List interceptors;

    /**
     * Raised on the first matching method annotation and never reset, so each class needs a fresh
     * adapter.
     */
    private boolean isClassAnnotated=false;

    public AnnotationAdapter(String className, List interceptors) {
        super(API_VERSION);
        this.className = className;
        this.interceptors = interceptors;

    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {

        AnnotationVisitor annotationVisitor = super.visitAnnotation(desc, visible);

        // Only the class-level RequestMapping is followed, and the marker name "class" tells
        // PathValueVisitor to store the value as the class prefix.
        if("Lorg/springframework/web/bind/annotation/RequestMapping;".equals(desc)){
            return new RequestMappingVisitor(annotationVisitor,"class");
        }

        return annotationVisitor;
    }

    @Override
    public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {

        MethodVisitor methodVisitor = super.visitMethod(access,name,desc,signature,exceptions);

        // Names containing $, such as lambda bodies, and names starting with < pass through
        // untraced.
        if (name.indexOf("$") >= 0 || name.startsWith("<")) {
            return methodVisitor;
        }

        if (name.matches("<(cl)?init>")) {
            // constructors and static initializers are not traced
            return methodVisitor;
        }

        return new MethodVisitor(API_VERSION, methodVisitor) {

            // intercept method level annotation
            @Override
            public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {

                AnnotationVisitor annotationVisitor = super.visitAnnotation(annotationDesc, visible);

                Interceptor interceptor=null;

                if (visible) {
                    // Interceptors are tried in list order. The first one whose matcher accepts
                    // the descriptor wins because of the break, while a thrown exception is logged
                    // and the loop moves on to the next interceptor.
                    for (Object o : interceptors) {
                        Interceptor annotationInterceptor = (Interceptor) o;

                        if (annotationInterceptor.getAnnotationMatcher().matchesAnnotation(annotationDesc)) {
                            // register an interceptor for this annotated method
                            try {
                                // The flag is raised before the factory calls, so it stays true
                                // even if one of them throws.
                                isClassAnnotated=true;

                                interceptor= InterceptorFactory.findInterceptor(className);
                                interceptor.setClassTypeMatcher(new AnyClassFinder(new ClassNameFinder[]{new ClassNameFinder(className)}));
                                interceptor.addIncludeMethod(className, new MethodFinder(name, desc));
                                interceptor.setAnnotation(annotationInterceptor.getAnnotation());

                                InterceptorFactory.registerInterceptor(interceptor);

                                break;

                            } catch (Exception e) {
                                LoggerFactory2.getLogger().error("AnnotationAdapter Error",e);
                            }
                        }
                    }
                }

                // Spring web annotation on a traced method ?
                if(annotationDesc!=null && annotationDesc.startsWith("Lorg/springframework/web/bind/annotation")){
                    // interceptor is local to this call, so a mapping is read only when this same
                    // annotation also matched an interceptor. For example, a GetMapping descriptor
                    // is followed only if some matcher accepts it.
                    if(interceptor!=null ) {
                        return new RequestMappingVisitor(annotationVisitor,name);
                    }
                }

                return annotationVisitor;
            }

        };
    }

    class RequestMappingVisitor extends AnnotationVisitor implements Opcodes {

        private String methodName;


        public RequestMappingVisitor(AnnotationVisitor annotationVisitor, String methodName) {
            super(API_VERSION,annotationVisitor);

            this.methodName = methodName;

        }

        @Override
        public AnnotationVisitor visitArray(String name) {

            AnnotationVisitor annotationVisitor = super.visitArray(name);

            // Mapping values such as value = "/users" are String arrays in the class file, so they
            // arrive through visitArray with one visit call per element.
            if ("value".equals(name) || "method".equals(name) || "path".equals(name)) {
                return new PathValueVisitor(annotationVisitor, name, methodName);
            }

            return annotationVisitor;
        }
    }

    class PathValueVisitor extends AnnotationVisitor implements Opcodes {
        private String attributeName;
        private String methodName;

        public PathValueVisitor(AnnotationVisitor av, String name, String methodName) {
            super(API_VERSION,av);
            this.attributeName = name;
            this.methodName = methodName;
        }

        @Override
        public void visit(String name, Object value) {
            super.visit(name, value);

            // method holds enum constants, which arrive through visitEnum, so only value and path
            // strings are recorded here.
            if ("value".equals(this.attributeName) || "path".equals(this.attributeName)) {
                if (value instanceof String) {
                    String strVal = (String) value;

                    if (this.methodName.equals("class")) {
                        AnnotationRegistry.putDescription(className + "_class", strVal);
                    }

                    // prefix with the class level path if available
                    if (AnnotationRegistry.getDescription(className + "_class") != null) {
                        // Example: class Foo with RequestMapping("/api") saves the prefix /api,
                        // then method list with GetMapping("/users") is stored as Foo_list with
                        // /api/users. Without a class path it would be just /users, and each array
                        // element writes under the same key.
                        AnnotationRegistry.putAnnotation(className + "_" + this.methodName,
                                AnnotationRegistry.getDescription(className + "_class") + strVal);
                    } else {
                        AnnotationRegistry.putAnnotation(className + "_" + this.methodName, strVal);
                    }
                }
            }
        }

        @Override
        public void visitEnum(String name, String desc, String value) {
            super.visitEnum(name, desc, value);

            if ("method".equals(this.attributeName)) {

            }
        }


    }



    /**
     * Read by TraceTransformer after accept returns; it is true when a method annotation matched,
     * even if registering it failed.
     */
    public boolean isClassAnnotated() {
        return isClassAnnotated;
    }

    @Override
    public String toString() {
        return "AnnotationAdapter{" +
                "className='" + className + '\'' +
                ", interceptors=" + interceptors +
                ", isClassAnnotated=" + isClassAnnotated +
                '}';
    }
}
