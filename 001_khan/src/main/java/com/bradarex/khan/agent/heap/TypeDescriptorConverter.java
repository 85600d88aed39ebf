/*
 * Turns the JVM type descriptors that appear as class names in a heap histogram into source-style
 * names. convert splits an array descriptor into its leading brackets and its element part, maps
 * the element through toTypeName, and appends one "[]" per bracket. For example, "[[I" becomes
 * "int[][]" and "[Ljava.lang.String;" becomes "java.lang.String[]". Non-array names are returned
 * unchanged.
 */
package com.bradarex.khan.agent.heap;

import com.bradarex.khan.agent.util.StringUtils;

/**
 * Descriptor 정보를 자바 Type으로 변환하는 Class
 */
public class TypeDescriptorConverter {
	public String convert(String descriptor) {
		String convertTypeDescriptor = "";

		try {
			if (!descriptor.startsWith("[")) {
				// A non-array name such as "java.lang.String" is returned as it is; a null
				// descriptor throws here and the catch returns null.
				return descriptor;
			}

			int startIndex = 0;

			String brackets = "";
			if (descriptor.startsWith("[")) {
				// The last '[' index gives the dimension count. For "[[I" the index is 1, brackets is
				// "[[" and the element part is "I".
				startIndex = descriptor.lastIndexOf("[");
				brackets = descriptor.substring(0, startIndex + 1);
			}
			String pureDescriptor = descriptor.substring(startIndex + 1);

			convertTypeDescriptor = toTypeName(pureDescriptor) + arrayBrackets(brackets);
		} catch (Exception e) {
			return descriptor;
		}

		return convertTypeDescriptor;
	}

	public String toTypeName(String descriptor) {
		// An empty element part, from input made only of brackets such as "[", maps to "", so
		// convert returns "[]".
		if (StringUtils.isEmptyString(descriptor)) {
			return "";
		}

		if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
			return getClassName(descriptor);
		}

		if ("B".equals(descriptor)) {
			return "byte";
		}

		if ("C".equals(descriptor)) {
			return "char";
		}

		if ("D".equals(descriptor)) {
			return "double";
		}

		if ("F".equals(descriptor)) {
			return "float";
		}

		if ("I".equals(descriptor)) {
			return "int";
		}

		if ("J".equals(descriptor)) {
			return "long";
		}

		if ("S".equals(descriptor)) {
			return "short";
		}

		if ("Z".equals(descriptor)) {
			return "boolean";
		}

		// Letters not listed above, and names without the L...; wrapper, pass through unchanged.
		return descriptor;
	}

	public String getClassName(String descriptor) {
		String className = "";
		if (descriptor.startsWith("L") && descriptor.endsWith(";")) {
			// "Ljava/lang/Object;" gives "java/lang/Object"; the separators are kept as they are.
			className = descriptor.substring(1, descriptor.length() - 1);
		}

		return className;
	}

	private String arrayBrackets(String brackets) {
		StringBuffer sb = new StringBuffer();
		char[] chars = brackets.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '[') {
				sb.append("[]");
			}
		}

		return sb.toString();
	}
}
