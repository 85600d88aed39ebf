/*
 * Forwards every class-visiting callback unchanged to the wrapped visitor, so a subclass can
 * override only the callbacks it rewrites and inherit pass-through behaviour for the rest. The
 * annotation, field and method visitors returned are the wrapped visitor's own, so nothing below
 * class level is intercepted here.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.org.objectweb.asm.AnnotationVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.Attribute;
import com.bradarex.khan.agent.org.objectweb.asm.ClassVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.FieldVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.MethodVisitor;

/**
 * Class visitor that delegates every call to the wrapped visitor
 *
 */
public class DelegatingClassVisitor extends ClassVisitor {

    public DelegatingClassVisitor(int api, ClassVisitor cv) {
        // The wrapped visitor is kept in the inherited cv field, and every method below calls it
        // directly, so it must not be null.
        super(api, cv);
    }

    public void visit(int version, int access, String name, String signature, String superName,
                      String[] interfaces) {
        this.cv.visit(version, access, name, signature, superName, interfaces);
    }

    public void visitSource(String source, String debug) {
        this.cv.visitSource(source, debug);
    }

    public void visitOuterClass(String owner, String name, String desc) {
        this.cv.visitOuterClass(owner, name, desc);
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return this.cv.visitAnnotation(desc, visible);
    }

    public void visitAttribute(Attribute attr) {
        this.cv.visitAttribute(attr);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        this.cv.visitInnerClass(name, outerName, innerName, access);
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature,
                                   Object value) {
        return this.cv.visitField(access, name, desc, signature, value);
    }

    /**
     * Subclasses such as FileOpenClassVisitor override this to wrap the method visitor it returns;
     * here the downstream visitor is handed back as it is.
     */
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                     String[] exceptions) {
        return this.cv.visitMethod(access, name, desc, signature, exceptions);
    }

    public void visitEnd() {
        this.cv.visitEnd();
    }

}
