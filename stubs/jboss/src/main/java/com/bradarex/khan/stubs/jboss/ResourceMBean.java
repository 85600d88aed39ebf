/*
 * Stand-in for the jboss.as:* MBeans a JBoss AS 7 server's jmx subsystem shows: one MBean per
 * resource of the stand-in's model (the root is jboss.as:management-root=server), its attributes
 * named in camel case (max-pool-size is maxPoolSize), and a JMS queue's
 * listMessageCounterHistoryAsJson built from the queue's hourly "counters" of the model.
 */
package com.bradarex.khan.stubs.jboss;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.jboss.dmr.ModelNode;
import org.jboss.dmr.ModelType;
import org.jboss.dmr.Property;

class ResourceMBean implements DynamicMBean {
	private final ModelNode resource;

	private ResourceMBean(ModelNode resource) {
		this.resource = resource;
	}

	/** Registers the resource under jboss.as:name and its children under name plus type=child. */
	static void register(MBeanServer server, ModelNode resource, String name) throws Exception {
		server.registerMBean(new ResourceMBean(resource), new ObjectName("jboss.as:" + (name.isEmpty() ? "management-root=server" : name)));
		for (Property type : resource.asPropertyList()) {
			if (type.getValue().getType() != ModelType.OBJECT) continue;
			for (Property child : type.getValue().asPropertyList()) {
				register(server, child.getValue(), (name.isEmpty() ? "" : name + ",") + type.getName() + "=" + child.getName());
			}
		}
	}

	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		String name = resource.has(attribute) ? attribute : attribute.replaceAll("([A-Z])", "-$1").toLowerCase();
		if (!resource.has(name) || resource.get(name).getType() == ModelType.OBJECT) throw new AttributeNotFoundException(attribute);
		ModelNode value = resource.get(name);
		switch (value.getType()) {
		case INT: return value.asInt();
		case LONG: return value.asLong();
		case DOUBLE: return value.asDouble();
		case BOOLEAN: return value.asBoolean();
		case UNDEFINED: return null;
		default: return value.asString();
		}
	}

	/** HornetQ's history: one entry a day, its counters the messages added each hour. */
	public Object invoke(String operation, Object[] params, String[] signature) throws ReflectionException {
		if (!operation.equals("listMessageCounterHistoryAsJson") || !resource.hasDefined("counters")) {
			throw new ReflectionException(new NoSuchMethodException(operation));
		}
		return "{\"dayCounters\":[{\"date\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\",\"counters\":["
				+ resource.get("counters").toJSONString(true) + "]}]}";
	}

	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		for (String attribute : attributes) {
			try {
				list.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (AttributeNotFoundException e) {
				// left out, as an MBeanServer does
			}
		}
		return list;
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException("read-only: " + attribute.getName());
	}

	public AttributeList setAttributes(AttributeList attributes) {
		return new AttributeList();
	}

	public MBeanInfo getMBeanInfo() {
		return new MBeanInfo(getClass().getName(), "jboss.as resource", null, null, null, null);
	}
}
