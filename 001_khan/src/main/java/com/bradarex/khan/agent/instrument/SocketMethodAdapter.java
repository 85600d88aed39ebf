/*
 * Injects IoMonitor calls around socket methods through ASM AdviceAdapter hooks. On a normal
 * return, a constructor reports the new socket, and getInputStream or getOutputStream replaces the
 * returned stream with a monitored wrapper. A two-argument connect calls startConnect on entry and
 * keeps its result in a local. Each normal return then calls endConnect with null. A catch-all
 * handler added in visitMaxs calls endConnect with the thrown exception and rethrows it.
 * connectResult and startLabel are shared between onMethodEnter, onMethodExit and visitMaxs.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.org.objectweb.asm.Label;
import com.bradarex.khan.agent.org.objectweb.asm.MethodVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.Opcodes;
import com.bradarex.khan.agent.org.objectweb.asm.Type;
import com.bradarex.khan.agent.org.objectweb.asm.commons.AdviceAdapter;
import com.bradarex.khan.agent.tracers.io.IoMonitor;

public class SocketMethodAdapter extends AdviceAdapter {

  private String name;
  private int connectResult;
  private Label startLabel;

  protected SocketMethodAdapter(final MethodVisitor mv, final int access, final String name, final String desc) {
    super(Opcodes.ASM7, mv, access, name, desc);
    this.startLabel = new Label();
    this.name = name;
  }
  @Override
  protected void onMethodEnter() {
    if (!isConnect())
      return;
    // The local is set to null before startLabel, so it is already assigned when the handler reads
    // it, even if startConnect itself throws.
    connectResult = newLocal(Type.getType(Object.class));
    mv.visitInsn(ACONST_NULL);
    mv.visitVarInsn(ASTORE, connectResult);
    mv.visitLabel(startLabel);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitVarInsn(ALOAD, 1);
    mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(IoMonitor.class), "startConnect", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
    mv.visitVarInsn(ASTORE, connectResult);
  }

  private boolean isConnect() {
    // Only connect with exactly two arguments is instrumented, for example an address plus a
    // timeout, and local 1 is then its first argument.
    return name.equals("connect") && Type.getArgumentTypes(methodDesc).length == 2;
  }

  @Override
  protected void onMethodExit(int opcode) {
    // Exceptional exits are skipped here, and for connect the handler emitted in visitMaxs covers
    // them.
    if (opcode == ATHROW)
      return;
    if (name.equals("<init>")) {
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(IoMonitor.class), "openSocket", "(Ljava/net/Socket;)V", false);
    } else if (name.equals("getInputStream") || name.equals("getOutputStream")) {
      // Wrap the returned stream in the matching KHAN stream type
      String inputType;
      String outputType;
      if (name.equals("getInputStream")) {
        inputType = "com/bradarex/khan/agent/tracers/io/MonitoredInputStream";
        outputType= "(Ljava/net/Socket;Ljava/io/InputStream;)V";
      } else {
        inputType = "com/bradarex/khan/agent/tracers/io/MonitoredOutputStream";
        outputType= "(Ljava/net/Socket;Ljava/io/OutputStream;)V";
      }
      // The returned stream is on the operand stack, so it is saved to a local, and NEW, DUP and
      // the constructor call leave the wrapper there for the original return instruction.
      int streamLocal = newLocal(Type.getReturnType(methodDesc));
      mv.visitVarInsn(ASTORE, streamLocal);
      mv.visitTypeInsn(NEW, inputType);
      mv.visitInsn(DUP);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, streamLocal);
      mv.visitMethodInsn(INVOKESPECIAL, inputType, "<init>", outputType, false);
    } else {
      if (isConnect()) {
        emitEndConnect(opcode);
      }
    }
  }
  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    if (!isConnect()) {
      mv.visitMaxs(maxStack, maxLocals);
      return;
    }
    // Catch-all handler around connect: report the failure, then rethrow
    Label endFinally = new Label();
    // A null type catches every Throwable from startLabel to here, and the handler code follows
    // the body, so it lies outside its own range.
    mv.visitTryCatchBlock(startLabel, endFinally, endFinally, null);
    mv.visitLabel(endFinally);
    emitEndConnect(ATHROW);
    mv.visitInsn(ATHROW);
    mv.visitMaxs(maxStack, maxLocals);
  }

  /**
   * For ATHROW the exception is saved, reported with connectResult and then reloaded for the
   * following ATHROW. Otherwise endConnect gets null and the stack is left as it was.
   */
  private void emitEndConnect(int opcode) {
    if (opcode == ATHROW) {
      int exception = newLocal(Type.getType(Throwable.class));
      mv.visitVarInsn(ASTORE, exception);
      mv.visitVarInsn(ALOAD, connectResult);
      mv.visitVarInsn(ALOAD, exception);
      mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(IoMonitor.class), "endConnect", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
      mv.visitVarInsn(ALOAD, exception);
    } else {
      mv.visitVarInsn(ALOAD, connectResult);
      mv.visitInsn(ACONST_NULL);
      mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(IoMonitor.class), "endConnect", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
    }
  }

}
