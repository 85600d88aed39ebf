/*
 * Stand-in for the model controller behind a JBoss AS 7 management interface: the operations
 * 005_monitoring's CLICollector sends (read-children-names, read-children-resources,
 * read-attribute), answered from the stand-in's model. wildfly-controller's
 * ModelControllerClientOperationHandler reads the requests and writes the answers.
 */
package com.bradarex.khan.stubs.jboss;

import org.jboss.as.controller.ModelController;
import org.jboss.as.controller.client.Operation;
import org.jboss.as.controller.client.OperationAttachments;
import org.jboss.as.controller.client.OperationMessageHandler;
import org.jboss.as.controller.client.OperationResponse;
import org.jboss.dmr.ModelNode;
import org.jboss.dmr.Property;

/**
 * Answers read-children-names, read-children-resources and read-attribute from a ModelNode tree at
 * the operation's address; any other operation fails.
 */
class StandInController implements ModelController {
	private final ModelNode model;

	StandInController(ModelNode model) {
		this.model = model;
	}

	public OperationResponse execute(Operation operation, OperationMessageHandler handler, OperationTransactionControl control) {
		return OperationResponse.Factory.createSimple(execute(operation.getOperation(), handler, control, operation));
	}

	public ModelNode execute(ModelNode operation, OperationMessageHandler handler, OperationTransactionControl control, OperationAttachments attachments) {
		ModelNode resource = model;
		for (Property element : operation.get("address").asPropertyListOrEmpty()) {
			if (!resource.hasDefined(element.getName(), element.getValue().asString())) {
				return failed("Management resource '" + operation.get("address") + "' not found");
			}
			resource = resource.get(element.getName(), element.getValue().asString());
		}
		ModelNode response = new ModelNode();
		String name = operation.get("operation").asString();
		if (name.equals("read-children-names") || name.equals("read-children-resources")) {
			// include-runtime is taken as given: the model holds the runtime values too
			String type = operation.get("child-type").asString();
			if (!resource.has(type)) return failed("No resource definition is registered for child type " + type);
			response.get("result").setEmptyList();
			for (Property child : resource.get(type).asPropertyListOrEmpty()) {
				if (name.equals("read-children-names")) {
					response.get("result").add(child.getName());
				} else {
					// Adds the child's full subtree, unlike a real server, whose non-recursive
					// read-children-resources shows nested children only as undefined.
					response.get("result").add(child.getName(), child.getValue());
				}
			}
		} else if (name.equals("read-attribute")) {
			String attribute = operation.get("name").asString();
			if (!resource.has(attribute)) return failed("Unknown attribute '" + attribute + "'");
			response.get("result").set(resource.get(attribute));
		} else {
			return failed("No operation named '" + name + "' exists at address " + operation.get("address"));
		}
		response.get("outcome").set("success");
		return response;
	}

	private static ModelNode failed(String description) {
		ModelNode response = new ModelNode();
		response.get("outcome").set("failed");
		response.get("failure-description").set(description);
		return response;
	}
}
