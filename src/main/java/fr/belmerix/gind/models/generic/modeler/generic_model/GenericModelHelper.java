/*
 * Looks up named properties on generic model nodes, and can optionally add a missing one.
 */
package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.List;

public class GenericModelHelper {

	public static String getName(GJaxbNode node) {
		GJaxbProperty name = findProperty("name", node.getProperty());
		// Gives null when the node has no "name" property.
		return name == null ? null : name.getValue();
	}

	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
		return findProperty(name, properties, false);
	}

	// with create, a property missing from the list is added to it
	public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
		// The first property with the name wins, and a null name throws NullPointerException.
		for (GJaxbProperty property : properties) {
			if (name.equals(property.getName())) {
				return property;
			}
		}
		if (!create) {
			return null;
		}
		GJaxbProperty property = new GJaxbProperty();
		property.setName(name);
		// The new property carries only its name and is appended to the given list itself.
		properties.add(property);
		return property;
	}
}
