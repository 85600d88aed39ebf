/*
 * Wraps the method visitor of every method named getInputStream, getOutputStream, connect or a
 * constructor in a SocketMethodAdapter. All other methods pass through unchanged, and visitEnd is
 * swallowed rather than passed on.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.org.objectweb.asm.ClassVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.MethodVisitor;
import com.bradarex.khan.agent.org.objectweb.asm.Opcodes;

public class SocketClassAdapter extends DelegatingClassVisitor {

  public SocketClassAdapter(ClassVisitor cv) {
    super(Opcodes.ASM7, cv);
  }
  @Override
  public MethodVisitor visitMethod(int access, final String name, final String desc, final String signature, final String[] exceptions) {

    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // The test uses the name only, so every overload of connect reaches the adapter, which then
    // narrows connect further by argument count.
    if (name.equals("getInputStream") || name.equals("getOutputStream") || name.equals("<init>") ||name.equals("connect"))
      return new SocketMethodAdapter(mv, access, name, desc);
    return mv;
  }

  // Deliberately does not forward visitEnd to the delegate
  @Override
  public void visitEnd() {
  }
}
