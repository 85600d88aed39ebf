/*
 * Rewrites two file stream constructors so that, when they return normally, the new stream and its
 * File argument are passed to IoMonitor. FileInputStream(File) reports to openInputFile and
 * FileOutputStream(File, boolean) reports to openOutputFile. visitMethod picks out those
 * constructors by class name and descriptor and wraps only them in FileAdviceAdapter; every other
 * method passes through unchanged. The class name given at construction decides both which
 * constructor matches and which IoMonitor method is called.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.objectweb.asm.ClassVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.MethodVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.Opcodes;
import com.bradarex.khan.agent.org.objectweb.asm.Type;
import com.bradarex.khan.agent.org.objectweb.asm.commons.AdviceAdapter;
import com.bradarex.khan.agent.tracers.io.IoMonitor;

public class FileOpenClassVisitor extends DelegatingClassVisitor {
    private Logger2 LOG = LoggerFactory2.getLogger();

    private String classname;

    /**
     * classname is the internal name of the class being visited, e.g. java/io/FileInputStream; any
     * name other than the two stream classes leaves every method untouched.
     */
    public FileOpenClassVisitor(ClassVisitor cv, String classname) {
        super(Opcodes.ASM7, cv);
        this.classname = classname;
    }

    class FileAdviceAdapter extends AdviceAdapter {
        protected FileAdviceAdapter(MethodVisitor methodVisitor, int access, String name, String descriptor) {
            super(Opcodes.ASM7, methodVisitor, access, name, descriptor);
            if (LOG.isDebugEnabled()) LOG.debug("FileAdviceAdapter>>>" + methodVisitor);
        }

        // on a normal constructor return, report the opened stream and its file
        @Override
        protected void onMethodExit(int opcode) {
            // Only a plain RETURN is instrumented, so a constructor that exits by throwing reports
            // nothing. Slot 0 holds this and slot 1 the File parameter in both matched
            // constructors; the boolean of FileOutputStream(File, boolean) sits in slot 2 and is
            // not passed.
            if (opcode == Opcodes.RETURN) {
                mv.visitVarInsn(ALOAD, 0);      // this
                mv.visitVarInsn(ALOAD, 1);      // file obj
                if (classname.equals("java/io/FileInputStream")) {
                    mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(IoMonitor.class), "openInputFile", "(Ljava/io/FileInputStream;Ljava/io/File;)V",false);
                } else {
                    mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(IoMonitor.class), "openOutputFile", "(Ljava/io/FileOutputStream;Ljava/io/File;)V",false);
                }
            }
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Only constructors with these exact descriptors are wrapped; FileInputStream(String) or
        // FileOutputStream(File), for example, are left unchanged.
        if (name.equals("<init>")) {
            if (classname.equals("java/io/FileInputStream") && descriptor.equals("(Ljava/io/File;)V")) {
                return new FileAdviceAdapter(mv, access, name, descriptor);
            } else if (classname.equals("java/io/FileOutputStream") && descriptor.equals("(Ljava/io/File;Z)V")) {
                return new FileAdviceAdapter(mv, access, name, descriptor);
            }
        }
        return mv;
    }

}
