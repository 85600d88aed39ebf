package com.bradarex.khan.agent.instrument;

import com.bradarex.khan.agent.org.objectweb.asm.AnnotationVisitor;

/**
 * Collects an annotation's simple name=value pairs and writes them to the shared output as
 * {a=1,b=x} when the annotation ends. Nested arrays and annotations are only forwarded.
 */
public class AnnotationPrinter extends AnnotationVisitor {
    protected StringBuilder output;
    protected StringBuilder buffer = new StringBuilder();

    /**
     * Creates a new {@link AnnotationVisitor}.
     *
     * @param api a valid ASM API version.
     * @param av  the annotation visitor to which this visitor must delegate method calls. May be {@literal null}.
     * @param buf receives the collected name=value pairs when the annotation ends.
     */
    public AnnotationPrinter(int api, AnnotationVisitor av, StringBuilder buf) {
        super(api, av);
        this.output = buf;
    }

    @Override
    public void visit(String name, Object value) {
        super.visit(name, value);
        // Every pair gets a leading comma, which visitEnd drops. value must be non-null because
        // toString is called on it.
        this.buffer.append(',');
        this.buffer.append(name);
        this.buffer.append('=');
        this.buffer.append(value.toString());

    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        this.output.append('{');
        int len = this.buffer.length();
        // Skip the leading comma. With no pairs, the output is just {}.
        if (len > 1) {
            this.output.append(this.buffer.substring(1));
        }
        this.output.append('}');
    }
}
