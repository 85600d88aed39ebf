package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.org.objectweb.asm.ClassReader;
import com.bradarex.khan.agent.org.objectweb.asm.Label;

import java.io.IOException;
import java.io.InputStream;

/**
 * ClassReader that hands out a label for offsets past the method's label array instead of indexing
 * into it.
 */
public class SafeClassReader extends ClassReader {
    public SafeClassReader(byte[] b) {
        super(b);
    }

    public SafeClassReader(byte[] b, int off, int len) {
        super(b, off, len);

    }

    public SafeClassReader(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    public SafeClassReader(String className) throws IOException {
        super(className);
    }

    /**
     * Reads the label corresponding to the given bytecode offset. The default implementation of this method creates a
     * label for the given offset if it has
     * not been already created. Offsets beyond the labels array get a fresh, unstored label.
     *
     * @param offset  a bytecode offset in a method.
     * @param labels  the already created labels, indexed by their offset. If a label already exists for offset this method must not create a
     *                new one. Otherwise it must store the new label in this array.
     * @return the label corresponding to the given bytecode offset.
     */
    @Override
    protected Label readLabel(int offset, Label[] labels){
        // An offset greater than labels.length gets a new label that is not stored, so repeated
        // reads of that offset yield distinct labels. Offsets up to labels.length use the default
        // lookup.
        if(offset>labels.length){
            return new Label();
        }

        return super.readLabel(offset,labels);
    }
}
