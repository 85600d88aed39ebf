package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.instrument.finder.MethodFinder;
import com.bradarex.khan.agent.instrument.interceptor.Interceptor;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.objectweb.asm.ClassVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.Label;
import com.bradarex.khan.agent.org.objectweb.asm.MethodVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.Opcodes;
import com.bradarex.khan.agent.org.objectweb.asm.Type;
import com.bradarex.khan.agent.org.objectweb.asm.commons.AdviceAdapter;
import com.bradarex.khan.agent.tracers.BootBridge;

import java.util.List;

/**
 * Weaves calls into BootBridge (and so TracerBridge) around every method that one of the matching interceptors
 * includes: entry, normal exit and exit by a throwable, which is rethrown unchanged. Abstract and
 * native methods and static initializers are left alone. Only method bodies change, so a class
 * being redefined keeps its shape; classBeingRedefined and the loader are not needed here (the
 * writer reads classes through TransactionStore's class loader).
 */
public class InstrumentingClassVisitor extends DelegatingClassVisitor {
    private Logger2 LOG = LoggerFactory2.getLogger();

    private static final String BRIDGE = Type.getInternalName(BootBridge.class);
    private static final Type OBJECT_TYPE = Type.getType(Object.class);

    private final String className;
    private final List interceptors;

    public InstrumentingClassVisitor(ClassVisitor cw, String className, Class<?> classBeingRedefined, List interceptors, ClassLoader loader) {
        super(Opcodes.ASM9, cw);
        this.className = className;
        this.interceptors = interceptors;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || "<clinit>".equals(name)) {
            return mv;
        }
        // The first interceptor that includes the method and does not exclude it wins.
        for (Object o : interceptors) {
            Interceptor interceptor = (Interceptor) o;
            MethodFinder include = interceptor.getIncludeMethodMatcher();
            MethodFinder exclude = interceptor.getExcludeMethodMatcher();
            if (include != null && include.matchesMethod(name, desc) && (exclude == null || !exclude.matchesMethod(name, desc))) {
                if (LOG.isDebugEnabled()) LOG.debug("[InstrumentingClassVisitor] " + className + "." + name + desc + " by " + interceptor.getName());
                return new TraceAdviceAdapter(mv, access, name, desc, interceptorKey(interceptor));
            }
        }
        return mv;
    }

    /**
     * The key TracerProcessor looks the interceptor up by. Built-ins sit in the factory's map under
     * their class name (their getName() may be another class's, as for RestTemplateInterceptor),
     * user entries under their class pattern, which is their getName(). Annotation interceptors are
     * in no map; their getName() is the class name, which TracerProcessor falls back to.
     */
    private static String interceptorKey(Interceptor interceptor) {
        String key = interceptor.getClass().getName();
        return InterceptorFactory.getInterceptor(key) == interceptor ? key : interceptor.getName();
    }

    class TraceAdviceAdapter extends AdviceAdapter {
        private final String key;
        private final Label startLabel = new Label();
        private int tracer = -1;

        protected TraceAdviceAdapter(MethodVisitor mv, int access, String name, String desc, String key) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.key = key;
        }

        // For constructors this runs after the super() call, so "this" can be passed.
        @Override
        protected void onMethodEnter() {
            push(key);
            push(className);
            push(getName());
            if ((methodAccess & ACC_STATIC) != 0) {
                mv.visitInsn(ACONST_NULL);
            } else {
                loadThis();
            }
            // The arguments, boxed with valueOf
            Type[] argumentTypes = getArgumentTypes();
            push(argumentTypes.length);
            newArray(OBJECT_TYPE);
            for (int i = 0; i < argumentTypes.length; i++) {
                dup();
                push(i);
                loadArg(i);
                valueOf(argumentTypes[i]);
                arrayStore(OBJECT_TYPE);
            }
            mv.visitMethodInsn(INVOKESTATIC, BRIDGE, "enter", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
            tracer = newLocal(OBJECT_TYPE);
            storeLocal(tracer);
            mv.visitLabel(startLabel);
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Exits by throw are left to the catch-all handler added in visitMaxs.
            if (opcode == ATHROW) {
                return;
            }
            // The return value stays on the stack for the return; a boxed copy (null for void)
            // goes to the bridge.
            Type returnType = Type.getReturnType(methodDesc);
            if (returnType.getSize() == 2) {
                dup2();
            } else if (returnType.getSize() == 1) {
                dup();
            }
            valueOf(returnType);
            push(opcode);
            loadLocal(tracer);
            mv.visitMethodInsn(INVOKESTATIC, BRIDGE, "exit", "(Ljava/lang/Object;ILjava/lang/Object;)V", false);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // A constructor that never reached its super() call was not woven.
            if (tracer != -1) {
                // Emitted after all original code, so the method's own handlers come first.
                Label handler = new Label();
                mv.visitTryCatchBlock(startLabel, handler, handler, "java/lang/Throwable");
                mv.visitLabel(handler);
                dup();
                loadLocal(tracer);
                mv.visitMethodInsn(INVOKESTATIC, BRIDGE, "exitWithError", "(Ljava/lang/Throwable;Ljava/lang/Object;)V", false);
                mv.visitInsn(ATHROW);
            }
            super.visitMaxs(maxStack, maxLocals);
        }
    }
}
