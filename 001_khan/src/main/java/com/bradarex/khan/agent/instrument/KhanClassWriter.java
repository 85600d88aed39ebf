/*
 * Answers ASM's common-superclass queries during frame computation by reading class files as
 * resources instead of loading the classes. getCommonSuperClass handles interface cases through
 * implementsInterface and compares plain classes by the superclass chains that collectSuperChain
 * builds. Both walk the hierarchy through openClassReader, which looks up bytes via the class
 * loader stored in TransactionStore.TRANSACTION_BOOK. A type whose bytes cannot be found, or an
 * I/O failure, makes the answer fall back to java/lang/Object.
 */
package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;
import com.bradarex.khan.agent.org.objectweb.asm.ClassWriter;
import com.bradarex.khan.agent.org.objectweb.asm.Opcodes;
import com.bradarex.khan.agent.transaction.TransactionStore;

import java.io.IOException;
import java.io.InputStream;

public class KhanClassWriter extends ClassWriter {

    public KhanClassWriter(ClassReader classReader, int flags) {
        super(classReader, flags);
    }

    protected String getCommonSuperClass(String type1, String type2) {
        try {
            ClassReader info1 = this.openClassReader(type1);
            ClassReader info2 = this.openClassReader(type2);
            String commonSuperClass = "java/lang/Object";
            // If either type's bytes are missing, no hierarchy can be compared, so the answer is
            // java/lang/Object.
            if (info1 == null || info2 == null) {
                return commonSuperClass;
            } else {
                // 512 = interface access flag
                if ((info1.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    // When type1 is an interface, the answer is type1 if type2 implements it,
                    // type2 if both are interfaces and type1 implements type2, and
                    // java/lang/Object otherwise.
                    if (this.implementsInterface(type2, info2, type1)) {
                        commonSuperClass = type1;
                    } else if ((info2.getAccess() & Opcodes.ACC_INTERFACE) != 0 && this.implementsInterface(type1, info1, type2)) {
                        commonSuperClass = type2;
                    }

                    return commonSuperClass;
                } else if ((info2.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                    // When only type2 is an interface, the answer is type2 if type1 implements it,
                    // and java/lang/Object otherwise.
                    if (this.implementsInterface(type1, info1, type2)) {
                        commonSuperClass = type2;
                    }

                    return commonSuperClass;
                } else {
                    // Each chain runs from the type up to java/lang/Object, which is excluded,
                    // e.g. ";a/C;a/B" for C extends B. For java/lang/Object itself the buffer is
                    // empty. A chain stops below an ancestor that cannot be found.
                    StringBuffer pre1 = this.collectSuperChain(type1, info1);
                    StringBuffer pre2 = this.collectSuperChain(type2, info2);
                    int endIndex1 = pre1.length();
                    int endIndex2 = pre2.length();

                    // walk both chains from java/lang/Object down while they share the same class
                    while (true) {
                        // Example: for a/C extends a/B extends a/A and a/D extends a/B, the chains
                        // are ;a/C;a/B;a/A and ;a/D;a/B;a/A. The loop matches a/A, then a/B, then
                        // finds that a/C and a/D differ and returns a/B.
                        int sep1 = pre1.lastIndexOf(";", endIndex1 - 1);
                        int sep2 = pre2.lastIndexOf(";", endIndex2 - 1);
                        // When either chain is used up, or the next names differ in length and so
                        // cannot be equal, the deepest match so far is returned; with no match at
                        // all, that is java/lang/Object.
                        if (sep1 == -1 || sep2 == -1 || endIndex1 - sep1 != endIndex2 - sep2) {
                            return commonSuperClass;
                        }

                        String cls1 = pre1.substring(sep1 + 1, endIndex1);
                        String cls2 = pre2.substring(sep2 + 1, endIndex2);
                        if (!cls1.equals(cls2)) {
                            break;
                        }

                        commonSuperClass = cls1;
                        endIndex1 = sep1;
                        endIndex2 = sep2;
                    }

                    return commonSuperClass;
                }
            }
        } catch (IOException e) {
            LoggerFactory2.getLogger().error("KhanClassWriter Error", e);
            return "java/lang/Object";
        }
    }

    private StringBuffer collectSuperChain(String start, ClassReader info) throws IOException {
        StringBuffer pre = new StringBuffer();

        // An ancestor whose bytes cannot be found (null reader) ends the chain there.
        for (String superName = start; info != null && !"java/lang/Object".equals(superName); info = this.openClassReader(superName)) {
            // Each step reads the next superclass from the current reader, and the loop header
            // then opens that superclass, so the chain holds start and each ancestor below
            // java/lang/Object.
            pre.append(';').append(superName);
            superName = info.getSuperName();
        }

        return pre;
    }

    private boolean implementsInterface(String start, ClassReader info, String name) throws IOException {
        // A type whose bytes cannot be found (null reader) counts as not implementing name.
        for (String superName = start; info != null && !"java/lang/Object".equals(superName); info = this.openClassReader(superName)) {
            // The direct interfaces of each type are checked first, then each of them is searched
            // recursively for name among its super-interfaces, and then the walk moves up to the
            // superclass.
            String[] interfaceNames = info.getInterfaces();

            int interfaceNumber;
            for (interfaceNumber = 0; interfaceNumber < interfaceNames.length; ++interfaceNumber) {
                if (interfaceNames[interfaceNumber].equals(name)) {
                    return true;
                }
            }

            for (interfaceNumber = 0; interfaceNumber < interfaceNames.length; ++interfaceNumber) {
                // The recursion opens each interface's own bytes; a missing one makes only that
                // branch false.
                if (this.implementsInterface(interfaceNames[interfaceNumber], this.openClassReader(interfaceNames[interfaceNumber]), name)) {
                    return true;
                }
            }

            superName = info.getSuperName();
        }

        return false;
    }

    // reads the class bytes through the current transaction's class loader, or the system one
    private ClassReader openClassReader(String name) throws IOException {
        // A null loader in the stored record means the system class loader is searched for the
        // name plus .class, e.g. java/util/List.class.
        ClassLoader classLoader = TransactionStore.TRANSACTION_BOOK.get().classLoader;
        InputStream reference = null;

        ClassReader reader;
        try {
            if (classLoader == null) {
                reference = ClassLoader.getSystemResourceAsStream(name + ".class");
            } else {
                reference = classLoader.getResourceAsStream(name + ".class");
            }

            if (reference == null) {
                // A missing resource gives null, which callers treat as an unknown type.
                return null;
            }

            reader = new ClassReader(reference);
        } finally {
            // Closing the stream in finally is fine because ClassReader reads the whole stream in
            // its constructor.
            if (reference != null) {
                reference.close();
            }

        }

        return reader;
    }
}
