package com.bradarex.khan.stubs.appservers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;

/**
 * 대역 서버들의 MBean: 이름마다 그때그때 값을 읽는 읽기 전용 속성 (값의 타입은 수집기가 캐스팅하는 그대로).
 */
public class Attributes implements DynamicMBean {

	private final Map<String, Callable<Object>> attributes = new LinkedHashMap<>();

	public Attributes with(String name, Callable<Object> value) {
		attributes.put(name, value);
		return this;
	}

	@Override
	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException {
		if (!attributes.containsKey(name)) {
			throw new AttributeNotFoundException(name);
		}
		try {
			return attributes.get(name).call();
		} catch (Exception e) {
			throw new MBeanException(e);
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo[] infos = new MBeanAttributeInfo[attributes.size()];
		int i = 0;
		for (String name : attributes.keySet()) {
			// Types every attribute as java.lang.Object, whatever the real type of its value.
			infos[i++] = new MBeanAttributeInfo(name, Object.class.getName(), name, true, false, false);
		}
		return new MBeanInfo(getClass().getName(), "stand-in", infos, null, null, null);
	}

	@Override
	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (String name : names) {
			try {
				list.add(new Attribute(name, getAttribute(name)));
			} catch (Exception e) {
				// 없는 속성은 빠진다
			}
		}
		return list;
	}

	@Override
	public void setAttribute(Attribute attribute) {
		throw new UnsupportedOperationException("read-only");
	}

	/**
	 * Ignores its argument and sets nothing. The empty list tells a JMX caller that no attribute
	 * was set.
	 */
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return new AttributeList();
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) {
		throw new UnsupportedOperationException(actionName);
	}
}
